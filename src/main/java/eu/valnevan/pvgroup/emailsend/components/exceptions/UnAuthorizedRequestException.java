package eu.valnevan.pvgroup.emailsend.components.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Exception to throw when a request is not authorized
 */
@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class UnAuthorizedRequestException extends RuntimeException {
    /**
     * Raised when neither a current user nor a default user is available for the outbound token;
     * it ends as HTTP 401.
     */
    public UnAuthorizedRequestException(String message) {
        super(message);
    }
}
