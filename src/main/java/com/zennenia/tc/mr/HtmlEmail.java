package com.zennenia.tc.mr;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.StringVarDataSource;
import com.zennenia.tc.tools.StringVarResolver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
 * This class can build a MimeMultiPart-object, which contains the body
 * of an HTML letter from the predefined template, and attached images.
 *
 */
public class HtmlEmail
{
	/**
	 * Returns array of bytes which is contents of the designated stream.
	 * @param is the stream.
	 * @return array of bytes which is contents of the designated stream.
	 * @throws IOException on IO exception.
	 */
	public static byte[] readStream(InputStream is) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int nRead;
		byte[] data = new byte[16384];

		while ((nRead = is.read(data, 0, data.length)) != -1) {
		  buffer.write(data, 0, nRead);
		}

		buffer.flush();

		return buffer.toByteArray();
	}
	
	/**
	 * Returns a MimeMultiPart-object corresponding to the body of an HTML letter,
	 * based on the predefined template and localization.
	 * All putting into the template variables with names 
	 * "%%% ... %%%" is made in this function. The template may contain <IMG ... > tags
	 * referring to images which must also be placed inside the result MimeMultiPart
	 * object. The value of the variable "IMAGE:file_name" must be such string which
	 * works in HTML as an URL for the corresponding image.
	 * @param templateName Name of the template which is <br>
	 * 		"/resources/emails/templateName_language.html". 
	 * 		If the template for the current language is not found,
	 * 		the one for the default language is used.
	 * @param varDataSource Optional data source for additional variables included into the template.
	 * @return A MimeMultiPart-object corresponding to the body of the HTML letter.
	 * @throws IOException On IO exceptions when reading the files including the template and images.
	 * @throws UnsupportedEncodingException On encoding exception.
	 * @throws MessagingException On exception when working with MimeMultiPart-object.
	 */
	public MimeMultipart createMimeMultipart(
			String templateName,
			StringVarDataSource varDataSource)
					throws IOException, UnsupportedEncodingException, MessagingException
	{
		URL templateUrl = HtmlEmail.class.getResource(
				String.format("/resources/emails/%s_%s.html", 
						templateName, Common.getLanguage()));
		// Falls back to the default language template; if neither exists a RuntimeException is
		// thrown.
		if(templateUrl==null)
		{
			templateUrl = HtmlEmail.class.getResource(
					String.format("/resources/emails/%s_%s.html", 
							templateName, Common.getDefaultLanguage()));
		}
		if(templateUrl==null)
		{
			throw new RuntimeException("Template ["+templateName+"] is not found");
		}
		final byte[] templateBytes=readStream(templateUrl.openStream());
		final String template=new String(templateBytes, "UTF-8");
		
		// "related" lets the HTML part refer to images attached as sibling parts through cid:
		// URLs.
		MimeMultipart multiPart = new MimeMultipart("related");
		
		MimeMultipartVarDataSource mimeMultipartVarDataSource = new MimeMultipartVarDataSource(multiPart);
		// Custom variables are consulted before built-in ones, so they can override IMAGE: and
		// SERVER_NAME.
		if(varDataSource!=null) mimeMultipartVarDataSource.setCustomDataSource(varDataSource);
		{
			MimeBodyPart htmlPart = new MimeBodyPart();
			// The HTML part is added first; images are appended after it while the template is
			// resolved.
			multiPart.addBodyPart(htmlPart);

			StringVarResolver varResolver=new StringVarResolver(mimeMultipartVarDataSource);

			//put the variables into the template
			varResolver.setMark("%%%");
			String text=varResolver.resolve(template);

			htmlPart.setContent(text, "text/html; charset=utf-8");
		}
		
		return multiPart;
	}
}
