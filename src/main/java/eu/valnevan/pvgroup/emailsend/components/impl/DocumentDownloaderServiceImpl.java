/*
 * Fetches a document's bytes over HTTP and writes them into a given folder through the file store
 * service, returning the saved path. Each call builds its own RestTemplate carrying the shared JWT
 * interceptor, so the outbound request is authenticated as the current or default user. HTTP
 * status codes are mapped to the service's own exceptions instead of the library's exceptions.
 */
package eu.valnevan.pvgroup.emailsend.components.impl;

import eu.valnevan.pvgroup.emailsend.components.DocumentDownloaderService;
import eu.valnevan.pvgroup.emailsend.components.JwtAuhtenticationInterceptorService;
import eu.valnevan.pvgroup.emailsend.components.TemporaryFileStoreService;
import eu.valnevan.pvgroup.emailsend.components.exceptions.DocumentDownloadingException;
import eu.valnevan.pvgroup.emailsend.components.exceptions.DocumentNotFoundException;
import eu.valnevan.pvgroup.emailsend.components.exceptions.MissingParametersException;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ContentDisposition;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

@Component
public class DocumentDownloaderServiceImpl implements DocumentDownloaderService {

    private static final Logger log = LoggerFactory.getLogger(DocumentDownloaderServiceImpl.class);

    private final TemporaryFileStoreService fileStoreService;
    private final JwtAuhtenticationInterceptorService jwtAuthenticationInterceptorService;

    /**
     * Message pattern whose {0} placeholder receives the document id, e.g. a pattern ending in
     * "/{0}/content" with id "abc" yields ".../abc/content".
     */
    @Value("${alfresco.download.request}")
    private String downloadRequest;


    public DocumentDownloaderServiceImpl(TemporaryFileStoreService fileStoreService, JwtAuhtenticationInterceptorService jwtAuthenticationInterceptorService) {
        this.fileStoreService = fileStoreService;
        this.jwtAuthenticationInterceptorService = jwtAuthenticationInterceptorService;
    }

    @Override
    public Path download(Path targetMap, String documentId) throws IOException {

        if(StringUtils.isEmpty(documentId)) {
            throw new MissingParametersException("Document Id must not be empty");
        }

        String requestUrl = MessageFormat.format(downloadRequest, documentId);
        log.info("Request Alfresco document: {}", requestUrl);
        RestTemplate rest = new RestTemplate();
        // The interceptor is added to this fresh template, so the token header is attached when
        // getForEntity executes the request.
        rest.getInterceptors().add(jwtAuthenticationInterceptorService.interceptor());
        rest.setErrorHandler(new DefaultResponseErrorHandler() {  // the switch below handles each status
            // Reporting no error stops RestTemplate from throwing on 4xx or 5xx, so every status
            // reaches the switch as a normal response.
            @Override
            public boolean hasError(ClientHttpResponse response) {
                return false;
            }
        });
        ResponseEntity<byte[]> responseEntity = rest.getForEntity(requestUrl, byte[].class);

        switch (responseEntity.getStatusCode()) {
            case OK:
                // The saved file takes its name from the response's Content-Disposition header,
                // and the body bytes become its content.
                ContentDisposition contentDisposition = responseEntity.getHeaders().getContentDisposition();
                log.info("Document retrieved with id {}: {}", documentId, contentDisposition.getFilename());
                return fileStoreService.save(targetMap, contentDisposition.getFilename(), responseEntity.getBody());
            case NOT_FOUND:
                log.error("Document not found for id {}", documentId);
                throw new DocumentNotFoundException(documentId);
            case BAD_REQUEST:
            case FORBIDDEN:
            case UNPROCESSABLE_ENTITY:
            case INTERNAL_SERVER_ERROR:
                log.error("Problem when downloading document with '{}': {}", requestUrl, responseEntity.getStatusCodeValue());
                throw new DocumentDownloadingException("Problems when downloading the document " + documentId);
            // Any status not listed above, including 2xx codes other than 200 such as 204, ends
            // here as a download failure.
            default:
                log.error("Unknown problem when downloading document with '{}': {}", requestUrl, responseEntity.getStatusCodeValue());
                throw new DocumentDownloadingException("Problems when downloading the document " + documentId);
        }
    }
}
