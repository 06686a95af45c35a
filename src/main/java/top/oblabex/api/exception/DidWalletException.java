package top.oblabex.api.exception;

/**
 * Thrown when a wallet or a card can't be made, read or written.
 */
public class DidWalletException extends RuntimeException {
    public DidWalletException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
