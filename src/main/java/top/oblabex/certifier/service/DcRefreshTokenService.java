package top.oblabex.certifier.service;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import top.oblabex.api.dto.certifier.DonTokenRefreshRequest;
import top.oblabex.api.dto.certifier.DonTokenRefreshResponse;
import top.oblabex.api.enums.JwtAuthType;
import top.oblabex.api.enums.TokenErrorType;
import top.oblabex.api.exception.DidTokenException;
import top.oblabex.api.model.DidRefreshToken;
import top.oblabex.core.service.DidCertifierService;

/**
 * Service responsible for access token refresh operations.
 * Handles token rotation, validation, and refresh token management.
 */
@Slf4j
@Service
@NoArgsConstructor
public class DcRefreshTokenService extends DidCertifierService {
    public DonTokenRefreshResponse refreshAccessToken(final DonTokenRefreshRequest request) {
        // 1. Validate the properties of the request
        final String did = request.getShortDid();
        checkStringIfEmpty(did, "did");
        final String targetDid = request.getTargetShortDid();
        checkStringIfEmpty(targetDid, "targetDid");
        final String targetDomain = request.getTargetDomain();
        checkStringIfEmpty(targetDomain, "targetDomain");
        final String refreshToken = request.getRefreshToken();
        checkStringIfEmpty(refreshToken, "refreshToken");
        final JwtAuthType authType = request.getAuthType();
        checkObjectIfEmpty(authType, "authType");

        // 2. Generate a new access token from the refresh token
        DonTokenRefreshResponse refreshResponse = null;
        String newAccessToken = null;
        if (authType.isMutual()) {  // The user(tester) is authenticated to the service
            newAccessToken = tokRefreshMutualAccessToken(refreshToken);
        } else {    // The user is authenticated to the website
            newAccessToken = tokRefreshOneWayAccessToken(refreshToken);
        }
        if (newAccessToken == null || newAccessToken.trim().isEmpty()) {
            throw new DidTokenException(TokenErrorType.INVALID_ACCESS_TOKEN.getMessageForAccessToken(), TokenErrorType.INVALID_ACCESS_TOKEN);
        }
        final Long expiresIn = tokGetAccessTokenExpiration();

        // 3. Verify the did and targetDid/audience in the refreshToken
        final DidRefreshToken didRefreshToken = tokValidateRefreshToken(refreshToken);
        final String didInToken = didRefreshToken.getShortDid();
        if (!did.equalsIgnoreCase(didInToken)) {
            throw new DidTokenException(TokenErrorType.INVALID_SUBJECT.getMessageForAccessToken(), TokenErrorType.INVALID_SUBJECT);
        }
        final String targetDidInToken = didRefreshToken.getTargetShortDid();
        if (!targetDid.equalsIgnoreCase(targetDidInToken)) {
            throw new DidTokenException(TokenErrorType.INVALID_AUDIENCE.getMessageForAccessToken(), TokenErrorType.INVALID_AUDIENCE);
        }
        // 4. Rotate refresh token if requested in the response
        final Boolean enableRotation = request.getEnableRotation();
        if (enableRotation != null && enableRotation) {
            // The new refresh token keeps the domain of the one it replaces
            if (!targetDomain.equalsIgnoreCase(didRefreshToken.getTargetDomain())) {
                throw new DidTokenException(TokenErrorType.INVALID_AUDIENCE.getMessageForRefreshToken(), TokenErrorType.INVALID_AUDIENCE);
            }
            String newRefreshToken = null;
            if (authType.isMutual()) {  // The user(tester) is authenticated to the service
                newRefreshToken = tokGenMutualRefreshToken(did, targetDid, targetDomain);
            } else {    // The user is authenticated to the website
                newRefreshToken = tokGenOneWayRefreshToken(did, targetDid, targetDomain);
            }
            if (newRefreshToken == null || newRefreshToken.trim().isEmpty()) {
                throw new DidTokenException(TokenErrorType.INVALID_ACCESS_TOKEN.getMessageForRefreshToken(), TokenErrorType.INVALID_ACCESS_TOKEN);
            }
            refreshResponse = DonTokenRefreshResponse.ofWithRotation(newAccessToken, newRefreshToken, expiresIn, did, targetDid, authType);
        } else {
            refreshResponse = DonTokenRefreshResponse.of(newAccessToken, expiresIn, did, targetDid, authType);
        }

        // 5. Return the token refresh response
        return refreshResponse;
    }
}
