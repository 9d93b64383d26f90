package eu.valnevan.pvgroup.emailsend.components.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception to throw when there's a problem saving a file to the filesystem
 */
@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class FileSavingException extends RuntimeException {
    /**
     * Wraps file system errors while storing files; the cause is kept for logging, and the
     * response is HTTP 500.
     */
    public FileSavingException(String message, Throwable cause) {
        super(message ,cause);
    }
}
