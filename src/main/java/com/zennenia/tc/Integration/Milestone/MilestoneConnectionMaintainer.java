/*
 * Keeps one authenticated session per Milestone server configuration and hands out per-camera
 * socket streams over it. get returns the shared instance, and sendSoapAuthRequest performs a SOAP
 * Login over HTTP whose reply supplies a token and its time to live. The first successful login
 * starts a background thread that repeatedly sleeps, logs in again and pushes the new token to
 * every open camera socket as a connectupdate message. Camera connections are keyed by a composite
 * id and open lazily from the stream getters. The token thread, the getters and
 * closeMilestoneSession share the socket map and the connected flag under objSync.
 */
package com.zennenia.tc.Integration.Milestone;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.tools.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Instances are only created through get, so there is one per distinct set of server parameters.
 */
public class MilestoneConnectionMaintainer {
	
	/**
	 * Picks the Login endpoint path; the constructor maps the server's first parameter onto one of
	 * these names.
	 */
	public static enum MilestoneServerType {Enterprise, 
											Corporate};
	
	/**
	 * Starts empty and holds the latest token parsed from a Login reply; checkToken sends it to
	 * camera sockets.
	 */
	private String token = "";
	/**
	 * The value is taken from the reply's MicroSeconds element and used by checkToken to size its
	 * sleep.
	 */
	private long   timeToLiveMS;
	
	/**
	 * Random per instance and sent as instanceId in every Login request, so renewals present the
	 * same instance id.
	 */
	private UUID uuid = null; 
	
	private String ip;
	private int  port; 
	
	private String login;
	private String password;
	
	/**
	 * Set by a successful login and cleared only when the last camera session is closed; while
	 * false the stream getters return null and the renewal loop ends.
	 */
	private boolean connected = false;
	/**
	 * Never reset, so the renewal thread is started at most once per instance even after
	 * reconnecting.
	 */
	private boolean isCheckTokenStarted = false;
	
	/**
	 * Static registry searched by get; entries are never removed.
	 */
	private static HashSet<MilestoneConnectionMaintainer> instanceSet = new HashSet<MilestoneConnectionMaintainer>();
		
	private MilestoneServerType serverType;
	
	private CCTVServer milestoneServer = null;

	/**
	 * Cached socket and the streams built on it for one composite id, each created on first
	 * request.
	 */
	private class SocketSet{
		
		public Socket                         clientSocket      = null;
		public DataOutputStream               outputToServer    = null;
	    public BufferedReader                 inputFromServer   = null;
	    public MemoryCacheImageInputStream    imageInputFromServer = null;
	    
	}
	
	private HashMap<String, SocketSet> compositeIdSocketSetMap = new HashMap<String, SocketSet>();
	
	private final Object objSync = new Object();

	/**
	 * valueOf needs the first parameter to be exactly "Enterprise" or "Corporate"; any other text
	 * throws IllegalArgumentException.
	 */
	private MilestoneConnectionMaintainer(CCTVServer ipMilestoneServer){
		
		serverType = MilestoneServerType.valueOf(ipMilestoneServer.getParam1());
		
		this.milestoneServer = ipMilestoneServer;
		
		uuid = UUID.randomUUID();
		
	}
	
	/**
	 * Matches by equalsParameters rather than identity, so two equal server records share one
	 * session and token.
	 */
	public static MilestoneConnectionMaintainer get(CCTVServer iPMilestoneServer){
	
		for (MilestoneConnectionMaintainer instance : instanceSet)
			if (instance.milestoneServer.equalsParameters(iPMilestoneServer))
				return instance;
			
		MilestoneConnectionMaintainer instance = new MilestoneConnectionMaintainer(iPMilestoneServer);
			
		instanceSet.add(instance);
		
		return instance;
		
	}
	
	private void setToken(String iPToken, long iPTimeToLiveMS 	){
		
		token        = iPToken;
		timeToLiveMS = iPTimeToLiveMS;
		
	}
	
	public String getToken(){
		
		return token;
		
	}
	
	/**
	 * Does nothing while already connected; holding objSync keeps it from running during a renewal
	 * or a stream lookup.
	 */
	public void sendSoapAuthRequest(){
		
		synchronized(objSync){
			
			if (connected) return;
			
			sendSoapAuthRequestImpl();
			
			return;
			
		}
		
	}
	
	/**
	 * Re-reads address and credentials from the server record on every call, so renewals use the
	 * current settings.
	 */
	private void sendSoapAuthRequestImpl(){
		
		ip       = milestoneServer.getIP();
		login    = milestoneServer.getLogin();
		password =	milestoneServer.getPasswd();
		port     = 	milestoneServer.getPort();
		
        try {
            String sTemp = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                    "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                    "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">" +
                    "<soapenv:Body>" +
                    "<Login xmlns=\"http://videoos.net/2/XProtectCSServerCommand\"><instanceId>%s</instanceId><currentToken>%s</currentToken>" +
                    "</Login>" +
                    "</soapenv:Body>" +
                    "</soapenv:Envelope>";

            // The currentToken element is always sent empty, so each call is a fresh login.
            String sContent = String.format(sTemp, uuid.toString(), "");
            byte[] content = sContent.getBytes("UTF-8");

            String sUrl = "http://" + ip + ":" + port;
            if (!sUrl.endsWith("/"))
            	sUrl += "/";
            
            if (serverType == MilestoneServerType.Corporate)
            	sUrl += "ServerAPI/ServerCommandService.asmx";
            else
            	sUrl += "servercommandservice/servercommandservice.asmx";
            
            final HttpURLConnection xHttpUrlConn = (HttpURLConnection) (new URL(sUrl)).openConnection();

            xHttpUrlConn.setDoInput(true);
            xHttpUrlConn.setDoOutput(true);
            
            String sAuthString = login + ":" + password;
            // HTTP Basic credentials built from "login:password".
            String sAuthEncString = Base64.encodeToString(sAuthString.getBytes(), false);

            xHttpUrlConn.setRequestMethod("POST");
            xHttpUrlConn.setRequestProperty("Content-Length", Integer.toString(content.length));
            xHttpUrlConn.setRequestProperty("Authorization", "Basic " + sAuthEncString);
            xHttpUrlConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            xHttpUrlConn.setRequestProperty("Accept", "text/xml");
            xHttpUrlConn.setRequestProperty("SOAPAction", String.format("http://videoos.net/2/XProtectCSServerCommand/%s", "Login"));
            xHttpUrlConn.setConnectTimeout(20000);

            DataOutputStream xDOS = new DataOutputStream(xHttpUrlConn.getOutputStream());
            xDOS.writeBytes(new String(content));
            xDOS.flush();
            xDOS.close();
            
            int iRespCode = xHttpUrlConn.getResponseCode();

            // Re-reads the response code up to ten more times with no pause between reads.
            for (int iAttempts = 0; (iRespCode != HttpURLConnection.HTTP_OK) && (iAttempts < 10); iAttempts++, iRespCode = xHttpUrlConn.getResponseCode())
                ;

            if (iRespCode == HttpURLConnection.HTTP_OK) {

                BufferedReader xBR = new BufferedReader(new InputStreamReader(xHttpUrlConn.getInputStream()));
                String sLine;
                StringBuilder sResponseBuffer = new StringBuilder();
                while ((sLine = xBR.readLine()) != null) {
                	sResponseBuffer.append(sLine);
                	sResponseBuffer.append("\r\n");
                }
                xBR.close();

                // A reply without a Token element leaves connected unchanged and logs nothing.
                if (parseMilestoneToken(sResponseBuffer.toString()) != null) { 
                	connected = true;
                	
                    if (!isCheckTokenStarted) {
                    	
                        isCheckTokenStarted = true;
                        checkTokenStart();
                        
                    }	
                    
                }
                
            } else
                
            	Common.log(String.format("Milestone server by path %s authentication fails with code %d",sUrl, xHttpUrlConn.getResponseCode()));
            
        } catch (ConnectException xCE) {
        	Common.logException(xCE);
        	xCE.printStackTrace();
        } catch (SocketTimeoutException xSTE) {
        	Common.logException(xSTE);
        	xSTE.printStackTrace();
        } catch (Exception xE) {
        	Common.logException(xE);
        	xE.printStackTrace();
        }
		
	}
	
    /**
     * Cuts the text between the first Token tags and between the TimeToLive/MicroSeconds tags by
     * plain string search, stores both through setToken and returns the token. If Token is present
     * but the TimeToLive tags are not, the substring or parse throws, and the caller's catch logs
     * it.
     */
    private String parseMilestoneToken(String iPResponseXml){
    	
        if ((iPResponseXml != null) && (iPResponseXml.contains("<Token>"))) {
        	
            if (Configuration.get().getValueBoolean("MilestoneDebug"))
                Common.log("Milestone XML data with token: " + iPResponseXml);

            String sCurrentToken = iPResponseXml.substring(
                    iPResponseXml.indexOf("<Token>") + "<Token>".length(), 
                    iPResponseXml.indexOf("</Token>"));
            
            long lTTL = Long.parseLong(iPResponseXml.substring(
                    iPResponseXml.indexOf("<TimeToLive><MicroSeconds>") + "<TimeToLive><MicroSeconds>".length(), 
                    iPResponseXml.indexOf("</MicroSeconds></TimeToLive>")));
            
            setToken(sCurrentToken, lTTL);
            
            return sCurrentToken;
            
        } else
            return null;
        
    }
    
	// The composite id has the form "host:port;...;id"
	private Socket getClientSocket(String iPCompositeId){
		
		if (!connected) return null;
		
		if (compositeIdSocketSetMap.get(iPCompositeId) == null )   
			compositeIdSocketSetMap.put(iPCompositeId, new SocketSet());		
		
		if (compositeIdSocketSetMap.get(iPCompositeId).clientSocket == null )
			try {
				
				compositeIdSocketSetMap.get(iPCompositeId).clientSocket = new Socket(iPCompositeId.substring(0, iPCompositeId.indexOf(":")),
						Integer.parseInt(iPCompositeId.substring(iPCompositeId.indexOf(":")+1, iPCompositeId.indexOf(";"))));
				
			} catch (Exception xE) {
			
				xE.printStackTrace();
			
			}
		
		return compositeIdSocketSetMap.get(iPCompositeId).clientSocket;
						
	}
	
	/**
	 * Wraps the cached socket once and returns the same stream on later calls for the id; returns
	 * null while disconnected or if the socket could not open.
	 */
	public DataOutputStream getOutputToServer(String iPCompositeId) {
		
		synchronized(objSync){
		
		if (!connected) return null;
		
		if (compositeIdSocketSetMap.get(iPCompositeId) == null )
			compositeIdSocketSetMap.put(iPCompositeId, new SocketSet());
		
		if (compositeIdSocketSetMap.get(iPCompositeId).outputToServer == null )
			try {
				if (getClientSocket(iPCompositeId) != null)
					compositeIdSocketSetMap.get(iPCompositeId).outputToServer = new DataOutputStream(getClientSocket(iPCompositeId).getOutputStream());
			} catch (IOException xIOE) {
				xIOE.printStackTrace();
			}
									
		return compositeIdSocketSetMap.get(iPCompositeId).outputToServer;
		
		}
		
	}
	
	/**
	 * Reads from the same socket input stream as getImageInputFromServer, so both readers draw
	 * bytes from one source.
	 */
	public BufferedReader getInputFromServer(String iPCompositeId) {
	
		synchronized(objSync){
		
		if (!connected) return null;
		
		if (compositeIdSocketSetMap.get(iPCompositeId) == null )
			compositeIdSocketSetMap.put(iPCompositeId, new SocketSet());
		
		if (compositeIdSocketSetMap.get(iPCompositeId).inputFromServer == null )
			try {
				if (getClientSocket(iPCompositeId) != null )
					compositeIdSocketSetMap.get(iPCompositeId).inputFromServer = new BufferedReader(new InputStreamReader(getClientSocket(iPCompositeId).getInputStream()));
			} catch (IOException xIOE) {
				xIOE.printStackTrace();
			}
									
		return compositeIdSocketSetMap.get(iPCompositeId).inputFromServer;
		
		}
		
	}
	
	/**
	 * Buffers in memory whatever it reads from the camera socket, wrapped as an image stream.
	 */
	public ImageInputStream getImageInputFromServer(String iPCompositeId) {
		
		synchronized(objSync){
		
		if (!connected) return null;
		
		if (compositeIdSocketSetMap.get(iPCompositeId) == null )
			compositeIdSocketSetMap.put(iPCompositeId, new SocketSet());
				
		if (compositeIdSocketSetMap.get(iPCompositeId).imageInputFromServer == null )
			try {
				if (getClientSocket(iPCompositeId) != null )
					compositeIdSocketSetMap.get(iPCompositeId).imageInputFromServer = new MemoryCacheImageInputStream(getClientSocket(iPCompositeId).getInputStream());
			} catch (IOException xIOE) {
				xIOE.printStackTrace();
			}
									
		return compositeIdSocketSetMap.get(iPCompositeId).imageInputFromServer;
		
		}
		
	}
	
	/**
	 * Closing the last session clears connected, which stops the renewal loop after its current
	 * sleep and makes the next sendSoapAuthRequest log in again. If close throws, the entry stays
	 * in the map.
	 */
	public void closeMilestoneSession(String iPCompositeId){
		
		synchronized(objSync){
			
			try {
				
				if (compositeIdSocketSetMap.get(iPCompositeId) != null) {
					
					if (compositeIdSocketSetMap.get(iPCompositeId).clientSocket != null) {
						
						compositeIdSocketSetMap.get(iPCompositeId).clientSocket.close();
						compositeIdSocketSetMap.get(iPCompositeId).clientSocket = null;
						
					}
						
					compositeIdSocketSetMap.get(iPCompositeId).outputToServer     = null;
					compositeIdSocketSetMap.get(iPCompositeId).inputFromServer    = null;
					compositeIdSocketSetMap.get(iPCompositeId).imageInputFromServer = null;
					
				}
				
				compositeIdSocketSetMap.remove(iPCompositeId);
				
				if (compositeIdSocketSetMap.keySet().size() == 0)
					connected = false;
				
			} catch (IOException xIOE) {
				
				Common.logException(xIOE);
				
				xIOE.printStackTrace();
				
			}
			
		}
		
	}
	
	/**
	 * Runs checkToken on its own thread so the caller of the first login is not blocked by the
	 * long sleeps.
	 */
	private void checkTokenStart() {
		
        Thread xThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	
                checkToken();
                
            }
        });
        
        xThread.start();
        
    }
	
    /**
     * Each exception is logged and the loop continues, so a failure on one camera ends only that
     * round.
     */
    private void checkToken(){
    
    	while (connected) {
    		
            try {
            	  
                // TTL is in microseconds; renew after 90% of it has elapsed
                Thread.sleep((timeToLiveMS/1000)-(timeToLiveMS/10)/1000);
            	                
                // While the lock is held, every stream getter and closeMilestoneSession waits
                // until all sessions have answered.
                synchronized(objSync){	
                	
                	// Calls the implementation directly because the public method would return at
                	// once while connected.
                	sendSoapAuthRequestImpl();
                	
                    String sEnd = "\r\n\r\n";
	                
                    StringBuilder sRequest = new StringBuilder();
	                
                    sRequest.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
	                		"<methodcall>" +
	                		"<requestid>0</requestid>" +
	                		"<methodname>connectupdate</methodname>");
                        // The %s is left in place and filled per camera by String.format below.
                        sRequest.append("<connectparam>id=%s&amp;connectiontoken=").append(token).append("</connectparam>");
                    sRequest.append("</methodcall>").append(sEnd);
	                
                    for (String sCompositeId : compositeIdSocketSetMap.keySet()) {
	                		
                    	// Only sessions with both a text writer and a text reader are updated;
                    	// sessions opened just for image input are skipped.
                    	if (compositeIdSocketSetMap.get(sCompositeId).outputToServer == null || compositeIdSocketSetMap.get(sCompositeId).inputFromServer == null) continue;
                    	
                    	// The id is the text after the last ';', so "cam1:7563;x;42" sends id=42.
                    	compositeIdSocketSetMap.get(sCompositeId).outputToServer.writeBytes(String.format(sRequest.toString(),sCompositeId.substring(sCompositeId.lastIndexOf(";")+1)));

	                    String sLine;
	                    // Discards lines up to the one holding the response's closing tag, or
	                    // until the stream ends.
	                    while (((sLine = 
	                    		compositeIdSocketSetMap.get(sCompositeId).inputFromServer.readLine()) != null) 
	                    				&& (!sLine.contains("</methodresponse>")))
	                        ;
	                }
	                
                }
	            
            } catch (InterruptedException xIE) {
            	
            	Common.logException(xIE);
            	
            	xIE.printStackTrace();
            	
            } catch (IOException xIOE) {
            	
            	Common.logException(xIOE);
            	
            	xIOE.printStackTrace();
            	
            }
	        
        }
	    	
    }

}
