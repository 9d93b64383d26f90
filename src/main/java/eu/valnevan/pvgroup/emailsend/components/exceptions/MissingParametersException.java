package eu.valnevan.pvgroup.emailsend.components.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception to throw when a required parameter is missing
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class MissingParametersException extends RuntimeException {
    /**
     * Raised when a required input, such as the recipient, sender or document Id, is empty; it
     * ends as HTTP 400.
     */
    public MissingParametersException(String message) {
        super(message);
    }
}
