/*
 * Keeps the certifier's own identity on disk and in the registry. regUpdateWallet loads the wallet
 * file for a rid, or makes an Ed25519 key pair and saves it as JSON when there is none. Either way
 * it then publishes a certifier card with that wallet's key. The other public methods only read:
 * myWallet from disk, and the card lookups from DidRegistry by rid. The folder property is read on
 * every call, so it only needs setting before the first one.
 */
package top.oblabex.core.side;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import top.oblabex.api.exception.DidWalletException;
import top.oblabex.api.model.DidCard;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.DidWallet;
import top.oblabex.stub.DidRegistry;

/**
 * The certifier's side of the DID registry: its own wallet, saved as "rid.json" in the folder named by the
 * system property "oblabex.wallets" (default "did-wallets"), and the cards published in the registry.
 */
public class DidCertifierSide {
    /**
     * Every newly made wallet gets this key id; a wallet loaded from disk keeps whatever id it was
     * saved with.
     */
    private static final String KEY_ID = "key-1";
    /**
     * INDENT_OUTPUT only affects how the file is written; reading accepts any layout.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private File walletFile(final String rid) {
        return new File(System.getProperty("oblabex.wallets", "did-wallets"), rid + ".json");
    }

    /** The saved wallet of rid, or null when there is none yet. */
    public DidWallet myWallet(final String rid) {
        final File file = walletFile(rid);
        // isFile is false both for a missing path and for a directory, and both read as no wallet.
        if (!file.isFile()) {
            return null;
        }
        try {
            return MAPPER.readValue(file, DidWallet.class);
        } catch (IOException ex) {
            throw new DidWalletException("Failed to read the wallet " + file, ex);
        }
    }

    /** Takes the saved wallet of rid or makes and saves a new one, then publishes its certifier card. */
    public DidWallet regUpdateWallet(final String rid) {
        DidWallet wallet = myWallet(rid);
        // The file is written only when it didn't exist, so an existing wallet keeps its keys and
        // DID across restarts; the card is republished on every call either way.
        if (wallet == null) {
            wallet = newWallet(rid);
            final File file = walletFile(rid);
            try {
                // mkdirs creates the wallet folder on first use. Its result is ignored, and a
                // folder that can't be made surfaces as an IOException from writeValue.
                file.getParentFile().mkdirs();
                MAPPER.writeValue(file, wallet);
            } catch (IOException ex) {
                throw new DidWalletException("Failed to save the wallet " + file, ex);
            }
        }
        DidRegistry.publish(DidCard.builder()
                .ridIdentity(rid)
                .didIdentity(wallet.getDid())
                .role(DidCard.ROLE_CERTIFIER)
                .publicKeys(Map.of(wallet.getKeyId(), wallet.getPublicKey()))
                .build());
        return wallet;
    }

    private DidWallet newWallet(final String rid) {
        try {
            // The DID is derived from the same X.509 bytes that are stored as Base64, so a new
            // wallet's DID and public key match.
            final KeyPair keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            final byte[] publicKey = keyPair.getPublic().getEncoded();
            return DidWallet.builder()
                    .rid(rid)
                    .did(DidIdentity.fromPublicKey(publicKey))
                    .keyId(KEY_ID)
                    .publicKey(Base64.getEncoder().encodeToString(publicKey))
                    .privateKey(Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()))
                    .build();
        } catch (GeneralSecurityException ex) {
            throw new DidWalletException("Failed to make a key pair for " + rid, ex);
        }
    }

    /** The registry's card of rid, or null. */
    public DidCard myCard(final String rid) {
        return DidRegistry.findByRid(rid);
    }

    public DidCard findHolderCard(final String rid) {
        return findCard(rid, DidCard.ROLE_HOLDER);
    }

    public DidCard findRelyingerCard(final String rid) {
        return findCard(rid, DidCard.ROLE_RELYINGER);
    }

    private DidCard findCard(final String rid, final String role) {
        final DidCard card = DidRegistry.findByRid(rid);
        // A card with another role reads as absent, just like no card; for example, asking for the
        // holder card of a relying party's rid gives null.
        return card != null && role.equals(card.getRole()) ? card : null;
    }
}
