package eu.valnevan.pvgroup.emailsend.components;

import org.springframework.http.client.ClientHttpRequestInterceptor;

/**
 * Supplies one shared interceptor that adds a JWT authorization header to outgoing requests.
 */
public interface JwtAuhtenticationInterceptorService {
    /**
     * @return The Interceptor which will set the JWT header
     */
    ClientHttpRequestInterceptor interceptor();
}
