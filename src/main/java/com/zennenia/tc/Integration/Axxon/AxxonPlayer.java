/*
 * Plays an Axxon server's MJPEG stream, live or from the archive, into the inherited player by
 * decoding each JPEG part and repainting. playLive and playArchive each start a background thread.
 * For archive playback, that thread first fetches a session id from /uuid, then starts a second
 * thread that polls rendered-info for the server's playback timestamp while the first thread reads
 * frames. The threads share isStopped, currentDateMs and uuid: playCommon clears isStopped, the
 * poller loops until it is set again, and the archive path sets it when the stream ends.
 * setAxxonChannel must be called before either play method.
 */
package com.zennenia.tc.Integration.Axxon;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.HttpURLConnectionEx;
import com.zennenia.tc.tools.MjpegPlayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class AxxonPlayer extends MjpegPlayer {

	/**
	 * Offset of local time from UTC, in ms, at the requested archive moment; subtracted to build
	 * the UTC archive URL and added back to the UTC timestamps the server reports.
	 */
	int timeZoneOffset;
	/**
	 * Archive session id; it stays empty when the lookup fails, and archive playback is then
	 * skipped.
	 */
	String uuid = "";
	/**
	 * Fixed starting point from which the poller measures currentDeltaDateMs, while currentDateMs
	 * moves with playback.
	 */
	Date archiveTimestampStart;

	public void setAxxonChannel(VideoChannel xChannel) {this.videoChannel = xChannel;}
	public void setAxxonDate(Date xDate) {this.currentDateMs = xDate.getTime(); this.archiveTimestampStart = xDate;}

	public void playLive() {
		Thread xThread = new Thread(new Runnable() {
			public void run() {
				playbackLive();
			}
		});
		xThread.start();
	}
	public void playArchive() {
		Thread xThread = new Thread(new Runnable() {
			public void run() {
				playbackArchive();
			}
		});
		xThread.start();
	}

	void playbackLive() {
		URL xUrl = null;
		try {
			// A server param1 of "/" means no path prefix; any other value goes between the port
			// and "/live/media/". The channel's param1 holds the origin string that
			// AxxonVideoChannelsManager fills in from the server's "origin" field.
			xUrl = new URL("http://" + this.videoChannel.getServer().getIP() + ":" + this.videoChannel.getServer().getPort() + (this.videoChannel.getServer().getParam1().equals("/") ? "" : this.videoChannel.getServer().getParam1()) + "/live/media/" + this.videoChannel.getParam1() + "?format=mjpeg&w=640&h=480");
		} catch (MalformedURLException xMUE) {
			Common.logException(xMUE);
		} catch (Exception xE) {
			Common.logException(xE);
		}
		if (xUrl == null) return;
		playCommon(xUrl);
	}

	void playbackArchive() {
		// -1 means no archive date has been set.
		if (currentDateMs == -1) return;

		// Cleared first so that a failed lookup leaves it empty and the check below skips
		// playback.
		uuid = "";
		retrieveUuid();
		// The offset is taken for the chosen moment, not for now, so daylight saving at that date
		// applies; for example, with UTC+3 (10800000 ms), 12:00 local becomes 09:00 UTC.
		timeZoneOffset = TimeZone.getDefault().getOffset(currentDateMs);

		URL xUrl = null;
		try {
			// the server expects the archive time in UTC as yyyyMMddTHHmmss
			Date xArchiveDateUtc = new Date(currentDateMs-timeZoneOffset);
			String sArchiveDateUtc = Common.formatDate(xArchiveDateUtc).replace("-", "") + "T" + Common.formatTime(xArchiveDateUtc).replace(":", "");
			xUrl = new URL("http://" + this.videoChannel.getServer().getIP() + ":" + this.videoChannel.getServer().getPort() + (this.videoChannel.getServer().getParam1().equals("/") ? "" : this.videoChannel.getServer().getParam1()) + "/archive/media/" + this.videoChannel.getParam1() + "/" + sArchiveDateUtc + "?format=mjpeg&w=640&h=480&speed=1&id=" + uuid);
		} catch (MalformedURLException xMUE) {
			Common.logException(xMUE);
		} catch (Exception xE) {
			Common.logException(xE);
		}
		if (xUrl == null) return;
		if (!"".equals(uuid)) {
			// The poller starts before the stream so position updates arrive while frames play;
			// setting isStopped after playCommon returns ends its loop.
			startArchiveTimeControl();
			playCommon(xUrl);
			isStopped = true;
		}
	}

	/**
	 * Blocks until the stream ends or isStopped is set. It reads part headers line by line, takes
	 * the Content-Length of JPEG parts, skips to the blank line, then reads exactly that many body
	 * bytes.
	 */
	private void playCommon(URL xUrl) {
		isStopped = false;
		try {
			HttpURLConnectionEx xHttpUrlConnEx = new HttpURLConnectionEx(xUrl);
			xHttpUrlConnEx.setRequestMethod("GET");
			xHttpUrlConnEx.setConnectTimeout(20000);
			xHttpUrlConnEx.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.BASIC);
			xHttpUrlConnEx.setCredentials(this.videoChannel.getServer().getLogin(), this.videoChannel.getServer().getPasswd());

			if (xHttpUrlConnEx.getResponseCode() == HttpURLConnection.HTTP_OK) {
				MemoryCacheImageInputStream xIIS = new MemoryCacheImageInputStream(xHttpUrlConnEx.getInputStream());
				String sLine;
				int iFrameCounter = 0;
				boolean isFrameData = false;
				while ((sLine = xIIS.readLine()) != null) {
					// isFrameData keeps the last Content-Type seen, so Content-Length lines of
					// non-JPEG parts are ignored.
					if (sLine.indexOf("Content-Type: ") == 0) isFrameData = sLine.substring("Content-Type: ".length()).equals("image/jpeg");
					if (isFrameData && (sLine.indexOf("Content-Length: ") == 0)) {
						int iContentLength = Integer.parseInt(sLine.substring("Content-Length: ".length()));
						while (!(xIIS.readLine()).equals(""));
						// The body is read by exact length, so the next readLine starts at the
						// part boundary rather than inside image bytes.
						byte[] xJpgData = readFrameData(xIIS, iContentLength);

						if (++iFrameCounter == 10) {
							iFrameCounter = 0;
							// flush() discards the cached bytes before the current position; doing
							// it every 10 frames keeps the memory cache from growing over a long
							// stream.
							xIIS.flush();
						}

						ByteArrayInputStream input = new ByteArrayInputStream(xJpgData);
						// bi is the inherited image that repaint draws; ImageIO.read returns null
						// when it can't decode the bytes.
						bi = ImageIO.read(input);
						repaint();
						input.close();
					} // if image data
					// Checked once per header line, so a stop takes effect only after the next
					// line arrives.
					if (isStopped) break;
				} // for all commands in stream
				xIIS.close();
				xHttpUrlConnEx.disconnect();
			} else { // if Server gives negative answer
				Common.log("AxxonPlayer request " + xUrl.toString() + ": " + xHttpUrlConnEx.getResponseCode());
			}
		} catch (SocketTimeoutException xSTE) {
			Common.logException(xSTE);
		} catch (IOException xIOE) {
			Common.logException(xIOE);
		} catch (Exception xE) {
			xE.printStackTrace();
		}
	}

	/**
	 * Loops because read may return fewer bytes than asked, and stops early at end of stream, so
	 * the result can be shorter than iLength. Chunks are at most 65536 bytes: a 150000-byte frame
	 * is read as 65536 + 65536 + 18928.
	 */
	private static byte[] readFrameData(MemoryCacheImageInputStream xIIS, int iLength) throws IOException {
		ByteArrayOutputStream xBuffer = new ByteArrayOutputStream(Math.min(iLength, 65536));
		byte[] xChunk = new byte[Math.min(iLength, 65536)];
		int iRemaining = iLength;
		while (iRemaining > 0) {
			int iRead = xIIS.read(xChunk, 0, Math.min(xChunk.length, iRemaining));
			if (iRead < 0) break;
			xBuffer.write(xChunk, 0, iRead);
			iRemaining -= iRead;
		}
		return xBuffer.toByteArray();
	}

	private void retrieveUuid() {
		URL xUrlForUuid = null;
		try {
			xUrlForUuid = new URL("http://" + this.videoChannel.getServer().getIP() + ":" + this.videoChannel.getServer().getPort() + (this.videoChannel.getServer().getParam1().equals("/") ? "" : this.videoChannel.getServer().getParam1()) + "/uuid");
		} catch (MalformedURLException xMURLE) {
			Common.logException(xMURLE);
		}
		if (xUrlForUuid == null) return;
		try {
			HttpURLConnectionEx xHttpUrlConnEx = new HttpURLConnectionEx(xUrlForUuid);
			xHttpUrlConnEx.setRequestMethod("GET");
			xHttpUrlConnEx.setConnectTimeout(20000);
			xHttpUrlConnEx.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.BASIC);
			xHttpUrlConnEx.setCredentials(this.videoChannel.getServer().getLogin(), this.videoChannel.getServer().getPasswd());

			if (xHttpUrlConnEx.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStreamReader xISR = new InputStreamReader(xHttpUrlConnEx.getInputStream());
				char[] xChars = new char[100];
				if (xISR.read(xChars) > 0) {
					uuid = new String(xChars);
					// Takes the 36 characters that follow the "uuid" key, the length of a standard
					// UUID string, from at most the first 100 characters of the reply.
					uuid = uuid.substring(uuid.indexOf("\"uuid\": \"") + "\"uuid\": \"".length(), uuid.indexOf("\"uuid\": \"") + "\"uuid\": \"".length() + 36);
				}
				xISR.close();
				xHttpUrlConnEx.disconnect();
			} else { // if Server gives negative answer
				Common.log("AxxonPlayer request " + xUrlForUuid.toString() + ": " + xHttpUrlConnEx.getResponseCode());
			}
		} catch (SocketTimeoutException xSTE) {
			Common.logException(xSTE);
			xSTE.printStackTrace();
		} catch (IOException xIOE) {
			Common.logException(xIOE);
			xIOE.printStackTrace();
		} catch (Exception xE) {
			xE.printStackTrace();
		}
	}

	private void startArchiveTimeControl() {
		// Without a session id there is no rendered-info URL to poll.
		if (!"".equals(uuid)) {
			Thread xThread = new Thread(new Runnable() {
				public void run() {
					archiveTimeControl();
				}
			});
			xThread.start();
		}
	}

	/**
	 * Repeats GET requests to rendered-info until isStopped is set. Each reply is read in
	 * 100-character chunks until the text holds braces and "timestamp". The 15 characters after
	 * the key (yyyyMMddTHHmmss) are then parsed and converted back to local time.
	 */
	private void archiveTimeControl() {
		URL xUrlForATC = null;
		try {
			xUrlForATC = new URL("http://" + this.videoChannel.getServer().getIP() + ":" + this.videoChannel.getServer().getPort() + (this.videoChannel.getServer().getParam1().equals("/") ? "" : this.videoChannel.getServer().getParam1()) + "/archive/media/rendered-info/" + uuid);
		} catch (MalformedURLException xMURLE) {
			Common.logException(xMURLE);
		}
		if (xUrlForATC == null) return;
		while (!isStopped) {
			try {
				HttpURLConnectionEx xHttpUrlConnEx = new HttpURLConnectionEx(xUrlForATC);
				xHttpUrlConnEx.setRequestMethod("GET");
				xHttpUrlConnEx.setConnectTimeout(20000);
				xHttpUrlConnEx.setAuthorizationType(HttpURLConnectionEx.AuthorizationType.BASIC);
				xHttpUrlConnEx.setCredentials(this.videoChannel.getServer().getLogin(), this.videoChannel.getServer().getPasswd());

				if (xHttpUrlConnEx.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStreamReader xISR = new InputStreamReader(xHttpUrlConnEx.getInputStream());
					char[] xChars = new char[100];
					String sData = "";
					while (xISR.read(xChars) > 0) {
						sData += new String(xChars);
						if (sData.contains("{") && sData.contains("}") && sData.contains("timestamp")) {
							String sTimestamp = sData.substring(sData.indexOf("\"timestamp\": \"") + "\"timestamp\": \"".length(), sData.indexOf("\"timestamp\": \"") + "\"timestamp\": \"".length() + 15);
							Date xTimestamp = Common.strIsoToDate(sTimestamp);
							if (xTimestamp != null) {
								// Example: with a 3-hour offset, a server time of 09:00:00 UTC
								// gives 12:00:00 local; if playback began at 11:59:00,
								// currentDeltaDateMs is 60000.
								currentDateMs = xTimestamp.getTime() + timeZoneOffset;
								if (archiveTimestampStart != null) this.currentDeltaDateMs = this.currentDateMs - this.archiveTimestampStart.getTime();
							}
							// The only pause between polls, and only when a timestamp was found;
							// otherwise the next request follows at once.
							Thread.sleep(100);
							break;
						} // if found timestamp brackets
					} // while read timestamp data
					xISR.close();
					xHttpUrlConnEx.disconnect();
				} else { // if Server gives negative answer
					Common.log("AxxonPlayer request " + xUrlForATC.toString() + ": " + xHttpUrlConnEx.getResponseCode());
				}
			} catch (SocketTimeoutException xSTE) {
				Common.logException(xSTE);
			} catch (IOException xIOE) {
				Common.logException(xIOE);
			} catch (Exception xE) {
				xE.printStackTrace();
			}
		} // while is not stopped
	}

}
