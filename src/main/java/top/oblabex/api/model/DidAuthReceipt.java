package top.oblabex.api.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a verified signature proves: the signer's short DID and key, for which target, and when.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DidAuthReceipt {
    private String shortDid;
    private String keyId;
    private String targetShortDid;
    private String targetDomain;
    private String verifiedAt;
}
