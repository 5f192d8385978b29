package com.adventnet.servicedesk.notification.util;

import com.adventnet.persistence.PersistenceInitializer;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends the product's notification mails through the outgoing mail server of the settings.
 */
public class NotificationFactory {

    private static final NotificationFactory INSTANCE = new NotificationFactory();

    public static NotificationFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Mails the message to the comma-separated To, Cc and Bcc addresses (an empty list is left
     * out); an empty sender sends as setting mail.from, and no content type sends plain text. The
     * last five parameters are further options that no caller gives (always null).
     */
    public void sendMailNotification(String from, String to, String subject, String message, String cc, String bcc, String contentType,
            Object option1, Object option2, Object option3, Object option4, Object option5) throws MessagingException {
        Properties properties = new Properties();
        properties.put("mail.smtp.host", PersistenceInitializer.getConfigurationValue("mail.smtp.host"));
        properties.put("mail.smtp.port", PersistenceInitializer.getConfigurationValue("mail.smtp.port"));
        properties.put("mail.smtp.connectiontimeout", "10000");
        properties.put("mail.smtp.timeout", "10000");
        MimeMessage mail = new MimeMessage(Session.getInstance(properties));
        mail.setFrom(new InternetAddress(from == null || from.isEmpty() ? PersistenceInitializer.getConfigurationValue("mail.from") : from));
        mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
        mail.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
        mail.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
        mail.setSubject(subject, "UTF-8");
        mail.setContent(message, (contentType == null ? "text/plain" : contentType) + "; charset=UTF-8");
        Transport.send(mail);
    }
}
