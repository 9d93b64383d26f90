/*
 * Starts the Spring Boot service, registering defaults before run so configuration is read from
 * files named emailsend instead of the usual application files.
 */
package eu.valnevan.pvgroup.emailsend;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class EmailSendApplication {

    /**
     * Create default properties
     * @return Map containing default properties
     */
    private static Map<String, Object> createDefaultProperties() {
        Map<String, Object> map = new HashMap<>();
        // Default properties rank lowest in Spring Boot's order, so command-line or environment
        // settings can still override these names.
        map.put("spring.config.name", "emailsend");
        map.put("spring.application.name", "emailsend");
        return map;
    }

    public static void main(String[] args) {

        SpringApplication app = new SpringApplication(EmailSendApplication.class);
        app.setDefaultProperties(createDefaultProperties());
        app.run(args);
    }
}
