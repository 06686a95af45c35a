/*
 * Spring Boot entry point; component scanning starts from the top.oblabex.certifier package.
 */
package top.oblabex.certifier;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DidCertifierApplication {
    public static void main(String[] args) {
        SpringApplication.run(DidCertifierApplication.class, args);
    }
}
