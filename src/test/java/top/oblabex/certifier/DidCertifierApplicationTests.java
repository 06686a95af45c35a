/*
 * Runs the certifier end to end through MockMvc. Static fields initialise when the class loads,
 * before the Spring context starts. The two temporary folders are made and their system properties
 * set first. Then the holder and relying-party key pairs are generated and their card files are
 * written into the registry folder. Helpers build each JSON request, sign challenge documents with
 * the test's own private keys, and check issued JWTs against the certifier's public key. All tests
 * share one context and one challenge store, so each test asks for its own fresh challenge.
 */
package top.oblabex.certifier;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import lombok.SneakyThrows;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import top.oblabex.api.model.DidCard;
import top.oblabex.api.model.DidWallet;
import top.oblabex.certifier.context.DidCertifierContext;

/**
 * The certifier's jobs on the real Spring context, with temporary registry and wallet folders and a holder
 * ("alice") and a relying party ("shop") whose cards are written to the registry as a user would.
 */
@SpringBootTest
@AutoConfigureMockMvc
class DidCertifierApplicationTests {
    /**
     * Declaration order matters: REGISTRY must exist before card() writes into it, and both
     * properties must be set before the context starts.
     */
    private static final Path REGISTRY = tempFolder("oblabex.registry");
    private static final Path WALLETS = tempFolder("oblabex.wallets");
    /**
     * card() returns the key pair so tests can sign as alice and as shop; the files name their
     * keys "alice-key" and "shop-key".
     */
    private static final KeyPair ALICE = card("alice", "holder");
    private static final KeyPair SHOP = card("shop", "relyinger");
    /**
     * Sent as targetDomain; the last refresh test shows rotation toward a different domain being
     * refused.
     */
    private static final String DOMAIN = "shop.example";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Autowired
    private MockMvc mvc;
    @Autowired
    private DidCertifierContext context;

    @SneakyThrows
    private static Path tempFolder(final String property) {
        // createTempDirectory adds a random suffix to the prefix, so separate runs don't share
        // folders.
        final Path folder = Files.createTempDirectory(property);
        System.setProperty(property, folder.toString());
        return folder;
    }

    @SneakyThrows
    private static KeyPair card(final String rid, final String role) {
        final KeyPair keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The card JSON is written by hand, with didIdentity as a bare short DID string and one
        // key named rid + "-key".
        Files.writeString(REGISTRY.resolve(rid + ".json"), "{\"ridIdentity\": \"" + rid + "\", \"didIdentity\": \""
                + did(keyPair) + "\", \"role\": \"" + role + "\", \"publicKeys\": {\"" + rid + "-key\": \""
                + Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()) + "\"}}");
        return keyPair;
    }

    /** The short DID as the README defines it: the first 20 bytes of SHA-256 over the X.509 public key. */
    @SneakyThrows
    private static String did(final KeyPair keyPair) {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyPair.getPublic().getEncoded());
        // Taking 40 characters of the 64-character hex digest gives the same text as hex of its
        // first 20 bytes, matching DidIdentity.fromPublicKey.
        return HexFormat.of().formatHex(digest).substring(0, 40);
    }

    @SneakyThrows
    private static String sign(final KeyPair keyPair, final String document) {
        // Signs with the test's own private key, as the holder or relying party would on their
        // side, and returns Base64 as the service expects.
        final Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keyPair.getPrivate());
        signer.update(document.getBytes());
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    @SneakyThrows
    private ResultActions call(final String endpoint, final Map<String, Object> body) {
        // Every endpoint is a POST under /api/v1/auth/ with a JSON body. Map.of rejects null
        // values, so optional fields are left out rather than sent as null.
        return mvc.perform(post("/api/v1/auth/" + endpoint)
                .contentType(MediaType.APPLICATION_JSON).content(MAPPER.writeValueAsString(body)));
    }

    @SneakyThrows
    private JsonNode ok(final ResultActions result) {
        // Fails the test unless the status is 200, then parses the body for field checks.
        return MAPPER.readTree(result.andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    private JsonNode challenge(final String method) {
        // Each call gets a fresh challenge for alice toward shop, with the method sent as the enum
        // name.
        return ok(call("challenge", Map.of("shortDid", did(ALICE), "targetShortDid", did(SHOP), "method", method)));
    }

    private ResultActions oneWay(final JsonNode challenge, final String signature, final boolean withRefresh) {
        // keyId "alice-key" matches the key name in alice's card file.
        return call("oneWay", Map.of("shortDid", did(ALICE), "challengeId", challenge.get("challengeId").asText(),
                "signature", signature, "keyId", "alice-key", "targetShortDid", did(SHOP), "targetDomain", DOMAIN,
                "hasRefreshToken", withRefresh));
    }

    private ResultActions oneWay(final boolean withRefresh) {
        final JsonNode challenge = challenge("ONE_WAY");
        // The honest path: ask for a ONE_WAY challenge and sign its document as alice.
        return oneWay(challenge, sign(ALICE, challenge.get("challengeWcd").asText()), withRefresh);
    }

    /**
     * shop signs targetDocument, so a test can pass either the real target document or a wrong
     * one.
     */
    private ResultActions mutual(final JsonNode challenge, final String targetDocument) {
        return call("mutual", Map.of("challengeId", challenge.get("challengeId").asText(), "shortDid", did(ALICE),
                "keyId", "alice-key", "signature", sign(ALICE, challenge.get("challengeWcd").asText()),
                "targetShortDid", did(SHOP), "targetSignature", sign(SHOP, targetDocument), "targetDomain", DOMAIN));
    }

    private ResultActions refresh(final String shortDid, final String targetShortDid, final String refreshToken,
            final String authType, final boolean rotation) {
        return call("refresh", Map.of("shortDid", shortDid, "targetShortDid", targetShortDid, "targetDomain", DOMAIN,
                "refreshToken", refreshToken, "authType", authType, "enableRotation", rotation));
    }

    /** Verifies the token with the certifier's own public key and reads it. */
    @SneakyThrows
    private static Claims claims(final String token) {
        // Parses with the certifier's public key, so a token signed by any other key makes the
        // test throw.
        final byte[] publicKey = Base64.getDecoder().decode(DidCertifierPortal.myWallet().getPublicKey());
        return Jwts.parser()
                .verifyWith(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(publicKey)))
                .build().parseSignedClaims(token).getPayload();
    }

    @Test
    void walletIsRegisteredAtStartThenFoundWithTheSameDid() {
        final DidWallet wallet = DidCertifierPortal.myWallet();
        // The wallet file is named after the certifier's rid, "vg-certifier", inside the temporary
        // wallets folder.
        assertThat(WALLETS.resolve("vg-certifier.json")).exists();
        // Refreshing or re-registering must keep the same DID, because an existing wallet file is
        // reused rather than regenerated.
        assertThat(DidCertifierPortal.refreshMyWallet().getDid().toString()).isEqualTo(wallet.getDid().toString());
        // toString gives the "did:ob:" form, and toShortDidString the bare 40 hex characters.
        assertThat(context.regUpdateWallet().getDid().toString()).isEqualTo("did:ob:" + wallet.getDid().toShortDidString());
        final DidCard card = DidCertifierPortal.refreshMyCard();
        assertThat(card.getRole()).isEqualTo("certifier");
        assertThat(card.getPublicKeys()).containsEntry(wallet.getKeyId(), wallet.getPublicKey());
        assertThat(context.myCard().getDidIdentity().toShortDidString()).isEqualTo(wallet.getDid().toShortDidString());
    }

    @Test
    void cardIsFoundByItsRidForItsOwnRoleOnly() {
        assertThat(context.findHolderCard("alice").getDidIdentity().toShortDidString()).isEqualTo(did(ALICE));
        assertThat(context.findRelyingerCard("shop").getDidIdentity().toShortDidString()).isEqualTo(did(SHOP));
        // Both rids exist but have the other role, so the role filter alone makes these null.
        assertThat(context.findRelyingerCard("alice")).isNull();
        assertThat(context.findHolderCard("shop")).isNull();
        assertThat(context.findHolderCard("nobody")).isNull();
    }

    @Test
    void challengeHoldsOneDocumentForOneWayAndTwoForMutual() {
        final JsonNode oneWay = challenge("ONE_WAY");
        assertThat(oneWay.get("challengeWcd").asText()).contains(did(ALICE));
        // A ONE_WAY challenge has no target document, so the field is JSON null.
        assertThat(oneWay.get("targetChallengeWcd").isNull()).isTrue();
        final JsonNode mutual = challenge("MUTUAL");
        // With MUTUAL, the target gets a document distinct from the user's.
        assertThat(mutual.get("targetChallengeWcd").asText()).isNotEqualTo(mutual.get("challengeWcd").asText());
    }

    @Test
    void oneWayGivesAccessTokenAndRefreshTokenOnRequest() throws Exception {
        final JsonNode plain = ok(oneWay(false));
        // With hasRefreshToken false, only an access token is issued.
        assertThat(plain.get("refreshToken").isNull()).isTrue();
        final Claims access = claims(plain.get("accessToken").asText());
        assertThat(access.getSubject()).isEqualTo(did(ALICE));
        // The token has alice as subject and shop as its only audience, and names the certifier as
        // issuer.
        assertThat(access.getAudience()).containsExactly(did(SHOP));
        assertThat(access.getIssuer()).isEqualTo(DidCertifierPortal.myWallet().getDid().toShortDidString());

        final ResultActions withRefresh = oneWay(true);
        final JsonNode body = ok(withRefresh);
        // The response also carries the token in an Authorization Bearer header that matches the
        // body.
        withRefresh.andExpect(result -> assertThat(result.getResponse().getHeader("Authorization"))
                .isEqualTo("Bearer " + body.get("accessToken").asText()));
        assertThat(claims(body.get("refreshToken").asText()).getSubject()).isEqualTo(did(ALICE));
        // The receipt reports which key in alice's card verified the signature.
        assertThat(body.get("receipt").get("keyId").asText()).isEqualTo("alice-key");
    }

    @Test
    void mutualVerifiesBothSignatures() throws Exception {
        final JsonNode challenge = challenge("MUTUAL");
        // Sends the real target document signed by shop together with alice's signature; both must
        // verify for a 200.
        mutual(challenge, challenge.get("targetChallengeWcd").asText())
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.authenticated").value(true))
                .andExpect(jsonPath("$.targetShortDid").value(did(SHOP)));
    }

    @Test
    void refreshGivesNewAccessTokenOfTheAskedKindAndRotatesOnRequest() {
        final String refreshToken = ok(oneWay(true)).get("refreshToken").asText();
        // A refresh without rotation returns no new refresh token.
        final JsonNode oneWay = ok(refresh(did(ALICE), did(SHOP), refreshToken, "ONE_WAY", false));
        assertThat(oneWay.get("refreshToken").isNull()).isTrue();
        // The authType comes from the refresh request, not from the original ONE_WAY login.
        assertThat(claims(oneWay.get("accessToken").asText()).get("authType")).isEqualTo("ONE_WAY");
        // The first refresh didn't use up the token, so the same one works again here, this time
        // with rotation.
        final JsonNode mutual = ok(refresh(did(ALICE), did(SHOP), refreshToken, "MUTUAL", true));
        assertThat(claims(mutual.get("accessToken").asText()).get("authType")).isEqualTo("MUTUAL");
        // The rotated refresh token keeps the original audience.
        assertThat(claims(mutual.get("refreshToken").asText()).getAudience()).containsExactly(did(SHOP));
    }

    @Test
    void healthIsUp() throws Exception {
        mvc.perform(get("/api/v1/auth/health")).andExpect(status().isOk()).andExpect(jsonPath("$.status").value("UP"));
    }

    @Test
    void badSignatureAndUnknownUsedOrForeignChallengeAreRejected() throws Exception {
        final JsonNode challenge = challenge("ONE_WAY");
        // Signed with shop's key while claiming to be alice, so the signature doesn't match
        // alice's card.
        oneWay(challenge, sign(SHOP, challenge.get("challengeWcd").asText()), false).andExpect(status().isUnauthorized());
        final String signature = sign(ALICE, challenge.get("challengeWcd").asText());
        // A correct signature sent as shop is refused, because the challenge was issued to alice.
        call("oneWay", Map.of("shortDid", did(SHOP), "challengeId", challenge.get("challengeId").asText(),
                "signature", signature)).andExpect(status().isUnauthorized());
        // The two refused attempts above didn't use up the challenge, so the honest one still
        // succeeds.
        oneWay(challenge, signature, false).andExpect(status().isOk());
        // Replaying the same challenge and signature is refused, because a challenge works only
        // once.
        oneWay(challenge, signature, false).andExpect(status().isUnauthorized());
        // An id that was never issued is refused, just like an expired one.
        call("oneWay", Map.of("shortDid", did(ALICE), "challengeId", "unknown", "signature", signature))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void oneWayChallengeIsRejectedByMutual() throws Exception {
        final JsonNode challenge = challenge("ONE_WAY");
        // A ONE_WAY challenge has no target document, so shop signs alice's document instead, and
        // the mutual endpoint must refuse it.
        mutual(challenge, challenge.get("challengeWcd").asText()).andExpect(status().isUnauthorized());
    }

    @Test
    void refreshTokenOfAnotherDidOrTargetOrAnAccessTokenOrRotationToAnotherDomainIsRejected() throws Exception {
        final JsonNode tokens = ok(oneWay(true));
        final String refreshToken = tokens.get("refreshToken").asText();
        // Refused because the requested subject isn't the token's subject.
        refresh(did(SHOP), did(SHOP), refreshToken, "ONE_WAY", false).andExpect(status().isUnauthorized());
        // Refused because the requested target isn't the token's audience.
        refresh(did(ALICE), did(ALICE), refreshToken, "ONE_WAY", false).andExpect(status().isUnauthorized());
        // An access token lacks tokenUse "refresh", so it can't be used to refresh.
        refresh(did(ALICE), did(SHOP), tokens.get("accessToken").asText(), "ONE_WAY", false)
                .andExpect(status().isUnauthorized());
        // Rotation toward a domain other than the one in the token is refused.
        call("refresh", Map.of("shortDid", did(ALICE), "targetShortDid", did(SHOP), "targetDomain", "other.example",
                "refreshToken", refreshToken, "authType", "ONE_WAY", "enableRotation", true))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void emptyOrMalformedFieldsAreBadRequests() throws Exception {
        // A missing method gives 400, not 401.
        call("challenge", Map.of("shortDid", did(ALICE))).andExpect(status().isBadRequest());
        // A malformed DID fails the 40-hex check.
        call("challenge", Map.of("shortDid", "not-a-did", "method", "ONE_WAY")).andExpect(status().isBadRequest());
        final JsonNode challenge = challenge("ONE_WAY");
        // A blank signature counts as empty.
        oneWay(challenge, " ", false).andExpect(status().isBadRequest());
        // A refresh without authType or enableRotation is a bad request.
        call("refresh", Map.of("shortDid", did(ALICE), "targetShortDid", did(SHOP), "targetDomain", DOMAIN,
                "refreshToken", "x")).andExpect(status().isBadRequest());
    }
}
