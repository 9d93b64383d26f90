package eu.valnevan.pvgroup.emailsend.components.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception to throw when there's a problem with an email address
 * in the recipients or sender or ...
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class InvalidEmailAddressException extends RuntimeException {
    /**
     * Raised for malformed addresses and for addresses the SMTP server rejects, so the caller gets
     * a 400 rather than a 500.
     */
    public InvalidEmailAddressException(String message, Throwable cause) {
        super(message, cause);
    }
}
