/*
 * Plays video from a Milestone recording server inside the MjpegPlayer panel, either replaying the
 * archive from a start time or showing the live stream. A setter first binds a VideoChannel,
 * fetches the shared MilestoneConnectionMaintainer for its server, triggers its SOAP
 * authentication and builds the session key compositeId. playArchive or playLive then sends an XML
 * connect call over that session's command stream, waits for the method response and starts a
 * worker thread. The worker sends goto or live requests, parses text header lines from the image
 * stream, reads each JPEG body into bi and repaints. It stops when isStopped is set or the stream
 * ends, then closes the session.
 */
package com.zennenia.tc.Integration.Milestone;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.MjpegPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.UUID;

import javax.imageio.ImageIO;

public class MilestonePlayer extends MjpegPlayer {

	/**
	 * Session key passed to every maintainer stream lookup, built as param3, a random UUID and
	 * param1 joined by semicolons. Per parseMilestoneChannels these are the recorder host:port and
	 * the camera guid, so each player gets its own session even on the same camera.
	 */
	String compositeId = null; 
	
	private enum MilestoneCommands {
		CONNECT, GOTO, LIVE, STOPLIVE
	}

	private MilestoneConnectionMaintainer milestoneMaintainer = null;

	public void setMilestoneChannel(VideoChannel channel) {
		videoChannel = channel;
		milestoneMaintainer = MilestoneConnectionMaintainer
				.get(videoChannel.getServer());
		milestoneMaintainer.sendSoapAuthRequest();
		compositeId = channel.getParam3() + ";" + 
				  UUID.randomUUID().toString()+ ";" + 
				  channel.getParam1();
	}

	/**
	 * Same as setMilestoneChannel but also sets the archive start, placed one second after the
	 * given date, so a date of 12:00:00.000 starts replay at 12:00:01.000.
	 */
	public void setMilestoneChannelAndDate(VideoChannel channel, Date date) {
		videoChannel = channel;
		currentDateMs = new Date(date.getTime() + 1000).getTime();
		milestoneMaintainer = MilestoneConnectionMaintainer
				.get(videoChannel.getServer());
		milestoneMaintainer.sendSoapAuthRequest();	
		
		compositeId = channel.getParam3() + ";" + 
				  UUID.randomUUID().toString()+ ";" + 
				  channel.getParam1();
	}

	/**
	 * Builds the XML method call, ended by a blank line, for CONNECT, LIVE or STOPLIVE. Any other
	 * command, including GOTO, yields an empty string, since goto needs a request id and a time
	 * and has its own builder.
	 */
	private String composeRequest(MilestoneCommands eCommand) {
		String sEnd = "\r\n\r\n";
		StringBuilder sRequest = new StringBuilder();

		switch (eCommand) {
		case CONNECT:
			sRequest.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodcall><requestid>0</requestid><methodname>connect</methodname>");
			sRequest.append("<username>a</username><password>a</password>");
			sRequest.append("<cameraid>")
					.append(videoChannel.getParam1())
					.append("</cameraid>");
			sRequest.append("<alwaysstdjpeg>yes</alwaysstdjpeg>");
			// The connect parameter carries the camera guid and the token the maintainer holds
			// after the SOAP authentication triggered in the setters.
			sRequest.append(String.format(
					"<connectparam>id=%s&amp;connectiontoken=%s</connectparam>",
					videoChannel.getParam1(),
					MilestoneConnectionMaintainer.get(videoChannel.getServer())
							.getToken()));

			sRequest.append("</methodcall>").append(sEnd);
			break;

		case LIVE:
			sRequest.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodcall><requestid>0</requestid><methodname>live</methodname>");
			sRequest.append("<compressionrate>75</compressionrate>");
			sRequest.append("<sendinitialimage>no</sendinitialimage>");
			// The %d placeholder is left in the returned text, so callers must pass the result
			// through String.format with the every-nth-frame value, as playbackLive does.
			sRequest.append("<attributes motiononly=\"false\" frameraterelative=\"%d\" />");
			sRequest.append("</methodcall>").append(sEnd);
			break;

		case STOPLIVE:
			sRequest.append(
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodcall><requestid>0</requestid><methodname>stop</methodname></methodcall>")
					.append(sEnd);
			break;

		default:
			break;
		}
		return sRequest.toString();
	}

	/**
	 * Fills the request id and the archive time in milliseconds into a goto call; the caller
	 * increments the request id for each frame.
	 */
	private String composeGotoRequest(int iRequestId, String sTime) {
		String sEnd = "\r\n\r\n";
		StringBuilder sRequest = new StringBuilder();

		sRequest.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodcall><requestid>%d</requestid><methodname>goto</methodname>");
		sRequest.append("<time>%s</time>");
		sRequest.append("<compressionrate>75</compressionrate>");
		sRequest.append("<keyframesonly>no</keyframesonly>");
		sRequest.append("</methodcall>").append(sEnd);

		return String.format(sRequest.toString(), iRequestId, sTime);
	}

	/**
	 * Returns silently when no start time was set (currentDateMs is -1) or the session has no
	 * command stream. Otherwise it connects the camera, discards response lines up to the closing
	 * methodresponse tag, and hands over to the archive worker thread. Exceptions are printed
	 * rather than thrown.
	 */
	@Override
	public void playArchive() {

		MilestoneConnectionMaintainer.get(videoChannel.getServer()).sendSoapAuthRequest();
		
		if (MilestoneConnectionMaintainer.get(videoChannel.getServer()) == null
				|| videoChannel == null || currentDateMs == -1) {
			return;
		}

		try {
			if (MilestoneConnectionMaintainer.get(videoChannel.getServer())
					.getOutputToServer(compositeId) == null) {
				return;
			}
			
			String sRequest = composeRequest(MilestoneCommands.CONNECT);

			MilestoneConnectionMaintainer.get(videoChannel.getServer())
					.getOutputToServer(compositeId).writeBytes(sRequest);
			String sLine = null;

			// Draining the connect response from the command input keeps it from being read later;
			// a closed stream also ends the wait.
			while ((sLine = MilestoneConnectionMaintainer
					.get(videoChannel.getServer())
					.getInputFromServer(compositeId).readLine()) != null) {
				if (sLine.contains("</methodresponse>")) {
					break;
				}
			}

			playbackStart();

		} catch (UnknownHostException xUHE) {
			xUHE.printStackTrace();
		} catch (IOException xIOE) {
			xIOE.printStackTrace();
		} catch (Exception xE) {
			xE.printStackTrace();
		}
	}

	private void playbackStart() {
		Thread xThread = new Thread(new Runnable() {
			public void run() {
				playback();
			}
		});
		xThread.start();
	}

	/**
	 * Runs on the worker thread, sending one goto request per frame and pacing frames against the
	 * wall clock. It continues until the server returns a zero content length or a Current time of
	 * 0, or until isStopped is set. The local time advances to each response's Next time, so the
	 * following goto fetches the next recorded frame.
	 */
	private int playback() {
		String sLine = null;
		int iContentLength = -1;

		long lCurrentDateMs = currentDateMs;
		long lNextDateMs = -1;

		int iRequestId = 1;
		String sRequest = "";

		// Wall-clock and archive anchors used for pacing; the archive anchor is taken from the
		// first Current header.
		long lOurTimeBeginNano = System.nanoTime();
		long lArchiveTimeBeginMs = -1;

		try {

			byte[] xJpgData;

			int iFrameCounter = 0;
			
			while (iContentLength != 0 && lCurrentDateMs != 0
					&& (isStopped == false)) {
				iRequestId++;

				sRequest = composeGotoRequest(iRequestId, String.valueOf(lCurrentDateMs));
				
				MilestoneConnectionMaintainer
						.get(videoChannel.getServer())
						.getOutputToServer(compositeId)
						.writeBytes(sRequest);

				while ((sLine = MilestoneConnectionMaintainer
						.get(videoChannel.getServer())
						.getImageInputFromServer(compositeId).readLine()) != null) {

					if (sLine.contains("Current: ")) {
						// Current is the time of the frame being returned; it is published to
						// currentDateMs once its Next header arrives.
						lCurrentDateMs = Long.parseLong(sLine
								.substring(sLine.indexOf("Current: ")
										+ "Current: ".length()));
						if (lArchiveTimeBeginMs == -1) {
							lArchiveTimeBeginMs = lCurrentDateMs; 
						}
					}
					
					if (sLine.contains("Next: ")) {
						lNextDateMs = Long.parseLong(sLine.substring(sLine.indexOf("Next: ") + "Next: ".length()));

						// A gap of more than one second between frames means a hole in the
						// recording, so pacing is re-anchored at the next frame instead of
						// sleeping through the gap. Otherwise the worker sleeps until the wall
						// clock since the anchor reaches the next frame: anchor 10,000 ms, 300 ms
						// elapsed and Next 10,400 give 10,300 and a 100 ms sleep.
						if ((lNextDateMs - lCurrentDateMs) > 1000) {
							lArchiveTimeBeginMs = lNextDateMs;
							lOurTimeBeginNano = System.nanoTime();
						} else {
							long lDateMs = (System.nanoTime()-lOurTimeBeginNano)/1000000 + lArchiveTimeBeginMs;

							if (lDateMs < lNextDateMs) {
								Thread.sleep(lNextDateMs - lDateMs);
							}
						}
							
						currentDateMs = lCurrentDateMs;

						lCurrentDateMs = lNextDateMs;
					}
					
					if (sLine.contains("Content-length: ")) {
						iContentLength = Integer
								.parseInt(sLine.substring(sLine
										.indexOf("Content-length: ")
										+ "Content-length: ".length()));

						
						// The two lines after the Content-length header are skipped so readFully
						// starts at the first JPEG byte.
						MilestoneConnectionMaintainer
								.get(videoChannel.getServer())
								.getImageInputFromServer(compositeId).readLine();
						
						MilestoneConnectionMaintainer.get(videoChannel.getServer())
							.getImageInputFromServer(compositeId)
							.readLine();

						xJpgData = new byte[iContentLength];

						MilestoneConnectionMaintainer
								.get(videoChannel.getServer())
								.getImageInputFromServer(compositeId)
								.readFully(xJpgData);
						
						iFrameCounter++;
						
						// On every tenth frame the counter resets and flush is called on the image
						// input.
						if (iFrameCounter == 10) {
							iFrameCounter = 0;
							MilestoneConnectionMaintainer
								.get(videoChannel.getServer())
								.getImageInputFromServer(compositeId)
								.flush();
						}
						
						bi = ImageIO.read(new ByteArrayInputStream(xJpgData));
						repaint();
						// One frame per goto: leave the header loop and send the next request.
						break;
					}
				}
			}

			// Clearing the flag lets the same player be started again after a stop.
			if (isStopped == true) {
				isStopped = false;
			}

			MilestoneConnectionMaintainer.get(videoChannel.getServer())
					.closeMilestoneSession(compositeId);

		} catch (NumberFormatException xNFE) {
			xNFE.printStackTrace();
		} catch (SocketException xSE) {
			Common.logException(xSE);
			xSE.printStackTrace();
		} catch (IOException xIOE) {
			Common.logException(xIOE);
			xIOE.printStackTrace();
		} catch (Exception xE) {
			xE.printStackTrace();
		}
		return iRequestId;
	}

	/**
	 * Same handshake as playArchive without the start-time check, then starts the live worker
	 * thread.
	 */
	@Override
	public void playLive() {

		if (MilestoneConnectionMaintainer.get(videoChannel.getServer()) == null
				|| videoChannel == null) {
			return;
		}

		try {
			if (MilestoneConnectionMaintainer.get(videoChannel.getServer())
					.getOutputToServer(compositeId) == null) {
				return;
			}
			
			String sRequest = composeRequest(MilestoneCommands.CONNECT);

			MilestoneConnectionMaintainer.get(videoChannel.getServer())
					.getOutputToServer(compositeId).writeBytes(sRequest);
			String sLine = null;

			while ((sLine = MilestoneConnectionMaintainer
					.get(videoChannel.getServer())
					.getInputFromServer(compositeId).readLine()) != null) {

				if (sLine.contains("</methodresponse>")) {
					break;
				}
			}

			playbackLiveStart();

		} catch (UnknownHostException xUHE) {
			xUHE.printStackTrace();
		} catch (IOException xIOE) {
			xIOE.printStackTrace();
		} catch (Exception xE) {
			xE.printStackTrace();
		}

	}

	private void playbackLiveStart() {
		Thread xThread = new Thread(new Runnable() {
			public void run() {
				playbackLive();
			}
		});
		xThread.start();
	}

	/**
	 * Runs on the worker thread: requests a live stream, then skips livepackage blocks and any
	 * line that is not an ImageResponse. For each image it reads headers up to Content-length,
	 * then the JPEG body. If the local clock runs at least twice as fast as the server's Current
	 * times, the stream is restarted with a higher relative frame rate value.
	 */
	private void playbackLive() {
		String sLine = null;
		int iContentLength = -1;

		byte[] xJpgData;

		long lOurTimeBeginMs = -1;
		long lLiveTimeBeginMs = -1;

		int iEveryNthFrame = 1;
		boolean isDownRateNeeded = false;

		try {
			
			if (MilestoneConnectionMaintainer.get(videoChannel.getServer())
					.getOutputToServer(compositeId) == null) {
				return;
			}
			
			String sRequest = String.format(composeRequest(MilestoneCommands.LIVE), iEveryNthFrame);
			
			MilestoneConnectionMaintainer
					.get(videoChannel.getServer())
					.getOutputToServer(compositeId)
					.writeBytes(sRequest);
			int iFrameCounter = 0;
			livestream: while (isStopped == false
					&& (sLine = MilestoneConnectionMaintainer
							.get(videoChannel.getServer())
							.getImageInputFromServer(compositeId).readLine()) != null) {
				// A pending rate change stops the live stream and restarts it with the new
				// iEveryNthFrame. The line already read is replaced by a fresh one, and a closed
				// stream ends the loop.
				if (isDownRateNeeded == true) {
					isDownRateNeeded = false;
					sRequest = composeRequest(MilestoneCommands.STOPLIVE);
					
					MilestoneConnectionMaintainer
							.get(videoChannel.getServer())
							.getOutputToServer(compositeId)
							.writeBytes(sRequest);
					
					sRequest = String.format(composeRequest(MilestoneCommands.LIVE), iEveryNthFrame);

					MilestoneConnectionMaintainer.get(videoChannel.getServer())
							.getOutputToServer(compositeId).writeBytes(sRequest);
					
					
					if ((sLine = MilestoneConnectionMaintainer
							.get(videoChannel.getServer())
							.getImageInputFromServer(compositeId).readLine()) == null) {
						break livestream ;	
					}
				}
				
				// A livepackage block is read through to its closing tag and ignored; the closing
				// tag may be on the same line as the opening one.
				if (sLine.contains("<livepackage>")) {
					while (sLine.contains("</livepackage>") == false && 
							(sLine = MilestoneConnectionMaintainer
							.get(videoChannel.getServer())
							.getImageInputFromServer(compositeId).readLine()) != null) {
						
					}
					continue livestream;
				} else if (sLine.contains("ImageResponse") == false) {
					continue livestream;
				}
				
				// Reads header lines until one holds Content-length, checking the ImageResponse
				// line itself first. A closed stream restarts the outer loop, whose own readLine
				// then ends it.
				do {
					if (sLine.contains("Content-length: ") != true
							&& (sLine = MilestoneConnectionMaintainer
								.get(videoChannel.getServer())
								.getImageInputFromServer(compositeId).readLine()) == null) {
						continue livestream;
					}

					if (sLine.contains("Current: ")) {
						long lCurrentDateMs = Long.parseLong(sLine
								.substring(sLine.indexOf("Current: ")
										+ "Current: ".length()));

						if (lLiveTimeBeginMs == -1) {
							lOurTimeBeginMs = System.nanoTime()/1000000;
							lLiveTimeBeginMs = lCurrentDateMs;
						}

						long lLiveDeltaMs = lCurrentDateMs - lLiveTimeBeginMs;
						long lOurDeltaMs = (System.nanoTime()/1000000 - lOurTimeBeginMs);

						// Rate check once both clocks have run over one second. Example: server
						// time advanced 1,500 ms while 3,200 ms passed locally, a ratio of about
						// 2.13, so iEveryNthFrame goes from 1 to 2 and the anchors are taken again
						// from the next Current header.
						if ((lLiveDeltaMs > 1000) && (lOurDeltaMs > 1000)
								&& (lOurDeltaMs > lLiveDeltaMs)
								&& (((double) lOurDeltaMs / (double) lLiveDeltaMs) >= 2D)) {

							iEveryNthFrame++;
							isDownRateNeeded = true;
							lLiveTimeBeginMs = -1;
						}
					}
				} while (sLine.contains("Content-length: ") != true);

				iContentLength = Integer.parseInt(sLine.substring(sLine
						.indexOf("Content-length: ")
						+ "Content-length: ".length()));

				MilestoneConnectionMaintainer.get(videoChannel.getServer())
						.getImageInputFromServer(compositeId).readLine();

				MilestoneConnectionMaintainer.get(videoChannel.getServer())
						.getImageInputFromServer(compositeId).readLine();

				xJpgData = new byte[iContentLength];

				MilestoneConnectionMaintainer.get(videoChannel.getServer())
						.getImageInputFromServer(compositeId).readFully(xJpgData);
				
				iFrameCounter++;
				
				if (iFrameCounter == 10) {
					iFrameCounter = 0;
					MilestoneConnectionMaintainer.get(videoChannel.getServer())
						.getImageInputFromServer(compositeId).flush();
				}
				
				bi = ImageIO.read(new ByteArrayInputStream(xJpgData));
				repaint();
			}

			if (isStopped == true) {
				isStopped = false;
			}

			// After the loop ends the live stream is stopped before the session is closed.
			sRequest = composeRequest(MilestoneCommands.STOPLIVE);
			
			MilestoneConnectionMaintainer.get(videoChannel.getServer())
					.getOutputToServer(compositeId).writeBytes(sRequest);
			MilestoneConnectionMaintainer.get(videoChannel.getServer())
					.closeMilestoneSession(compositeId);

		} catch (NumberFormatException xNFE) {
			xNFE.printStackTrace();
		} catch (SocketException xSE) {
			Common.logException(xSE);
			xSE.printStackTrace();
		} catch (IOException xIOE) {
			Common.logException(xIOE);
			xIOE.printStackTrace();
		} catch (Exception xE) {
			xE.printStackTrace();
		}
	}
}
