/*
 * Lets the user pick an ONVIF video channel from a combo box that is filled on demand by querying
 * the device. Pressing the button clears the list and starts a background lookup using the last
 * connection passed to call. The lookup asks the device for its channels and for each channel's
 * stream URI, then adds the results on the event thread. A generation counter, bumped on every
 * clear, causes results from an outdated lookup to be dropped. The selected channel is the
 * editor's data.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Integration.Onvif.OnvifManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.SwingPanelDataEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class CCTVOnvifChanelEditor extends SwingPanelDataEditor<OnvifChanel> implements EntityNotifier.Callback<CCTVOnvifEditor.CCTVOnvifConnection> {
  @Override
  protected void setDataImplementation(OnvifChanel data) {
    // The stored channel is added as an item so that it can be selected before any lookup has run.
    onvifCombo.addItem(data);
    onvifCombo.setSelectedItem(data);
  }

  @Override
  public OnvifChanel getData() throws IncompleteEntityException {
    // The combo stays empty when a lookup finds nothing or fails, so getData then throws.
    OnvifChanel result = (OnvifChanel) onvifCombo.getSelectedItem();
    if (result==null)
      throw new IncompleteEntityException("Channel is not selected");
    return result;
  }

  private final FilterableComboBox onvifCombo = new FilterableComboBox();
  private final JButton onvifButton = new JButton("...");
  /**
   * This is set only through call, and it is null until the first connection arrives; a lookup
   * started while it is null adds nothing.
   */
  CCTVOnvifEditor.CCTVOnvifConnection connection;
  // Incremented on the event thread whenever the list is cleared; older lookups are then ignored.
  private int lookupGeneration;

  public CCTVOnvifChanelEditor()
  {
    this.setLayout(new GridBagLayout());

    this.add(onvifCombo, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
    this.add(onvifButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // Any selection change, including one caused by clearing or filling the list, reports a
    // change.
    onvifCombo.addItemListener(e -> notifyNotifierListeners());

    onvifButton.addActionListener(e -> onButtonClicked());
  }

  private void onButtonClicked()
  {
    onvifCombo.removeAllItems();
    final int generation = ++lookupGeneration;
    // Copying the connection here pins the lookup to the values that were current when the button
    // was pressed.
    final CCTVOnvifEditor.CCTVOnvifConnection conn = connection;
    // Device queries run on a separate thread so the dialog stays responsive; the combo box is
    // filled on the event thread afterwards.
    Thread t = new Thread(() -> {
      if (conn != null && OnvifManager.get().requestChannels(conn.host, conn.port, conn.login, conn.password)) {
        Vector<VideoChannel> channels = OnvifManager.get().getChannels(conn.host, conn.port, conn.login, conn.password);
        if (channels != null && !channels.isEmpty()) {
          Vector<OnvifChanel> items = new Vector<>();
          for (VideoChannel channel : channels) {
            String url = OnvifManager.get().getStreamUri(conn.host, conn.port, conn.login, conn.password, channel);
            items.add(new OnvifChanel(url, channel.getParam1(), channel.getParam2(), channel.getParam3()));
          }
          SwingUtilities.invokeLater(() -> {
            // For example, if the button is pressed (generation 1) and the connection is then
            // edited (call makes it 2) before results arrive, this check fails and the old
            // channels are discarded.
            if (generation != lookupGeneration)
              return;
            for (OnvifChanel item : items)
              onvifCombo.addItem(item);
            // Selecting the first channel makes it the data without further user input.
            onvifCombo.setSelectedIndex(0);
          });
        }
      }
    });
    t.start();
  }

  @Override
  public void call(CCTVOnvifEditor.CCTVOnvifConnection cctvOnvifConnection) {
    // A new connection invalidates both the listed channels and any lookup still running.
    onvifCombo.removeAllItems();
    lookupGeneration++;
    connection = cctvOnvifConnection;
  }
}
