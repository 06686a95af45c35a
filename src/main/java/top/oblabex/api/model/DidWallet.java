package top.oblabex.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A DID wallet: the DID and its Ed25519 key pair, both keys Base64 (X.509 and PKCS#8).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DidWallet {
    private String rid;
    private DidIdentity did;
    private String keyId;
    private String publicKey;
    private String privateKey;
}
