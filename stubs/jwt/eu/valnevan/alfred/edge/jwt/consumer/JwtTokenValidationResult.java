// Stand-in for the maker's JWT library, which no registry serves: only what emailsend calls.
package eu.valnevan.alfred.edge.jwt.consumer;

import lombok.Value;

/**
 * What a verified token tells: the user it names
 */
@Value
public class JwtTokenValidationResult {

    String username;
}
