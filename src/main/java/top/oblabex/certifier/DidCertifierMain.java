/*
 * Fetches the certifier wallet through the portal, registering it if needed, and logs its DID.
 */
package top.oblabex.certifier;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.model.DidWallet;

@Slf4j
public class DidCertifierMain {
    public static void main(String[] args) {
        final DidWallet wallet = DidCertifierPortal.myWallet();
        log.info(wallet.getDid().toString());
    }
}
