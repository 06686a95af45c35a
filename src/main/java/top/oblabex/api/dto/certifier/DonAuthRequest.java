/*
 * Request body for a one-way login: who signs, which challenge and key were used, toward which
 * target and domain, and whether a refresh token is also wanted.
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
public class DonAuthRequest {
    private String shortDid;
    private String challengeId;
    private String signature;
    private String keyId;
    private String targetShortDid;
    private String targetDomain;
    private Boolean hasRefreshToken;
}
