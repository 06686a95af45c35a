package top.oblabex.api.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A DID card as published in the DID registry: role is holder, relyinger or certifier;
 * publicKeys maps each keyId to a Base64 X.509 public key.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DidCard {
    public static final String ROLE_HOLDER = "holder";
    public static final String ROLE_RELYINGER = "relyinger";
    public static final String ROLE_CERTIFIER = "certifier";

    private String ridIdentity;
    private DidIdentity didIdentity;
    private String role;
    private Map<String, String> publicKeys;
}
