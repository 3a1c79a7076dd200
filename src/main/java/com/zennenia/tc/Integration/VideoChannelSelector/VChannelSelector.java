/*
 * A Swing panel for picking a CCTV server from a combo box and then editing a video channel on
 * that server in a server-specific editor built below it. A server change goes through
 * onServerSelectorChanged, which swaps the editor via VChannelEditor.buildEditor and notifies this
 * panel's own listeners; edits inside the editor reach those listeners through the callback field.
 * The panel registers with CCTVServersManager so that call() rebuilds the server list when the
 * manager notifies. setEnabledTypes must run before setSelectedChannel or setSelectedServer,
 * because both read enabledTypes. The show flags are read only when an editor is built, so set
 * them before the server is selected.
 */
package com.zennenia.tc.Integration.VideoChannelSelector;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServer.CCTVServerType;
import com.zennenia.tc.Integration.CCTVServersManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.param.cctv.CCTVDominationAutoEditor;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Элемент выбора  канала
 */
public class VChannelSelector extends JPanel implements Notifier, Notifier.Callback {

    private JLabel serverSelectorLabel;
    private FilterableComboBox serverSelector;
    private ActionListener serverSelectorActionListener;
    /**
     * Editor for the current server, placed at y=25 under the combo row; null when buildEditor
     * returns null or before any selection.
     */
    private VChannelEditor channelEditor = null;
    private Vector<CCTVServerType> enabledTypes;

    /**
     * Set by setSelectedChannel when the channel's server cannot be shown, and cleared when an
     * editor accepts a channel.
     */
    private VideoChannel notSelectedChannel = null; //если выключен канал то нужно его показать и взять от него пареметры не дав их спортить

    public VChannelSelector() {
        setLayout(null);
        serverSelectorLabel = new JLabel(Common.getStr("CCTVServerType.Name"));
        serverSelectorLabel.setBounds(5, 5, 70, 20);
        add(serverSelectorLabel);

        serverSelector = new FilterableComboBox();
        serverSelector.setBounds(75, 5, 135, 20);

        serverSelectorActionListener = e -> onServerSelectorChanged();

        add(serverSelector);

        CCTVServersManager.get().addNotifierListener(this);
    }

    /**
     * The server the current editor was built for; it lets a repeated selection of the same server
     * keep its editor.
     */
    private CCTVServer currentItem;
    private void onServerSelectorChanged() {
        // In servers-only mode no editor is built, and a change is only forwarded to listeners.
        if (showServersOnly) {
            notifyNotifierListeners();
            return;
        } else {
            //повторный выбор того же сервера
            if (currentItem != null
                    && (currentItem.getServerType() != CCTVServerType.PANASONIC)
                    && currentItem.equals((CCTVServer) serverSelector.getSelectedItem())) {
                // Reselecting the same server keeps the editor and its entered values and sends no
                // notification; a PANASONIC server gets a fresh editor even then.
                return;
            }
        }

        currentItem = (CCTVServer) serverSelector.getSelectedItem();
        // The old editor is removed first so the panel never holds two editors.
        if (channelEditor != null) {
            remove(channelEditor);
        }
        // The LPR and time-shift flags are read here, so later calls to their setters affect only
        // the next rebuild.
        channelEditor = VChannelEditor.buildEditor(currentItem, showLpr, showTimeShift);
        if (channelEditor != null) {
            if (channelEditor instanceof VChannelDevlineEditor) {
                if (showDevlineArchiveChannelSelector) {
                    ((VChannelDevlineEditor) channelEditor).showArchiveChannelSelector();
                } else {
                    ((VChannelDevlineEditor) channelEditor).hideArchiveChannelSelector();
                }
            }
            // The editor fills the area below the 25-pixel selector row; setSize keeps it in step
            // when the panel is resized.
            channelEditor.setLocation(0, 25);
            channelEditor.setSize(getWidth(), getHeight() - 25);
            channelEditor.addNotifierListener(callback);
            add(channelEditor);
        }
        // The layout is null, so the panel is refreshed by hand after its child is swapped.
        updateUI();
        notifyNotifierListeners();
    }
    
    
    public void setEnabledTypes(Vector<CCTVServerType> types) {
        // The listener is detached while the list is rebuilt, so that clearing and refilling do
        // not run onServerSelectorChanged for each intermediate selection.
        serverSelector.removeActionListener(serverSelectorActionListener);
        serverSelector.removeAllItems();
        enabledTypes = types;
        // With no types given, only servers of type NOT_SELECTED are listed.
        if (enabledTypes == null) {
            enabledTypes = new Vector<>();
            enabledTypes.add(CCTVServerType.NOT_SELECTED);
        }
        for (CCTVServer s : CCTVServersManager.get().getServers()) {
            if (!enabledTypes.contains(s.getServerType())) {
                continue;
            }
            // DOMINATION_AUTO servers whose param1 names the TCP protocol are left out of the
            // list.
            if (s.getServerType() == CCTVServerType.DOMINATION_AUTO) {
                if (s.getParam1().equals(CCTVDominationAutoEditor.Protocol.TCP.name())) {
                    continue;
                }
            }
            serverSelector.addItem(s);
        }
        // The listener is attached again before the first entry is selected, so that selection is
        // handled as a server change.
        serverSelector.addActionListener(serverSelectorActionListener);
        serverSelector.setSelectedIndex(0);
    }

    public Vector<CCTVServerType> getEnabledTypes() {
        return enabledTypes;
    }
    
    
    
    public CCTVServer getSelectedCctvServer() {
        return (CCTVServer) serverSelector.getSelectedItem();
    }

    public VideoChannel getSelectedChannel() {
        CCTVServer selectedServer = (CCTVServer) serverSelector.getSelectedItem();
        VideoChannel result = new VideoChannel();
        // While NOT_SELECTED is chosen, a stored channel is returned as it was, with its
        // parameters untouched.
        if (selectedServer.getServerType() == CCTVServerType.NOT_SELECTED && notSelectedChannel != null) {
            return notSelectedChannel;
        }
        result.setServerId(selectedServer.getId());
        if (channelEditor != null) {
            // If the editor rejects the input, a blank channel is returned, which drops the server
            // id set above as well.
            if(!channelEditor.toChannel(result)){
                result = new VideoChannel();
            }
        }
        return result;
    }

    public void setSelectedChannel(VideoChannel channel) {
        CCTVServer channelServer = channel.getServer();
        if (enabledTypes.contains(channelServer.getServerType())) {
            serverSelector.setSelectedItem(channelServer);
            // The equality check confirms that the combo really holds that server, for example not
            // a filtered-out TCP DOMINATION_AUTO server, before the editor is filled.
            if (channelEditor != null && channelServer.equals(serverSelector.getSelectedItem())) {
                channelEditor.fillFromChannel(channel);
                notSelectedChannel = null;
                return;
            }
        }
        if (!enabledTypes.contains(CCTVServerType.NOT_SELECTED)) {
            // enabledTypes is the vector the caller passed in, so this insert also changes the
            // caller's vector; the list is then rebuilt and the first entry is selected.
            enabledTypes.insertElementAt(CCTVServerType.NOT_SELECTED, 0);
            setEnabledTypes(enabledTypes);
        } else {
            serverSelector.setSelectedIndex(0);
        }
        notSelectedChannel = channel;
    }

    /**
     * An unknown id, or a server whose type is not enabled, leaves the selection unchanged.
     */
    public void setSelectedServer(int iServerId) {
        CCTVServer server = CCTVServersManager.get().getServerById(iServerId);
        if (server == null) {
            return;
        }
        if (enabledTypes.contains(server.getServerType())) {
            serverSelector.setSelectedItem(server);
        }
    }

    private boolean showLpr = false;
    private boolean showTimeShift = true;

    public void setShowLpr(boolean showLpr) {
        this.showLpr = showLpr;
    }

    public void setShowTimeShift(boolean timeShift) {
        showTimeShift = timeShift;
        // Without time shift the label widens from 70 to 100, and the combo moves from x 75 to 105
        // and narrows from 135 to 80.
        serverSelectorLabel.setSize(!timeShift ? 100 : 70, serverSelectorLabel.getHeight());
        serverSelector.setLocation(!timeShift ? 105 : 75, serverSelector.getLocation().y);
        serverSelector.setSize(!timeShift ? 80 : 135, serverSelector.getSize().height);
    }

    public void setServerLabelText(String sText) {
        serverSelectorLabel.setText(sText);
    }

    /**
     * Forwards change notifications from the current editor to this panel's listeners.
     */
    private Notifier.Callback callback = () -> notifyNotifierListeners();
    
    @Override
    public void setEnabled(boolean enable) {
        // Only the editor's direct children are toggled; components nested deeper keep their
        // state.
        serverSelector.setEnabled(enable);
        serverSelectorLabel.setEnabled(enable);
        if (channelEditor != null) {
            for(Component comp : channelEditor.getComponents()) {
                comp.setEnabled(enable);
            }
        }
    }
    
    
    
    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        // The combo fills the width left of its x offset, for example 300 - 80 = 220 with time
        // shift on.
        serverSelector.setSize(width - (showTimeShift ? 80 : 105), 20);
        if (channelEditor != null) {
            channelEditor.setSize(width, height - 25);
        }
    }
    
    @Override
    public void call() {
        // Runs when CCTVServersManager notifies; the list is rebuilt with the previous server
        // selected again where it is still listed.
        CCTVServer selectedItem = (CCTVServer) serverSelector.getSelectedItem();
        serverSelector.removeActionListener(serverSelectorActionListener);
        serverSelector.removeAllItems();
        if (enabledTypes == null) {
            enabledTypes = new Vector<>();
            enabledTypes.add(CCTVServerType.NOT_SELECTED);
        }
        for (CCTVServer s : CCTVServersManager.get().getServers()) {
            if (enabledTypes.contains(s.getServerType())) {
                serverSelector.addItem(s);
            }
        }
        serverSelector.setSelectedItem(selectedItem);
        serverSelector.addActionListener(serverSelectorActionListener);
        // Called directly because the listener was detached during reselection; an unchanged
        // non-PANASONIC server keeps its editor.
        onServerSelectorChanged();
    }

    private boolean showDevlineArchiveChannelSelector = false;
    public void setShowDevlineArchiveChannelSelector(boolean b) {
        showDevlineArchiveChannelSelector = b;
    }

    private boolean showServersOnly = false;
    /**
     * In servers-only mode the label is hidden and the combo sits at x 0 with width 300.
     */
    public void setShowServersOnly(boolean serversOnly) {
        showServersOnly = serversOnly;
        serverSelectorLabel.setVisible(!serversOnly);
        serverSelector.setLocation(serversOnly ? 0 : 75, serverSelector.getLocation().y);
        serverSelector.setSize(serversOnly ? 300 : 135, serverSelector.getSize().height);
    }

}
