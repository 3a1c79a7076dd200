/*
 * One-line error bar that shows the most urgent problem among server connection, licence, server
 * ports and FaceTVA data, and hides itself when all are fine. The constructor registers with
 * Server and SmTreeData and runs update() once. Later, update() reruns on connection changes, tree
 * structure changes, and node changes of the licence or FRTva types. update() also sets
 * onClickAction, which a single left click uses to pick the detail dialog to open.
 */
package com.zennenia.tc;

import com.zennenia.tc.StatusManager.SmEntityId;
import com.zennenia.tc.StatusManager.SmStatus;
import com.zennenia.tc.StatusManager.SmTreeData;
import com.zennenia.tc.StatusManager.SmTreeDialog;
import com.zennenia.tc.StatusManager.SmTreeListener;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

class StatusBar extends JPanel implements ServerConnectionStateListener,
    SmTreeListener
{

  /**
   * Status-manager entities checked by update(); each counts as fine when it is absent from the
   * tree or its status is not ERROR.
   */
  private final SmEntityId licenceRootSmEntityId = new SmEntityId( "Licence",
    "0" );
  private final SmEntityId faceTvaSmEntityId = new SmEntityId( "FRTva", "0" );
  private final SmEntityId serverPortEntityId = new SmEntityId(
    "ServerPorts", "0" );

  private final JLabel text;

  enum OnClickAction
  {
      NONE,
      SHOW_LICENCE_INFO,
      SHOW_FACETVA_INFO,
      SHOW_PORT_INFO
  };

  /**
   * Written by update() and read by onClick(); NONE makes clicks do nothing.
   */
  private OnClickAction onClickAction = OnClickAction.NONE;

  public StatusBar()
  {
      setLayout( new BorderLayout() );
      setBorder( new BevelBorder( BevelBorder.LOWERED ) );
      setPreferredSize( new Dimension( 500, 16 ) );
      text = new JLabel();
      text.setForeground( ColorHandler.ForegroundColor.ERROR.getColor() );
      add( text, BorderLayout.CENTER );
      addMouseListener( new MouseAdapter()
      {
          @Override
          public void mouseClicked( MouseEvent e )
          {
              // Only left-button clicks with a count of 1 act, so the second event of a double
              // click, which carries a count of 2, is ignored.
              if( e.getButton() != MouseEvent.BUTTON1 )
                  return;
              if( e.getClickCount() != 1 )
                  return;
              onClick();
          }
      } );

      // Registers first and then calls update(), so the bar is correct before any event arrives.
      Server.get().addConnectionStateListener( this );
      SmTreeData.get().addListener( this );
      update();
  }

  @Override
  public void onConnectionStateChanged()
  {
    update();
  }

  @Override
  public void onTreeStructureChanged()
  {
    update();
  }

  @Override
  public void onTreeNodeChanged( SmTreeData.Item item )
  {
    // Only licence and FRTva node changes refresh the bar here; a ServerPorts node change alone
    // does not.
    if( licenceRootSmEntityId.getType().equals( item.getType() )
        || faceTvaSmEntityId.getType().equals( item.getType() ) )
      update();
  }

  public void update()
  {
      final boolean isServerOk = Server.get().isConnected();
      SmTreeData.Item smItem = SmTreeData.get().getItem( licenceRootSmEntityId );
      final boolean isLicenceOk = ( smItem == null || smItem.getStatus() != SmStatus.ERROR );
      smItem = SmTreeData.get().getItem( faceTvaSmEntityId );
      final boolean isFaceTvaOk = ( smItem == null || smItem.getStatus() != SmStatus.ERROR );
      smItem = SmTreeData.get().getItem( serverPortEntityId );
      final boolean isPortsOk = ( smItem == null || smItem.getStatus() != SmStatus.ERROR );

      // Priority order is server, then licence, then ports, then FaceTVA. For example, if both
      // licence and ports report ERROR, the licence message is shown and a click opens the licence
      // tree.
      if( !isServerOk )
      {
          text.setText( Common.getStr( "StatusBar.Text.NoSphinxd" ) );
          // A lost server connection has no detail dialog, so clicks are disabled.
          onClickAction = OnClickAction.NONE;
          setVisible(true);
      }
      else if( !isLicenceOk )
      {
          text.setText( Common.getStr( "StatusBar.Text.LicenceViolation" ) );
          onClickAction = OnClickAction.SHOW_LICENCE_INFO;
          setVisible(true);
      }
      else if ( !isPortsOk ) {
          text.setText( Common.getStr( "StatusBar.Text.ServerPortsError" ) );
          onClickAction = OnClickAction.SHOW_PORT_INFO;
          setVisible(true);
      }
      else if( !isFaceTvaOk )
      {
          text.setText( Common.getStr( "StatusBar.Text.FaceTvaDataVerMismatch" ) );
          onClickAction = OnClickAction.SHOW_FACETVA_INFO;
          setVisible(true);
      }
      else
      {
          onClickAction = OnClickAction.NONE;
          // Hides the whole panel when nothing is wrong, instead of showing empty text.
          setVisible(false);
      }
  }

  private void onClick()
  {
      if( onClickAction == OnClickAction.SHOW_LICENCE_INFO )
      {
          SmTreeDialog d = new SmTreeDialog( MainWindow.get(), licenceRootSmEntityId );
          d.run();
      }
      else if ( onClickAction == OnClickAction.SHOW_FACETVA_INFO )
      {
          StatusBarFrDataUpdateDialog d = new StatusBarFrDataUpdateDialog( MainWindow.get() );
          d.run();
      }
      else if( onClickAction == OnClickAction.SHOW_PORT_INFO )
      {
          SmTreeDialog d = new SmTreeDialog( MainWindow.get(), serverPortEntityId );
          // Opens the ports tree with its error-status branches already expanded.
          d.expandWithErrorStatus();
          d.run();
      }
  }
}
