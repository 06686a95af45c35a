/*
 * Gives callers thin wrappers over a DidCertifierSide. Holder and relyinger card lookups use an
 * identifier from the caller, while the wallet, card and registration calls use the configured
 * readable identifier.
 */
package top.oblabex.certifier.context;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import top.oblabex.api.exception.DidWalletException;
import top.oblabex.api.model.DidCard;
import top.oblabex.api.model.DidWallet;
import top.oblabex.core.side.DidCertifierSide;

@Slf4j
@Service
public class DidCertifierContext {
    /**
     * Spring fills this from oblabex.identifier when it builds the bean; an instance made by
     * getInstance keeps the initializer value instead.
     */
    @Value("${oblabex.identifier:vg-certifier}")
    private String cfgReadableIdentifier = "vg-certifier";

    private final DidCertifierSide certifierSide = new DidCertifierSide();

    private DidCertifierContext() {
    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile DidCertifierContext uniqueInstance;

    public static DidCertifierContext getInstance() {
        if (uniqueInstance == null) {
            synchronized (DidCertifierContext.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new DidCertifierContext();
                }
            }
        }
        return uniqueInstance;
    }

    public DidCard findHolderCard(final String ridIdentifier) {
        return certifierSide.findHolderCard(ridIdentifier);
    }

    public DidCard findRelyingerCard(final String ridIdentifier) {
        return certifierSide.findRelyingerCard(ridIdentifier);
    }

    public DidCard myCard() {
        return certifierSide.myCard(cfgReadableIdentifier);
    }

    public DidWallet myWallet() {
        return certifierSide.myWallet(cfgReadableIdentifier);
    }

    public DidWallet regUpdateWallet() throws DidWalletException {
        return certifierSide.regUpdateWallet(cfgReadableIdentifier);
    }
}
