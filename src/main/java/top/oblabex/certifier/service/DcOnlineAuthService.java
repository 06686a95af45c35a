package top.oblabex.certifier.service;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import top.oblabex.api.dto.certifier.DonAuthRequest;
import top.oblabex.api.dto.certifier.DonAuthResponse;
import top.oblabex.api.dto.certifier.DonMutualAuthRequest;
import top.oblabex.api.dto.certifier.DonMutualAuthResponse;
import top.oblabex.api.enums.DidAuthMethod;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.core.exception.DidAuthException;
import top.oblabex.core.service.DidCertifierService;

/**
 * Service responsible for DID online authentication operations.
 * Handles one-way authentication and mutual authentication.
 */
@Slf4j
@Service
@NoArgsConstructor
public class DcOnlineAuthService extends DidCertifierService {
    /**
     * Performs one-way authentication.
     * Website authenticates the user's identity.
     * User sends the signature of the challenge document.
     * The website then verifies the signature with the user's DID and grants an access-token for the
     * user's DID.
     *
     * Request: {did, challengeId, signature}.
     * Response: accessToken for the user's DID.
     */
    public DonAuthResponse oneWayAuth(final DonAuthRequest request) {
        return toAuthenticate(request, false);
    }

    public DonAuthResponse oneWayAuthWithRefresh(final DonAuthRequest request) {
        return toAuthenticate(request, true);
    }

    private DonAuthResponse toAuthenticate(final DonAuthRequest request, final boolean withRefreshToken) {
        // 1. Validate the DID of tester and the signature
        final String shortDid = request.getShortDid();
        checkShortDid(shortDid);

        // 2. Get and validate the challenge document
        final String challengeId = request.getChallengeId();
        checkStringIfEmpty(challengeId, "challengeId");
        final String signature = request.getSignature();
        checkStringIfEmpty(signature, "signature");
        final String keyId = request.getKeyId();
        final String targetShortDid = request.getTargetShortDid();
        final String targetDomain = request.getTargetDomain();
        log.debug("Making authentication for user DID[{}] and challengeId[{}].", shortDid, challengeId);

        // 3. Generate and return access/refresh tokens by authenticating the DID with signed challengeId
        String accessToken = null;
        String refreshToken = null;
        Long accessExpiresIn = null;
        Long refreshExpiresIn = null;
        DidAuthReceipt receipt = null;
        try {
            // Get and validate the challenge document
            final String challengeWcd = chaGetAndValidateChallengeWcd(challengeId, shortDid);
            // User signature verification
            receipt = sigVerifyNonceSignature(shortDid, keyId, challengeWcd, signature, targetShortDid, targetDomain);
            if (receipt == null) {
                log.error("User signature verification failed for DID[{}], challenge[{}] and signature[{}]!", shortDid, challengeWcd, signature);
                throw new DidAuthException("Invalid user signature!");
            }
            // Remove the challenge from store once the signature has been verified
            chaRemoveChallengeWcd(challengeId);
            // Generate one-way access/refresh tokens
            accessToken = tokGenOneWayAccessToken(shortDid, targetShortDid, targetDomain);
            if (withRefreshToken) {
                refreshToken = tokGenOneWayRefreshToken(shortDid, targetShortDid, targetDomain);
                refreshExpiresIn = tokGetRefreshTokenExpiration();
            }
            accessExpiresIn = tokGetAccessTokenExpiration();
            log.info("Authentication was made successfully for the DID[{}] and challengeId[{}]: accessToken expired in {} seconds",
                    shortDid, challengeId, accessExpiresIn);
        } catch (final Exception ex) {
            log.error("Failed to make authentication: {}", ex.getMessage(), ex);
            throw new DidAuthException("Failed to make authentication: " + ex.getMessage());
        }

        // 4. Return the response after successful authentication
        if (withRefreshToken) {
            return DonAuthResponse.successWithRefresh(accessToken, accessExpiresIn, receipt, refreshToken, refreshExpiresIn);
        } else {
            return DonAuthResponse.success(accessToken, accessExpiresIn, receipt);
        }
    }

    /**
     * Performs mutual authentication.
     * Both Tester and Service authenticate each other's identity.
     * User(Tester) sends the signatures of both challenge documents.
     *
     * Request: Both DIDs, their signatures, and the challengeId.
     * Response: a mutual access token for both parties.
     */
    public DonMutualAuthResponse mutualAuth(final DonMutualAuthRequest request) {
        // 1. Validate the DID of tester and the signature
        final String challengeId = request.getChallengeId();
        checkStringIfEmpty(challengeId, "challengeId");
        final String shortDid = request.getShortDid();
        checkShortDid(shortDid);
        final String keyId = request.getKeyId();
        final String targetDomain = request.getTargetDomain();
        final String signature = request.getSignature();
        checkStringIfEmpty(signature, "user signature");
        final String targetShortDid = request.getTargetShortDid();
        checkShortDid(targetShortDid);
        final String targetSignature = request.getTargetSignature();
        checkStringIfEmpty(targetSignature, "target signature");

        // 2. Get and validate both challenge documents
        final String challengeWcd = chaGetChallengeWcd(challengeId);
        if (challengeWcd == null) {
            log.error("User Challenge not found or expired for challengeId: {}", challengeId);
            throw new DidAuthException("User challenge not found or expired");
        }
        final String targetChallengeWcd = chaGetTargetChallengeWcd(challengeId);
        if (targetChallengeWcd == null) {
            log.error("Target Challenge not found or expired for challengeId: {}", challengeId);
            throw new DidAuthException("Target challenge not found or expired");
        }
        // Verify the challenge purpose is MUTUAL
        final DidAuthMethod challengeMethod = chaGetChallengePurpose(challengeId);
        if (!challengeMethod.isMutual()) {
            log.warn("Challenge method mismatch: expected MUTUAL, got {}", challengeMethod);
            throw new DidAuthException("Invalid challenge for mutual authentication");
        }

        // 3. Verify both signatures and generate mutual tokens
        log.debug("Making mutual authentication for user DID[{}], site DID[{}] and challengeId[{}].",
                shortDid, targetShortDid, challengeId);
        String mutualToken = null;
        Long expiresIn = null;
        try {
            // 3.1. Verify user identity
            final DonAuthRequest userAuth = DonAuthRequest.builder()
                    .shortDid(shortDid)
                    .keyId(keyId)
                    .challengeId(challengeId)
                    .signature(signature)
                    .build();
            final DonAuthResponse userResult = oneWayAuth(userAuth);
            if (!userResult.isAuthenticated()) {
                throw new DidAuthException("User authentication failed");
            }

            // 3.2. Verify target identity
            final DidAuthReceipt siteReceipt = sigVerifyNonceSignature(targetShortDid, null, targetChallengeWcd,
                    targetSignature, targetShortDid, targetDomain);
            if (siteReceipt == null) {
                log.error("Site signature verification failed for DID[{}], challenge[{}] and signature[{}]!",
                        targetShortDid, targetChallengeWcd, targetSignature);
                throw new DidAuthException("Invalid site signature!");
            }

            // 3.3. Generate mutual access token
            mutualToken = tokGenMutualAccessToken(shortDid, targetShortDid, targetDomain);
            expiresIn = tokGetAccessTokenExpiration();

            // 3.4. Remove the challenge from store after successful authentication
            chaRemoveChallengeWcd(challengeId);
            log.info("Mutual authentication was made successfully for user DID[{}], site DID[{}] and challengeId[{}]: accessToken expired in {} seconds",
                    shortDid, targetShortDid, challengeId, expiresIn);
        } catch (final Exception ex) {
            log.error("Failed to make mutual authentication: {}", ex.getMessage(), ex);
            throw new DidAuthException("Failed to make mutual authentication: " + ex.getMessage());
        }

        // 4. Return successful response
        return DonMutualAuthResponse.success(
                mutualToken,
                shortDid,
                targetShortDid,
                expiresIn
        );
    }
}
