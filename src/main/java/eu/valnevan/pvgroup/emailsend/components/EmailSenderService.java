package eu.valnevan.pvgroup.emailsend.components;

/**
 * Sends one message. In the implementation, to, cc and bcc each hold comma- or semicolon-separated
 * addresses, and attachments are file system paths.
 */
public interface EmailSenderService {
    /**
     * Send an email message
     * @param to Email addresses of recipients
     * @param from Email address of sender. Only one email address is allowed.
     * @param cc Email addresses of CC.
     * @param bcc Email addresses of BCC.
     * @param subject Subject of the email.
     * @param content Content of the email.
     * @param template Template used (if present, otherwise null)
     * @param attachments Attachments to the email.
     */
    void sendEmailMessage(String to, String from, String cc, String bcc, String subject, String content, String template, String... attachments);
}
