/*
 * The challenge id, the document or documents to sign, and their expiry as text.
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
public class DonChallengeResponse {
    private String challengeId;
    private String challengeWcd;
    private String targetChallengeWcd;
    private String expiresAt;
}
