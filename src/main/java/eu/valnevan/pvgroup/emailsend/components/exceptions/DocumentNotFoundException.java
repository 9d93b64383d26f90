package eu.valnevan.pvgroup.emailsend.components.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception to throw when a document in Content Repository is not found
 */
@ResponseStatus(HttpStatus.NOT_FOUND)
public class DocumentNotFoundException extends RuntimeException {
    /**
     * The message always names the missing document Id, and the response is HTTP 404.
     */
    public DocumentNotFoundException(String documentId) {
        super("No document found for " + documentId);
    }
}
