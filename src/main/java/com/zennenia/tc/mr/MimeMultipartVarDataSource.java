/*
 * Resolves template variable names to text for an HTML letter built as a related MimeMultipart. A
 * custom source, when set, is asked first, and any non-null answer it gives wins. Names prefixed
 * "IMAGE:" load an image resource and append it to the multipart as an inline part with a random
 * Content-ID. They resolve to a "cid:" reference to that part. SERVER_NAME comes from Globals, and
 * every other name resolves to an empty string.
 */
package com.zennenia.tc.mr;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.tools.StringVarDataSource;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * The class implements the interface, which makes
 * it possible to get the value of any template
 * variable using the name of the variable.
 */
class MimeMultipartVarDataSource implements StringVarDataSource
{
	private static final String IMAGE_PREFIX="IMAGE:";
	
	private MimeMultipart multiPart=null;
	private StringVarDataSource customDataSource=null;
	/**
	 * Keyed by the full variable name including its prefix, so repeated uses of one image attach
	 * it only once.
	 */
	private HashMap<String,String> varNameToCtId;
	private int nextImageIndex;
	
	public MimeMultipartVarDataSource(MimeMultipart _multiPart)
	{
		varNameToCtId=new HashMap<String,String>();
		nextImageIndex=0;
		multiPart=_multiPart;
	}
	
	public void setCustomDataSource(StringVarDataSource _customDataSource)
	{
		customDataSource=_customDataSource;
	}
	
	@Override
	public String getVarValue(String varName)
	{
		if(customDataSource!=null)
		{
			final String s = customDataSource.getVarValue(varName);
			// A null answer falls through to the built-in variables below.
			if(s!=null) return s;
		}
		
		if(varName.startsWith(IMAGE_PREFIX))
		{
			String varValue=varNameToCtId.get(varName);
			if(varValue!=null) return varValue;

			try
			{
				varValue=getImageVarValue(varName.substring(IMAGE_PREFIX.length()));
			}catch(Exception e)
			{
				// getVarValue declares no checked exceptions, so load or attach failures are
				// rethrown unchecked.
				throw new RuntimeException("Failed to attach an image: "+e);
			}
			varNameToCtId.put(varName, varValue);
			return varValue;
		}
		else if(varName.equals("SERVER_NAME"))
		{
			return Globals.get().getString("SERVER_NAME");
		}
		return "";
	}
	
	private String getImageVarValue (String imageName) throws IOException, MessagingException
	{
		// "IMAGE:logo.png" first tries the vendor folder /resources/images/vendor.<id>/logo.png,
		// then /resources/images/logo.png.
		URL url = MimeMultipartVarDataSource.class.getResource(String.format(
				"/resources/images/vendor.%s/%s", 
				Common.getVendorId(), 
				imageName));
		if(url==null)
		{
			url = MimeMultipartVarDataSource.class.getResource(String.format(
					"/resources/images/%s", 
					imageName));
		}
		if(url==null)
		{
			throw new RuntimeException("Image ["+imageName+"] is not found");
		}
		final byte[] imageBin=HtmlEmail.readStream(url.openStream());
		// The type is guessed from the file extension alone and may be null when the extension is
		// unknown.
		final String contentType=URLConnection.guessContentTypeFromName(imageName);
		final String cid=UUID.randomUUID().toString();
		MimeBodyPart imgPart=new MimeBodyPart();
		final ByteArrayDataSource fds = new ByteArrayDataSource(imageBin, contentType);
		imgPart.setDataHandler(new DataHandler(fds));
		// The header value needs angle brackets, while the returned "cid:" URL names the same id
		// without them.
		imgPart.setHeader("Content-ID","<"+cid+">");
		
		multiPart.addBodyPart(imgPart);
		
		return "cid:"+cid;
	}
}
