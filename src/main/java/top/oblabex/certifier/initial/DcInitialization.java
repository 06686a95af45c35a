/*
 * At startup, Spring runs this as an ApplicationRunner ordered 2. It logs the working directory,
 * then has DcInitService load or register the certifier wallet.
 */
package top.oblabex.certifier.initial;

import jakarta.annotation.Resource;

import java.io.File;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Order(value = 2)
public class DcInitialization implements ApplicationRunner {
    @Resource
    private DcInitService initService;

    @Override
    public void run(ApplicationArguments args) {
        try {
            log.info("DcInitialization begin.");
            final File curFile = new File(".");
            log.info("Current path: {}", curFile.getAbsolutePath());
            log.info("DcInitService begin.");
            initService.runInitially();
            log.info("DcInitService end.");
            log.info("DcInitialization end.");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
