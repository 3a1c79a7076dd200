/*
 * Shows a live webcam feed inside a Swing panel using the Java Media Framework. captureWebcam gets
 * a Player either from the default locator or from the shared WebcamSingleton, registers this
 * panel as its listener and calls realize. controllerUpdate then drives the lifecycle: it shows
 * the video after realization, prefetches, and starts the player once prefetch completes.
 * showLiveVideo switches the capture to the largest matching resolution and wraps the visual
 * component in a FixedArContainer with that aspect ratio. The bMediaClosed and bErrorClose flags
 * coordinate closing between killCurrentPlayer and the listener callbacks, and doSnapShot grabs
 * single frames from the player.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Globals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.CachingControlEvent;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DurationUpdateEvent;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.MediaTimeSetEvent;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RateChangeEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.SizeChangeEvent;
import javax.media.StartEvent;
import javax.media.StopTimeChangeEvent;
import javax.media.TransitionEvent;
import javax.media.control.FormatControl;
import javax.media.control.FrameGrabbingControl;
import javax.media.control.PortControl;
import javax.media.format.FormatChangeEvent;
import javax.media.format.VideoFormat;
import javax.media.util.BufferToImage;
import javax.swing.JPanel;

public class LiveVideoPanel extends JPanel implements ControllerListener
{

	/**
	 * Null before capture and after killCurrentPlayer, so every public method checks it before
	 * use.
	 */
	protected Player xPlayer;
	protected FixedArContainer xVideoContainer;
	protected Component videoComponent;
	protected java.awt.Color fillColor;
	
	//access instance.
	public static LiveVideoPanel xInst = null; 
	
	/**
	 * Read once when the panel is constructed, so a configuration change only affects panels built
	 * afterwards.
	 */
	protected final boolean isDebugMode = Configuration.get().getValueBoolean("DebugWebcamMode");
	
	/**
	 * True while no close is awaited. killCurrentPlayer clears it, and the ControllerClosedEvent
	 * handler sets it again, which ends that method's wait. It starts true, so the first error or
	 * destroy closes straight away.
	 */
	protected boolean bMediaClosed = true;
	/**
	 * Set only around the kill calls in the error and destroy paths, telling killCurrentPlayer to
	 * skip its wait for the closed event.
	 */
	protected boolean bErrorClose  = false;
	
	WebcamCaptureMode captureMode; 
	
	/**
	 * Chosen by the WEBCAM_PLAYER global: ON_DEMAND builds a fresh player from the default
	 * locator, while SINGLETON reuses the player held by WebcamSingleton.
	 */
	public enum WebcamCaptureMode
	{
	    SINGLETON, 
	    ON_DEMAND
	}
	
	public LiveVideoPanel()
	{
		super();
		this.fillColor = Color.GRAY; //default color
		setLayout(new BorderLayout(0, 0));

		// Each new panel overwrites the static reference, so it points at the most recently
		// constructed panel.
		xInst = this;
	}
	
	public void captureWebcam() throws Exception
	{
		// valueOf throws IllegalArgumentException for any name other than the two constants; only
		// IOException is caught below, so that error reaches the caller.
		try
		{
			//try to create default player.
		    captureMode = WebcamCaptureMode.valueOf(Globals.get().getString("WEBCAM_PLAYER"));		    		    
			// Asks JMF for lightweight renderers so the visual component can sit inside Swing
			// containers; it is set before createPlayer so the new player uses it.
			Manager.setHint(Manager.LIGHTWEIGHT_RENDERER, new Boolean(true));
			
			if (captureMode == WebcamCaptureMode.ON_DEMAND)
			{
			    if (isDebugMode)
			        Common.log("captureMode == WebcamCaptureMode.ON_DEMAND");
			    
				try
				{
				    if (isDebugMode)
                        Common.log("MediaLocatorManager.get().getDefaultWebcamLocator()");
                    MediaLocator ml = MediaLocatorManager.get().getDefaultWebcamLocator();
                    if (ml == null)
                    {
                        if (isDebugMode)
                            Common.log("MediaLocatorManager.get().getDefaultWebcamLocator() null");    

                        throw new Exception("Failed to get default webcam media locator");
                    }
                    else
                    {
                        if (isDebugMode)
                        Common.log("MediaLocatorManager.get().getDefaultWebcamLocator() success");
                    }					
                    
                    if (isDebugMode)
                            Common.log("javax.media.Manager.createPlayer(ml)");
                    
					xPlayer = Manager.createPlayer(ml);
					
					if (isDebugMode)
                        Common.log("javax.media.Manager.createPlayer(ml) success");
                    
					if (isDebugMode)
                        Common.log(">>Playeer created");
				}
				catch (IOException x)
				{
				    if (isDebugMode)
				        Common.logException(x);
					// Clears the field before rethrowing, so a failed creation leaves no player
					// behind.
					xPlayer = null;
					throw x;
				}
 			}
			else if (captureMode == WebcamCaptureMode.SINGLETON)
			{
			    if (isDebugMode)
			        Common.log("captureMode == WebcamCaptureMode.SINGLETON");
			    
			    if (isDebugMode)
			        Common.log("WebcamSingleton.get()");
			    
			    WebcamSingleton xInstance = WebcamSingleton.get();
				
			    if (isDebugMode)
			        Common.log("WebcamSingleton.get() success");
			    
				// When the singleton is null, xPlayer keeps whatever value it had before this
				// call, and the null check below decides.
				if (xInstance != null)
					{
					    if (isDebugMode)
					        Common.log("xInstance.getPlayer()");
						xPlayer = xInstance.getPlayer();
						if (isDebugMode)
	                         Common.log("xInstance.getPlayer() success");
					}
			}
		}
		catch (IOException ex)
		{
		    Common.logException(ex);
			if (ex instanceof IOException)
			{
			    xPlayer = null;
				if ( this.isDebugMode )
					Common.logException(ex);
				throw ex;
			}
		}		

		if (xPlayer == null)
			throw new NoPlayerException();

		// an already started player only needs its video shown
		if (xPlayer.getState() == javax.media.Player.Started)
			showLiveVideo();
		else 
			{
				// The listener is attached before realize so that RealizeCompleteEvent, which
				// triggers showLiveVideo, prefetch and start, reaches this panel.
				xPlayer.addControllerListener(this);		
				this.startPlayer();
			}
	}
	
	

	/**
	 * Dispatches JMF events by type, running one at a time because the method is synchronized. The
	 * startup chain runs here: realize, then RealizeCompleteEvent, then prefetch, then
	 * PrefetchCompleteEvent, then start.
	 */
	public synchronized void controllerUpdate(ControllerEvent event)
	{
		if (event instanceof EndOfMediaEvent)
		{
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
		else if (event instanceof RealizeCompleteEvent)
		{
			try
			{
				// A failure in showLiveVideo is logged here so the listener keeps working, but
				// prefetch is then not issued and the player never starts.
				processRealizeComplete((RealizeCompleteEvent) event);
			}
			catch (Exception x)
			{
				Common.logException(x);
				Common.log(">>" + x);
			}
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
		else if (event instanceof PrefetchCompleteEvent)
		{
			processPrefetchComplete((PrefetchCompleteEvent) event);
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
		else if (event instanceof ResourceUnavailableEvent)
		{
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
		else if (event instanceof ControllerErrorEvent)
		{
			// In JMF, ControllerErrorEvent extends ControllerClosedEvent, so this branch must stay
			// above the closed branch, or errors would only set the flag.
			processControllerError((ControllerErrorEvent) event);
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
		else if (event instanceof ControllerClosedEvent)
		{
			// Setting bMediaClosed here is what ends the polling loop in killCurrentPlayer.
			processControllerClosed((ControllerClosedEvent) event);
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
		else if (event instanceof DurationUpdateEvent)
		{
			((DurationUpdateEvent) event).getDuration();
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
		else if (event instanceof CachingControlEvent)
		{
			processCachingControl((CachingControlEvent) event);
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
		else if (event instanceof StartEvent)
		{
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
		else if (event instanceof MediaTimeSetEvent)
		{
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
		else if (event instanceof TransitionEvent)
		{
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
		else if (event instanceof RateChangeEvent)
		{
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
		else if (event instanceof StopTimeChangeEvent)
		{
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
		else if (event instanceof FormatChangeEvent)
		{
			processFormatChange((FormatChangeEvent) event);
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
		else if (event instanceof SizeChangeEvent)
		{
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
		else if (event.getClass().getName().endsWith("ReplaceURLEvent"))
		{
			processReplaceURL(event);
			if ( this.isDebugMode )
				Common.log(">>" + event.toString());
		}
	}

	protected void processRealizeComplete(RealizeCompleteEvent event)
	{
		showLiveVideo();
	
        // Prefetch is requested only once the player reports at least the Realized state.
        if (xPlayer.getState() >= Player.Realized)
        	xPlayer.prefetch();
	}

	protected void processPrefetchComplete(PrefetchCompleteEvent event)
	{
		// Last step of the startup chain; the player begins streaming to the visual component.
		xPlayer.start();
	}

	protected void processControllerError(ControllerErrorEvent event)
	{
		if ( this.isDebugMode )
		{
			Common.log(">>" + event.toString());
			Common.log(">>!!!!!" + event.getMessage());
		}
		// Kills only when no close is already being awaited. The error flag makes
		// killCurrentPlayer skip its wait, because the closed event that would end the wait
		// arrives through this same synchronized listener.
		if (this.bMediaClosed)
		{
			this.bErrorClose = true;
			killCurrentPlayer();
			this.bErrorClose = false;
		}
		
		// Left true whichever branch ran, so a later error or destroy can close again.
		this.bMediaClosed = true;
	}

	protected void processControllerClosed(ControllerClosedEvent event)
	{
		this.bMediaClosed = true;
	}

	/**
	 * Empty hook; being protected, a subclass can override it.
	 */
	protected void processCachingControl(CachingControlEvent event)
	{
	}

	protected void processFormatChange(FormatChangeEvent event)
	{
	}

	protected void processReplaceURL(ControllerEvent event)
	{
	}

	/**
	 * Closes and detaches the current player. Unless bErrorClose is set, it polls every 50 ms
	 * until processControllerClosed sets bMediaClosed, blocking the caller until the player
	 * reports closing. An interrupted sleep is only logged and the loop continues.
	 */
	protected void killCurrentPlayer()
	{
		if (this.xPlayer != null)
		{
		    this.bMediaClosed = false;
			this.xPlayer.close();
			// wait for the ControllerClosedEvent unless closing after an error
			if (!this.bErrorClose)
			    while (!this.bMediaClosed) {
					try
					{
						Thread.sleep(50);
					}
					catch (Exception e)
					{
					     Common.logException(e);
						e.printStackTrace();
					}				    	
			    }
			// The listener is removed only after the close, so the ControllerClosedEvent that ends
			// the wait can still arrive.
			this.xPlayer.removeControllerListener(this);
			this.xPlayer = null;
		}
	}

	public void showLiveVideo()
	{
	    if (this.isDebugMode)
	        Common.log("showLiveVideo()");
	    
	    // A call before capture, or after the player was killed, does nothing.
	    if ( this.xPlayer == null )
	    {
	        if (this.isDebugMode)
                Common.log("xPlayer == null");
	        return;
	    }
	    
		// May be null; the format is still switched, but no container is added then.
		videoComponent = this.xPlayer.getVisualComponent();
		
		if (this.isDebugMode)
			Common.log("VIDEO component: " + videoComponent);

		FormatControl formatControl = (FormatControl) xPlayer
				.getControl("javax.media.control.FormatControl");
		if (this.isDebugMode)
			Common.log("formatControl: " + formatControl);

		VideoFormat vf0 = (VideoFormat) formatControl.getFormat();

		if (this.isDebugMode)
			Common.log("vf0: " + vf0);

		Dimension x0 = vf0.getSize();

		if (this.isDebugMode)
			Common.log("x0: " + x0.toString());

		String encoding0 = vf0.getEncoding();

		if (this.isDebugMode)
			Common.log("encoding0: " + encoding0);

		Dimension x1 = x0;

		if (this.isDebugMode)
			Common.log("VIDEO resolution1: " + x1.toString());

		VideoFormat vf1 = vf0;

		Format[] vFormats = formatControl.getSupportedFormats();

		// pick the largest resolution among the leading formats with the current encoding
		Dimension max = null;
		// Example with formats of the current encoding at 320x240, 640x480 and 640x360. The first
		// sets max and index 0. 640x480 has the wider width and becomes index 1. 640x360 ties on
		// width but is shorter, so 640x480 is chosen.
		int index = 0;
		for (int i = 0; i < vFormats.length; i++)
		{
			VideoFormat f = (VideoFormat) vFormats[i];
			// Only the leading run of formats with the current encoding is considered; the scan
			// stops at the first one that differs.
			if (!f.getEncoding().equals(encoding0))
			{
				break;
			}
			Dimension d = f.getSize();
			if (this.isDebugMode)
				Common.log("Format: " + f);
			if (max == null)
			{
				max = d;
				index = 0;
				continue;
			}
			double w = d.getWidth();
			// On equal width the taller size wins, and an exactly equal size replaces the earlier
			// one, so ties go to the later index.
			if (w > max.getWidth() || w == max.getWidth()
					&& d.getHeight() >= max.getHeight())
			{
				max = d;
				index = i;
			}
		}

		// An empty supported list keeps the current format.
		vf1 = (vFormats.length == 0) ? vf1 : (VideoFormat) vFormats[index];

		if (this.isDebugMode)
			Common.log("RESOLUTION: " + vf1.getSize());

		formatControl.setFormat(vf1);

		// The control is read again so the aspect ratio comes from the format it reports after
		// setFormat, not from the requested one.
		formatControl = (FormatControl) xPlayer
				.getControl("javax.media.control.FormatControl");

		if (this.isDebugMode)
			Common.log("formatControl: " + formatControl);

		Dimension x = ((VideoFormat) formatControl.getFormat()).getSize();

		if (this.isDebugMode)
			Common.log("x: " + x.toString());

		if (this.isDebugMode)
			Common.log("VIDEO resolution2: " + x.toString());

		// For example, 640x480 gives 1.333.
		double dAspectRatio = x.getWidth() / x.getHeight();

		if (this.isDebugMode)
			Common.log("dAspectRatio: " + dAspectRatio);

		PortControl portControl = (PortControl) xPlayer
				.getControl("javax.media.control.PortControl");

		if (this.isDebugMode)
			Common.log("portControl: " + portControl);
		
		// Port information is only logged and not used further.
		if (portControl != null && this.isDebugMode)
			Common.log("Ports: " + portControl.getPorts());

		if (videoComponent != null)
		{
			// A new container is created on every call, with a minimum size of 350x390 and a
			// preferred size copied from this panel.
			xVideoContainer = new FixedArContainer(videoComponent);

			xVideoContainer.setMaximumSize(new Dimension(32767, 32767));
			xVideoContainer.setMinimumSize(new Dimension(350, 390));
			xVideoContainer.setPreferredSize(new java.awt.Dimension((int) this
					.getPreferredSize().getWidth(), (int) this
					.getPreferredSize().getHeight()));
			xVideoContainer.setLayout(new java.awt.BorderLayout(0, 0));
			xVideoContainer.setAr(dAspectRatio);

			this.add(xVideoContainer, BorderLayout.CENTER);
			xVideoContainer.setBackground(this.getFillColor());
			// Repaint and revalidate so the newly added container is laid out and drawn.
			xVideoContainer.repaint();
			xVideoContainer.revalidate();
		}
	}
	
	
	public void setFillColor(java.awt.Color color)
	{
		fillColor = color;
	}

	public java.awt.Color getFillColor()
	{
		return fillColor;
	}	

	/**
	 * Only starts realization; prefetch and start follow from the events handled in
	 * controllerUpdate.
	 */
	public void startPlayer() {		
		if ( this.xPlayer != null )
			this.xPlayer.realize();
	}	
	
	/**
	 * Stops the player, then closes it without waiting if no close is already awaited.
	 * bMediaClosed is left true afterwards, as in processControllerError.
	 */
	public void destroyPlayer() {	
		if ( this.xPlayer != null )
		{
			this.xPlayer.stop();			
			if (this.bMediaClosed)
			{
				this.bErrorClose = true;
				killCurrentPlayer();
				this.bErrorClose = false;
			}
			
			this.bMediaClosed = true;
		}
	}

	/**
	 * Returns null when there is no player, when the player offers no FrameGrabbingControl, or
	 * when grabbing or conversion throws; errors are logged.
	 */
	public java.awt.Image doSnapShot() {
		if ( this.xPlayer == null )
			return null;
		java.awt.Image img = null;
		try {

			FrameGrabbingControl ctrl = (FrameGrabbingControl)xPlayer.getControl("javax.media.control.FrameGrabbingControl");
			
			if ( ctrl == null )
				return null;
			
			Buffer b = ctrl.grabFrame();
			
			// convert it to an image
			VideoFormat videoFormat = (VideoFormat)b.getFormat();
			// The image is built from the grabbed buffer's own video format, not from the format
			// chosen in showLiveVideo.
			BufferToImage btoi = new BufferToImage(videoFormat); 
			img = btoi.createImage(b);
		}
		catch ( Exception x ) {
			Common.logException(x);
			x.printStackTrace();
		}
		return img;
	}	
}
