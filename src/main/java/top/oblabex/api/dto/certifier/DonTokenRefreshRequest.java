/*
 * Request to trade a refresh token for a new access token of the given authType, optionally also
 * rotating the refresh token.
 */
package top.oblabex.api.dto.certifier;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.JwtAuthType;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DonTokenRefreshRequest {
    private String shortDid;
    private String targetShortDid;
    private String targetDomain;
    private String refreshToken;
    private JwtAuthType authType;
    private Boolean enableRotation;
}
