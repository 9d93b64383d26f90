/*
 * Carries a document id, contract number and category; outside this package, instances come from
 * the builder.
 */
package eu.valnevan.pvgroup.emailsend.data;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
public class MetadataWrapper {

    private String documentId;

    private String contractNumber;

    private String category;

}
