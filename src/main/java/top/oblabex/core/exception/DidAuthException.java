package top.oblabex.core.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Thrown when a DID can't be authenticated; answered with HTTP 401.
 */
@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class DidAuthException extends RuntimeException {
    public DidAuthException(final String message) {
        super(message);
    }
}
