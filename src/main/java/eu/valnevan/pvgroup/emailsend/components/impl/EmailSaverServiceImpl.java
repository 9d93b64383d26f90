/*
 * Writes a plain-text record of each sent email to a file whose path comes from a configured
 * MessageFormat pattern filled with the template, a timestamp, the current user and the subject.
 * When no pattern is configured, saving is skipped and null is returned. getPath builds the same
 * kind of path, with a fresh timestamp, without writing anything.
 */
package eu.valnevan.pvgroup.emailsend.components.impl;

import eu.valnevan.pvgroup.emailsend.components.EmailSaverService;
import eu.valnevan.pvgroup.emailsend.components.UserRetrieverService;
import eu.valnevan.pvgroup.emailsend.components.exceptions.EmailSavingException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class EmailSaverServiceImpl implements EmailSaverService {

    private static final Logger log = LoggerFactory.getLogger(EmailSaverServiceImpl.class);

    /**
     * Pattern arguments: {0} cleaned template, {1} date as yyyyMMdd_HHmmss, {2} user, {3} cleaned
     * subject; the default of null turns saving off.
     */
    @Value("${save.path:#{null}}")
    private String path;

    private UserRetrieverService userRetrieverService;

    public EmailSaverServiceImpl(UserRetrieverService userRetrieverService) {
        this.userRetrieverService = userRetrieverService;
    }

    @Override
    public Path saveEmailMessage(String to, String from, String cc, String bcc, String subject, String content, String template, String... attachments) {

        // If no path is defined no messages will be saved
        if(StringUtils.isEmpty(path)) {
            log.warn("Path was not specified in configuration file");
            return null;
        }

        // A null subject becomes empty here because formatPath calls replaceAll on it; from here
        // on the local path shadows the field.
        Path path = Paths.get(formatPath(template, subject == null ? "" : subject));

        log.info("Saving mail to path {}", path);

        if(!Files.exists(path.getParent())) {
             try {
                 Files.createDirectories(path.getParent());
             } catch (IOException e) {
                 log.error("Error creating folder structure", e);
                 throw new EmailSavingException("Error creating directory while saving email: "+e.getMessage(), e);
             }
         }

        // CREATE with APPEND means a second message resolving to the same path, such as the same
        // template, user and subject within one second, is added after the first rather than
        // replacing it.
        try(BufferedWriter bufferedWriter = Files.newBufferedWriter(path, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            bufferedWriter.write(createSavedMessage(to, from, cc, bcc, subject, content, attachments));
            return path;
        } catch (IOException e) {
            log.error("IO error when saving email", e);
            throw new EmailSavingException("Error writing while saving email: "+e.getMessage(), e);
        }
    }

    @Override
    public Path getPath(String template, String subject) {
        return Paths.get(formatPath(template, subject));
    }

    private String createSavedMessage(String to, String from, String cc, String bcc, String subject, String content, String... attachments) {
        StringBuilder sb = new StringBuilder();
        sb.append("to: ").append(emptyIfNull(to)).append("\n")
                .append("from: ").append(emptyIfNull(from)).append("\n")
                .append("cc: ").append(emptyIfNull(cc)).append("\n")
                .append("bcc: ").append(emptyIfNull(bcc)).append("\n")
                .append("subject: ").append(emptyIfNull(subject)).append("\n")
                .append("content: ").append(emptyIfNull(content)).append("\n");

        for(int i = 0; i < attachments.length; i++) {
            // Attachments are numbered from 1 and listed by file name only, so "/tmp/x/report.pdf"
            // is written as "attachment 1: report.pdf".
            sb.append("attachment "+(i+1)+": ").append(Paths.get(attachments[i]).getFileName()).append("\n");
        }
        return sb.toString();
    }

    private String formatPath(String template, String subject) {
        // Characters other than letters, digits, underscore, hyphen and space are stripped, e.g.
        // subject "Invoice #12/3" becomes "Invoice 123"; a null template is rendered by
        // String.valueOf as the text "null".
        return MessageFormat.format(path,
                String.valueOf(template).replaceAll("[^A-Za-z0-9_\\- ]", ""),
                getDate(),
                userRetrieverService.getUser(),
                subject.replaceAll("[^A-Za-z0-9_\\- ]", ""));
    }

    private String getDate() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
    }

    private String emptyIfNull(String value) {
        return value == null ? "" : value;
    }

}
