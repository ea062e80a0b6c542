/*
 * Sends one plain-text mail with JavaMail using the host, login and SSL choice fixed at
 * construction. Each sendMail call builds a fresh Session from these settings with an
 * Authenticator that supplies the stored login, then sends a UTF-8 message and blocks until the
 * transport returns.
 */
package com.melnetor.util;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain-text mail through an SMTP server with login, over SSL when asked.
 */
public class MailSender {
	private final String mMailhost;
	private final String mUser;
	private final String mPassword;
	private final boolean mSsl;

	public MailSender(String mailhost, String user, String password, boolean ssl) {
		mMailhost = mailhost;
		mUser = user;
		mPassword = password;
		mSsl = ssl;
	}

	/**
	 * recipients is one address or a comma-separated list.
	 */
	public synchronized void sendMail(String subject, String body, String sender, String recipients)
			throws Exception {
		Properties props = new Properties();
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", mMailhost);
		props.setProperty("mail.smtp.auth", "true");
		// 465 is the standard SMTP-over-SSL port and 25 plain SMTP; mSsl sets both the port and
		// ssl.enable together.
		props.setProperty("mail.smtp.port", mSsl ? "465" : "25");
		props.setProperty("mail.smtp.ssl.enable", String.valueOf(mSsl));
		// A new Session on every call rather than the shared default one, so this instance's login
		// is the one used. With auth on, the server's login request is answered from it.
		Session session = Session.getInstance(props, new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(mUser, mPassword);
			}
		});

		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender));
		// Splits a comma-separated list. A malformed address throws, and that propagates to the
		// caller.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		message.setSubject(subject, "UTF-8");
		message.setText(body, "UTF-8");
		// A blocking network call, so callers run it off the main thread. synchronized allows one
		// send at a time per instance.
		Transport.send(message);
	}
}
