/*
 * Always-on-top dialog without window decorations that shows one MonitoringFrame. It either builds
 * a new frame from a stored MonFrame or wraps an existing one. Its bounds come from the frame's
 * borders, or from the main monitor for a main frame. A glass pane routes Alt+Enter, Escape and
 * middle clicks to the registered listeners. A yellow warning bar at the bottom appears when
 * events are paused and the bar is enabled.
 */
package com.zennenia.tc.monitoringV3;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.OsType;
import com.zennenia.tc.glasspanel.GlassPanel;
import com.zennenia.tc.glasspanel.MiddleClickGlassPane;
import com.zennenia.tc.monitoringV3.frame.MonitoringFrame;
import com.zennenia.tc.monitoringV3.sqlobjects.MonFrame;
import com.zennenia.tc.platform.win32.DisplayMonitors;
import com.zennenia.tc.platform.win32.NativeWin32Exception;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class MonitoringTabV3SecondaryDialog extends JDialog
{
	private MonitoringFrame xMonitoringFrame;
	private GlassPanel glassPanel;
	private MiddleClickGlassPane glassPane;
	private Vector<ActionListener> hotKeyListeners;
	private JButton warningButton;
	private boolean showWarningButton;
	
	public MonitoringTabV3SecondaryDialog( MonFrame frame)
	{
		initDialog();
		// Bounds are set before the MonitoringFrame is sized, since the frame takes getWidth and
		// getHeight; setFrame comes after the glass pane is built.
		this.setBounds( frame.getBorders() );
		xMonitoringFrame = new MonitoringFrame();
		xMonitoringFrame.setBounds( 0, 0, getWidth(), getHeight() );
		initGlassPane();
		xMonitoringFrame.setFrame( frame );
	}
	
	public MonitoringTabV3SecondaryDialog( MonitoringFrame frame )
	{
		initDialog();
		// A main frame fills the main monitor; if the native lookup fails, the error is logged and
		// shown and the bounds stay as they were.
		if( frame.getFrame().isMainFrame() )
		{
			try
			{
				this.setBounds( DisplayMonitors.get().getMainMonitor().getRect() );
			}
			catch ( NativeWin32Exception xE )
			{
				Common.logException( xE );
				Common.error( MainWindow.get(), Common.getStr( "MonitoringV3.AddEditFrameDialog.MonitorsNotFoundError" ) );
			}
		}
		else
			this.setBounds( frame.getFrame().getBorders() );
		xMonitoringFrame = frame;
		xMonitoringFrame.setBounds( 0, 0, getWidth(), getHeight() );
		initGlassPane();
	}
	
	private void initDialog()
	{
		setLayout( new BorderLayout() );
		setAlwaysOnTop( true );
		// Windows removes decorations with setUndecorated, which works only before the dialog is
		// displayable; other systems clear the root pane decoration style.
		if( Common.getOsType() == OsType.WINDOWS )
			setUndecorated( true );
		else 
			getRootPane().setWindowDecorationStyle( JRootPane.NONE );
		// The window's close control does nothing, so the owner has to hide or release the dialog.
		setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
		hotKeyListeners = new Vector<>();
		setVisible( false );
		showWarningButton = false;
	}
	
	private void initGlassPane()
	{
		glassPanel = new GlassPanel();
		glassPane = new MiddleClickGlassPane( glassPanel.getContentPane() );
		glassPanel.setGlassPane( glassPane );
		
		// The true flag fires on key release; WHEN_IN_FOCUSED_WINDOW catches the keys wherever
		// focus is inside the dialog.
		KeyStroke altEnter = KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, KeyEvent.ALT_DOWN_MASK, true );
		KeyStroke esc = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0, true );
		
		InputMap inputMap = glassPane.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW );
		inputMap.put( altEnter, "exitFullscreen" ); 
		inputMap.put( esc, "exitFullscreen" ); 
		
		ActionMap actionMap = glassPane.getActionMap();
		actionMap.put( "exitFullscreen", new AbstractAction()
		{ 
			@Override 
			public void actionPerformed( ActionEvent e )
			{
				// Both keys call the same listeners as a middle click, since addDblClickListener
				// registers each listener in both places.
				for( ActionListener l : hotKeyListeners )
					l.actionPerformed ( e ); 
		    } 
		} );
		
		glassPanel.setLayout( new BorderLayout() );
		add( glassPanel, BorderLayout.CENTER );
		glassPanel.add( xMonitoringFrame, BorderLayout.CENTER );
		
		warningButton = new JButton( Common.getStr( "MonitoringV3.PauseWarningMessage" ) );
		warningButton.setFont( warningButton.getFont().deriveFont( 20f ) );
		// The width is read at creation; both constructors call this after setting bounds, so it
		// matches the dialog.
		warningButton.setPreferredSize( new Dimension( getWidth(), 60 ) );
		warningButton.setVisible( false );
		warningButton.setBackground( Color.YELLOW );
		glassPanel.add( warningButton, BorderLayout.SOUTH );
	}
	
	public void addWarningButtonListener( ActionListener l )
	{
		warningButton.addActionListener( l );
	}
	
	public void setShowWarningButton( boolean show )
	{
		showWarningButton = show;
	}
	
	public void pauseEvents( boolean pause )
	{
		xMonitoringFrame.setPause( pause );
		// Shown only when pausing with the bar enabled; setShowWarningButton alone changes nothing
		// on screen until the next pauseEvents.
		if( pause && showWarningButton)
			warningButton.setVisible( true );
		else 
			warningButton.setVisible( false );
	}
	
	public void addDblClickListener( ActionListener l )
	{
		hotKeyListeners.add( l );
		glassPane.addMiddleClickListener( l );
	}
	
	public void release()
	{
		xMonitoringFrame.release();
	}
	
	public void refresh()
	{
		xMonitoringFrame.refresh();
	}
	
	public boolean onCardRead( String key )
	{
		// Returns true only when the frame handled the card key.
		if( xMonitoringFrame != null )
			if( xMonitoringFrame.onCardRead( key ) )
				return true;
		return false;
	}

	public Rectangle getMonFrameBorders()
	{
		// Returns the stored frame's borders, which for a main frame can differ from the dialog's
		// actual monitor bounds.
		return xMonitoringFrame.getFrame().getBorders();
		
	}
}
