/*
 * Fetches the metadata of one document over HTTP and reduces the JSON reply to a MetadataWrapper
 * holding the document id, category and contract number. The URL comes from a configured pattern
 * with the id filled in. Each call builds a fresh RestTemplate carrying the JWT interceptor from
 * the injected service. ServiceControllerImpl uses the result to rename downloaded attachments.
 */
package eu.valnevan.pvgroup.emailsend.components.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.valnevan.pvgroup.emailsend.components.JwtAuhtenticationInterceptorService;
import eu.valnevan.pvgroup.emailsend.components.MetadataRetrieverService;
import eu.valnevan.pvgroup.emailsend.components.exceptions.MissingParametersException;
import eu.valnevan.pvgroup.emailsend.data.MetadataWrapper;

import java.io.IOException;
import java.text.MessageFormat;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestTemplate;

@Component
@Slf4j
public class MetadataRetrieverServiceImpl implements MetadataRetrieverService {

    /**
     * A MessageFormat pattern whose {0} receives the document id; for example, "nodes/{0}" with id
     * "abc" becomes "nodes/abc".
     */
    @Value("${alfresco.metadata.request}")
    private String retrieveRequest;

    private final ObjectMapper mapper;
    private final JwtAuhtenticationInterceptorService jwtAuthenticationInterceptorService;

    public MetadataRetrieverServiceImpl(ObjectMapper mapper, JwtAuhtenticationInterceptorService jwtAuthenticationInterceptorService) {
        this.mapper = mapper;
        this.jwtAuthenticationInterceptorService = jwtAuthenticationInterceptorService;
    }

    @Override
    public MetadataWrapper retrieveMetadata(String documentId) throws IOException {
        // A null or empty id fails with MissingParametersException before any request is made.
        if (StringUtils.isEmpty(documentId)) throw new MissingParametersException("Document Id must not be empty");
        String requestUrl = MessageFormat.format(retrieveRequest, documentId);
        log.debug("Request Alfresco metadata: {}", requestUrl);
        // A new RestTemplate is built per call, so the interceptor is added to this instance only
        // and never accumulates on a shared one.
        RestTemplate rest = new RestTemplate();
        rest.getInterceptors().add(jwtAuthenticationInterceptorService.interceptor());
        // With the default error handler, error status codes surface as unchecked RestTemplate
        // exceptions, not as IOException.
        ResponseEntity<String> metaData = rest.getForEntity(requestUrl, String.class);
        log.debug("Metadata = {}", metaData.getBody());
        return parse(metaData.getBody());
    }

    private MetadataWrapper parse(String body) throws IOException {
        // path() yields a missing node instead of null, so absent fields become "" rather than
        // throwing; for example, the reply {"documentId":"d1"} gives an empty category and an
        // empty contract number.
        JsonNode root = mapper.readTree(body);
        JsonNode metadata = root.path("metadata");
        return MetadataWrapper.builder()
                .documentId(root.path("documentId").asText())
                .category(metadata.path("category").asText())
                .contractNumber(metadata.path("contractNumber").asText())
                .build();
    }

}
