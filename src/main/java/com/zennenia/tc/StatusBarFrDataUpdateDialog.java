/*
 * Dialog that compares the actual and required FaceTVA data versions of status entity FRTva/0 and
 * shows a download link. It opens showing a loading text with the detail rows hidden. run()
 * subscribes to full-data updates, starts a one-shot 2-second timer and shows the dialog. When an
 * update carries both version parameters, onDataAvailable fills and reveals the rows. If the timer
 * fires first, the intro text changes to a loading-failure message. Clicking the link opens it in
 * the system browser.
 */
package com.zennenia.tc;

import com.zennenia.tc.StatusManager.SmEntity;
import com.zennenia.tc.StatusManager.SmListener;
import com.zennenia.tc.StatusManager.SmParam;
import com.zennenia.tc.StatusManager.SmParamLog;
import com.zennenia.tc.StatusManager.StatusManager;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;

public class StatusBarFrDataUpdateDialog extends TCDialog implements SmListener
{
  private JLabel  introLabel;
  private JLabel  factLabel;
  private JLabel  reqLabel;
  private JLabel  followTheLinkLabel;
  private JLabel  linkLabel;
  private JButton okButton;
  /**
   * Stays null until onDataAvailable runs, so it also marks whether the version data has arrived,
   * for both the timeout and link clicks.
   */
  private String  link = null;

  public StatusBarFrDataUpdateDialog( JFrame parent )
  {
    super( parent, Common.getStr( "StatusBarFrDataUpdateDialog.Title" ) );
    setLayout( null );

    // y collects the vertical layout: the intro sits at 20, the versions at 50 and 70, the link
    // caption at 100, the link at 120 and the OK button at 150, which gives a final height of 230.
    int y = 20;
    introLabel = new JLabel( Common.getStr( "StatusBarFrDataUpdateDialog.Loading" ) );
    add( introLabel );
    introLabel.setBounds( 10, y, 630, 20 );
    y += 30;
    factLabel = new JLabel();
    add( factLabel );
    factLabel.setBounds( 10, y, 500, 20 );
    factLabel.setVisible( false );
    y += 20;
    reqLabel = new JLabel();
    add( reqLabel );
    reqLabel.setBounds( 10, y, 500, 20 );
    reqLabel.setVisible( false );
    y += 30;
    followTheLinkLabel = new JLabel( Common.getStr( "StatusBarFrDataUpdateDialog.FollowTheLink" ) );
    add( followTheLinkLabel );
    followTheLinkLabel.setBounds( 10, y, 500, 20 );
    followTheLinkLabel.setVisible( false );
    y += 20;
    linkLabel = new JLabel();
    add( linkLabel );
    linkLabel.setBounds( 50, y, 400, 20 );
    linkLabel.setCursor( Cursor.getPredefinedCursor( Cursor.HAND_CURSOR ) );
    linkLabel.setVisible( false );
    linkLabel.addMouseListener( new MouseAdapter()
    {
      @Override
      public void mouseClicked( MouseEvent me )
      {
        if( me.getClickCount() == 1 )
          onLinkClicked();
      }
    } );
    y += 30;

    okButton = new JButton( Common.getStr( "Common.ok" ) );
    add( okButton );
    okButton.setBounds( 480, y, 150, 30 );
    okButton.addActionListener( e -> { } );
    okButton.addActionListener( e -> { dispose(); } );
    y += 80;

    setSize( 650, y );
    center();
  }

  public void run()
  {
    // Subscribes before the dialog is shown, since setVisible blocks when the dialog is modal;
    // it returns once the dialog is closed, and the listener is removed then.
    StatusManager.get().addFullDataListener( "FRTva", "0", this );
    // A Swing Timer runs its action on the event thread, so onCondTimeout can change labels
    // directly; setRepeats(false) makes it fire once.
    Timer timer = new Timer( 2000, e -> onCondTimeout() );
    timer.setRepeats( false );
    timer.start();
    setVisible( true );
    StatusManager.get().delFullDataListener( "FRTva", "0", this );
  }

  @Override
  public void onEntityFullUpdate()
  {
    // Scans the full snapshot for FRTva/0 and reuses onEntityChanged to read its versions.
    List<SmEntity> allData = StatusManager.get().getAllData();
    for( SmEntity e : allData )
    {
      if( "FRTva".equals( e.getType() ) && "0".equals( e.getId() ) )
        onEntityChanged( e );
    }
  }

  @Override
  public void onEntityChanged( SmEntity e )
  {
    if( !( "FRTva".equals( e.getType() ) && "0".equals( e.getId() ) ) )
      return;
    String factVersion = null;
    String reqVersion = null;
    // Takes the text of each version parameter's last log entry; if a parameter type appears more
    // than once, the later one wins.
    for( int i = 0; i < e.getParamCount(); i++ )
    {
      SmParam param = e.getParam( i );
      if( "hFactDataVersion".equals( param.getType() ) )
      {
        SmParamLog log = param.getLastLog();
        if( log != null )
          factVersion = log.getText();
      }
      else if( "hReqDataVersion".equals( param.getType() ) )
      {
        SmParamLog log = param.getLastLog();
        if( log != null )
          reqVersion = log.getText();
      }
    }
    // Both versions are required; with only one present nothing changes, so the timeout can still
    // report a failure.
    if( factVersion != null && reqVersion != null )
      onDataAvailable( factVersion, reqVersion );
  }

  @Override
  public void onEntityDeleted( SmEntity e )
  {
  }

  private void onDataAvailable( String factVersion, String reqVersion )
  {
    link = "https://vendor.example/tva";

    // An empty actual version is shown as the localized "none" text; the required version is shown
    // as received.
    if( factVersion.length() == 0 )
      factVersion = Common.getStr( "StatusBarFrDataUpdateDialog.FactVer.None" );
    introLabel.setText( Common.getStr( "StatusBarFrDataUpdateDialog.Intro" ) );
    factLabel.setText( Common.getStr( "StatusBarFrDataUpdateDialog.FactVer" ) + " " + factVersion );
    factLabel.setVisible( true );
    reqLabel.setText( Common.getStr( "StatusBarFrDataUpdateDialog.ReqVer" ) + " " + reqVersion );
    reqLabel.setVisible( true );
    followTheLinkLabel.setVisible( true );
    // Renders the link as underlined dark-blue HTML so it looks like a hyperlink.
    linkLabel.setText( "<html><font color=\"#000099\"><u>" + link + "</u></font></html>" );
    linkLabel.setToolTipText( link );
    linkLabel.setVisible( true );
  }

  private void onCondTimeout()
  {
    // Once the data has arrived, the timeout leaves the dialog as it is.
    if( link != null )
      return;
    introLabel.setText( Common.getStr( "StatusBarFrDataUpdateDialog.LoadingFailed" ) );
  }

  private void onLinkClicked()
  {
    if( link == null )
      return;
    // Opens the browser only where Desktop BROWSE is supported; any failure is swallowed, so the
    // click then does nothing.
    if( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported( Desktop.Action.BROWSE ) )
    {
      try
      {
        Desktop.getDesktop().browse( new URI( link ) );
      }
      catch( Exception ignored ) { }
    }
  }

}
