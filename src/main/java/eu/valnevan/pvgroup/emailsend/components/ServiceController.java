package eu.valnevan.pvgroup.emailsend.components;

import eu.valnevan.pvgroup.emailsend.data.EmailInfo;

import org.springframework.web.multipart.MultipartFile;

/**
 * Sends one email and stores a copy, together with its uploaded attachments.
 */
public interface ServiceController {
    /**
     * Send and save an email
     * @param emailInfo The information about the email to send
     * @param attachments the attachments alongside with the email
     */
    void sendEmail(EmailInfo emailInfo, MultipartFile... attachments);
}
