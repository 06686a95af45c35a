/*
 * Result of a one-way login: the access token, an optional refresh token and its lifetime, and the
 * receipt of the verified signature.
 */
package top.oblabex.api.dto.certifier;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.model.DidAuthReceipt;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DonAuthResponse {
    private boolean authenticated;
    private String accessToken;
    private Long expiresIn;
    private String refreshToken;
    private Long refreshExpiresIn;
    private DidAuthReceipt receipt;

    /**
     * success leaves both refresh fields null; successWithRefresh fills them in.
     */
    public static DonAuthResponse success(final String accessToken, final Long expiresIn, final DidAuthReceipt receipt) {
        return successWithRefresh(accessToken, expiresIn, receipt, null, null);
    }

    public static DonAuthResponse successWithRefresh(final String accessToken, final Long expiresIn,
            final DidAuthReceipt receipt, final String refreshToken, final Long refreshExpiresIn) {
        // The arguments follow the field order that @AllArgsConstructor uses, so reordering the
        // fields would silently swap values.
        return new DonAuthResponse(true, accessToken, expiresIn, refreshToken, refreshExpiresIn, receipt);
    }

    @JsonIgnore
    public String getAuthorizationHeader() {
        return "Bearer " + accessToken;
    }
}
