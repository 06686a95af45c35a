package top.oblabex.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;

import top.oblabex.api.exception.DidWalletException;
import top.oblabex.api.model.DidCard;

/**
 * Stand-in for the DID registry server, where holders, relying parties and certifiers publish their cards.
 * Each card is kept as the JSON file "rid.json" in the folder named by the system property
 * "oblabex.registry" (default "did-registry" in the working folder).
 */
public final class DidRegistry {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private DidRegistry() {
    }

    private static File folder() {
        return new File(System.getProperty("oblabex.registry", "did-registry"));
    }

    /** Writes or overwrites the card of its rid. */
    public static void publish(final DidCard card) {
        try {
            folder().mkdirs();
            MAPPER.writeValue(new File(folder(), card.getRidIdentity() + ".json"), card);
        } catch (IOException ex) {
            throw new DidWalletException("Failed to publish the card of " + card.getRidIdentity(), ex);
        }
    }

    /** The card of rid, or null when none. */
    public static DidCard findByRid(final String rid) {
        final File file = new File(folder(), rid + ".json");
        return file.isFile() ? read(file) : null;
    }

    /** The card whose DID has this short form, or null when none. */
    public static DidCard findByShortDid(final String shortDid) {
        final File[] files = folder().listFiles((dir, name) -> name.endsWith(".json"));
        for (final File file : files == null ? new File[0] : files) {
            final DidCard card = read(file);
            if (card.getDidIdentity() != null && card.getDidIdentity().toShortDidString().equals(shortDid)) {
                return card;
            }
        }
        return null;
    }

    private static DidCard read(final File file) {
        try {
            return MAPPER.readValue(file, DidCard.class);
        } catch (IOException ex) {
            throw new DidWalletException("Failed to read the card " + file, ex);
        }
    }
}
