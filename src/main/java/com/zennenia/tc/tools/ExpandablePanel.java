/*
 * A collapsible section. A round toggle button sits centered in a strip, and clicking it flips the
 * shared expanded flag through setExpanded. That call shows or hides the content and moves the
 * strip between the top and bottom of a BorderLayout. When expanded, a separate title strip sits
 * above the content and the button strip sits below it, drawing a rule on each side of the button.
 * When collapsed, the title strip is removed and the button strip, now on top, draws the title
 * itself. Preferred, minimum and maximum sizes are equal and use the parent's current width.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class ExpandablePanel extends JPanel
{
    /**
     * Shared by every instance; each button redraws these sources at its own diameter in setIcons.
     */
    private static ImageIcon expandIconSource = Common.createImageIcon( "expand.png" );
    private static ImageIcon collapseIconSource = Common.createImageIcon( "collapse.png" );

    /**
     * A borderless, transparent button that reports a fixed square size of diameter pixels and
     * accepts clicks only inside a centered circle of that diameter.
     */
    private class ExpandButton extends JButton
    {
        private int diameter;
        /**
         * Hit area, rebuilt on each resize so it stays centered in whatever bounds the layout
         * gives the button.
         */
        private Shape circle;

        public ExpandButton( int d )
        {
            super();

            diameter = d;

            setOpaque( false );
            setFocusPainted( false );
            setBorderPainted( false );
            setContentAreaFilled( false );
            setBorder( BorderFactory.createEmptyBorder(0, 0, 0, 0) );

            setIcons();

            setIcon( expandIcon );

            addComponentListener( new ComponentAdapter()
            {
                @Override
                public void componentResized(ComponentEvent e)
                {
                    // For example, a 20 pixel circle in 30x20 bounds starts at (5, 0).
                    circle = new Ellipse2D.Double( (getWidth()-diameter)/2
                                                   , (getHeight()-diameter)/2, diameter, diameter );
                }
            } );
        }

        /**
         * Paints each source icon into an ARGB image and scales that to diameter x diameter. It
         * writes the outer panel's expandIcon and collapseIcon fields, so it must run before those
         * fields are read.
         */
        private void setIcons()
        {
            Graphics g = null;
            BufferedImage expandImage =
                    new BufferedImage( expandIconSource.getIconWidth(), expandIconSource.getIconHeight(),
                                      BufferedImage.TYPE_INT_ARGB );
            g = expandImage.createGraphics();
            expandIconSource.paintIcon( null, g, 0, 0 );
            g.dispose();

            BufferedImage collapseImage =
                    new BufferedImage( collapseIconSource.getIconWidth(), collapseIconSource.getIconHeight(),
                                      BufferedImage.TYPE_INT_ARGB );
            g = collapseImage.createGraphics();
            collapseIconSource.paintIcon( null, g, 0, 0 );
            g.dispose();

            expandIcon = new ImageIcon( expandImage.getScaledInstance( diameter, diameter,
                                                                       Image.SCALE_SMOOTH ) );
            collapseIcon = new ImageIcon( collapseImage.getScaledInstance( diameter, diameter,
                                                                           Image.SCALE_SMOOTH ) );
        }

        /**
         * Until the first resize builds the circle, no point counts as inside, so the button
         * cannot be hit before it has been laid out.
         */
        @Override
        public boolean contains( int x, int y )
        {
            if ( circle == null ) return false;
            return circle.contains( x, y );
        }

        @Override
        public Dimension getPreferredSize()
        {
            return new Dimension( diameter, diameter );
        }

        /**
         * Minimum equals preferred so the centered FlowLayout in the button strip never shrinks
         * the button below its diameter.
         */
        @Override
        public Dimension getMinimumSize()
        {
            return getPreferredSize();
        }

        /**
         * Rebuilds both scaled icons for the new size; the button keeps whichever icon it was
         * showing until setExpanded assigns one again.
         */
        public void setDiameter( int diameter )
        {
            this.diameter = diameter;
            setIcons();
        }

        public int getDiameter()
        {
            return diameter;
        }
    };

    private ImageIcon expandIcon;
    private ImageIcon collapseIcon;

    private String title;

    private JPanel titlePanel;
    private JPanel expandButtonPanel;
    private ExpandButton expandButton;
    /**
     * Placed in the CENTER region; null until setContent is called, and every use checks for that.
     */
    private JComponent content;

    /**
     * Starts false, but the constructor does not call setExpanded, so the starting layout keeps
     * the button strip in SOUTH with no title strip until setExpanded or setContent runs.
     */
    private boolean expanded;

    public ExpandablePanel( String t )
    {
        super();

        title = t;

        // Shown only while expanded, in the NORTH region, as a rule with the title on the left.
        titlePanel = new JPanel()
        {
            @Override
            public void paint( Graphics g )
            {
                super.paint( g );
                if ( expanded )
                {
                    int width = getWidth();
                    int height = getHeight();

                    // Find the maximum size that will fit
                    Font font = getFont();
                    // The search starts at size 1 and grows by one until either the line height
                    // exceeds the strip height or the title width passes half the width, less 10,
                    // less the button diameter. For example, with width 300 and a 20 pixel button
                    // the width limit is (int)(150 - 10 - 20) = 120.
                    int size = 1;
                    font = new Font( font.getName(), font.getStyle(), size );
                    FontMetrics fm = getFontMetrics(font);
                    int titleWidth = fm.stringWidth( title );
                    int titleHeight = (int)fm.getLineMetrics( title, g ).getHeight();

                    while ( titleHeight <= height && titleWidth <= (int)((width/2.0)-10-expandButton.getDiameter()) )
                    {
                        size++;
                        font = new Font( font.getName(), font.getStyle(), size );
                        fm = getFontMetrics(font);
                        titleWidth = fm.stringWidth( title );
                        titleHeight = (int)fm.getLineMetrics( title, g ).getHeight();
                    }

                    // The loop stops on the first size that does not fit, so this steps back one
                    // size. If size 1 already failed, the loop never ran and size 1 is kept even
                    // though it overflows.
                    if ( size > 1 )
                    {
                        font = new Font( font.getName(), font.getStyle(), --size );
                        fm = getFontMetrics(font);
                        titleWidth = fm.stringWidth( title );
                        titleHeight = (int)fm.getLineMetrics( title, g ).getHeight();
                    }

                    g.setFont( font );
                    g.setColor( UIManager.getLookAndFeelDefaults().getColor( "inactiveCaptionBorder" ));
                    g.drawLine( 0, height/2, 20, height/2 );
                    g.setColor( Color.BLACK );
                    // A quarter of the line height below the middle puts the baseline roughly so
                    // the text centers on the rule.
                    g.drawString( title, 20, height/2 + titleHeight/4 );
                    g.setColor( UIManager.getLookAndFeelDefaults().getColor( "inactiveCaptionBorder" ));
                    g.drawLine( 20+titleWidth, height/2, width, height/2 );
                }
            }

            // Height equals the button diameter, so the title strip and the button strip are
            // always the same height.
            @Override
            public Dimension getPreferredSize()
            {
                Container parent = getParent();
                if ( parent == null ) return new Dimension(0,0);
                return new Dimension( parent.getWidth(), expandButton.getDiameter() );
            }
        };

        setLayout( new BorderLayout() );

        // Must exist before either strip paints or sizes itself, because both read its diameter.
        expandButton = new ExpandButton( 20 );
        expandButton.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                setExpanded( !expanded );
            }
        });

        // Holds the button; what it draws depends on the expanded flag, because setExpanded moves
        // it between the bottom and the top.
        expandButtonPanel = new JPanel()
        {
            @Override
            public void paint( Graphics g )
            {
                super.paint( g );
                if ( expanded )
                {
                    int width = getWidth();
                    int buttonRadius = expandButton.getDiameter()/2;
                    // The centered FlowLayout with zero gaps puts the button at the middle, so
                    // each rule stops buttonRadius short of width/2 at the button's vertical
                    // center.
                    int buttonPos = width/2;
                    g.setColor( UIManager.getLookAndFeelDefaults().getColor( "activeCaptionBorder" ));
                    g.drawLine( 0, buttonRadius, buttonPos-buttonRadius, buttonRadius );
                    g.drawLine( buttonPos+buttonRadius, buttonRadius, width, buttonRadius );
                }
                else
                {
                    int width = getWidth();
                    int height = getHeight();

                    // Find the maximum size that will fit
                    Font font = getFont();
                    // Same size search as in the title strip, so a title keeps the same font in
                    // both states when the two strips have equal widths and heights.
                    int size = 1;
                    font = new Font( font.getName(), font.getStyle(), size );
                    FontMetrics fm = getFontMetrics(font);
                    int titleWidth = fm.stringWidth( title );
                    int titleHeight = (int)fm.getLineMetrics( title, g ).getHeight();

                    while ( titleHeight <= height && titleWidth <= (int)((width/2.0)-10-expandButton.getDiameter()) )
                    {
                        size++;
                        font = new Font( font.getName(), font.getStyle(), size );
                        fm = getFontMetrics(font);
                        titleWidth = fm.stringWidth( title );
                        titleHeight = (int)fm.getLineMetrics( title, g ).getHeight();
                    }

                    if ( size > 1 )
                    {
                        font = new Font( font.getName(), font.getStyle(), --size );
                        fm = getFontMetrics(font);
                        titleWidth = fm.stringWidth( title );
                        titleHeight = (int)fm.getLineMetrics( title, g ).getHeight();
                    }

                    g.setFont( font );
                    g.setColor( UIManager.getLookAndFeelDefaults().getColor( "inactiveCaptionBorder" ));
                    g.drawLine( 0, height/2, 20, height/2 );
                    g.setColor( Color.BLACK );
                    g.drawString( title, 20, height/2 + titleHeight/4 );
                    g.setColor( UIManager.getLookAndFeelDefaults().getColor( "inactiveCaptionBorder" ));
                    // The rule is split around the button. With width 300 and diameter 20 it stops
                    // at 140 and resumes at 160.
                    g.drawLine( 20+titleWidth, height/2, (width-expandButton.getDiameter())/2, height/2 );
                    g.drawLine( (width+expandButton.getDiameter())/2, height/2, width, height/2 );
                }
            }

            @Override
            public Dimension getPreferredSize()
            {
                Container parent = getParent();
                if ( parent == null ) return new Dimension(0,0);
                return new Dimension( parent.getWidth(), expandButton.getDiameter() );
            }


        };
        expandButtonPanel.setLayout( new FlowLayout( FlowLayout.CENTER, 0, 0 ) );
        expandButtonPanel.add( expandButton );

        add( expandButtonPanel, BorderLayout.SOUTH );

    }

    /**
     * Detaches the previous content only if it is still a child, then adds the new one and
     * reapplies the current state so that its visibility matches.
     */
    public void setContent( JComponent c )
    {
        if ( content != null )
        {
            if ( isAncestorOf( content ))
            {
                remove( content );
            }
        }
        content = c;
        add( content, BorderLayout.CENTER );
        // Without this, a newly added component would stay visible while the panel is collapsed.
        setExpanded( expanded );
    }

    /**
     * Collapsed keeps the content in the layout but hides it and shows only the button strip.
     * Expanded stacks the title strip, the content and the button strip. These calls add and
     * remove children without calling revalidate or repaint here.
     */
    public void setExpanded( boolean expanded )
    {
        this.expanded = expanded;
        if ( expanded )
        {
            if ( content != null ) content.setVisible( true );
            if ( !isAncestorOf( titlePanel ) )
            {
                add( titlePanel, BorderLayout.NORTH );
            }
            // BorderLayout fixes a child's region when it is added, so the strip must be removed
            // and added again to move it from NORTH to SOUTH.
            if ( isAncestorOf( expandButtonPanel ))
            {
                remove( expandButtonPanel );
                add( expandButtonPanel, BorderLayout.SOUTH );
            }
            expandButton.setIcon( collapseIcon );
        }
        else
        {
            if ( content != null ) content.setVisible( false );
            if ( isAncestorOf( titlePanel ) )
            {
                remove( titlePanel );
            }
            // Moves the strip back to NORTH, where it becomes the only visible part and draws the
            // title itself.
            if ( isAncestorOf( expandButtonPanel ))
            {
                remove( expandButtonPanel );
                add( expandButtonPanel, BorderLayout.NORTH );
            }
            expandButton.setIcon( expandIcon );
        }
    }

    public void setButtonDiameter( int diameter )
    {
        expandButton.setDiameter( diameter );
    }

    /**
     * Width follows the parent's current width rather than the children. With no parent the panel
     * asks for 0x0.
     */
    @Override
    public Dimension getPreferredSize()
    {
        Container parent = getParent();
        if ( parent == null ) return new Dimension(0,0);

        int w = parent.getWidth();

        // Expanded height is the sum of the three parts; content that has not been set yet counts
        // as zero height.
        if ( expanded )
        {
            return new Dimension( w, titlePanel.getPreferredSize().height + expandButtonPanel.getPreferredSize().height + ( content == null ? 0 : content.getPreferredSize().height ) );
        }
        else
        {
            // When collapsed only the button strip counts, whose height is the button diameter.
            return new Dimension( w, expandButtonPanel.getPreferredSize().height );
        }
    }

    /**
     * Maximum and minimum equal preferred, so stretching layouts cannot give the panel extra
     * height beyond what its current state needs.
     */
    @Override
    public Dimension getMaximumSize()
    {
        return getPreferredSize();
    }

    @Override
    public Dimension getMinimumSize()
    {
        return getPreferredSize();
    }
}
