package top.oblabex.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * A DID: its short form is 40 lowercase hex characters, the first 20 bytes of SHA-256 over the
 * X.509 (DER) encoding of the Ed25519 public key; its full form is "did:ob:" and the short form.
 */
public class DidIdentity {
    private static final String DID_PREFIX = "did:ob:";

    private final String shortDid;

    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public DidIdentity(final String shortDid) {
        this.shortDid = shortDid;
    }

    public static DidIdentity fromPublicKey(final byte[] x509PublicKey) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(x509PublicKey);
            return new DidIdentity(HexFormat.of().formatHex(Arrays.copyOf(digest, 20)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @JsonValue
    public String toShortDidString() {
        return shortDid;
    }

    @Override
    public String toString() {
        return DID_PREFIX + shortDid;
    }
}
