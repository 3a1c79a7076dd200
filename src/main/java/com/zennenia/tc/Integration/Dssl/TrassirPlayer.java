/*
 * Plays a Trassir server's MJPEG video into the inherited image `bi` on a background thread,
 * either live or from the archive. playLive and playArchive each start a thread that runs
 * playback, which stops early with an error image when no login is set and otherwise prepares the
 * HTTPS factory and verifier before handing over to playCommon. playCommon loops until isStopped:
 * it refreshes the session id through TrassirSessionHolder, asks for a video token over HTTPS,
 * opens the token's plain HTTP stream, and sends an archive play command when needed. It then
 * parses the multipart headers and decodes each JPEG part, repainting after every frame.
 * setTrassirChannel, and for archive setTrassirDate, must be called before play starts.
 */
package com.zennenia.tc.Integration.Dssl;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.MjpegPlayerV2;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Media streamer: Trassir HTTPS player
 * 
 */

public class TrassirPlayer extends MjpegPlayerV2  {

	int timeZoneOffset;

	/**
	 * Archive start time set by setTrassirDate; it is used only for the first archive connection,
	 * while isOpened is true, and later reconnects resume from currentDateMs instead.
	 */
	Date dateArchiveStart = null;

	/**
	 * Every HTTPS request in playCommon uses these two fields; playback replaces them only when
	 * its TLS context is built without an exception.
	 */
	private SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	private HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	
	/**
	 * videoChannel must be set before playLive or playArchive, because playback reads its server
	 * without a null check.
	 */
	public void setTrassirChannel(VideoChannel xChannel)
	{
		debugTrace("setTrassirChannel() called with xChannel=[" + xChannel + "]");
		videoChannel = xChannel;
	}

	/**
	 * All datetime in Trassir are local datetime in 'string' form, not in Unix timestamp.
	 * This is the local time, i.e. the information source's set time. 
	 * The currentDateMs is set from outside and represents the reported local time of the video source.
	 * @param xDate
	 */
	public void setTrassirDate(Date xDate)
	{
		debugTrace("setTrassirDate() called with xDate=[" + Common.formatDatetime(xDate) + "]");
		// it is 'local' date, i.e. the information source's set time
        currentDateMs = xDate.getTime();
    	dateArchiveStart = xDate;
	}

	@Override
	public void playLive()
	{
		// Each call starts a new thread that loops until isStopped, so two calls would run two
		// loops over the same fields.
		Thread xThread = new Thread(new Runnable() {
			@Override
			public void run() {
               playback(false);
			}
		});
		xThread.start();
	}

	@Override
	public void playArchive()
	{
		Thread xThread = new Thread(new Runnable() {
			@Override
			public void run() {
				playback(true);
			}
		});
		xThread.start();
	}

	void playback(boolean isArchive) {
		// A null or empty login ends playback here: an error message is drawn into bi and no
		// connection is opened.
		if( videoChannel.getServer().getLogin() == null || videoChannel.getServer().getLogin().equals("")){
			bi = new BufferedImage(1024, 1024, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g2d = bi.createGraphics();
            g2d.setPaint(Color.RED);
            g2d.setFont(Common.getDefaultFont().deriveFont(50f));
            String message = Common.getStr("Integration.VideoPanel.Trassir.LoginPasswordNotSet");
            FontMetrics fm = g2d.getFontMetrics();
            // Right-aligns the text with a 30 px margin, e.g. a 600 px wide message gives textX =
            // 1024 - 600 - 30 = 394; a message wider than 994 px gets a negative x and is clipped
            // on the left.
            int textX = 1024 - fm.stringWidth(message) - 30;
            int textY = 512;
            g2d.drawString(message, textX, textY);
            g2d.dispose();
            return;
		}
		
		try {

            TrustManager[] trustAllCerts = new TrustManager[]{
					new X509TrustManager() {
						public X509Certificate[] getAcceptedIssuers() {
							return null;
						}
						public void checkClientTrusted(X509Certificate[] certs, String authType) {
						}

						public void checkServerTrusted(X509Certificate[] certs, String authType) {
						}
					}
			};

			// Create all-trusting host name verifier
			HostnameVerifier verifier = new HostnameVerifier() {

				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			};

			// Install the all-trusting trust manager
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustAllCerts, new SecureRandom());
			sslSocketFactory = sc.getSocketFactory();
			hostnameVerifier = verifier;
        } catch (NoSuchAlgorithmException xNSAE) {
            Common.logException(xNSAE);
        } catch (Exception xE) {
            Common.logException(xE);
        }

        // Reached even when building the TLS context throws, in which case the default factory and
        // verifier from the field initialisers stay in use.
        playCommon(isArchive);
	}


	private void playCommon(boolean isArchiveVideo) {
		String inputLine;
        // Wall-clock time of the previous stream line; the gap between lines is added to
        // currentDateMs.
        long currentLocalDateMs = new Date().getTime();
		
		debugTrace(isArchiveVideo ? "playCommon() - it is archive video" : "playCommon() - it is live video");
        // Runs the blocking frame reads so each one can be abandoned after 20 s; it is shut down
        // once the loop below ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();

		// Each pass logs in again and asks for a new token, so a dropped or timed-out stream
		// reconnects with a fresh session.
		while(!isStopped) {
            try {
                String total = "";
                inputLine = null;
                String httpsURL = null;
                URL xUrl = null;
                String token = null;
                HttpsURLConnection con = null;

                // Update the session
                TrassirSessionHolder.get().updateSessionSid(videoChannel.getServer().getIP(), videoChannel.getServer().getPort(), videoChannel.getServer().getLogin(), videoChannel.getServer().getPasswd());
                // Session ids are keyed by server ip:port and shared with every player for that
                // server; a failed login leaves any earlier sid in place.
                String sid = TrassirSessionHolder.get().getSid(videoChannel.getServer().getIP(), videoChannel.getServer().getPort());

                if (sid != null && !sid.isEmpty())
                {
                	// Archive always asks for stream archive_main, and live asks for sub when
                	// param3 is "1" or main otherwise, e.g. channel "abc" live with param3 "0"
                	// gives .../get_video/?channel=abc&container=mjpeg&stream=main&sid=<sid>.
                	httpsURL = "https://" + videoChannel.getServer().getIP() + ":" + String.valueOf(videoChannel.getServer().getPort()) + "/get_video/?channel=" + videoChannel.getParam1() + "&container=mjpeg&" +
                	(isArchiveVideo ? "stream=archive_main" : "stream=" + (videoChannel.getParam3().equals("1") ? "sub" : "main")) +
                	"&sid=" + sid;
                	debugTrace("video token request httpsURL=" + httpsURL);
                	con = (HttpsURLConnection) new URL(httpsURL).openConnection();
                	con.setSSLSocketFactory(sslSocketFactory);
                	con.setHostnameVerifier(hostnameVerifier);
                	con.setDoOutput(true);
					con.setDoInput(true);
                	BufferedReader in = new BufferedReader( new InputStreamReader(con.getInputStream(), "UTF-8"));

                  	total = "";
      		  		// The trimmed lines are joined and parsed as one JSON object; success 1 yields
      		  		// the token, otherwise error_code is traced and token stays null.
      		  		while ((inputLine = in.readLine()) != null) {
           		       total += inputLine.trim();
                	}
                	debugTrace("video token response=" + total);
					JSONObject jo = new JSONObject(total);
                	if (jo.getInt("success") == 1) {
                    	token = jo.getString("token");
                	} else  {
                        debugTrace(jo.getString("error_code"));
                	}	
					in.close();
					con.disconnect();
                		
                	if (token != null)
               		{		
               			// The token is served over plain HTTP on the port held in the server's
               			// param1, with the token itself as the path.
               			xUrl = new URL("http://" + videoChannel.getServer().getIP() + ":" + videoChannel.getServer().getParam1() + "/" + token);
                		debugTrace("video request=" + httpsURL);
               		}
                	

                }
                else
                {
                    // A missing sid ends playback for good instead of retrying; the executor is
                    // not shut down on this path.
                    debugTrace("playCommon: sid==null");
                    return;
                }

				// With no token, waits 20 s and restarts the whole login and token sequence; an
				// interrupt only cuts the wait short.
				if (xUrl == null)
				{
					debugTrace("playCommon: xUrl=null");
					try {
						Thread.sleep(20000);
					} catch (InterruptedException e) {
					}
					continue;
				}
				HttpURLConnection xHttpUrlConn = (HttpURLConnection)xUrl.openConnection();
				debugTrace("playCommon() - xHttpUrlConnection=" + xHttpUrlConn);
				xHttpUrlConn.setRequestMethod("GET");
				// Only the connect has a timeout; stream reads have none here, which is why frame
				// bodies are read through the executor.
				xHttpUrlConn.setConnectTimeout(20000);
			  	debugTrace("playCommon() - method is set to GET and timeout is set to 20000");

				int iResponseCode = xHttpUrlConn.getResponseCode();
				if (iResponseCode == HttpURLConnection.HTTP_OK) {
				  	debugTrace("playCommon() - response code = 200");
					MemoryCacheImageInputStream xIIS = new MemoryCacheImageInputStream(xHttpUrlConn.getInputStream());
				  	
				  	debugTrace("playCommon() - xIIS=" + xIIS);
					int iFrameCounter = 0;
				  	boolean isFrameData = false;
				  	
				  	// The play command goes out after the token stream has answered 200 and asks
				  	// the server to play one hour of archive from the start date.
				  	if (isArchiveVideo) {
						// The first connection starts at dateArchiveStart; later reconnects start
						// at currentDateMs, which has moved forward during playback.
						Date startDate = isOpened ? dateArchiveStart : new Date(currentDateMs);
						isOpened = false;
		
						// A one-hour window, e.g. start 10:15:00 gives stop 11:15:00, both written
						// as yyyyMMdd'T'HHmmss.
						Date xDateEnd = new Date(startDate.getTime() + 1000 * 60 * 60);
						SimpleDateFormat trassirFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
						httpsURL =   "https://" + videoChannel.getServer().getIP() + ":" + String.valueOf(videoChannel.getServer().getPort()) + "/archive_command?command=play&sid=" + sid +
								"&start=" + trassirFormat.format(startDate) +
								"&stop=" + trassirFormat.format(xDateEnd) +
								"&speed=1&token=" + token;
						debugTrace("archive play request httpsURL=" + httpsURL);

						debugTrace("archive play url:" + httpsURL);
						con = (HttpsURLConnection) new URL(httpsURL).openConnection();
						con.setSSLSocketFactory(sslSocketFactory);
						con.setHostnameVerifier(hostnameVerifier);
						con.setDoOutput(true);
						con.setDoInput(true);
						BufferedReader in = new BufferedReader( new InputStreamReader(con.getInputStream()));
						total = "";
						inputLine = "";
						while ((inputLine = in.readLine()) != null) {
							total += inputLine.trim();
						}
						debugTrace("archive play response:" + total);
						in.close();
						con.disconnect();
					}
				  	
					/* Read http data from trassir dvr server */
					String sLine;
					while ((sLine = xIIS.readLine()) != null) {
						currentDeltaDateMs = new Date().getTime() - currentLocalDateMs;
						currentLocalDateMs = new Date().getTime();

						// -1 means no date has been set, so the clock starts from the current wall
						// time.
						if (currentDateMs == -1) {
							currentDateMs = new Date().getTime();
						}
						currentDateMs += currentDeltaDateMs;

						// The Content-Type header decides whether the following part is decoded;
						// parts of any other type are skipped.
						if(sLine.indexOf("Content-Type: ") == 0) {
							debugTrace("playCommon() - line starts with \"Content-Type: \"");
							isFrameData = sLine.substring("Content-Type: ".length()).equals("image/jpeg");
						}
					  	
					  	if (isFrameData) {
						  	debugTrace("playCommon() - it is frame data");
						  	
							if(sLine.indexOf("Content-Length: ") == 0) {
								debugTrace("playCommon() - line starts with \"Content-Length: \"");
								// e.g. "Content-Length: 5120" allocates a 5120-byte buffer for the
								// frame.
								int iContentLength = Integer.parseInt(sLine.substring("Content-Length: ".length()));
								
								//read data
								while (!xIIS.readLine().equals("")) {}
	
								ByteArrayInputStream input = null;
								int iReadBytes = -1;
								try
								{
									// The read runs on the executor so that get below can give up
									// after 20 s; a null result means end of stream or a logged
									// IOException.
									CompletableFuture<ByteBuffer> completableFuture = CompletableFuture.supplyAsync(()->
									{
										try {
											byte [] xJpgData = new byte[iContentLength];
											if( xIIS.read(xJpgData) == -1) {
												return null;
											}else{
												return ByteBuffer.wrap(xJpgData);
											}
										} catch (IOException e) {
											Common.logException(e);
											return null;
										}
									}, executor);

									ByteBuffer bytes = completableFuture.get(20000, TimeUnit.MILLISECONDS);

									// A null buffer skips the frame without repainting.
									if (bytes != null )
									{
										debugTrace("iReadBytes = " + iReadBytes);
										debugTrace("iContentLength = " + iContentLength);

										input = new ByteArrayInputStream(bytes.array());
										debugTrace("playCommon() - input=" + input);

										bi = ImageIO.read(input);
										repaint();

										iFrameCounter++;

										// Every 10 frames, flush lets MemoryCacheImageInputStream
										// drop the bytes it has cached before the current
										// position, which keeps memory bounded on a long stream.
										if(iFrameCounter == 10) {
											debugTrace("playCommon() - going to flush xIIS");
											iFrameCounter = 0;
											xIIS.flush();
										}
									}
								}
								catch (ArrayIndexOutOfBoundsException xE)
								{
									xE.printStackTrace();
									debugTrace("channel guid " + videoChannel.getParam2() + ": iReadBytes = " + iReadBytes);
									debugTrace("channel guid " + videoChannel.getParam2() + ": playCommon() - trassir playcommon ArrayIndexOutOfBoundsException:" + xE.getMessage());
									break;
								}
								catch (IOException xIOE)
								{
									xIOE.printStackTrace();
									debugTrace("channel guid " + videoChannel.getParam2() + ": playCommon() - trassir playcommon IOException:" + xIOE.getMessage());
								}
								catch (TimeoutException e){
									debugTrace("playCommon() - TimeoutException, retry");
									break;
								}
								catch (Exception xE)
								{
									xE.printStackTrace();
									debugTrace("channel guid " + videoChannel.getParam2() + ": playCommon() - trassir playcommon Exception:" + xE.getMessage());
								}
								finally {
									if (input != null) {
										input.close();
									}
									debugTrace("playCommon() - input closed");
								}
							  	
							  	// Reset so that the next frame needs a new image/jpeg
							  	// Content-Type.
							  	isFrameData = false;
							}
					  	}
	
						// Checked on each line so a stop request takes effect mid-stream; the
						// outer loop sees the same flag.
						if (isStopped) {
							debugTrace("playCommon() - stopped");
							break;
						}
					}
	
				  	xIIS.close();
					
				  	debugTrace("playCommon() - xIIS closed");
				} else if(iResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				  	debugTrace("playCommon() - response code = 401");
				}else {
					debugTrace("playCommon() - unknown response code = " + iResponseCode);
				}
				xHttpUrlConn.disconnect();
			} catch (MalformedURLException xMUE) {
				xMUE.printStackTrace();
				Common.logException(xMUE);
				debugTrace("playCommon() - trassir playcommon exception:" + xMUE.getMessage());
			}
		    catch (SocketTimeoutException xSTE){
				xSTE.printStackTrace();
				Common.logException(xSTE);
				debugTrace("playCommon()1 - trassir playcommon exception:" + xSTE.getMessage());
		    }
			catch (IOException xIOE) {
				xIOE.printStackTrace();
				Common.logException(xIOE);
				debugTrace("playCommon() - trassir playcommon exception:" + xIOE.getMessage());
			} catch (Exception xE) {
				xE.printStackTrace();
				Common.logException(xE);
				debugTrace("playCommon() - trassir playcommon exception:" + xE.getMessage());
			} 
		}

  		executor.shutdown();
        // Cleared so the same player can be started again.
        isStopped = false;
		debugTrace("playCommon() - going to return");
	}

	/**
	 * Does nothing unless the DebugTrassirPlayer setting is true; output goes to stdout, prefixed
	 * with the channel's param2 when a channel is set, and to Common.log.
	 */
	private void debugTrace(String message) {
		if(!Configuration.get().getValueBoolean("DebugTrassirPlayer")) {
			return;
		}
		if(videoChannel != null) {
			System.out.println("channel guid " + videoChannel.getParam2() + ": " + message);
		} else {
			System.out.println(message);
		}
		Common.log(message);
	}
}
