/*
 * Holds one child in a panel with no layout manager and repositions it each time the panel is
 * resized. With a negative aspect ratio the child fills the whole panel. Otherwise the child gets
 * the largest centered rectangle of that width/height ratio that fits, leaving equal bars on two
 * opposite sides.
 */
package com.zennenia.tc.tools;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JPanel;

public class FixedArContainer extends JPanel implements ComponentListener
{
    /**
     * Any negative ratio selects fill mode, not only this value.
     */
    public static final double NOT_SET = -1.0;

    Component xComponent;
    double ar;

    public FixedArContainer()
    {
        super();
        setComponent( null );
        setAr( NOT_SET );
    }

    public FixedArContainer( Component c )
    {
        super();
        setComponent( c );
        setAr( NOT_SET );
    }

    public FixedArContainer( Component c, double aspectRatio )
    {
        super();
        setComponent( c );
        setAr( aspectRatio );
    }

    /**
     * Turns off the layout manager so the bounds set in resizeComponent are not overwritten, and
     * makes the panel listen to its own resize events.
     */
    public void setComponent( Component c )
    {
        setLayout( null );
        addComponentListener( this );
        xComponent = c;
        if ( xComponent != null ) add( xComponent );
    }

    public void setAr( double aspectRatio )
    {
        ar = aspectRatio;
        resizeComponent();
    }

    private void resizeComponent()
    {
        if ( xComponent == null ) return;

        Rectangle bounds = getBounds();

        // In this mode the child fills the panel's full size, starting at the panel's origin.
        if ( ar < 0.0 ) xComponent.setBounds( 0, 0, bounds.width, bounds.height );
        else
        {
            Rectangle componentBounds = new Rectangle();
            // A 0x0 panel gives 0/0 = NaN. The comparison below is then false, so the else branch
            // yields a 0x0 child.
            double panelAr = bounds.getWidth()/bounds.getHeight();

            // If the parent panel is wider than the aspect ratio, fill it vertically
            // otherwise, fill it horizontally
            if ( panelAr > ar )
            {
                componentBounds.height = (int)bounds.getHeight();
                componentBounds.width = (int)(bounds.getHeight()*ar);
            }
            else
            {
                componentBounds.width = (int)bounds.getWidth();
                componentBounds.height = (int)(bounds.getWidth()/ar);
            }

            // Center the component
            componentBounds.x = (int)((bounds.getWidth()-componentBounds.width)/2.0);
            componentBounds.y = (int)((bounds.getHeight() - componentBounds.height)/2.0);

            xComponent.setBounds( componentBounds );
        }

    }

    @Override
    public void componentHidden(ComponentEvent e)
    {
    }

    @Override
    public void componentShown(ComponentEvent e)
    {
    }

    @Override
    public void componentMoved(ComponentEvent e)
    {
    }

    @Override
    public void componentResized(ComponentEvent e)
    {
        resizeComponent();
    }

}
