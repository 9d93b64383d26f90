/*
 * Translates a category code into Dutch or French using labels fetched from two configured
 * endpoints and cached in memory. Each load finds the property whose qname is
 * "{life.model}category" in a JSON reply and records every key and value of its "values" object
 * for that language. translateCategory loads on first use and reloads once per call on a miss, but
 * only after the expiration period has passed; otherwise it falls back to the code itself. The
 * method is synchronized, so loading and lookups of the shared map never overlap.
 */
package eu.valnevan.pvgroup.emailsend.components.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.valnevan.pvgroup.emailsend.components.JwtAuhtenticationInterceptorService;
import eu.valnevan.pvgroup.emailsend.components.TranslationService;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@Slf4j
public class TranslationServiceImpl implements TranslationService {

    /**
     * Only "nl" and "fr" are recognised, ignoring case; for any other language set stores nothing
     * and get returns null, so the category code is returned unchanged.
     */
    @Data
    private static class Translation {
        private String nl;
        private String fr;

        private void set(String value, String language) {
            if (language.equalsIgnoreCase("nl")) {
                this.nl = value;
            } else if (language.equalsIgnoreCase("fr")) {
                this.fr = value;
            }
        }

        private String get(String language) {
            if ("nl".equalsIgnoreCase(language)) return nl;
            if ("fr".equalsIgnoreCase(language)) return fr;
            return null;
        }
    }

    @Value("${alfresco.translation.nl-request}")
    private String nlRequest;
    @Value("${alfresco.translation.fr-request}")
    private String frRequest;
    /**
     * Measured in minutes by mayReload.
     */
    @Value("${alfresco.translation.expiration}")
    private int expirationPeriod;

    private final ObjectMapper mapper;
    private final JwtAuhtenticationInterceptorService jwtAuthenticationInterceptorService;

    /**
     * Null until both languages have been parsed without error; it is set only after the French
     * reply loads.
     */
    private Instant loaded;
    private final Map<String, Translation> translations;

    public TranslationServiceImpl(ObjectMapper mapper, JwtAuhtenticationInterceptorService jwtAuthenticationInterceptorService) {
        // The map is never cleared; reloads overwrite matching entries and keep categories absent
        // from later replies.
        translations = new HashMap<>();
        this.mapper = mapper;
        this.jwtAuthenticationInterceptorService = jwtAuthenticationInterceptorService;
    }

    private void load() {
        RestTemplate rest = new RestTemplate();
        rest.getInterceptors().add(jwtAuthenticationInterceptorService.interceptor());
        try {
            // A network failure throws RestClientException, which is not caught here and reaches
            // the translateCategory caller. A parse error on the French reply leaves the Dutch
            // labels stored while loaded stays null.
            ResponseEntity<String> data = rest.getForEntity(nlRequest, String.class);
            load(data.getBody(), "NL");

            data = rest.getForEntity(frRequest, String.class);
            load(data.getBody(), "FR");

            loaded = Instant.now();
        } catch (IOException ex) {
            log.error("Error parsing translations " + ex.getMessage(), ex);
        }
    }

    /**
     * Callers pass "NL" and "FR" in upper case; Translation.set compares ignoring case.
     */
    private void load(String data, String language) throws IOException {
        log.info("Loading translations for {}", language);

        JsonNode root = mapper.readTree(data);
        JsonNode properties = root.path("properties");

        // Look up the category property; without it there is nothing to load
        int i = 0;
        JsonNode property;
        while (true) {
            // get(i) returns null past the end of the array, or when "properties" is missing, so a
            // reply without the category property adds nothing.
            property = properties.get(i);
            if (property == null) return;
            if ("{life.model}category".equals(property.path("qname").asText())) break;
            i++;
        }

        JsonNode values = property.path("values");
        // For example, a Dutch reply with values {"A":"Factuur"} sets the nl label of category "A"
        // to "Factuur".
        values.fields().forEachRemaining( e -> translationFor(e.getKey(), e.getValue().asText(), language));
    }

    private void translationFor(String category, String value, String language) {
        log.debug("Translation for {} in {} -> {}", category, language, value);
        Translation translation = translations.get(category);
        if (translation == null) {
            translation = new Translation();
            translations.put(category, translation);
        }
        translation.set(value, language);
    }

    @Override
    public synchronized String translateCategory(String category, String language) {
        // An empty map always triggers a load, so while the endpoints yield no categories every
        // call fetches again.
        if (translations.isEmpty()) load();
        Translation translation = translations.get(category);
        // Example: with an expiration of 60 and the last load 30 minutes ago, an unknown category
        // triggers no reload and comes back untranslated.
        if ((translation == null || translation.get(language) == null) && mayReload()) {
            load();
            translation = translations.get(category);
        }
        return (translation == null || translation.get(language) == null) ? category : translation.get(language);
    }

    private boolean mayReload() {
        // A null value, meaning no complete load yet, always permits a reload.
        return loaded == null || Instant.now().isAfter(loaded.plus(expirationPeriod, ChronoUnit.MINUTES));
    }
}
