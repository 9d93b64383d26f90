// Stand-in for the maker's JWT library, which no registry serves: only what emailsend calls.
package eu.valnevan.alfred.edge.jwt.producer;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import eu.valnevan.alfred.edge.jwt.config.JwtTokenProperties;

import java.util.Map;

/**
 * Makes the header that carries a token, signed with HS256 over the given claims
 */
public class JwtTokenProducer {

    private final JwtTokenProperties properties;

    public JwtTokenProducer(JwtTokenProperties properties) {
        this.properties = properties;
    }

    public String getAuthzHeaderName() {
        return properties.getHeaderName();
    }

    public String getAuthzHeaderValue(Map<String, Object> claims) {
        return "Bearer " + JWT.create().withPayload(claims).sign(Algorithm.HMAC256(properties.getSecret()));
    }
}
