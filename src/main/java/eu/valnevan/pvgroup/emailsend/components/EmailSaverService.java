package eu.valnevan.pvgroup.emailsend.components;

import java.nio.file.Path;

/**
 * Keeps a plain-text copy of each sent email. The implementation returns null when no save path is
 * configured, so callers must accept a null path.
 */
public interface EmailSaverService {
    /**
     * Save the email message in a file on the disk.
     * @param to Email addresses of recipients
     * @param from Email address of sender. Only one email address is allowed.
     * @param cc Email addresses of CC.
     * @param bcc Email addresses of BCC.
     * @param subject Subject of the email.
     * @param content Content of the email.
     * @param template Template used (if present, else null)
     * @param attachments Attachments to the email.
     * @return The path where the message was stored (if storing enabled)
     */
    Path saveEmailMessage(String to, String from, String cc, String bcc, String subject, String content, String template, String... attachments);

    /**
     * Get the path where to save the attachments. It's same map as where the email is saved
     * @param template Template (if used)
     * @param subject Subject of the email
     * @return The formatted save path
     */
    Path getPath(String template, String subject);
}
