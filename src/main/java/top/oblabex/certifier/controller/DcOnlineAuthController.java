package top.oblabex.certifier.controller;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import top.oblabex.api.dto.certifier.DonAuthRequest;
import top.oblabex.api.dto.certifier.DonAuthResponse;
import top.oblabex.api.dto.certifier.DonChallengeRequest;
import top.oblabex.api.dto.certifier.DonChallengeResponse;
import top.oblabex.api.dto.certifier.DonMutualAuthRequest;
import top.oblabex.api.dto.certifier.DonMutualAuthResponse;
import top.oblabex.api.dto.certifier.DonTokenRefreshRequest;
import top.oblabex.api.dto.certifier.DonTokenRefreshResponse;
import top.oblabex.certifier.service.DcNonceChallengeService;
import top.oblabex.certifier.service.DcOnlineAuthService;
import top.oblabex.certifier.service.DcRefreshTokenService;

/**
 * REST controller for DID online authentication operations.
 *
 * Endpoints and their workflow:
 * 1. POST /api/v1/auth/challenge - Generate challenge (Website requests challenge)
 * 2. POST /api/v1/auth/oneWay - One-way authentication (Website auths user's identity. User sends signature)
 * 3. POST /api/v1/auth/mutual - Mutual authentication (Both auth each other's identity. User sends both signatures)
 * 4. POST /api/v1/auth/refresh - Token refresh (Refreshes access tokens)
 */
@Slf4j
@RestController
@RequestMapping("/api/v1/auth")
@RequiredArgsConstructor
@Tag(name = "Authentication", description = "DID authentication operations")
public class DcOnlineAuthController {

    private final DcOnlineAuthService onlineAuthService;
    private final DcNonceChallengeService nonceChallengeService;
    private final DcRefreshTokenService refreshTokenService;

    /**
     * Generates a challenge for DID authentication.
     *
     * The challenge contains either:
     * - the user's challenge document for one-way authentication
     * - the user's and the target's challenge documents for mutual authentication
     */
    @PostMapping("/challenge")
    @Operation(summary = "Generate challenge", description = "Generates a challenge for DID authentication")
    public ResponseEntity<DonChallengeResponse> generateChallenge(@Valid @RequestBody DonChallengeRequest request) {
        log.info("REST request to generate challenge for the DID[{}].", request.getShortDid());
        final DonChallengeResponse response = nonceChallengeService.generateChallenge(request);
        return ResponseEntity.ok(response);
    }

    /**
     * Performs one-way authentication.
     * Website authenticates the user's identity. User sends the signature of the challenge document.
     *
     * Request: {did, challengeId, signature}.
     * The website then verifies the signature, grants an access-token and optionally a refresh-token (RT) for the
     * user's DID.
     */
    @PostMapping("/oneWay")
    @Operation(summary = "One-way authenticate", description = "Authenticates a user using a signed challenge (one-way authentication)")
    public ResponseEntity<DonAuthResponse> oneWayAuthenticate(@Valid @RequestBody DonAuthRequest request) {
        final Boolean hasRefreshToken = request.getHasRefreshToken();
        DonAuthResponse response = null;
        if (hasRefreshToken != null && hasRefreshToken) {
            log.info("REST request to one-way authenticate the DID[{}] with refreshing token.", request.getShortDid());
            response = onlineAuthService.oneWayAuthWithRefresh(request);
        } else {
            log.info("REST request to one-way authenticate the DID[{}] without refreshing token.", request.getShortDid());
            response = onlineAuthService.oneWayAuth(request);
        }
        return ResponseEntity.ok()
                .header("Authorization", response.getAuthorizationHeader())
                .body(response);
    }

    /**
     * Performs mutual authentication.
     * Both user and site authenticate each other's identity.
     * The user sends the signatures of both challenge documents.
     *
     * Request: Both DIDs, their signatures, and the challengeId.
     * Response: a mutual access token for both parties.
     */
    @PostMapping("/mutual")
    @Operation(summary = "Mutual authentication", description = "Performs mutual authentication between user and site")
    public ResponseEntity<DonMutualAuthResponse> mutualAuthenticate(@Valid @RequestBody DonMutualAuthRequest request) {
        log.info("REST request to mutual authenticate for both user DID[{}] and site DID[{}].", request.getShortDid(), request.getTargetShortDid());
        final DonMutualAuthResponse response = onlineAuthService.mutualAuth(request);
        return ResponseEntity.ok()
                .header("Authorization", response.getAuthorizationHeader())
                .body(response);
    }

    /**
     * Refreshes an expired access token using a refresh token.
     *
     * Request: Refresh token and the user's DID,
     *          the target's DID and domain,
     *          authType (one-way or mutual)
     * Response: New access token (and optionally a new refresh token)
     */
    @PostMapping("/refresh")
    @Operation(summary = "Refresh token", description = "Refreshes an expired access token using a refresh token")
    public ResponseEntity<DonTokenRefreshResponse> refreshToken(@Valid @RequestBody DonTokenRefreshRequest request) {
        log.info("REST request to refresh token for the DID[{}].", request.getShortDid());
        final DonTokenRefreshResponse response = refreshTokenService.refreshAccessToken(request);
        return ResponseEntity.ok()
                .header("Authorization", response.getAuthorizationHeader())
                .body(response);
    }

    /**
     * Health check endpoint for the authentication service.
     */
    @GetMapping("/health")
    @Operation(summary = "Health check", description = "Check if auth service is healthy")
    public ResponseEntity<Map<String, String>> health() {
        return ResponseEntity.ok(Map.of(
                "status", "UP",
                "service", "DID Authentication Service"
        ));
    }
}
