/*
 * Whether a challenge is signed by the user alone or by both parties.
 */
package top.oblabex.api.enums;

public enum DidAuthMethod {
    ONE_WAY,
    MUTUAL;

    public boolean isMutual() {
        return this == MUTUAL;
    }
}
