/*
 * Supplies one shared RestTemplate interceptor that adds a JWT to outgoing calls toward the
 * content repository. The token's subject is the user from the user retriever service, or a
 * configured default user when that returns null, and is resolved anew on every request. The
 * header name and value come from the token producer.
 */
package eu.valnevan.pvgroup.emailsend.components.impl;

import eu.valnevan.alfred.edge.jwt.producer.JwtTokenProducer;
import eu.valnevan.pvgroup.emailsend.components.JwtAuhtenticationInterceptorService;
import eu.valnevan.pvgroup.emailsend.components.UserRetrieverService;
import eu.valnevan.pvgroup.emailsend.components.exceptions.UnAuthorizedRequestException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;

@Component
public class JwtAuthenticationInterceptorServiceImpl implements JwtAuhtenticationInterceptorService {

    private static final Logger log = LoggerFactory.getLogger(JwtAuthenticationInterceptorServiceImpl.class);

    /**
     * Optional; when unset and no current user is known, outbound requests are refused.
     */
    @Value("${alfresco.default-user:#{null}}")
    private String defaultUser;

    private final JwtTokenProducer tokenProducer;
    private final UserRetrieverService userRetrieverService;

    /**
     * Simple ClientHttpRequestInterceptor to include a JWT that we can use to authenticate ourselves against Alfresco.
     */
    private final JwtAuthenticationInterceptor interceptor = new JwtAuthenticationInterceptor();

    public JwtAuthenticationInterceptorServiceImpl(JwtTokenProducer tokenProducer, UserRetrieverService userRetrieverService) {
        this.tokenProducer = tokenProducer;
        this.userRetrieverService = userRetrieverService;
    }
    @Override
    public ClientHttpRequestInterceptor interceptor() {
        // The same instance is returned on each call, so every RestTemplate that adds it shares
        // it; it keeps no per-request state.
        return interceptor;
    }

    private class JwtAuthenticationInterceptor implements ClientHttpRequestInterceptor {

        @Override
        public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException
        {
            HttpHeaders headers = request.getHeaders();

            Map<String, Object> jwtClaims = new HashMap<>();
            // Fall back to the configured default user when no current user is known
            String user = userRetrieverService.getUser();
            if (user == null) {
                user = defaultUser;
            }

            if (user == null) {
                // Thrown from inside intercept, so the HTTP request is never executed and the
                // exception propagates out of the RestTemplate call.
                throw new UnAuthorizedRequestException("No user provided to access the Alfresco Server");
            }

            log.debug("User for outbound request to Alfresco server is {}", user);

            // The user becomes the token's only claim, under the standard "sub" subject key.
            jwtClaims.put("sub", user);

            String jwtHeaderName = tokenProducer.getAuthzHeaderName();
            String jwtHeaderValue = tokenProducer.getAuthzHeaderValue(jwtClaims);

            // A header already present on the request is left untouched, so a token set by the
            // caller wins over the generated one.
            if (!headers.containsKey(jwtHeaderName)) {
                log.debug("Outbound token generated with header '{}'", jwtHeaderName);
                headers.set(jwtHeaderName, jwtHeaderValue);
            }

            return execution.execute(request, body);
        }
    }
}
