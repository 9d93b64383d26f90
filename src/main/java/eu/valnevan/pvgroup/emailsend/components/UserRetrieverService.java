package eu.valnevan.pvgroup.emailsend.components;

/**
 * Supplies the requesting user's name. The JWT interceptor treats null as unknown and falls back
 * to a default.
 */
public interface UserRetrieverService {
    /**
     * @return User performing the request
     */
    String getUser();
}
