/*
 * Mutable holder for an email's addresses, text, template, language and document ids, with
 * accessors generated by Lombok's @Data.
 */
package eu.valnevan.pvgroup.emailsend.data;

import java.util.List;

import lombok.Data;

@Data
public class EmailInfo {

    private String to;

    private String from;

    private String cc;

    private String bcc;

    private String subject;

    private String content;

    private String template;

    private String language;

    private List<String> documentIds;

}
