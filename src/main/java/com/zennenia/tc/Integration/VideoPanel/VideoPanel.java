package com.zennenia.tc.Integration.VideoPanel;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.OsType;
import com.zennenia.tc.tools.DefaultPhotoIcons;
import com.zennenia.tc.tools.FixedArContainer;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class VideoPanel extends JPanel
{
	// === Constants ===
	private static final String VIDEO_NOT_AVAILABLE = "VideoNotAvailable";
	private static final String VIDEO_AVAILABLE = "VideoAvailable";

	// === Data ===
	private VideoPanelImpl impl;					// implementation
	private VideoChannel currentChannel;			// the channel we are now playing

	private boolean liveVideo;						// is it live video? (otherwise archive)

	private Calendar archiveTime;					// what time might we need to navigate to

	private boolean playing;						// is anything playing or everything is stopped

	// === UI elements ===
	private JPanel videoControlsPanel;				// the panel of controls of video
	private JButton hideButton;						// button to hide controls panel on video player to have more space
	private boolean hidden;							// whether controls panel is hidden or not
	private FlatSVGIcon iconPanelUp = Common.createFlatSVGIcon("icon-common-panel-up.svg", Common.IconType.NORMAL);
	private FlatSVGIcon iconPanelDown = Common.createFlatSVGIcon("icon-common-panel-down.svg", Common.IconType.NORMAL);
	private JPanel buttonsPanel;					// the panel where controls of current functions are placed (play, pause, move around in timescale, etc.)
	private Component[] buttons;					// current buttons (to remove them when switching to another playback mode)

	private JPanel topLevelButtonsPanel;			// the panel with top-level buttons
	private Component[] topLevelButtons;			// top-level buttons

	private boolean showVideoControlsPanel;			// must controls panel be visible once playback starts

	private JButton errorButton;					// error-button (show error on click)
	private String errorText;						// error text

	private JPanel cardPanel;						// panel with CardLayout to show different types of player interfaces
	private CardLayout cardPanelLayout;
	private FixedArContainer notAvailableContainer;	// container for "video not available" picture

	private boolean activated;						// was any video tried to be displayed here since the last release

	/**
	 * Constructor
	 */
	public VideoPanel()
	{
		// this panel is a parent, which contains controls panel and actual video panel
		setLayout(new BorderLayout());
		setMinimumSize(new Dimension(400, 300));

		// video controls
		videoControlsPanel = new JPanel();
		videoControlsPanel.setLayout(new BorderLayout());
		add(videoControlsPanel, BorderLayout.SOUTH);
		videoControlsPanel.setVisible(false);

		hideButton = new JButton();
		hideButton.setIcon(iconPanelDown);
		hideButton.setFocusPainted(false);

		hideButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent xEvent)
			{
				hideButtonPressed();
			}
		});

		videoControlsPanel.add(hideButton, BorderLayout.NORTH);

		buttonsPanel = new JPanel();
		videoControlsPanel.add(buttonsPanel, BorderLayout.CENTER);

		topLevelButtonsPanel = new JPanel();
		videoControlsPanel.add(topLevelButtonsPanel, BorderLayout.EAST);

		currentChannel = new VideoChannel();
		playing = false;

		JPanel errorPanel = new JPanel();
		errorPanel.setLayout(new BoxLayout(errorPanel, BoxLayout.Y_AXIS));

		errorButton = new JButton(Common.getStr("Integration.VideoPanel.ErrorButton"));
		errorButton.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
		errorButton.setVisible(false);
		errorButton.setMaximumSize(new Dimension(200, 20));
		errorButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
		errorButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onErrorButtonClick();
			}
		});

		errorPanel.add(errorButton);

		add(errorPanel, BorderLayout.NORTH);

		cardPanel = new JPanel();
		cardPanelLayout = new CardLayout();
		cardPanel.setLayout(cardPanelLayout);
		add(cardPanel, BorderLayout.CENTER);

		// "video not available" picture container
		JPanel videoNotAvailable = new JPanel()
		{
			@Override
			public void paint(Graphics g)
			{
				g.drawImage(DefaultPhotoIcons.getDefaultVideoIcon().getImage(), 0, 0, getWidth(), getHeight(), this);
			}
		};
		notAvailableContainer = new FixedArContainer(videoNotAvailable, (double)4 / 3);
		cardPanel.add(notAvailableContainer, VIDEO_NOT_AVAILABLE);

		// whether controls are visible or not
		setControlPanelVisible(true);

		activated = false;
	}

	/**
	 * Plays video of the channel, errors are shown on the panel
	 * @param live - whether the video is live or archive
	 * @param channel - the channel to play
	 * @param time - what time of archive to navigate to (may be null)
	 */
	public void play(boolean live, VideoChannel channel, Calendar time)
	{
		try
		{
			if(channel == null)
			{
				cardPanelLayout.show(cardPanel, VIDEO_NOT_AVAILABLE);
				// there is no channel - so no video is available
				return;
			}

			CCTVServer.CCTVServerType channelType = channel.getServer().getServerType();

			if(channelType == CCTVServer.CCTVServerType.NOT_CHANGED || channelType == CCTVServer.CCTVServerType.NOT_SELECTED)
			{
				cardPanelLayout.show(cardPanel, VIDEO_NOT_AVAILABLE);
				// no server is selected for this channel
				return;
			}

			if(!CCTVServersManager.get().isServerTypeActivated(channelType))
			{
				// video system of this type needs to be activated to work
				showError(String.format(Common.getStr("Integration.VideoPanel.ActivateVideoSystem"), channelType));
				return;
			}

			// The allow-list and the factory chain below must be kept in step: a type passed here
			// with no matching branch leaves impl unchanged or null, and impl.getVideoAr() below
			// then fails. DOMINATION_OLD has a branch but is not in this list, so it never reaches
			// it.
			if(channelType != CCTVServer.CCTVServerType.INTELLECT && channelType != CCTVServer.CCTVServerType.TRASSIR &&
					channelType != CCTVServer.CCTVServerType.MACROSCOP && channelType != CCTVServer.CCTVServerType.MILESTONE &&
					channelType != CCTVServer.CCTVServerType.DEVLINE && channelType != CCTVServer.CCTVServerType.ONVIF &&
					channelType != CCTVServer.CCTVServerType.IPCAMERA && channelType != CCTVServer.CCTVServerType.EXACQ &&
					channelType != CCTVServer.CCTVServerType.AXXON_NEXT && channelType != CCTVServer.CCTVServerType.PANASONIC &&
					channelType != CCTVServer.CCTVServerType.ISS && channelType != CCTVServer.CCTVServerType.PANASONIC_INSIGHT &&
					channelType != CCTVServer.CCTVServerType.DOMINATION && channelType != CCTVServer.CCTVServerType.REVISOR &&
					channelType != CCTVServer.CCTVServerType.HIK_THERMAL && channelType != CCTVServer.CCTVServerType.HIK_CENTRAL &&
					channelType != CCTVServer.CCTVServerType.BEWARD)
			{
				// this videosystem is not supported in-code (so there is no implementation created for a such video-system-type)
				showError(String.format(Common.getStr("Integration.VideoPanel.NotSupport"), channelType));
				return;
			}

			// Checked before any implementation is created, so a previous player is kept and the
			// "not available" card is shown instead.
			if(channelType == CCTVServer.CCTVServerType.IPCAMERA && Common.getOsType() == OsType.LINUX)
			{
				Common.log("IP-camera is not supported on Linux (monitoring)");
				cardPanelLayout.show(cardPanel, VIDEO_NOT_AVAILABLE);
				return;
			}

			// the implementation is re-created only when the server type (or Trassir version) changes

			boolean equalsChannels = currentChannel.equals(channel);

			if(!equalsChannels)
			{
				// The implementation is swapped only when the server type (or Trassir version) differs;
				// a different channel on the same type reuses the existing player. The initial empty
				// VideoChannel makes the first real channel always take this path.
				if(currentChannel.getServer().getServerType() != channelType ||
						(channelType == CCTVServer.CCTVServerType.TRASSIR &&
						"2.x".equals(currentChannel.getServer().getParam2()) != "2.x".equals(channel.getServer().getParam2())))
				{
					if(impl != null)
					{
						// The old player is released and removed before the new one is added under
						// the same card name, so the CardLayout never holds two VIDEO_AVAILABLE
						// components.
						impl.release();
						cardPanel.remove(impl);
						impl = null;
					}

					if(channelType == CCTVServer.CCTVServerType.TRASSIR)
					{
						// Trassir picks its implementation from the server's second parameter;
						// only the exact string "2.x" selects the older one.
						if(channel.getServer().getParam2().equals("2.x")) // 2.x servers use the old implementation
							impl = new TrassirImpl();
						else
							impl = new Trassir3ImplV2();
						cardPanel.add(impl, VIDEO_AVAILABLE);
					}
					else if(channelType == CCTVServer.CCTVServerType.INTELLECT)
					{
						impl = new IntellectImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
					}
					else if(channelType == CCTVServer.CCTVServerType.DOMINATION_OLD)
					{
						impl = new DominationOldImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
					}
					else if(channelType == CCTVServer.CCTVServerType.DOMINATION)
					{
						impl = new DominationImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
					}
					else if(channelType == CCTVServer.CCTVServerType.MACROSCOP)
					{
						impl = new MacroscopImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
						cardPanel.validate();
					}
					else if(channelType == CCTVServer.CCTVServerType.MILESTONE)
					{
						impl = new MilestoneImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
					}
					else if(channelType == CCTVServer.CCTVServerType.DEVLINE)
					{
						impl = new DevlineImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
					}
					else if(channelType == CCTVServer.CCTVServerType.ONVIF)
					{
						impl = new OnvifImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
					}
					else if(channelType == CCTVServer.CCTVServerType.IPCAMERA)
					{
						impl = new IpCameraImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
					}
					else if(channelType == CCTVServer.CCTVServerType.AXXON_NEXT)
					{
						impl = new AxxonImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
						cardPanel.validate();
					}
					else if(channelType == CCTVServer.CCTVServerType.EXACQ)
					{
						impl = new ExacqImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
						cardPanel.validate();
					}
					else if(channelType == CCTVServer.CCTVServerType.PANASONIC)
					{
						impl = new PanasonicImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
						cardPanel.validate();
					}
					else if(channelType == CCTVServer.CCTVServerType.ISS)
					{
						impl = new IssImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
						cardPanel.validate();
					}
					else if(channelType == CCTVServer.CCTVServerType.PANASONIC_INSIGHT)
					{
						impl = new PanasonicInsightImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
						cardPanel.validate();
					}
					else if(channelType == CCTVServer.CCTVServerType.REVISOR)
					{
						impl = new RevisorImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
						cardPanel.validate();
					}
					else if(channelType == CCTVServer.CCTVServerType.HIK_THERMAL)
					{
						impl = new HikThermalImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
						cardPanel.validate();
					}
					else if(channelType == CCTVServer.CCTVServerType.HIK_CENTRAL)
					{
						impl = new HikCentralImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
						cardPanel.validate();
					}
					else if(channelType == CCTVServer.CCTVServerType.BEWARD)
					{
						impl = new BewardImpl();
						cardPanel.add(impl, VIDEO_AVAILABLE);
						cardPanel.validate();
					}

					// The placeholder takes the player's aspect ratio so switching cards does not
					// change the video area's shape, and the listener keeps it in sync when the
					// player reports a new ratio.
					notAvailableContainer.setAr(impl.getVideoAr());
					impl.addNotifierListener(() -> notAvailableContainer.setAr(impl.getVideoAr()));
				}

				currentChannel = channel;
			}

			liveVideo = live;
			archiveTime = time;

			// the existing implementation just re-navigates to the new channel and time

			// an IP-camera already playing the same channel is not restarted
			if(!equalsChannels || !(impl instanceof IpCameraImpl) || !((IpCameraImpl)impl).isPlaying())
				impl.play(liveVideo, currentChannel, archiveTime);

			cardPanelLayout.show(cardPanel, VIDEO_AVAILABLE);

			// Buttons of the previous player are removed by reference before the new set is added;
			// without this, buttons from both modes would accumulate.
			if(buttons != null)
			{
				for(Component c : buttons)
					buttonsPanel.remove(c);
			}

			buttons = impl.getButtons();
			if(buttons != null)
			{
				for(Component c : buttons)
					buttonsPanel.add(c);
			}

			// playing must be set before setControlPanelVisible, otherwise the remembered
			// visibility would be stored again instead of applied.
			playing = true;

			showError(null);

			setControlPanelVisible(showVideoControlsPanel);

			updateUI();
		}
		catch(VideoPanelException xE)
		{
			// Player failures are shown on the panel rather than thrown, so playLive and
			// playArchive declare the exception but never receive it from here.
			showError(xE.getMessage());
		}
	}

	/**
	 * Display specified error and show error-button, but disable controls panel and everything.
	 * 
	 * In case of errorText == null or "" everything will return back
	 * 
	 * @param errorText - error text
	 */
	public void showError(String errorText)
	{
		// Everything is hidden first, then only the relevant parts are re-shown; an empty or null
		// text clears the error and restores the controls and player.
		errorButton.setVisible(false);
		videoControlsPanel.setVisible(false);
		if(impl != null)
			impl.setVisible(false);

		if(errorText == null || errorText.equals(""))
		{
			this.errorText = "";

			videoControlsPanel.setVisible(true);
			if(impl != null)
				impl.setVisible(true);
		}
		else
		{
			this.errorText = errorText;
			errorButton.setVisible(true);
		}

		validate();
	}

	/**
	 * Plays live video
	 */
	public void playLive(VideoChannel channel) throws VideoPanelException
	{
		play(true, channel, null);
		// Set only after play returns, including when play showed an error or the "not available"
		// card.
		activated = true;
	}

	/**
	 * Plays archive at specified time
	 */
	public void playArchive(VideoChannel channel, Calendar time) throws VideoPanelException
	{
		play(false, channel, time);
		activated = true;
	}

	/**
	 * Stop playing anything and release all handlers
	 */
	public void release() throws VideoPanelException
	{
		if(impl != null)
		{
			impl.release();
			cardPanel.remove(impl);
			impl = null;
		}

		// Resetting to an empty channel makes the next play treat any channel as a type change and
		// build a fresh player.
		currentChannel = new VideoChannel();

		if(buttons != null)
		{
			for(Component c : buttons)
				buttonsPanel.remove(c);
		}

		playing = false;

		// With playing now false this only stores the flag and hides the controls panel.
		setControlPanelVisible(showVideoControlsPanel);

		activated = false;
	}

	/**
	 * Set top-level buttons to place them on the right side of the controls panel
	 */
	public void setTopLevelButtons(Component[] buttons)
	{
		// Old components are removed before the reference is replaced, since afterwards they could
		// no longer be found.
		if(topLevelButtons != null)
		{
			for(Component c : topLevelButtons)
				topLevelButtonsPanel.remove(c);
		}

		this.topLevelButtons = buttons;

		if(topLevelButtons != null)
		{
			for(int i = 0; i < topLevelButtons.length; i++)
				topLevelButtonsPanel.add(topLevelButtons[i]);
		}
	}

	/**
	 * On hide button pressed (hide/show pressed)
	 * Method hides program panel
	 */
	private void hideButtonPressed()
	{
		if(!hidden)
		{
			// hide video control panel
			buttonsPanel.setVisible(false);
			topLevelButtonsPanel.setVisible(false);
			hideButton.setIcon(iconPanelUp);
			hidden = true;
		}
		else
		{
			// show video control panel
			buttonsPanel.setVisible(true);
			// The top-level panel is re-shown only when buttons were set, so an empty panel takes
			// no space.
			if(topLevelButtons != null)
				topLevelButtonsPanel.setVisible(true);
			hideButton.setIcon(iconPanelDown);
			hidden = false;
		}
	}

	/**
	 * Set video controls (i.e. the container with ui elements, which manipulates live/archive playing) visible or not
	 * Visibility work only when there is any video playing. When not is playing is just remembers what to show when will appear by-needs
	 * @param visible
	 */
	public void setControlPanelVisible(boolean visible)
	{
		// While nothing plays the panel is always hidden and the requested state is kept for play
		// to apply.
		if(!playing)
		{
			showVideoControlsPanel = visible;
			videoControlsPanel.setVisible(false);
		}
		else
			videoControlsPanel.setVisible(visible);
	}

	/**
	 * @return whether any video was tried to be played since the last release
	 */
	public boolean isActivated()
	{
		return activated;
	}

	/**
	 * Set internal video-player component visible or not
	 * @param visible
	 */
	public void setVisibleImpl(boolean visible)
	{
		// An active error keeps the player hidden regardless of the requested visibility.
		if(impl != null && (this.errorText == null || this.errorText.equals("")))
			impl.setVisible(visible);
	}

	/**
	 * On error button clicked
	 */
	private void onErrorButtonClick()
	{
		if(errorText != null && !errorText.equals(""))
			Common.info(this, errorText);
	}

	/**
	 * Stops video if the implementation needs to be stopped when leaving the tab
	 */
	public void suspendVideo()
	{
		if(impl == null)
			return;
		if(!impl.needToBeStoppedWhenLeavingTab())
			return;
		try
		{
			// Only the player is released; impl and currentChannel are kept so resumeVideo can
			// restart the same channel.
			impl.release();
		}
		catch(VideoPanelException ex)
		{
			Common.logException(ex);
		}
	}

	/**
	 * Resumes live video stopped by suspendVideo
	 */
	public void resumeVideo()
	{
		if(impl == null)
			return;
		if(!impl.needToBeStoppedWhenLeavingTab())
			return;
		// Resumes only when a real server is assigned; the empty channel left by release is
		// skipped. Resumption is always live, even if archive was playing before.
		if(currentChannel.getServerId() != CCTVServer.CCTVServerType.NOT_SELECTED.getId())
		{
			try
			{
				playLive(currentChannel);
			}
			catch(VideoPanelException ex)
			{
				Common.logException(ex);
			}
		}
	}
}
