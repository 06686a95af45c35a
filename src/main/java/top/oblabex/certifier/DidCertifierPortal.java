/*
 * Caches one certifier wallet and card in static fields for the fixed readable identifier. The my*
 * getters load on first call, and the refresh* methods reload each time through a new
 * DidCertifierSide.
 */
package top.oblabex.certifier;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.model.DidCard;
import top.oblabex.api.model.DidWallet;
import top.oblabex.core.side.DidCertifierSide;

@Slf4j
public final class DidCertifierPortal {
    private static final String MY_RID_IDENTIFIER = "vg-certifier";
    private static DidWallet iWallet = null;
    private static DidCard iCard = null;

    private DidCertifierPortal() {
    }

    /**
     * Returns the cached wallet and loads it only while the cache is null; call refreshMyWallet to
     * reload it.
     */
    public static DidWallet myWallet() {
        if (iWallet == null) {
            refreshMyWallet();
        }
        return iWallet;
    }

    public static DidCard myCard() {
        if (iCard == null) {
            refreshMyCard();
        }
        return iCard;
    }

    public static DidWallet refreshMyWallet() {
        final DidCertifierSide certifierSide = new DidCertifierSide();
        iWallet = certifierSide.myWallet(MY_RID_IDENTIFIER);
        // When the query returns null, the wallet is registered through regUpdateWallet and that
        // result is cached instead, so later myWallet calls skip the query.
        if (iWallet == null) {
            iWallet = certifierSide.regUpdateWallet(MY_RID_IDENTIFIER);
            log.info("Registered my certifier wallet[rid={}, did={}].",
                    iWallet.getRid().toString(), iWallet.getDid().toShortDidString());
        } else {
            log.info("Queried my certifier wallet[rid={}, did={}].",
                    iWallet.getRid().toString(), iWallet.getDid().toShortDidString());
        }
        return iWallet;
    }

    public static DidCard refreshMyCard() {
        final DidCertifierSide certifierSide = new DidCertifierSide();
        iCard = certifierSide.myCard(MY_RID_IDENTIFIER);
        log.info("Queried my certifier card[rid={}, did={}].",
                iCard.getRidIdentity().toString(), iCard.getDidIdentity().toShortDidString());
        return iCard;
    }
}
