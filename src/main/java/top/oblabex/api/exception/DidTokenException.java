/*
 * Runtime exception that carries the kind of token error alongside its message.
 */
package top.oblabex.api.exception;

import lombok.Getter;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

import top.oblabex.api.enums.TokenErrorType;

/**
 * Thrown when a token is invalid; answered with HTTP 401.
 */
@Getter
@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class DidTokenException extends RuntimeException {
    /**
     * Lets handlers tell the kinds of error apart without parsing the message.
     */
    private final TokenErrorType errorType;

    public DidTokenException(final String message, final TokenErrorType errorType) {
        super(message);
        this.errorType = errorType;
    }
}
