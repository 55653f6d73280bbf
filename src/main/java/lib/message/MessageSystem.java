package lib.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import lib.YBoxConfig;

/**
 * Alert mails over SMTP to the host of smtp_host (port smtp_port, default 25), sent from
 * mail_from.
 */
public final class MessageSystem {

	private MessageSystem() {
	}

	/**
	 * Sends the text to the comma-separated addresses; empty entries are skipped. The first line of
	 * the text is the subject and the rest the body. Each row of extra is a header name and value.
	 */
	public static void sendAlertMessage(String addresses, String text, String[][] extra) throws MessagingException {
		List<InternetAddress> to = new ArrayList<InternetAddress>();
		for (String address : addresses.split(",")) {
			if (!address.trim().isEmpty()) {
				to.add(new InternetAddress(address.trim()));
			}
		}
		if (to.isEmpty()) {
			throw new MessagingException("No recipient address configured");
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", YBoxConfig.getProperty("smtp_host", "localhost"));
		props.put("mail.smtp.port", YBoxConfig.getProperty("smtp_port", "25"));
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(YBoxConfig.getProperty("mail_from", "safeq@localhost")));
		message.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[to.size()]));
		int newline = text.indexOf('\n');
		message.setSubject(newline >= 0 ? text.substring(0, newline) : text, "UTF-8");
		message.setText(newline >= 0 ? text.substring(newline + 1) : "", "UTF-8");
		for (String[] header : extra) {
			message.addHeader(header[0], header[1]);
		}
		Transport.send(message);
	}
}
