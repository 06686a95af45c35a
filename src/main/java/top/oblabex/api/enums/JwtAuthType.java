/*
 * The kind of login an access token records, written as its authType claim.
 */
package top.oblabex.api.enums;

public enum JwtAuthType {
    ONE_WAY,
    MUTUAL;

    public boolean isMutual() {
        return this == MUTUAL;
    }
}
