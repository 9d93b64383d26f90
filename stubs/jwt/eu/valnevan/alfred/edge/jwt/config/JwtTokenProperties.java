// Stand-in for the maker's JWT library, which no registry serves: only what emailsend calls.
package eu.valnevan.alfred.edge.jwt.config;

import lombok.Data;

/**
 * Settings of one side of the JWT exchange, bound from jwt.inbound.* or jwt.outbound.*
 */
@Data
public class JwtTokenProperties {

    private String headerName = "Authorization";

    private String secret;
}
