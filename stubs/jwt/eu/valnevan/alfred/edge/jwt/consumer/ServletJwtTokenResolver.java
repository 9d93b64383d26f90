// Stand-in for the maker's JWT library, which no registry serves: only what emailsend calls.
package eu.valnevan.alfred.edge.jwt.consumer;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;

import eu.valnevan.alfred.edge.jwt.config.JwtTokenProperties;
import eu.valnevan.alfred.edge.jwt.consumer.util.Maybe;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the token of a request's header and verifies it (HS256) with the configured secret
 */
public class ServletJwtTokenResolver {

    private final JwtTokenProperties properties;

    public ServletJwtTokenResolver(JwtTokenProperties properties) {
        this.properties = properties;
    }

    /**
     * @return the token's subject as username, or empty when the header is missing or the token does not verify
     */
    public Maybe<JwtTokenValidationResult> resolveToken(HttpServletRequest request) {
        String header = request.getHeader(properties.getHeaderName());
        if (header == null) {
            return Maybe.empty();
        }
        try {
            String token = header.replaceFirst("^Bearer ", "");
            String user = JWT.require(Algorithm.HMAC256(properties.getSecret())).build().verify(token).getSubject();
            return Maybe.of(new JwtTokenValidationResult(user));
        } catch (JWTVerificationException e) {
            return Maybe.empty();
        }
    }
}
