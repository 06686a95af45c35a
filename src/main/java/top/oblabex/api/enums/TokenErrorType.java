/*
 * Kinds of token error, each building its message from a prefix; for example, INVALID_SUBJECT
 * gives "Invalid subject of the refresh token".
 */
package top.oblabex.api.enums;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum TokenErrorType {
    INVALID_ACCESS_TOKEN("Invalid"),
    INVALID_SUBJECT("Invalid subject of the"),
    INVALID_AUDIENCE("Invalid audience of the");

    private final String messagePrefix;

    public String getMessageForAccessToken() {
        return messagePrefix + " access token";
    }

    public String getMessageForRefreshToken() {
        return messagePrefix + " refresh token";
    }
}
