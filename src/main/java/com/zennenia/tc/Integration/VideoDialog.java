/*
 * Shows a resizable video player dialog that plays either a live channel or an archived channel
 * from a given time. Callers first store the request with playLive or playArchive, then call
 * execute. Playback starts inside a componentShown listener, which passes the stored channel and
 * time to the panel on the first showing only. One top-level button switches between full screen
 * and the saved window bounds. Closing the window releases the panel.
 */
package com.zennenia.tc.Integration;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.VideoPanel.VideoPanel;
import com.zennenia.tc.Integration.VideoPanel.VideoPanelException;
import com.zennenia.tc.TCDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;

public class VideoDialog extends TCDialog
{
	// True если мы делаем трансляцию, false если архив.
	private boolean live;
	
	// Последний канал, который был сохранен
	private VideoChannel bufferedChannel;
	
	// Последнее время, которое было сохранено
	private Calendar bufferedTime;
	
	// Окно плеера.
	private VideoPanel view;
	/**
	 * Handed to the panel as its top-level buttons; element 0 is the full-screen button, cast back
	 * to JButton to swap its tooltip.
	 */
	private Component[] buttons;
	/**
	 * Filled only when entering full screen and restored on leaving it.
	 */
	private Rectangle prevBounds;
	/**
	 * executed makes playback start on the first showing only, so hiding and re-showing the dialog
	 * does not restart it.
	 */
	private boolean fullscreen, componentShowned, executed;
	
	/**
	 * Lets the anonymous listeners pass the dialog as the parent of the error message.
	 */
	private VideoDialog thisDialog;
	
	public VideoDialog( JDialog xOwner )
	{
		super( xOwner, Common.getStr("Integration.VideoDialog.Title") );
		startupFunc();
	}
	
	public VideoDialog( JFrame xOwner )
	{
		super( xOwner, Common.getStr("Integration.VideoDialog.Title") );
		startupFunc();
	}
	
	/**
	 * Both constructors use this; the minimum size equals the starting size, so the window never
	 * shrinks below 780x600.
	 */
	private void startupFunc()
	{
		setLayout(new BorderLayout());
		setSize(780, 600);
		setMinimumSize(new Dimension(780,600));
		setResizable(true);
		center();
		
		// Окно плеера.
		view = new VideoPanel();
		add(view, BorderLayout.CENTER);
		
		bufferedChannel = null;
		bufferedTime = null;
		
		fullscreen = false;
		componentShowned = false;
		executed = false;
		thisDialog = this;
		
		// Добавляем кнопку полноэкранного режима сверху.
		JButton fullscreenButton;
		buttons = new Component[1];
		fullscreenButton = new JButton();
		fullscreenButton.setIcon(Common.createImageIcon("icon-video-panel-fullscreen.gif"));
		fullscreenButton.setToolTipText(Common.getStr("Integration.VideoDialog.Fullscreen"));
		fullscreenButton.setFocusPainted(false);
		fullscreenButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent xEvent)
			{
				fullscreenButtonClick();
			}
		});
		buttons[0] = fullscreenButton;
		view.setTopLevelButtons(buttons);
		
		addComponentListener(new ComponentAdapter(){ public void componentShown(ComponentEvent e) {
			if (!executed) {
				try {
					if (live)
						view.playLive(bufferedChannel);
					else
						view.playArchive(bufferedChannel, bufferedTime);
				} catch (Exception xE) {
					Common.error(thisDialog, String.format(Common.getStr("Integration.VideoDialog.Error"), xE.getMessage()));
				}
			}
			// Set even when playback threw, so a failed start is not retried on a later showing.
			executed = true;
		}});
		
		addWindowListener(new WindowAdapter(){ public void windowClosing(WindowEvent xEvent){
			try { view.release(); }
			catch( Exception xE ) { Common.logException(xE); }
		}});
	}
	
	private void fullscreenButtonClick()
	{
		if ( !fullscreen )
		{
			// Must be saved before resizing, or leaving full screen would restore the full-screen
			// bounds.
			prevBounds = getBounds();
			Toolkit tk = Toolkit.getDefaultToolkit();  
			// For example, a 1920x1080 screen gives a 1920x1080 dialog placed at 0,0.
			int xSize = (int) tk.getScreenSize().getWidth();
			int ySize = (int) tk.getScreenSize().getHeight();
			setSize(xSize, ySize);
			setLocation(0, 0);
			setResizable(false);
			setAlwaysOnTop(true);
			getRootPane().setWindowDecorationStyle(JRootPane.NONE);
			fullscreen = true;
			((JButton)buttons[0]).setToolTipText(Common.getStr("Integration.VideoDialog.Minimize"));
		} else {
			setBounds(prevBounds);
			setResizable(true);
			setAlwaysOnTop(false);
			getRootPane().setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
			fullscreen = false;
			((JButton)buttons[0]).setToolTipText(Common.getStr("Integration.VideoDialog.Fullscreen"));
		}
		// Re-lays out the panel for the new size.
		validate();
	}
	
	/**
	 * Only stores the request; it takes effect when the dialog is first shown, so calling it after
	 * that has no effect.
	 */
	public void playLive(VideoChannel xChannel)
	{
		live = true;
		bufferedChannel = xChannel;
		bufferedTime = null;
	}

	public void playArchive(VideoChannel xChannel, Calendar xTime)
	{
		live = false;
		bufferedChannel = xChannel;
		bufferedTime = xTime;
	}

	public void execute() throws VideoPanelException
	{
		// Showing the dialog fires the componentShown listener, which starts playback; playback
		// errors are caught there and reported in a message.
		setVisible(true);
	}
}
