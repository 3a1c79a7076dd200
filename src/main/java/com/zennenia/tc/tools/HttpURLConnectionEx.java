/*
 * Wraps one HttpURLConnection, opened from the given URL, and passes setup and response calls
 * through to it. Each pass-through returns -1 or null when there is no connection. setCredentials
 * then applies the type chosen by setAuthorizationType, so that type must be set first. Basic adds
 * a header to the current connection. Digest reads the server's WWW-Authenticate challenge,
 * computes an MD5 response, and swaps in a new connection that keeps the method, timeout and
 * headers and adds the Authorization header.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * HttpURLConnection with Basic and Digest authorization support. 
 * @see HttpURLConnection
 */
public class HttpURLConnectionEx
{
	// Перечисление возможных типов авторизации
	public enum AuthorizationType {NONE,
		BASIC,
		DIGEST}
	
	//
	// Поля
	private URL m_xUrl = null;
	private HttpURLConnection m_xHttpURLConnection = null;
	private AuthorizationType m_eAuthorizationType = AuthorizationType.NONE;
	private String m_sLogin = "";
	private String m_sPassword = "";
	
	//
	// Конструктор
	public HttpURLConnectionEx(URL u) throws IOException
	{
		m_xUrl = u;
		// The cast succeeds only for http or https URLs; any other scheme throws
		// ClassCastException here.
		m_xHttpURLConnection = (HttpURLConnection)u.openConnection();
	}
	
	//
	// Методы
	public HttpURLConnection getHttpURLConnection()
	{
		return m_xHttpURLConnection;
	}

	public void setRequestMethod(String sMethod) throws ProtocolException
	{
		if (m_xHttpURLConnection != null)
			m_xHttpURLConnection.setRequestMethod(sMethod);
	}
	
	public void addRequestProperty(String sKey,
								   String sValue)
	{
		if (m_xHttpURLConnection != null)
			m_xHttpURLConnection.addRequestProperty(sKey, sValue);
	}

	public void setConnectTimeout(int iConnectTimeout)
	{
		if (m_xHttpURLConnection != null)
			m_xHttpURLConnection.setConnectTimeout(iConnectTimeout);	
	}
	
	public int getResponseCode() throws IOException
	{
		if (m_xHttpURLConnection == null)
			return -1;
		else
			return m_xHttpURLConnection.getResponseCode();
	}

	public String getResponseMessage() throws IOException
	{
		if (m_xHttpURLConnection == null)
			return null;
		else
			return m_xHttpURLConnection.getResponseMessage();
	}

	public Map<String, List<String>> getHeaderFields()
	{
		if (m_xHttpURLConnection == null)
			return null;
		else
			return m_xHttpURLConnection.getHeaderFields();
	}
	
	public String getHeaderField(String sFieldName)
	{
		if (m_xHttpURLConnection == null)
			return null;
		else
			return m_xHttpURLConnection.getHeaderField(sFieldName);
	}	
	
	public void setDoInput(boolean bDoInput)
	{
		if (m_xHttpURLConnection != null)
			m_xHttpURLConnection.setDoInput(bDoInput);	
	}

	public void setDoOutput(boolean bDoOutput)
	{
		if (m_xHttpURLConnection != null)
			m_xHttpURLConnection.setDoOutput(bDoOutput);
	}

	public InputStream getInputStream() throws IOException
	{
		if (m_xHttpURLConnection == null)
			return null;
		else
			return m_xHttpURLConnection.getInputStream();
	}
	
	/**
	 * Reads the whole response body and decodes it with the given charset (e.g. "UTF-8").
	 */
	public String getFullReply(String sCharsetName) throws IOException
	{
		// try-with-resources accepts a null resource and skips close, so the null check inside
		// still runs safely.
		try (InputStream xIS = getInputStream())
		{
			if (xIS == null)
				return null;
			// An unknown charset name throws UnsupportedEncodingException, which is an
			// IOException.
			return new String(xIS.readAllBytes(), sCharsetName);
		}
	}

	public OutputStream getOutputStream() throws IOException
	{
		if (m_xHttpURLConnection == null)
			return null;
		else
			return m_xHttpURLConnection.getOutputStream();
	}

	public void disconnect()
	{
		if (m_xHttpURLConnection != null)
			m_xHttpURLConnection.disconnect();
	}

	public void setAuthorizationType(AuthorizationType auType)
	{
		m_eAuthorizationType = auType;
	}

	public void setCredentials(String sLogin,
							   String sPassword)
	{
		try
		{
			// Passes an empty digest URI, and only prints the checked exceptions instead of
			// passing them to the caller.
			setCredentials(sLogin, sPassword, "");
		}
		catch (NoSuchAlgorithmException xNSAE)
		{
			xNSAE.printStackTrace();
		}
		catch (IOException xIOE)
		{
			xIOE.printStackTrace();
		}
	}

	/**
	 * tries to set HTTP Basic or HTTP Digest credentials to HttpURLConnection - login and password
	 * must be correct for same network address (ip-address:port) and same network resource.
	 * @param sLogin
	 * @param sPassword
	 * @param sDigestUri is needed for HTTP Digest only
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public void setCredentials(String sLogin, String sPassword, String sDigestUri) throws IOException,
																						  NoSuchAlgorithmException
	{
		m_sLogin = sLogin;
		m_sPassword = sPassword;
		
		// With NONE the login and password are only stored, and no header is added.
		if (m_eAuthorizationType != AuthorizationType.NONE)
		{
			if (m_eAuthorizationType == AuthorizationType.BASIC)
			{
				// The bytes of "login:password" come from the platform default charset.
				String sAuthEncString = Base64.encodeToString((m_sLogin + ":" + m_sPassword).getBytes(), false); 
				// setRequestProperty replaces any earlier Authorization value. It has effect only
				// before the connection sends its request.
				m_xHttpURLConnection.setRequestProperty("Authorization", "Basic " + sAuthEncString);
			}
			else if (m_eAuthorizationType == AuthorizationType.DIGEST)
			{
				// Получаем заголовок WWW-Authenticate
				String sQop = "";
				String sRealm = "";
				String sNonce = "";
				String sOpaque = "";
				String sCNonce = "";
				
				// Reading a header sends the request if it has not been sent yet. A null result
				// means no challenge came back, and the method returns without adding a header.
				String sWWWAuthenticateHeader = getHeaderField("WWW-Authenticate");
				
				if (sWWWAuthenticateHeader == null)
					return;
				
				//
				// HTTP Digest auth
				MessageDigest digest;
				// digest() resets the MessageDigest, so this one instance computes each of the
				// hashes below in turn.
				digest = MessageDigest.getInstance("MD5");
				
				// A parameter missing from the challenge becomes "", which still goes into the
				// hashes and the header.
				sQop = getAuthElementValue(sWWWAuthenticateHeader, "qop");
				sRealm = getAuthElementValue(sWWWAuthenticateHeader, "realm");
				sNonce = getAuthElementValue(sWWWAuthenticateHeader, "nonce");
				sOpaque = getAuthElementValue(sWWWAuthenticateHeader, "opaque");
				
				// A random int in hex, for example 255 gives "ff", is hashed with MD5 into a
				// 32-character hex client nonce.
				int iCNonce = new Random().nextInt();
				sCNonce = String.format("%x", iCNonce);
				digest.update(sCNonce.getBytes());
				sCNonce = Common.bytesToHexString(digest.digest());
				
				String sHA1 = "";
				String sHA2 = "";
				String sResponse = "";
				
				// HA1 = MD5(login:realm:password).
				digest.update((m_sLogin + ":" + sRealm + ":" +
							   m_sPassword).getBytes());
				sHA1 = Common.bytesToHexString(digest.digest());
				// HA2 uses the request method set on this connection.
				digest.update((m_xHttpURLConnection.getRequestMethod() + ":" + sDigestUri).getBytes());
				sHA2 = Common.bytesToHexString(digest.digest());
				
				// response = MD5(HA1:nonce:nc:cnonce:qop:HA2). The nonce count is fixed at
				// 00000001 here and in the header below.
				String sResponseSrc = sHA1 + ":" + 
									  sNonce + ":" +
									  "00000001" + ":" +
									  sCNonce + ":" +
									  sQop + ":" +
								      sHA2;
				digest.update(sResponseSrc.getBytes());
				sResponse = Common.bytesToHexString(digest.digest());
				
				// The method and timeout are read before the old connection is dropped, because
				// the new connection starts with defaults.
				String sMethod = m_xHttpURLConnection.getRequestMethod();
				int iTimeout = m_xHttpURLConnection.getConnectTimeout();
				
				m_xHttpURLConnection.disconnect();
		    	
				Map<String, List<String>> xProperties = m_xHttpURLConnection.getRequestProperties();
				
				// Re-connecting					
				m_xHttpURLConnection = (HttpURLConnection)m_xUrl.openConnection();
				m_xHttpURLConnection.setRequestMethod(sMethod);
				m_xHttpURLConnection.setConnectTimeout(iTimeout);
				
				// Only the first value of each header is copied, and a null key is skipped.
				for (String sKey: xProperties.keySet())
					if (sKey != null)
						m_xHttpURLConnection.setRequestProperty(sKey,
																xProperties.get(sKey).get(0));
		    	
				// Values are put between quotes as they are, so a quote inside the login or realm
				// would end that value early.
				String sAuthorization = "Digest username=\"" + sLogin +
										"\",realm=\"" + sRealm +
										"\",nonce=\"" + sNonce + 
										"\",uri=\"" + sDigestUri + "\","+
										"cnonce=\"" + sCNonce +
										"\",nc=00000001,response=\"" + 
										sResponse +
										"\",qop=\"" + sQop +
										"\",opaque=\"" + sOpaque + "\"";
				
				m_xHttpURLConnection.addRequestProperty("Authorization",
														sAuthorization);
			}
		}
	}

	//
	// Вспомогательные методы

	private String getAuthElementValue(String sWWWAuthenticateHeader,
									   String sAuthElementName)
	{
		// Returns "" only when the name appears nowhere in the header text.
		if (!sWWWAuthenticateHeader.contains(sAuthElementName))
			return "";
		
		// Skips past name=" to the start of the value. For example, with 'Digest realm="cam",
		// nonce="abc"' and "nonce", this keeps the text from abc" onward.
		String sTemp = sWWWAuthenticateHeader.substring(sWWWAuthenticateHeader.indexOf(sAuthElementName + "=\"") +
														(sAuthElementName + "=\"").length());

		// Cuts at the next quote, so the example above gives abc.
		return sTemp.substring(0,
				               sTemp.indexOf("\""));
	}
}
