/*
 * Displays one server video channel, live or from the archive, by fetching JPEG frames over HTTP
 * and painting each one through the inherited bi field and repaint. Both paths first call
 * tokenRoutine, which posts the login and password to /authenticate and caches the returned token.
 * Live playback reads a multipart MJPEG stream and extracts each image/jpeg part. Archive playback
 * posts a seek to currentDateMs, then loops on forward requests; each reply is one JPEG followed
 * by a 16-byte trailer carrying the frame time and fps, which set currentDateMs and pace the loop.
 * playLive and playArchive each start a new thread, and the inherited isStopped and isPaused flags
 * steer the loops.
 */
package com.zennenia.tc.Integration.PanasonicInsight;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.MjpegPlayer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class PanasonicInsightPlayer extends MjpegPlayer {

	/**
	 * Holds the raw reply body. Every use drops its first and last character, so a reply such as
	 * "abc" in quotes becomes abc.
	 */
	private String piToken = null;
	/**
	 * The moment the token request started. The token counts as valid for 10000 s after it.
	 */
	private long piTokenTimeMs = 0;

	public PanasonicInsightPlayer() {
		super();
		model = Model.PANASONIC_INSIGHT;
	}

	/**
	 * Copies only the server id and the channel id (Param1) from the given channel; the name is
	 * not kept.
	 */
	public void setPanasonicInsightChannel(VideoChannel xChannel) {
		videoChannel = new VideoChannel();
		videoChannel.setServerId(xChannel.getServerId());
		videoChannel.setParam1(xChannel.getParam1());
	}

	/**
	 * Sets the archive start time; archive playback later overwrites it with the time of each
	 * frame.
	 */
	public void setPanasonicInsightDate(Date xDate) {
		currentDateMs = xDate.getTime();
	}

	@Override
	public void playLive() {
		Thread xThread = new Thread(new Runnable() {
			public void run() {
				playbackLive();
			}
		});
		xThread.start();
	}

	@Override
	public void playArchive() {
		// While paused, this only clears the flag so the waiting loop resumes, instead of starting
		// a second thread.
		if (!this.isPaused) {
			Thread xThread = new Thread(new Runnable() {
				public void run() {
					playbackArchiveSeek();
				}
			});
			xThread.start();
		} else {
			this.isPaused = false;
		}
	}

	// *** Методы класса ***

	private boolean tokenRoutine() {
		// 10000 * 1000L = 10,000,000 ms = 10000 s, which matches expiresInSeconds=10000 in the
		// request. Timing from before the request keeps the cached copy from outliving the
		// server's token.
		if (piToken != null && !piToken.isEmpty()
				&& new Date().getTime() - piTokenTimeMs < 10000 * 1000L) {
			return true;
		}
		// Cleared first, so any failure below makes the method return false.
		piToken = null;
		long lRequestTimeMs = new Date().getTime();
		// token
		URL xUrl;
		try {
			// The login goes into the query string as it is; only the password in the body is
			// URL-encoded.
			xUrl = new URL("http://" + videoChannel.getServer().getIP() + ":"
					+ videoChannel.getServer().getPort()
					+ "/api/v1/authenticate?name="
					+ videoChannel.getServer().getLogin()
					+ "&expiresInSeconds=10000");
			HttpURLConnection xHttpUrlConn = (HttpURLConnection) xUrl
					.openConnection();
			xHttpUrlConn.setDoInput(true);
			xHttpUrlConn.setDoOutput(true);
			xHttpUrlConn.setRequestMethod("POST");
			xHttpUrlConn.addRequestProperty("Cache-Control", "no-cache");
			xHttpUrlConn.addRequestProperty("Postman-Token",
					"c609368e-d2b1-d1e2-dde0-78cb8f128fc5");
			xHttpUrlConn.addRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			xHttpUrlConn.setConnectTimeout(20000); // 20 sec
			// Отсылаем
			BufferedWriter xBW = new BufferedWriter(new OutputStreamWriter(
					xHttpUrlConn.getOutputStream()));
			// Sends the password as a form field in the POST body.
			xBW.write("password=" + URLEncoder.encode(videoChannel.getServer().getPasswd(), "UTF-8"));
			xBW.flush();
			// линия ответа
			if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 200
				// читаем в буфер
				BufferedReader xBR = new BufferedReader(new InputStreamReader(
						xHttpUrlConn.getInputStream()));
				StringBuilder sResponseBuilder = new StringBuilder();
				String sLine;
				while ((sLine = xBR.readLine()) != null) {
					sResponseBuilder.append(sLine);
				}
				xBR.close();
				// The whole body, lines joined, is the token.
				piToken = sResponseBuilder.toString();
				piTokenTimeMs = lRequestTimeMs;
			} else if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			} // 401 - Unauthorized
			xHttpUrlConn.disconnect();
		} catch (Exception xE) {
			Common.logException(xE);
		}
		return (piToken != null && !piToken.isEmpty());
	}

	// *** Методы проигрывания видео ***

	private void playbackLive() {
		if (videoChannel == null) {
			return;
		}
		// token
		if (!tokenRoutine()) {
			return;
		}
		URL xUrl = null;
		try {
			// For a token of "abc" with surrounding quotes, substring(1, length - 1) gives abc. A
			// failure leaves xUrl null and ends playback.
			xUrl = new URL("http://" + videoChannel.getServer().getIP() + ":"
					+ videoChannel.getServer().getPort()
					+ "/api/v1/video/" + videoChannel.getParam1()
					+ "/mjpeg?token="
					+ piToken.substring(1, piToken.length() - 1));
		} catch (MalformedURLException xMUE) {
			Common.logException(xMUE);
		} catch (Exception xE) {
			Common.logException(xE);
		}
		if (xUrl == null) {
			return;
		}
		// Reset so the read loop runs until isStopped is set again.
		this.isStopped = false;
		try {
			HttpURLConnection xHttpUrlConn = (HttpURLConnection) xUrl
					.openConnection();
			xHttpUrlConn.setRequestMethod("GET");            
			xHttpUrlConn.setConnectTimeout(20000); // 20 sec
			if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 200
				// One stream serves both line reads for headers and readFully for image bytes; it
				// caches what it has read, and flush drops that cache.
				MemoryCacheImageInputStream xIIS = new MemoryCacheImageInputStream(xHttpUrlConn.getInputStream());
				String sLine;
				int iContentLength;
				boolean isFrameData = false; // текущая часть потока содержит jpeg
				int iFrameCounter = 0;
				int iMaxFrameSize = 10485760; // 10 МБ
				// перемещаемся по boundary, ищем данные
				while ((sLine = xIIS.readLine()) != null) {
					if (sLine.indexOf("Content-Type: ") == 0) {
						isFrameData = sLine.substring("Content-Type: ".length()).equals("image/jpeg");
					}
					if (isFrameData && sLine.indexOf("Content-Length: ") == 0) {
						isFrameData = false;
						// читаем скипая остальное
						iContentLength = Integer.parseInt(sLine.substring("Content-Length: ".length()).trim());
						// 10485760 = 10 × 1024 × 1024. A length outside 0..10 MB ends the whole
						// stream, not just that frame.
						if (iContentLength < 0 || iContentLength > iMaxFrameSize) {
							Common.log("PanasonicInsightPlayer request " + xUrl.toString()
									+ ": frame length " + iContentLength + " out of range");
							break;
						}
						// Skips the remaining header lines up to the blank line that precedes the
						// image bytes. If the stream ends here, readLine gives null, and the
						// resulting exception ends playback through the outer catch.
						while (true) {
							if (xIIS.readLine().equals("")) {
								break;
							}
						}
						// читаем поток в локальный массив
						byte[] xJpgData = new byte[iContentLength];
						// Blocks until exactly iContentLength bytes have arrived.
						xIIS.readFully(xJpgData);
						// каждые 10 кадров сбрасываем буфер потока
						iFrameCounter += 1;
						// Every 10th frame the cache is flushed; without this it would keep every
						// byte of the live stream.
						if (iFrameCounter == 10) {
							iFrameCounter = 0;
							xIIS.flush();
						}
						ByteArrayInputStream input = new ByteArrayInputStream(xJpgData);
						try {
							// ImageIO.read returns null for data it cannot decode, so bi can
							// become null.
							bi = ImageIO.read(input);
						} catch (java.io.IOException xIOE) {
							Common.logException("Exception with Panasonic video frame: " + xIOE.getMessage() + ". ", xIOE);
						}						
						repaint();
						input.close();
					}
					// выход по принудительной остановке
					if (isStopped) {
						break;
					}
				}
				xIIS.close();
				xHttpUrlConn.disconnect();
			} else {
				// A non-200 reply is only logged; playback ends without retrying.
				Common.log("PanasonicInsightPlayer request " + xUrl.toString()
						+ ": " + xHttpUrlConn.getResponseCode());
			}
		} catch (SocketTimeoutException xSTE) {
			Common.logException(xSTE);
		} catch (java.io.IOException xIOE) {
			Common.logException(xIOE);
		} catch (Exception xE) {
			Common.logException(xE);
		}
	}

	@Override
	public void pause() {
		this.isPaused = true;
	}
	
	/**
	 * Seeks the server to currentDateMs once, then repeatedly fetches frames until stopped,
	 * holding between frames while paused.
	 */
	private void playbackArchiveSeek() {
		if (videoChannel == null) {
			return;
		}
		if (!tokenRoutine()) {
			return;
		}
		// Сдвиг времени в конфиге
		long lCurrentDateMsCorrected = currentDateMs - (Configuration.get().getValueInt("PviArchTimeShiftM") * 60 * 1000);
		URL xUrl = null;
		try {
			xUrl = new URL("http://" + videoChannel.getServer().getIP() + ":"
					+ videoChannel.getServer().getPort()
					+ "/api/v1/video/" + videoChannel.getParam1()
					+ "/seek?unixTime="
					+ Long.toString(lCurrentDateMsCorrected / 1000L)
					+ "&token=" + piToken.substring(1, piToken.length() - 1));
		} catch (MalformedURLException xMUE) {
			Common.logException(xMUE);
		} catch (Exception xE) {
			Common.logException(xE);
		}
		if (xUrl == null) {
			return;
		}
		// Отсылаем время
		try {
			HttpURLConnection xHttpUrlConn = (HttpURLConnection) xUrl
					.openConnection();
			xHttpUrlConn.setRequestMethod("POST");
			xHttpUrlConn.setConnectTimeout(20000); // 20 sec
			xHttpUrlConn.setDoOutput(true);
			// отсылаем
			BufferedWriter xBW = new BufferedWriter(new OutputStreamWriter(xHttpUrlConn.getOutputStream()));			
			// The POST body is this literal text. Only a 500 reply is logged, and playback
			// continues whatever the seek result.
			xBW.write("Content-Length: 0");
			xBW.flush();
			if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 200			
			} else if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				Common.log("Panasonic-Video Insight: Archive time not sent.");
			}
			xHttpUrlConn.disconnect();
		} catch (SocketTimeoutException xSTE) {
			Common.logException(xSTE);
			xSTE.printStackTrace();
		} catch (java.io.IOException xIOE) {
			Common.logException(xIOE);
			xIOE.printStackTrace();
		} catch (Exception xE) {
			xE.printStackTrace();
		}
		// Общий цикл проигрывания
		this.isStopped = false;
		this.isPaused = false;
		do { // для паузы
			long lFrameTimestampBefore = new Date().getTime();
			xUrl = null;
			// формируем строку запроса и создаем подключение
			try {
				// speed outside -4..4, or zero, is reset to 1 and written back to the field; for
				// example, 7 becomes 1 and -3 stays.
				if (speed < -4 || speed > 4 || speed == 0) {
					speed = 1;
				}
				xUrl = new URL("http://" + videoChannel.getServer().getIP()
						+ ":" + videoChannel.getServer().getPort()
						+ "/api/v1/video/" + videoChannel.getParam1()
						+ "/forward?numFrames=" + speed + "&token="
						+ piToken.substring(1, piToken.length() - 1)
						+ "&nocache=" + Long.toString(new Date().getTime() / 1000L));
			} catch (MalformedURLException xMUE) {
				Common.logException(xMUE);
			} catch (Exception xE) {
				Common.logException(xE);
			}
			if (xUrl == null) {
				return;
			}
			try {
				HttpURLConnection xHttpUrlConn = (HttpURLConnection) xUrl
						.openConnection();
				xHttpUrlConn.setRequestMethod("GET");
				xHttpUrlConn.setConnectTimeout(20000); // 20 sec
				if (xHttpUrlConn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 200
					MemoryCacheImageInputStream xIIS = new MemoryCacheImageInputStream(xHttpUrlConn.getInputStream());
					int iMaxBufferSize = 10485760; // 10 МБ
					int iOffset = 0; // позиция записи по всему буферу (количество считанных байт)
					int iRead = 0; // прочитано байт за один раз
					byte[] buffer = new byte[iMaxBufferSize]; // буффер размером с iMaxBufferSize байт
					// читаем весь ответ в буфер
					while ((iRead = xIIS.read(buffer, iOffset, iMaxBufferSize - iOffset)) != -1) {
						iOffset += iRead;
					}
					xIIS.flush();
					xIIS.close();					
					// ищем время при считанных кадрах
					int iTime = 0;
					int iFps = 0;
					byte[] tempArr = new byte[4];
					int iTemp = 0;
					// читаем секунды кадра (little-endian, 16 байт с конца)
					System.arraycopy(buffer, iOffset - 16, tempArr, 0, 4);
					iTemp = tempArr[3];
					iTime |= ((iTemp & 0xFF) << 24);
					iTemp = tempArr[2];
					iTime |= ((iTemp & 0xFF) << 16);
					iTemp = tempArr[1];
					iTime |= ((iTemp & 0xFF) << 8);
					iTemp = tempArr[0];
					iTime |= ((iTemp & 0xFF));
					// читаем фпс (12 байт с конца)
					System.arraycopy(buffer, iOffset - 12, tempArr, 0, 4);
					iTemp = tempArr[3];
					iFps |= ((iTemp & 0xFF) << 24);
					iTemp = tempArr[2];
					iFps |= ((iTemp & 0xFF) << 16);
					iTemp = tempArr[1];
					iFps |= ((iTemp & 0xFF) << 8);
					iTemp = tempArr[0];
					iFps |= ((iTemp & 0xFF));
					// установка текущей даты по архивным кадрам
					// время считанного кадра
					if (iTime > 0) {
						Date xTimestamp = new Date();
						xTimestamp.setTime(iTime * 1000L + (Configuration.get().getValueInt("PviArchTimeShiftM") * 60 * 1000));
						this.currentDateMs = xTimestamp.getTime();
					} else {// -1 - время не поставилось
						this.currentDateMs = -1;
					}
					// получаем данные картинки без последних 16 байт служебных данных
					ByteArrayInputStream input = new ByteArrayInputStream(buffer, 0, iOffset - 16);
					try {
						bi = ImageIO.read(input);
					} catch (java.io.IOException xIOE) {
						Common.logException("Exception with Panasonic video frame: " + xIOE.getMessage() + ". ", xIOE);
					}
					repaint();
					input.close();
					// контроль скорости видео, ставим время
					if (iFps > 0) {
						long lFrameTimestampAfter = new Date().getTime();
						if((lFrameTimestampAfter - lFrameTimestampBefore) < 1000 / iFps) {
							Thread.sleep(1000 / iFps - (lFrameTimestampAfter - lFrameTimestampBefore));
						}
					}
				} else {
					// A non-200 reply marks the time as wrong, repaints and ends playback.
					this.isTimeCorrect = false;
					repaint();
					return;
				}
				xHttpUrlConn.disconnect();
			} catch (SocketTimeoutException xSTE) {
				Common.logException(xSTE);
			} catch (java.io.IOException xIOE) {
				Common.logException(xIOE);
			} catch (Exception xE) {
				xE.printStackTrace();
				return;
			}
			// пауза
			if (this.isPaused) { 
				while (true) {
					if (this.isStopped) {
						break;
					} else if (this.isPaused) {
						try {
				            Thread.sleep(100);
				        } catch (java.lang.InterruptedException xIE) {
				        	Common.logException(xIE);
				        }
					} else {
						break;
					}
				}
			}
		} while (!this.isStopped);
	}

}
