package top.oblabex.certifier.service;

import java.time.Instant;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import top.oblabex.api.dto.certifier.DonChallengeRequest;
import top.oblabex.api.dto.certifier.DonChallengeResponse;
import top.oblabex.api.enums.DidAuthMethod;
import top.oblabex.core.service.DidCertifierService;

@Slf4j
@Service
@NoArgsConstructor
public class DcNonceChallengeService extends DidCertifierService {
    /**
     * Generate a challenge for DID authentication.
     * Creates a new challengeId and challenge document(s).
     *
     * For mutual authentication:
     * - The user is the tester
     * - The site is the service
     *
     * @param request containing the shortDid of the user/tester and targetShortDid of the site/service
     * @return DonChallengeResponse with challengeId and challenge document(s)
     */
    public DonChallengeResponse generateChallenge(final DonChallengeRequest request) {
        // Validate the DID of the user
        final String shortDid = request.getShortDid();
        checkShortDid(shortDid);

        // Generate challengeId
        final String challengeId = chaGenChallengeId();

        // Generate user's challenge document
        final String challengeWcd = chaGenChallengeWcd(request);

        // For mutual authentication, generate site's challenge document and store both
        String targetChallengeWcd = null;
        String targetShortDid = null;
        final DidAuthMethod method = request.getMethod();
        if (method.isMutual()) {
            targetShortDid = request.getTargetShortDid();
            checkStringIfEmpty(targetShortDid, "target did");
            targetChallengeWcd = chaGenChallengeWcd(request);
            log.info("Generated new challenge for user DID[{}], target DID[{}] and method: {}",
                    shortDid, targetShortDid, method);
        } else {
            log.info("Generated new challenge for user DID[{}] and method: {}",
                    shortDid, method);
        }

        // Store the challenge(s), waiting for user/site signature(s)
        chaStoreChallengeWcd(challengeId, challengeWcd, targetChallengeWcd, shortDid, targetShortDid, method);

        // Build and return response
        return DonChallengeResponse.builder()
                .challengeId(challengeId)
                .challengeWcd(challengeWcd)
                .targetChallengeWcd(targetChallengeWcd)
                .expiresAt(Instant.now().plusSeconds(CHALLENGE_EXPIRATION).toString())
                .build();
    }
}
