/*
 * Embeds an ActiveX video control in this Swing panel and drives the camera server through HTTP
 * commands relayed by the application's own server gateway. play compares the requested mode and
 * camera with the current state and posts archive_enter and seek commands to a per-channel
 * CommandsQueue thread. That thread sends queued commands one at a time, authenticating first to
 * get a session id. A successful archive_enter reply passes the video address to the control
 * through initComponent and starts a get_status polling chain, whose replies switch the play/pause
 * button and start playback after a seek. Each accepted play call stops the previous queue and
 * creates a new one; release stops the queue and deactivates the control.
 */
package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.platform.win32.ActiveXControl;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.tools.FixedArContainer;
import com.zennenia.tc.tools.SpnxDateChooser;
import org.json.JSONException;
import org.json.JSONObject;
import com.jacob.com.Dispatch;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.text.MaskFormatter;

public class TrassirImpl extends VideoPanelImpl
{
	/**
	 * Identifier handed to activateComponent when the control is first activated in play.
	 */
	private static final String trassirComponentName = "{5648EBF4-BB61-4cf2-B7AF-7B841B13CF4C}";
	/**
	 * Equals 4/3; FixedArContainer uses it to size the control, and getVideoAr reports it.
	 */
	private static final double trassirAr = 1.3333333333333333;
	
	ActiveXControl trassirVideo; // Компонент Trassir
	FixedArContainer arContainer;
	boolean archiveEntered;
	VideoChannel currentChannel;
	/**
	 * NOT_USING until the control is activated, then the mode last requested through play;
	 * getButtons and play branch on it.
	 */
	TrassirStatus status;
	/**
	 * Param1 of the current channel; play compares it to detect a camera switch, every camera
	 * command sends it as cid, and status replies are looked up by it as a JSON key.
	 */
	private String cameraId;
	
	// JDateChooser для определения даты перехода в архиве.
	JDateChooser selectedDate;
	// Поле для задания времени перехода в архиве (маска ЧЧ:ММ:СС).
	FlexibleTextField timeField;
	
	// Очередь отсылаемых команд к серверу Trassir.
	CommandsQueue xCommandsQueue;
	// Кнопки управления режимом Архив.
	Component[] archiveButtons;
	// Если true, то при переходе архива в состояние STOP после seek воспроизведение запустится автоматически.
	boolean autoplay;
	// Иконки для кнопки Play/Pause.
	ImageIcon playIcon;
	ImageIcon pauseIcon;
	
	enum TrassirStatus
	{
		NOT_USING,
		COMPONENT_CREATED,
		PLAYING_LIVE,
		PLAYING_ARCHIVE
	}
	
	/**
	 * Статусы воспроизведения архива, которые в том числе может возвращать нам get_status.
	 */
	enum CommandsQueueStatus
	{
		PLAYING,
		STOP,
		SEEK,
		ERROR
	}
	
	@Override
	public double getVideoAr()
	{
		return trassirAr;
	}
	
	/**
	 * getAncestorOfClass returns null when the panel is not inside a VideoPanel, so this must only
	 * run while the panel is placed in one.
	 */
	private void showError(String errorText)
	{
		// Находим предка класса VideoPanel и показываем в нём ошибку.
		VideoPanel parent = (VideoPanel) SwingUtilities.getAncestorOfClass(VideoPanel.class, this);
		parent.showError(errorText);
	}
	/**
	 * Настраивает компонент Trassir на полученный адрес видео. Вызывается из xCommandsQueue.
	 * 
	 * @param VideoAddress
	 */
	private void initComponent(String VideoAddress)
	{
		// Runs on the queue thread after an archive_enter reply; VideoAddress is the reply's va
		// value, or empty when getVideoAddress could not read it.
		CCTVServer server = currentChannel.getServer();
		Dispatch dispatch = trassirVideo.getDispatch();
		Dispatch.put(dispatch, "ip", server.getIP());
		Dispatch.put(dispatch, "port", "3083");
		Dispatch.put(dispatch, "user", server.getLogin());
		Dispatch.put(dispatch, "passwd", server.getPasswd());
		Dispatch.put(dispatch, "address", VideoAddress);
	}
	/**
	 * The control is created here but only activated on the first play, while the archive buttons
	 * are built now so getButtons can hand them out later.
	 */
	public TrassirImpl()
	{
		setLayout(new BorderLayout());
		trassirVideo = new ActiveXControl();
		arContainer = new FixedArContainer(trassirVideo, trassirAr);
		add(arContainer, BorderLayout.CENTER);
		
		status = TrassirStatus.NOT_USING;
		cameraId = null;
		
		generateArchiveButtons();
		
		validate();
	}
	@Override
	public void play(boolean live, VideoChannel channel, Calendar time) throws VideoPanelException
	{
		// Calls with no channel, a non-TRASSIR server or no camera id are ignored and leave the
		// current queue running.
		if (channel == null || channel.getServer().getServerType() != CCTVServer.CCTVServerType.TRASSIR || channel.getParam1() == null)
			return;
		if (xCommandsQueue != null)
			xCommandsQueue.terminate();
		
		currentChannel = channel;
		// The new queue enqueues auth in its constructor, so every command queued below is sent
		// after authentication on the new session.
		xCommandsQueue = new CommandsQueue(channel.getServer());
		
		if (status == TrassirStatus.NOT_USING)
		{
			try
			{
				trassirVideo.activateComponent(trassirComponentName);
				status = TrassirStatus.COMPONENT_CREATED;
			}
			catch (ActiveXControl.ActiveXControlException xE)
			{
				throw new VideoPanelException(xE.getMessage());
			}
		}
		
		boolean cameraChanged = false;
		if (cameraId == null || !cameraId.equals(channel.getParam1()))
		{
			cameraChanged = true;
			cameraId = channel.getParam1();
		}
		
		// Live is (re)entered only on a camera switch or when not already live; a live request for
		// the camera already playing live queues nothing beyond auth.
		if (live && (cameraChanged || status != TrassirStatus.PLAYING_LIVE))
		{
			archiveEnter(false);
			status = TrassirStatus.PLAYING_LIVE;
		}
		else if (!live)
		{
			// Going from archive on one camera to archive on another first sends an exit and then
			// a fresh enter; archive on the same camera skips both and only seeks.
			if (cameraChanged || status != TrassirStatus.PLAYING_ARCHIVE)
			{
				if (status == TrassirStatus.PLAYING_ARCHIVE)
				{
					archiveEnter(false);
				}
				archiveEnter(true);
			}	
			// time must not be null here, since archiveGoToDate reads its milliseconds.
			archiveGoToDate(time);
			// onReplyReceived reads this flag: the next STOP reported for the camera starts
			// playback once and clears it.
			autoplay = true;
			
			status = TrassirStatus.PLAYING_ARCHIVE;
		}
	}
	@Override
	public void playLive(VideoChannel channel) throws VideoPanelException
	{
		play(true, channel, null);
	}
	@Override
	public void playArchive(VideoChannel channel, Calendar time) throws VideoPanelException
	{
		play(false, channel, time);
	}
	
	/**
	 * The reply is handled in CommandsQueue.run, where success feeds initComponent and starts
	 * status polling.
	 */
	public void archiveEnter(boolean enter) throws VideoPanelException
	{
		if (enter)
			xCommandsQueue.sendRequest("archive_enter", "cid=" + cameraId + "&enter=1&sip=127.0.0.1");
		else
			xCommandsQueue.sendRequest("archive_enter", "cid=" + cameraId + "&enter=0&sip=127.0.0.1");
	}
	private void archivePlay() throws VideoPanelException
	{
		archiveCommand("play");
	}
	private void archiveStop() throws VideoPanelException
	{
		archiveCommand("stop");
	}
	private void archiveRecordNext() throws VideoPanelException
	{
		archiveCommand("record_next");
	}
	private void archiveRecordPrev() throws VideoPanelException
	{
		archiveCommand("record_prev");
	}
	private void archiveFrameNext() throws VideoPanelException
	{
		archiveCommand("frame_next");
	}
	private void archiveFramePrev() throws VideoPanelException
	{
		archiveCommand("frame_prev");
	}
	/**
	 * run prefixes these parameters with sid=, so a command goes out as, for example,
	 * sid=...&cid=5.
	 */
	private void archiveCommand(String command) throws VideoPanelException
	{
		xCommandsQueue.sendRequest(command, "cid=" + cameraId);
	}
	private void archiveGoToDate(java.util.Calendar cal) throws VideoPanelException
	{
		// Timestamp.toString gives yyyy-mm-dd hh:mm:ss.f, so a time with zero milliseconds ends in
		// ".0".
		java.sql.Timestamp time = new java.sql.Timestamp(cal.getTimeInMillis());
		xCommandsQueue.sendRequest("seek", "cid=" + cameraId + "&t=" + time.toString()+ "&not_found_dir=1");
		
	}
	@Override
	public Component[] getButtons()
	{
		// The buttons are returned only in archive mode; otherwise null is returned.
		if (status == TrassirStatus.PLAYING_ARCHIVE)
		{
			return archiveButtons;
		}
		else
		{
			return null;
		}
	}
	/**
	 * Button 0 shows the action a click will take, so the pause icon appears while playing;
	 * onReplyReceived calls this from the polling callback.
	 */
	private void setPlayingButton(boolean play)
	{
		if (play)
		{
			((JButton) archiveButtons[0]).setIcon(pauseIcon);
			((JButton) archiveButtons[0]).setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.Pause"));
		}
		else // Play
		{
			((JButton) archiveButtons[0]).setIcon(playIcon);
			((JButton) archiveButtons[0]).setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.Play"));
		}
	}
	private void generateArchiveButtons()
	{
		playIcon = Common.createImageIcon("icon-video-panel-play.gif");
		pauseIcon = Common.createImageIcon("icon-video-panel-pause.gif");
		// Генерируем кнопки и ставим их в соответствующий массив.
		archiveButtons = new Component[8];
		JButton tempButton = new JButton();
		tempButton.setIcon(playIcon);
		tempButton.setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.Play"));
		tempButton.setFocusPainted(false);
		tempButton.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent xEvent) 
			{
				Exception xE = null;
				try
				{
					// Toggles according to the last polled status; while it is SEEK or ERROR a
					// click does nothing. The queue exists here because getButtons hands these
					// buttons out only after play has created one.
					if (xCommandsQueue.getStatus() == CommandsQueueStatus.STOP)
						archivePlay();
					else if (xCommandsQueue.getStatus() == CommandsQueueStatus.PLAYING)
						archiveStop();
				}
				catch (VideoPanelException xVPE)
				{
					xE = xVPE;
				}
				if (xE != null)
					Common.logException(xE);
			}
		});
		archiveButtons[0] = tempButton;
		tempButton = new JButton();
		tempButton.setIcon(Common.createImageIcon("icon-video-panel-prev_record.gif"));
		tempButton.setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.PrevRecord"));
		tempButton.setFocusPainted(false);
		tempButton.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent xEvent) 
			{
				Exception xE = null;
				try
				{
					archiveRecordPrev();
				}
				catch (VideoPanelException xVPE)
				{
					xE = xVPE;
				}
				if (xE != null)
					Common.logException(xE);
			}
		});
		archiveButtons[1] = tempButton;
		tempButton = new JButton();
		tempButton.setIcon(Common.createImageIcon("icon-video-panel-next_record.gif"));
		tempButton.setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.NextRecord"));
		tempButton.setFocusPainted(false);
		tempButton.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent xEvent) 
			{
				Exception xE = null;
				try
				{
					archiveRecordNext();
				}
				catch (VideoPanelException xVPE)
				{
					xE = xVPE;
				}
				if (xE != null)
					Common.logException(xE);
			}
		});
		archiveButtons[2] = tempButton;
		tempButton = new JButton();
		tempButton.setIcon(Common.createImageIcon("icon-video-panel-prev_frame.gif"));
		tempButton.setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.PrevFrame"));
		tempButton.setFocusPainted(false);
		tempButton.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent xEvent) 
			{
				Exception xE = null;
				try
				{
					archiveFramePrev();
				}
				catch (VideoPanelException xVPE)
				{
					xE = xVPE;
				}
				if (xE != null)
					Common.logException(xE);
			}
		});
		archiveButtons[3] = tempButton;
		tempButton = new JButton();
		tempButton.setIcon(Common.createImageIcon("icon-video-panel-next_frame.gif"));
		tempButton.setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.NextFrame"));
		tempButton.setFocusPainted(false);
		tempButton.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent xEvent) 
			{
				Exception xE = null;
				try
				{
					archiveFrameNext();
				}
				catch (VideoPanelException xVPE)
				{
					xE = xVPE;
				}
				if (xE != null)
					Common.logException(xE);
			}
		});
		archiveButtons[4] = tempButton;
		selectedDate = SpnxDateChooser.create();
		archiveButtons[5] = selectedDate;
		MaskFormatter xTimeFormatter = null;
		try 
		{
			xTimeFormatter = new MaskFormatter("##:##:##");
		} 
		catch (Exception xE) 
		{
			// A mask that cannot be built is treated as fatal, since the time field depends on it.
			Common.fatalError(MainWindow.get(), "Exception during MaskFormatter creation: " + xE);
		}
		timeField = new FlexibleTextField(xTimeFormatter);
		// Matches the mask so the go-to button has a parsable value before the user edits it.
		timeField.setText("00:00:00");
		archiveButtons[6] = timeField;
		tempButton = new JButton();
		tempButton.setIcon(Common.createImageIcon("icon-video-panel-goto_date.gif"));
		tempButton.setToolTipText(Common.getStr("Integration.VideoPanel.Trassir.GotoDate"));
		tempButton.setFocusPainted(false);
		tempButton.addActionListener(new ActionListener() 
		{
			@Override
			public void actionPerformed(ActionEvent xEvent) 
			{
				Exception xE = null;
				try
				{
					// Combines the chooser's day with the typed time; for example "14:05:30" gives
					// hour 14, minute 5, second 30 and millisecond 0. Only VideoPanelException is
					// caught, so a parse failure or an empty date propagates out of the listener.
					java.util.Calendar cal = new java.util.GregorianCalendar();
					cal.setTime(selectedDate.getDate());
					String[] stringDate = timeField.getText().split(":");
					cal.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(stringDate[0]));
					cal.set(java.util.Calendar.MINUTE, Integer.parseInt(stringDate[1]));
					cal.set(java.util.Calendar.SECOND, Integer.parseInt(stringDate[2]));
					cal.set(java.util.Calendar.MILLISECOND, 0);
					archiveGoToDate(cal);
				}
				catch (VideoPanelException xVPE)
				{
					xE = xVPE;
				}
				if (xE != null)
					Common.logException(xE);
			}
		});
		archiveButtons[7] = tempButton;
	}
	@Override
	public void release()
	{
		// The queue is only flagged to stop; its thread ends on its next loop check.
		if (xCommandsQueue != null)
			xCommandsQueue.terminate();
		try
		{
			trassirVideo.deactivateComponent();
		}
		catch (ActiveXControl.ActiveXControlException xE)
		{
			Common.logException(xE);
		}
	}
	/**
	 * Класс - обёртка, который обеспечивает отсыл команд серверу по очереди
	 * и отслеживает статус воспроизведения архива.
	 */
	class CommandsQueue extends Thread implements ServerReplyListener
	{
		/**
		 * Milliseconds allowed for each synchronous command request in run.
		 */
		private static final int requestTimeout = 10000;
		
		/**
		 * Starts as SEEK, so the play/pause button ignores clicks until the first status reply
		 * arrives.
		 */
		private CommandsQueueStatus status;
		/**
		 * Set by terminate, connectionLost or a failure in run; the send loop checks it, and once
		 * it is set a status reply ends polling.
		 */
		private boolean exit;
		/**
		 * Makes sure that only one polling chain is started per queue, even when several
		 * archive_enter replies succeed.
		 */
		private boolean getStatusMessageSended;
		/**
		 * Session id from the auth reply; every later command and status poll sends it.
		 */
		private String sid;
		
		private class TrassirMessage
		{
			TrassirMessage(String m, String p)
			{
				message = m;
				params = p;
			}
			public String message;
			public String params;
		}
		
		/**
		 * Unbounded FIFO, so put does not block the Swing thread that queues commands.
		 */
		LinkedBlockingQueue<TrassirMessage> Request;
		Message getStatusMessage;
		CCTVServer server;

		public CommandsQueue(CCTVServer server)
		{
			this.server = server;
			getStatusMessageSended = false;
			exit = false;
			status = CommandsQueueStatus.SEEK;
			Request = new LinkedBlockingQueue<TrassirMessage>();
			// Enqueued before start, so auth is always the first command sent.
			sendRequest("auth", "login=" + server.getLogin() + "&password=" + server.getPasswd());
			start();
		}
		
		final public void sendRequest(String message, String params)
		{
			try
			{
				Request.put(new TrassirMessage(message, params));
			}
			catch (InterruptedException xE)
			{
				Common.logException(xE);
			}
		}
		
		@Override
		public void run()
		{
			try
			{
				Message answer;
				do
				{
					// Checking the size before take avoids blocking in take, so a terminate is
					// noticed within about 10 ms while the queue is idle.
					sleep(10);
					if (exit)
						return;
					if (Request.size() == 0)
						continue;
					TrassirMessage msg = Request.take();
					
					//Формируем сообщение
					Message xMessage = new Message();
					xMessage.putRequestHeader(ServerProtocol.GATE_TRASSIRHTTP_REQUEST);
					xMessage.putInt(0);
					xMessage.putStr(server.getLogin());
					xMessage.putStr(server.getPasswd());
					xMessage.putStr(server.getIP());
					xMessage.putInt(server.getPort());
					// Only auth goes out without a session id; other commands with empty
					// parameters send just sid=.
					if (msg.message.equals("auth") )
					{
						xMessage.putStr(msg.message);
						xMessage.putStr(msg.params);
					}
					else
					{
						xMessage.putStr(msg.message);
						if (msg.params.equals(""))
							xMessage.putStr("sid=" + sid);
						else
							xMessage.putStr("sid=" + sid + "&" + msg.params);
					}
					xMessage.putStr("");
					// syncValue is static, so at most one synchronous command request is in flight
					// across all panels' queues.
					synchronized(syncValue)
					{
						answer = ServerRequestor.request(xMessage, requestTimeout);
					}
					
					// A null answer ends the thread after showing the error, and any commands
					// still queued are dropped.
					if (answer == null)
					{	
						connectionLost();
						return;
					}

					int code = answer.extractInt();
					String jsonData = answer.extractStr();
					// Any reply that fails or does not begin with a JSON object is treated as a
					// lost connection.
					if  (code != 0 || jsonData.length() == 0 || jsonData.charAt(0) != '{')
					{
						connectionLost();
						return;
					}

					if (msg.message.equals("auth"))
					{
						JSONObject jsonObj = new JSONObject(jsonData);
						// A reply without sid throws JSONException, which the outer catch turns
						// into exit.
						sid = jsonObj.getString("sid");
					}
					else if (msg.message.equals("archive_enter"))
					{
						JSONObject jsonObj = new JSONObject(jsonData);
						String result = jsonObj.getString("result");
						// A result of "0" means the server refused the command.
						if (result.equals("0"))
						{
							connectionLost();
							return;
						}	
						initComponent(getVideoAddress(jsonData));

						if (!getStatusMessageSended)
						{
							sendGetStatusMessage();
							getStatusMessageSended = true;
						}
					}
					else
					{
						JSONObject jsonObj = new JSONObject(jsonData);
						String result = jsonObj.getString("result");
						if (result.equals("0"))
						{
							connectionLost();
							return;
						}
					}
				}
				while (!exit);
			}
			catch (Exception xE)
			{
				Common.logException(xE);
				System.out.println("Error. Exception: " + xE.toString());
				exit = true;
			}
			finally
			{
				// Cancels the latest outstanding status poll so no further replies reach this
				// queue.
				if (getStatusMessage!= null)
					Server.get().cancelRequest(getStatusMessage);
			}
		}
		
		public void terminate()
		{
			// Only sets the flag; a request already in flight can hold the thread for up to
			// requestTimeout.
			exit = true;
		}
		/**
		 * Показывает ошибку потери соединения и завершает очередь.
		 */
		private void connectionLost()
		{
			// Called from both the send thread and the reply callback; either way the queue stops.
			showError(Common.getStr("Integration.VideoPanel.Trassir.ConnectionLost"));
			exit = true;
		}
		
		private String getVideoAddress(String jsonStr)
		{
			JSONObject jsonObj;
			try
			{
				jsonObj = new JSONObject(jsonStr);
				// Returns an empty address when result is 0, or when the JSON cannot be parsed or
				// lacks va.
				if (jsonObj.getInt("result") == 0)
				{
					return ("");
				}
				return (jsonObj.getString("va"));
			}
			catch (JSONException xE)
			{
				Common.logException(xE);
				System.out.println(xE.getMessage());
				return ("");
			}
		}
		
		private void sendGetStatusMessage()
		{
			// Reassigned on every poll, so the cancel in run's finally block always targets the
			// newest request.
			getStatusMessage = new Message();
			try
			{
				getStatusMessage.putRequestHeader(ServerProtocol.GATE_TRASSIRHTTP_REQUEST);
				getStatusMessage.putInt(0);
				getStatusMessage.putStr(server.getLogin());
				getStatusMessage.putStr(server.getPasswd());
				getStatusMessage.putStr(server.getIP());
				getStatusMessage.putInt(server.getPort());
				getStatusMessage.putStr("get_status");
				getStatusMessage.putStr("sid=" + sid);
				getStatusMessage.putStr("");
				// NO_TIMEOUT is passed, and onReplyReceived sends the next get_status itself,
				// so polling continues until the queue exits or a reply fails.
				Server.get().sendRequest(getStatusMessage, Server.NO_TIMEOUT, this);
			}
			catch (Exception xE)
			{
				Common.logException(xE);
			}
		}
		
		/**
		 * Read from the Swing thread, written by the reply callback.
		 */
		public CommandsQueueStatus getStatus()
		{
			return status;
		}

		@Override
		public void onReplyReceived(Message xMessage)
		{
			try
			{
				
				if (exit || xMessage == null)
				{
					connectionLost();
					return;
				}
				int code = xMessage.extractInt();
				String jsonData = xMessage.extractStr();
				// Keeps the text from the first "{" through the first "}", so {"5":"PLAYING 12"}
				// survives intact but a nested object would be cut. If there is no brace,
				// substring throws, the catch logs it, and polling stops because no new request is
				// sent.
				jsonData = jsonData.substring(jsonData.indexOf("{"),  jsonData.indexOf("}") + 1);

				if  (code != 0)
				{
					connectionLost();
					return;
				}
				
				JSONObject jsonObj = new JSONObject(jsonData);
				// The value is keyed by camera id and only its first word is kept, e.g. "PLAYING
				// 12" becomes "PLAYING".
				String result = jsonObj.getString(cameraId);
				result = result.split(" ")[0];
				if (!result.equals(""))
				{
					// A word that is not a CommandsQueueStatus constant makes valueOf throw, which
					// also ends polling.
					status = CommandsQueueStatus.valueOf(result);
					if (status == CommandsQueueStatus.STOP)
					{
						// After a seek the server reports STOP, and autoplay turns that into a
						// single play command instead of showing the play icon.
						if (autoplay)
						{
							autoplay = false;
							archivePlay();
						}
						else
						setPlayingButton(false);
					}
					else if (status == CommandsQueueStatus.PLAYING)
					{
						setPlayingButton(true);
					}
					else if (status == CommandsQueueStatus.ERROR)
					{
						connectionLost();
						return;
					}
				}
				// The next poll is sent only after a reply has been handled without error.
				sendGetStatusMessage();
			}
			catch (Exception xE)
			{
				Common.logException(xE);
			}
		}
		@Override
		public void onReplyTimedout()
		{			
		}
	}
	/**
	 * Shared lock for the synchronous requests in CommandsQueue.run.
	 */
	private static final Integer syncValue = new Integer(0);
	@Override
	public void setVisible(boolean v)
	{
		super.setVisible(v);
		
	}
}
