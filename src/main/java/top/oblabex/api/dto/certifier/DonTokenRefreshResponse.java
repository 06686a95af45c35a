/*
 * New tokens from a refresh: refreshToken is set only on rotation, alongside the two parties and
 * the kind of access token.
 */
package top.oblabex.api.dto.certifier;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.JwtAuthType;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DonTokenRefreshResponse {
    private String accessToken;
    private String refreshToken;
    private Long expiresIn;
    private String shortDid;
    private String targetShortDid;
    private JwtAuthType authType;

    /**
     * of leaves refreshToken null, which the tests read as no rotation.
     */
    public static DonTokenRefreshResponse of(final String accessToken, final Long expiresIn, final String shortDid,
            final String targetShortDid, final JwtAuthType authType) {
        return ofWithRotation(accessToken, null, expiresIn, shortDid, targetShortDid, authType);
    }

    public static DonTokenRefreshResponse ofWithRotation(final String accessToken, final String refreshToken,
            final Long expiresIn, final String shortDid, final String targetShortDid, final JwtAuthType authType) {
        // The arguments follow the field order of @AllArgsConstructor: accessToken, refreshToken,
        // expiresIn, shortDid, targetShortDid, authType.
        return new DonTokenRefreshResponse(accessToken, refreshToken, expiresIn, shortDid, targetShortDid, authType);
    }

    @JsonIgnore
    public String getAuthorizationHeader() {
        return "Bearer " + accessToken;
    }
}
