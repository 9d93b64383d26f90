package eu.valnevan.pvgroup.emailsend.components.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception to throw when there's a problem when downloading a document
 */
@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class DocumentDownloadingException extends RuntimeException {
    /**
     * Used for any download response other than OK or not found; it ends as HTTP 500.
     */
    public DocumentDownloadingException(String message) {
        super(message);
    }
}
