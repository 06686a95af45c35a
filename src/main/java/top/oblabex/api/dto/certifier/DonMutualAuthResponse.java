/*
 * Result of a mutual login: one access token that names both parties.
 */
package top.oblabex.api.dto.certifier;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DonMutualAuthResponse {
    private boolean authenticated;
    private String accessToken;
    private String shortDid;
    private String targetShortDid;
    private Long expiresIn;

    public static DonMutualAuthResponse success(final String accessToken, final String shortDid,
            final String targetShortDid, final Long expiresIn) {
        return new DonMutualAuthResponse(true, accessToken, shortDid, targetShortDid, expiresIn);
    }

    @JsonIgnore
    public String getAuthorizationHeader() {
        return "Bearer " + accessToken;
    }
}
