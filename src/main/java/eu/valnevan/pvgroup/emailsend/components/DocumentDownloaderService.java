package eu.valnevan.pvgroup.emailsend.components;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Fetches a document's binary by Id and stores it in a directory the caller supplies, returning
 * the stored file's path.
 */
public interface DocumentDownloaderService {
    /**
     * Download the binary of the document with given Id from Content Repo
     * @param targetMap Map to save the downloaded document
     * @param documentId Id of the document
     * @return Path to downloaded document
     * @throws IOException
     */
    Path download(Path targetMap, String documentId) throws IOException;
}
