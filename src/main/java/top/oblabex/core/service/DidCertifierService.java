/*
 * Shared steps that the certifier's concrete services build on. A caller first gets a challenge
 * document, stored under a random id for 300 seconds. The signer signs it, and the signature is
 * checked against a public key from the registry's card. On success, access and refresh JWTs are
 * issued, signed with the certifier wallet's private key. Refresh tokens are later checked with
 * that wallet's public key and turned into new access tokens. The challenge map is static, so
 * every subclass, instance and thread shares it, and nothing here deletes an unexpired challenge
 * except chaRemoveChallengeWcd.
 */
package top.oblabex.core.service;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

import top.oblabex.api.dto.certifier.DonChallengeRequest;
import top.oblabex.api.enums.DidAuthMethod;
import top.oblabex.api.enums.JwtAuthType;
import top.oblabex.api.enums.TokenErrorType;
import top.oblabex.api.exception.DidTokenException;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.api.model.DidCard;
import top.oblabex.api.model.DidRefreshToken;
import top.oblabex.api.model.DidWallet;
import top.oblabex.certifier.DidCertifierPortal;
import top.oblabex.core.exception.DidAuthException;
import top.oblabex.stub.DidRegistry;

/**
 * Base of the certifier's services: field checks, the challenge store (one for all services),
 * signature verification against the registry's cards, and the access and refresh tokens.
 */
@Slf4j
public abstract class DidCertifierService {
    /**
     * Lifetimes are in seconds: a challenge lives 300 s (5 minutes), an access token 3600 s (1
     * hour), and a refresh token 604800 s (7 × 24 × 3600, 7 days). Only this one is protected, so
     * subclasses can read it.
     */
    protected static final long CHALLENGE_EXPIRATION = 300;
    private static final long ACCESS_TOKEN_EXPIRATION = 3600;
    private static final long REFRESH_TOKEN_EXPIRATION = 604800;
    /**
     * Custom claim names, written by tokGenToken and read back by tokValidateRefreshToken and the
     * tests.
     */
    private static final String CLAIM_DOMAIN = "domain";
    private static final String CLAIM_AUTH_TYPE = "authType";
    /**
     * The tokenUse claim marks a JWT as access or refresh; tokValidateRefreshToken refuses
     * anything not marked refresh.
     */
    private static final String CLAIM_TOKEN_USE = "tokenUse";
    private static final String TOKEN_USE_ACCESS = "access";
    private static final String TOKEN_USE_REFRESH = "refresh";

    /**
     * Static, so one store serves every subclass and instance, and concurrent because requests
     * arrive on many threads. Entries live in memory only, so challenges are lost on a restart.
     */
    private static final Map<String, StoredChallenge> CHALLENGES = new ConcurrentHashMap<>();
    /**
     * One SecureRandom is reused for every nonce instead of being made per call.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * What a challenge id maps to: the user's document, the target's document, who each party is,
     * the method, and the absolute expiry time.
     */
    private record StoredChallenge(String challengeWcd, String targetChallengeWcd, String shortDid,
            String targetShortDid, DidAuthMethod method, Instant expiresAt) {
    }

    // ---- Checks: HTTP 400 naming the field ----

    protected void checkStringIfEmpty(final String value, final String name) {
        // isBlank makes a whitespace-only value count as empty, so " " fails with the same 400 as
        // null.
        if (value == null || value.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, name + " is empty");
        }
    }

    protected void checkObjectIfEmpty(final Object value, final String name) {
        // Only null fails here; an empty string or collection passes, so strings should go through
        // checkStringIfEmpty.
        if (value == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, name + " is empty");
        }
    }

    protected void checkShortDid(final String shortDid) {
        checkStringIfEmpty(shortDid, "shortDid");
        // String.matches needs the whole value to match, so exactly 40 lowercase hex characters
        // pass. Upper-case hex or the "did:ob:" form fails with 400. checkStringIfEmpty runs
        // first, so matches never sees null.
        if (!shortDid.matches("[0-9a-f]{40}")) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "shortDid is not a short DID: " + shortDid);
        }
    }

    // ---- Challenges ----

    protected String chaGenChallengeId() {
        // A random UUID is the key of the challenge store and is what clients send back as
        // challengeId.
        return UUID.randomUUID().toString();
    }

    /** A fresh challenge document, to be signed byte for byte. */
    protected String chaGenChallengeWcd(final DonChallengeRequest request) {
        // 32 random bytes become 64 hex characters, so two documents for the same DID, target and
        // method still differ.
        final byte[] nonce = new byte[32];
        RANDOM.nextBytes(nonce);
        // The signer signs these exact characters, and verification uses the stored copy, not a
        // rebuilt one. Example shape: "nonce=<64 hex>;did=<40 hex>;targetDid=<40
        // hex>;method=ONE_WAY;issuedAt=<Instant text>". A null target shows up as the text "null".
        return "nonce=" + HexFormat.of().formatHex(nonce)
                + ";did=" + request.getShortDid()
                + ";targetDid=" + request.getTargetShortDid()
                + ";method=" + request.getMethod()
                + ";issuedAt=" + Instant.now();
    }

    protected void chaStoreChallengeWcd(final String challengeId, final String challengeWcd,
            final String targetChallengeWcd, final String shortDid, final String targetShortDid,
            final DidAuthMethod method) {
        final Instant now = Instant.now();
        // Expired entries are pruned on each store, not by a timer, so the map only shrinks when
        // new challenges arrive. isBefore(now) keeps an entry that expires exactly now.
        CHALLENGES.values().removeIf(challenge -> challenge.expiresAt().isBefore(now));
        // put overwrites any entry with the same id; the expiry is now plus 300 s.
        CHALLENGES.put(challengeId, new StoredChallenge(challengeWcd, targetChallengeWcd, shortDid, targetShortDid,
                method, now.plusSeconds(CHALLENGE_EXPIRATION)));
    }

    private StoredChallenge chaFind(final String challengeId) {
        // A null id is turned away before get, because ConcurrentHashMap.get throws
        // NullPointerException on a null key.
        final StoredChallenge challenge = challengeId == null ? null : CHALLENGES.get(challengeId);
        // Expiry is checked again at read time, so an expired entry that hasn't been pruned yet
        // reads as absent.
        return challenge == null || challenge.expiresAt().isBefore(Instant.now()) ? null : challenge;
    }

    /**
     * This getter and the next two return null for an unknown or expired id and don't check who is
     * asking; only chaGetAndValidateChallengeWcd throws and checks the DID.
     */
    protected String chaGetChallengeWcd(final String challengeId) {
        final StoredChallenge challenge = chaFind(challengeId);
        return challenge == null ? null : challenge.challengeWcd();
    }

    protected String chaGetTargetChallengeWcd(final String challengeId) {
        final StoredChallenge challenge = chaFind(challengeId);
        return challenge == null ? null : challenge.targetChallengeWcd();
    }

    /**
     * Lets a caller tell a ONE_WAY challenge from a MUTUAL one, for example so a mutual request
     * can refuse a ONE_WAY challenge, as the tests expect.
     */
    protected DidAuthMethod chaGetChallengePurpose(final String challengeId) {
        final StoredChallenge challenge = chaFind(challengeId);
        return challenge == null ? null : challenge.method();
    }

    /** The user's challenge document; throws when unknown, expired or issued to another DID. */
    protected String chaGetAndValidateChallengeWcd(final String challengeId, final String shortDid) {
        final StoredChallenge challenge = chaFind(challengeId);
        if (challenge == null) {
            throw new DidAuthException("Challenge not found or expired");
        }
        // A null shortDid from the request fails this equals test and throws DidAuthException
        // rather than NullPointerException.
        if (!challenge.shortDid().equals(shortDid)) {
            throw new DidAuthException("Challenge was issued to another DID");
        }
        return challenge.challengeWcd();
    }

    protected void chaRemoveChallengeWcd(final String challengeId) {
        // The remove is unconditional, and a missing id is a no-op. Removing a challenge after use
        // is what stops it being replayed within its 300 s.
        CHALLENGES.remove(challengeId);
    }

    // ---- Signatures ----

    /**
     * Verifies the Base64 Ed25519 signature of the document with the key keyId (the only key when keyId is null)
     * of the registry's card of shortDid. Returns null for no card, no such key or a bad signature.
     */
    protected DidAuthReceipt sigVerifyNonceSignature(final String shortDid, final String keyId, final String document,
            final String signature, final String targetShortDid, final String targetDomain) {
        // A missing card and a card without a key map are handled alike: both are logged and give
        // null.
        final DidCard card = DidRegistry.findByShortDid(shortDid);
        if (card == null || card.getPublicKeys() == null) {
            log.warn("No card found for the DID[{}].", shortDid);
            return null;
        }
        final Map<String, String> keys = card.getPublicKeys();
        // An explicit keyId is used as given. With no keyId, a card with exactly one key uses that
        // key, and a card with two or more gives null. Example: keys {"alice-key": k} with keyId
        // null picks "alice-key"; keys {a, b} with keyId null picks none.
        final String usedKeyId = keyId != null ? keyId
                : keys.size() == 1 ? keys.keySet().iterator().next() : null;
        final String publicKey = usedKeyId == null ? null : keys.get(usedKeyId);
        if (publicKey == null) {
            log.warn("No key[{}] in the card of the DID[{}].", keyId, shortDid);
            return null;
        }
        try {
            // Verification runs over the UTF-8 bytes of the document, so the signer must sign the
            // same characters encoded as UTF-8.
            final Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(toPublicKey(publicKey));
            verifier.update(document.getBytes(StandardCharsets.UTF_8));
            // The basic Base64 decoder is used; URL-safe or malformed text throws
            // IllegalArgumentException, which is caught below and gives null like a bad signature.
            if (!verifier.verify(Base64.getDecoder().decode(signature))) {
                return null;
            }
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            log.warn("Failed to verify the signature of the DID[{}]: {}", shortDid, ex.getMessage());
            return null;
        }
        // The receipt's keyId is the key actually used, even when the caller sent none; verifiedAt
        // is an ISO-8601 instant string.
        return DidAuthReceipt.builder()
                .shortDid(shortDid)
                .keyId(usedKeyId)
                .targetShortDid(targetShortDid)
                .targetDomain(targetDomain)
                .verifiedAt(Instant.now().toString())
                .build();
    }

    // ---- Tokens: JWTs signed EdDSA with the certifier's wallet key ----

    protected Long tokGetAccessTokenExpiration() {
        // Returned as Long so it fits the responses' expiresIn fields; the value is in seconds.
        return ACCESS_TOKEN_EXPIRATION;
    }

    protected Long tokGetRefreshTokenExpiration() {
        return REFRESH_TOKEN_EXPIRATION;
    }

    /**
     * The four generators differ only in authType, tokenUse and lifetime: access tokens last 1
     * hour and refresh tokens 7 days.
     */
    protected String tokGenOneWayAccessToken(final String did, final String targetDid, final String domain) {
        return tokGenToken(did, targetDid, domain, JwtAuthType.ONE_WAY, TOKEN_USE_ACCESS, ACCESS_TOKEN_EXPIRATION);
    }

    protected String tokGenOneWayRefreshToken(final String did, final String targetDid, final String domain) {
        return tokGenToken(did, targetDid, domain, JwtAuthType.ONE_WAY, TOKEN_USE_REFRESH, REFRESH_TOKEN_EXPIRATION);
    }

    protected String tokGenMutualAccessToken(final String did, final String targetDid, final String domain) {
        return tokGenToken(did, targetDid, domain, JwtAuthType.MUTUAL, TOKEN_USE_ACCESS, ACCESS_TOKEN_EXPIRATION);
    }

    protected String tokGenMutualRefreshToken(final String did, final String targetDid, final String domain) {
        return tokGenToken(did, targetDid, domain, JwtAuthType.MUTUAL, TOKEN_USE_REFRESH, REFRESH_TOKEN_EXPIRATION);
    }

    private String tokGenToken(final String did, final String targetDid, final String domain,
            final JwtAuthType authType, final String tokenUse, final long expiration) {
        // Every token is signed with this wallet's private key and names its short DID as issuer,
        // so tokValidateRefreshToken must check it against the same wallet's public key.
        final DidWallet wallet = DidCertifierPortal.myWallet();
        final Instant now = Instant.now();
        // issuedAt and expiration come from one Instant, so an access token issued at t expires at
        // exactly t + 3600 s. JWT dates hold whole seconds.
        final JwtBuilder builder = Jwts.builder()
                .issuer(wallet.getDid().toShortDidString())
                .subject(did)
                .claim(CLAIM_DOMAIN, domain)
                .claim(CLAIM_AUTH_TYPE, authType.name())
                .claim(CLAIM_TOKEN_USE, tokenUse)
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plusSeconds(expiration)));
        // A null target leaves the aud claim out, and tokValidateRefreshToken then reads the
        // target as null.
        if (targetDid != null) {
            builder.audience().add(targetDid);
        }
        try {
            // The private key is rebuilt from the wallet's Base64 PKCS#8 text on every call. A key
            // that won't parse becomes an IllegalStateException rather than one of the auth
            // exceptions.
            final PrivateKey privateKey = KeyFactory.getInstance("Ed25519")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(wallet.getPrivateKey())));
            return builder.signWith(privateKey, Jwts.SIG.EdDSA).compact();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Invalid key in the certifier wallet", ex);
        }
    }

    /** Checks signature, expiry and use of a refresh token and reads it. */
    protected DidRefreshToken tokValidateRefreshToken(final String refreshToken) {
        final Claims claims;
        try {
            // parseSignedClaims checks the EdDSA signature and the exp claim. An expired, tampered
            // or unsigned token throws a JwtException subtype; a null or empty string throws
            // IllegalArgumentException. Both are caught below.
            claims = Jwts.parser()
                    .verifyWith(toPublicKey(DidCertifierPortal.myWallet().getPublicKey()))
                    .build()
                    .parseSignedClaims(refreshToken)
                    .getPayload();
            // Both kinds of token are signed with the same key, so without this check an access
            // token would pass as a refresh token. Throwing JwtException sends it into the same
            // catch.
            if (!TOKEN_USE_REFRESH.equals(claims.get(CLAIM_TOKEN_USE, String.class))) {
                throw new JwtException("not a refresh token");
            }
        } catch (JwtException | IllegalArgumentException | GeneralSecurityException ex) {
            log.warn("Invalid refresh token: {}", ex.getMessage());
            // Every failure, whatever its cause, becomes one DidTokenException with the message
            // "Invalid refresh token" and errorType INVALID_ACCESS_TOKEN; the cause is only
            // logged.
            throw new DidTokenException(TokenErrorType.INVALID_ACCESS_TOKEN.getMessageForRefreshToken(),
                    TokenErrorType.INVALID_ACCESS_TOKEN);
        }
        // Only the first audience is read, and tokGenToken writes at most one. An absent or empty
        // aud gives null.
        final String audience = claims.getAudience() == null || claims.getAudience().isEmpty()
                ? null : claims.getAudience().iterator().next();
        // Subject, audience and domain are returned as stored, without being matched against any
        // request; matching them to the caller is left to whoever calls this.
        return new DidRefreshToken(claims.getSubject(), audience, claims.get(CLAIM_DOMAIN, String.class));
    }

    /**
     * The new access token keeps the subject, target and domain from the refresh token, and no new
     * refresh token is made. Its authType depends on which of these two methods is called, not on
     * the old token's claim.
     */
    protected String tokRefreshOneWayAccessToken(final String refreshToken) {
        final DidRefreshToken token = tokValidateRefreshToken(refreshToken);
        return tokGenOneWayAccessToken(token.getShortDid(), token.getTargetShortDid(), token.getTargetDomain());
    }

    protected String tokRefreshMutualAccessToken(final String refreshToken) {
        final DidRefreshToken token = tokValidateRefreshToken(refreshToken);
        return tokGenMutualAccessToken(token.getShortDid(), token.getTargetShortDid(), token.getTargetDomain());
    }

    /**
     * Used both for DID signatures and for refresh tokens. It expects Base64 of an X.509 encoding;
     * bad Base64 throws IllegalArgumentException and a wrong encoding throws
     * InvalidKeySpecException.
     */
    private static PublicKey toPublicKey(final String base64X509) throws GeneralSecurityException {
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64X509)));
    }
}
