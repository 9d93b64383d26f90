/*
 * Sends an HTML email with file attachments through JavaMailSender and, once sending returns,
 * hands the same data to the saver service for a disk record. Address lists arrive as comma- or
 * semicolon-separated strings and are split before being set on the message. Mail failures are
 * translated into the service's exceptions: an address the SMTP server rejects or that cannot be
 * parsed becomes InvalidEmailAddressException, and anything else becomes EmailSendingException.
 */
package eu.valnevan.pvgroup.emailsend.components.impl;

import com.sun.mail.smtp.SMTPAddressFailedException;

import eu.valnevan.pvgroup.emailsend.components.EmailSaverService;
import eu.valnevan.pvgroup.emailsend.components.EmailSenderService;
import eu.valnevan.pvgroup.emailsend.components.exceptions.EmailSendingException;
import eu.valnevan.pvgroup.emailsend.components.exceptions.InvalidEmailAddressException;
import eu.valnevan.pvgroup.emailsend.components.exceptions.MissingParametersException;

import java.nio.file.Path;
import java.nio.file.Paths;

import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.MailParseException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class EmailSenderServiceImpl implements EmailSenderService {

    private static final Logger log = LoggerFactory.getLogger(EmailSenderServiceImpl.class);

    private final JavaMailSender emailSender;
    private final EmailSaverService emailSaverService;

    public EmailSenderServiceImpl(JavaMailSender emailSender, EmailSaverService emailSaverService) {
        this.emailSender = emailSender;
        this.emailSaverService = emailSaverService;
    }

    /**
     * CRLF is replaced before LF so a Windows line break gives one <br> rather than a carriage
     * return plus <br>; e.g. "a\r\nb\tc d" becomes "a<br>b&emsp;c&nbsp;d".
     */
    private static String convertToHtmlText(String content) {
        return content.replace("\r\n", "<br>")
                .replace("\n", "<br>")
                .replace("\t", "&emsp;")
                .replace(" ", "&nbsp;")
                ;
    }

    /**
     * Split input string
     * @param emailAddresses comma or semicolon separated addresses, may be null or empty
     * @return array of email addresses
     */
    private String[] split(String emailAddresses) {
        if(emailAddresses == null || emailAddresses.isEmpty()) {
            return new String[0];
        }

        String[] addresses = emailAddresses.trim().split("[,;]");
        for(int i = 0; i < addresses.length; i++) {
            addresses[i] = addresses[i].trim();
        }
        return addresses;
    }

    @Override
    public void sendEmailMessage(String to, String from, String cc, String bcc, String subject, String content, String template, String... attachments) {

        if(StringUtils.isEmpty(to)) {
            throw new MissingParametersException("The addressee must not be null or blank");
        }
        if(StringUtils.isEmpty(from)) {
            throw new MissingParametersException("The sender must not be null or blank");
        }

        log.info("Send email to '{}' from '{}' with subject '{}', template '{}' and {} attachments", to, from, subject, template, attachments.length);
        if(cc != null || bcc != null) {
            log.info("Mail with cc '{}' and bcc '{}'", cc==null?"null":cc, bcc==null?"null":bcc);
        }

        try {
            sendMimeMessage(to, from, cc, bcc, subject, content, attachments);
            // Saving runs only after send returns; a saving failure lands in the generic catch
            // below and is reported as EmailSendingException even though the message has already
            // been handed to the sender.
            emailSaverService.saveEmailMessage(to, from, cc, bcc, subject, content, template, attachments);
        } catch (InvalidEmailAddressException e) {
            // Rethrown unchanged so the catch-all below does not wrap address errors raised by
            // sendMimeMessage into EmailSendingException.
            throw e;
        } catch (MailParseException e) {
            handle(e);
        } catch (MailSendException e) {
            handle(e);
        } catch (Exception e) {
            log.error("Problem sending email: "+e.getMessage(), e);
            throw new EmailSendingException("Problem sending email: "+e.getMessage(), e);
        }
    }

    /**
     * Always throws: with a cause present, the message is the rejected address for
     * SMTPAddressFailedException or the cause's own message otherwise, giving
     * InvalidEmailAddressException; without a cause it gives EmailSendingException.
     */
    private void handle(MailParseException exception) {
        Throwable cause = exception.getCause();
        if(cause == null) {
            log.error("Problem sending email: "+exception.getMessage(), exception);
            throw new EmailSendingException("Problem sending email: "+exception.getMessage(), exception);
        }


        String message = cause instanceof SMTPAddressFailedException ? ((SMTPAddressFailedException) cause).getAddress().toString() : cause.getMessage();
        log.error("Problem with parsing the mail "+message, exception);
        throw new InvalidEmailAddressException("Invalid email address: "+message, exception);

    }

    /**
     * Walks the per-message exceptions, checking each directly and as the next exception of a
     * SendFailedException; the first SMTPAddressFailedException found throws
     * InvalidEmailAddressException and ends the loop, otherwise the general EmailSendingException
     * is thrown.
     */
    private void handle(MailSendException exception) {
        log.error("Problem sending mail "+ exception.getMessage(), exception);
        for(Exception cause : exception.getMessageExceptions()){
            if(cause instanceof SMTPAddressFailedException) {
                handle((SMTPAddressFailedException)cause);
            }
            if(cause instanceof  SendFailedException) {
                Exception reason = ((SendFailedException)cause).getNextException();
                if(reason instanceof SMTPAddressFailedException) {
                    handle((SMTPAddressFailedException) reason);
                }
            }
        }
        throw new EmailSendingException("Problem sending email: "+exception.getMessage(), exception);
    }

    private void handle(SMTPAddressFailedException exception) {
        throw new InvalidEmailAddressException("Invalid email address: "+exception.getAddress(), exception);
    }

    private void sendMimeMessage(String to, String from, String cc, String bcc,String subject, String content, String[] attachments) throws MessagingException {
        MimeMessage message = emailSender.createMimeMessage();

        // use the true flag to indicate you need a multipart message
        MimeMessageHelper helper = new MimeMessageHelper(message, true);

        try {
            // An AddressException from parsing any of these addresses becomes
            // InvalidEmailAddressException, which sendEmailMessage rethrows as it is.
            helper.setTo(split(to));
            helper.setFrom(from);
            // cc and bcc are set only when non-null; an empty string passes through split as an
            // empty array.
            if(cc != null) {
                helper.setCc(split(cc));
            }
            if(bcc != null) {
                helper.setBcc(split(bcc));
            }
        } catch (AddressException e) {
            log.error("Problem with email address "+ e.getRef() +": "+e.getMessage(), e);
            throw new InvalidEmailAddressException("Invalid email address: "+e.getMessage(), e);
        }

        if(subject != null) {
            helper.setSubject(subject);
        }

        if (content != null) {
            // Content is always sent as HTML, wrapped in a black paragraph after line breaks, tabs
            // and spaces are converted so the plain-text layout survives.
            helper.setText("<p style=\"color:black\">" + convertToHtmlText(content) + "</p>", true);
        } else {
            helper.setText("", true);  // javax.mail refuses an empty multipart
        }

        for(String att : attachments) {
            Path path = Paths.get(att);
            // Each attachment is read from its file path and named by its file name, so the files
            // must still exist when send runs.
            helper.addAttachment(path.getFileName().toString(), new FileSystemResource(path));

        }

        emailSender.send(message);
    }
}
