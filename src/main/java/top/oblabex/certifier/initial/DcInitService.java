package top.oblabex.certifier.initial;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import top.oblabex.api.model.DidWallet;
import top.oblabex.certifier.DidCertifierPortal;

/**
 * Certifier initialization service.
 * Ensures wallet is ready for use by registering if needed.
 */
@Slf4j
@Service
public class DcInitService {
    public void runInitially() {
        try {
            // Initialize wallet (will register if needed)
            final DidWallet wallet = DidCertifierPortal.myWallet();
            log.info("Initialized my DID wallet[rid={}, did={}].", wallet.getRid().toString(), wallet.getDid().toShortDidString());
        } catch (Exception ex) {
            log.error("Failed to initialize certifier: {}", ex.getMessage());
            log.error(ex.getMessage(), ex);
        }
    }
}
