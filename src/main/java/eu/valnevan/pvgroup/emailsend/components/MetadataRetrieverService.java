package eu.valnevan.pvgroup.emailsend.components;

import eu.valnevan.pvgroup.emailsend.data.MetadataWrapper;

import java.io.IOException;

/**
 * Looks up a document's metadata by Id; transport failures surface as IOException.
 */
public interface MetadataRetrieverService {
    /**
     * retrieve metadata for a document from content repository
     * @param documentId Id of the document to get metadata for
     * @return Metadata of the document
     * @throws IOException
     */
    MetadataWrapper retrieveMetadata(String documentId) throws IOException;
}
