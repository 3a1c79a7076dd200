/*
 * Always-on-top 500x300 window, centred on screen, with an orange background, a logo picked by UI
 * language, and a six-row log of startup messages. reportProgress runs on the Swing thread through
 * Common.invokeAndWait. It shows the window, adds the line unless it equals the bottom row, and
 * logs how long the previous phase took. hideSplash hides the window; the instance is created
 * lazily by get().
 */
package com.zennenia.tc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SphinxSplashScreen extends Window
{
  private final static Color bgColor         = new Color( 255, 90, 0 );
  private final static Color logTextColor    = new Color( 255, 255, 255 );
  private final static Color verTextColor    = new Color( 255, 156, 108 );

  protected static SphinxSplashScreen instance = null;
  JLabel logoLabel;
  public final static int  LOG_LEN = 6;
  protected JLabel log[];
  /**
   * Holds the System.nanoTime of the last added line; it is -1 until the first line, so the first
   * line logs no duration.
   */
  long lastLogUpdateTime = -1;

  protected SphinxSplashScreen()
  {
    super( new JFrame() );
    setAlwaysOnTop( true );

    JPanel xContent = new JPanel();
    add( xContent );
    xContent.setBackground( bgColor );
    xContent.setLayout( null );

    String logoIconName = "ru".equals( Common.getLanguage() ) ? "logo_row_ru.png" : "logo_row_en.png";
    logoLabel = new JLabel( Common.createImageIcon( logoIconName ) );
    logoLabel.setHorizontalAlignment( SwingConstants.LEFT );
    logoLabel.setVerticalAlignment( SwingConstants.TOP );
    logoLabel.setBounds( 25, 25, 450, 70 );
    xContent.add( logoLabel );

    log = new JLabel[ LOG_LEN ];
    for( int i = 0; i < log.length; i++ )
    {
      log[ i ] = new JLabel( "" );
      log[ i ].setForeground( logTextColor );
      xContent.add( log[ i ] );
      // Rows are stacked 20 px apart, at y = 100, 120, and so on up to 200.
      log[ i ].setBounds( 25, 100 + 20*i, 450, 20 );
    }

    int w = 500, h = 300;
    Dimension xScreenDim = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the window, e.g. a 1920x1080 screen gives x = 710 and y = 390.
    setBounds( new Rectangle(
        (int)( xScreenDim.getWidth() / 2 - w / 2 ),
        (int)( xScreenDim.getHeight() / 2 - h / 2 ),
        w,
        h ) );
  }

  public void updatePicture() {
  }

  private String getLastLogLine()
  {
    // Returns the bottom row, which stays empty until all six rows hold text.
    return log[ log.length-1 ].getText();
  }

  private void addLogLine( String sLine )
  {
    long iCurrentTime = System.nanoTime();
    String sLastLog = getLastLogLine();
    if( lastLogUpdateTime != -1 )
      Common.log( "Startup phase [" + sLastLog + "] took " + ( iCurrentTime-lastLogUpdateTime ) / 1000000 + " ms" );
    lastLogUpdateTime = iCurrentTime;

    // Once the bottom row is used, every row takes the text of the one below, the oldest line
    // drops off, and the new line goes at the bottom. Before that, the first empty row is filled.
    if( log[ log.length-1 ].getText().length() > 0 )
    {
      for( int i = 0; i < log.length-1; i++ )
        log[i].setText( log[ i+1 ].getText() );
      log[ log.length-1 ].setText( sLine );
    } else
    {
      for( int i = 0; i < log.length; i++ )
        if( log[ i ].getText().length() < 1 )
        {
          log[i].setText( sLine );
          break;
        }
    }
  }

  public static SphinxSplashScreen get()
  {
    if( instance == null )
      instance = new SphinxSplashScreen();
    return instance;
  }

  /** Add a line of text to splash screen log */
  public static void reportProgress( final String sLine )
  {
    // With this configuration flag set, the window is never created or shown.
    if( Configuration.get().getValueBoolean( "DisableSplashScreen" ) )
      return;
    Common.invokeAndWait( new Runnable()
    {
      @Override
      public void run()
      {
        get().setVisible( true );
        // Skips a line equal to the bottom row's text.
        if( !sLine.equals( get().getLastLogLine() ) )
          get().addLogLine( sLine );
      }
    } );
  }

  public static void hideSplash()
  {
    Common.invokeAndWait( new Runnable()
    {
      @Override
      public void run()
      {
        get().setVisible( false );
      }
    } );
  }
}
