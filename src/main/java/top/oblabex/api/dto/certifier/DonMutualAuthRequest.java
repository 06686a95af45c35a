/*
 * Request body for a mutual login: both parties' signatures over their own challenge documents,
 * one shared challenge id, and the target domain.
 */
package top.oblabex.api.dto.certifier;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DonMutualAuthRequest {
    private String challengeId;
    private String shortDid;
    private String keyId;
    private String signature;
    private String targetShortDid;
    private String targetSignature;
    private String targetDomain;
}
