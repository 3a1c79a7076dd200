/*
 * Sends one test email using the SMTP settings read from Globals. createSession builds a
 * javax.mail Session from those settings with an authenticator for the login and password.
 * readStream drains a stream into a byte array. run loads a bundled image, builds a MIME message
 * whose body is the multipart from HtmlEmail, sets sender, recipient and subject, and sends it.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.db.Globals;
import com.zennenia.tc.mr.HtmlEmail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

class EmailTest
{
	private Session createSession()
	{
		// The credentials are read from Globals inside the callback, so they are the values
		// current when the mail layer asks, not when the session was built.
		Authenticator auth = new Authenticator() 
		{
			protected PasswordAuthentication getPasswordAuthentication() 
			{
				String username = Globals.get().getString("EMAIL_SMTP_LOGIN");
				String password = Globals.get().getString("EMAIL_SMTP_PASSWORD");
				return new PasswordAuthentication(username, password);
			}
		};
		
		// System.getProperties returns the JVM-wide property set, so the keys set below remain
		// there after this method returns.
		Properties props = System.getProperties();
		// Only an EMAIL_SMTP_SSL value of exactly 1 enables implicit SSL. Any other value clears
		// both SSL keys, so a setting left by an earlier call does not carry over.
		if(Globals.get().getInt("EMAIL_SMTP_SSL") == 1)
		{
			props.setProperty("mail.smtp.ssl.enable", "true");
			props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
		}
		else
		{
			props.setProperty("mail.smtp.ssl.enable", "false");
			props.remove("mail.smtp.socketFactory.class");
		}
		// Any positive EMAIL_SMTP_AUTH turns on SMTP authentication, which makes the session call
		// the authenticator above.
		props.setProperty("mail.smtp.auth", Globals.get().getInt("EMAIL_SMTP_AUTH") > 0 ? "true" : "false");
		props.setProperty("mail.smtp.host", Globals.get().getString("EMAIL_SMTP_HOST"));	
		props.setProperty("mail.smtp.port", Integer.toString(Globals.get().getInt("EMAIL_SMTP_PORT")));					
		props.remove("mail.smtp.ssl.trust");
		props.setProperty("mail.smtp.ssl.checkserveridentity", "true");
		props.setProperty("mail.smtp.starttls.enable", "true");
		// Both timeouts are in milliseconds, so each is 15 seconds.
		props.setProperty("mail.smtp.connectiontimeout", "15000");
		props.setProperty("mail.smtp.timeout", "15000");
		
		return Session.getInstance(props, auth);
	}
	private byte[] readStream(InputStream is) throws Exception
	{
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    int nRead;
	    byte[] data = new byte[16384];
	    while((nRead = is.read(data, 0, data.length)) != -1) buffer.write(data, 0, nRead);
	    buffer.flush();
	    return buffer.toByteArray();
	}	
	public void run()
	{
		// INITIALIZING MAIL SESSION	
		try
		{
			readStream(this.getClass().getResourceAsStream("/resources/images/logo_row_ru.png")); 
			Session session = createSession();
			Message message = new MimeMessage(session);
			
			HtmlEmail email = new HtmlEmail();
			MimeMultipart multiPart = email.createMimeMultipart("blereg", null);
			message.setContent(multiPart);
			// SETTING HEADERS			
			message.setFrom(new InternetAddress(Globals.get().getString("EMAIL_SENDER")));					
			message.setRecipients(Message.RecipientType.TO, new InternetAddress[]{new InternetAddress("recipient@mail.example")});
			// The subject becomes a UTF-8 base64 encoded word, so non-ASCII text survives in the
			// header.
			message.setSubject(MimeUtility.encodeText("subject", "utf-8", "B"));
			message.saveChanges();
			// SENDING MESSAGE
			Transport.send(message);
		}
		catch(Exception ex)
		{
			// Any failure is printed and not rethrown, so the caller of run is never told; this
			// includes a missing image resource, a bad address or an SMTP error.
			ex.printStackTrace();
		}
	}
}
