/*
 * Swing panel that edits a CCTV server's frame-grabbing settings: saving video, saving photos and
 * setting guest photos, with frame-size, frame-rate and pre/post-second fields, plus a channel
 * picker for ONVIF servers. The two save checkboxes rebuild an absolutely positioned layout. Which
 * sub-panels are attached then decides what panelToCfg writes and what validatePanel checks.
 * cfgToPanel loads a server into the controls and panelToCfg writes them back, parsing exactly the
 * number fields whose attached panels validatePanel checks. Each field, checkbox or combo change
 * notifies the one ChangeListener given to setChangeListener.
 */
package com.zennenia.tc.param.cctv;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.CCTVServer.CCTVServerType;
import com.zennenia.tc.Integration.Onvif.OnvifManager;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CCTVFGEditor extends JPanel{

    /**
     * Read for its server type, which decides whether the ONVIF panel takes part in layout and
     * validation, and for its id, which is stamped on fetched channels.
     */
    private CCTVServer server;

    private JCheckBox saveVideoCb, savePhotoCb, setGuestPhotoCb;

    private JPanel sizeSettingsPanel, videoSettingsPanel, onvifSettingsPanel;

    private JLabel maxFpsLabel;
    private JTextField maxFpsField;
    private IntValueTextFieldValidator maxFpsFieldValidator;

    private JLabel preSecondsLabel;
    private JTextField preSecondsField;
    private IntValueTextFieldValidator preSecondsFieldValidator;

    private JLabel postSecondsLabel;
    private JTextField postSecondsField;
    private IntValueTextFieldValidator postSecondsFieldValidator;

    private JLabel maxWidthLabel;
    private JTextField maxWidthField;
    private IntValueTextFieldValidator maxWidthFieldValidator;

    private JLabel maxHeightLabel;
    private JTextField maxHeightField;
    private IntValueTextFieldValidator maxHeightFieldValidator;

    private String onvifIp;
    private int onvifPort;
    private String onvifLogin;
    private String onvifPassword;
    /**
     * Kept parallel to the combo's items by index, so a combo selection index looks up the
     * matching channel here; both are cleared and filled together.
     */
    private Vector<VideoChannel> onvifChannels;
    private FilterableComboBox onvifCombo;
    private ComboValidator OnvifComboValidator;
    private JLabel onvifLabel;
    private JButton onvifButton;

    /**
     * Running panel height in pixels. Each layout rebuild subtracts the heights of attached
     * components and then adds those it reattaches. It starts at 55, after the two top checkboxes.
     */
    private int height;

    /**
     * Marks the ONVIF channel combo valid only when its text is non-empty, and refreshes the
     * combo's border whenever the selected item changes.
     */
    private class ComboValidator extends AbstractTextFieldValidator implements ItemListener{

        @Override
        public boolean validate(String value) {
            if(value.isEmpty()){
                return false;
            }else{
                return true;
            }
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            updateTargetBorder();
        }

        @Override
        public void bindTo(FilterableComboBox targetCombo) {
            // The item listener moves from the previously bound combo to the new one, so only the
            // currently bound combo drives border updates.
            if(this.targetCombo!=null){
                this.targetCombo.removeItemListener(this);
            }
            super.bindTo(targetCombo);
            if(this.targetCombo!=null){
                this.targetCombo.addItemListener(this);
                // Sets the border once at bind time, before any item event arrives.
                updateTargetBorder();
            }
        }
    }

    /**
     * Shared by all five number fields, so each insert or removal, including one caused by setText
     * in cfgToPanel, reports a parameter change. Attribute changes are ignored.
     */
    private DocumentListener documentListener = new DocumentListener() {

        @Override
        public void removeUpdate(DocumentEvent e) {
            fireParamsChanged();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            fireParamsChanged();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {

        }
    };

    private ChangeListener changeListener;

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * No listener set means changes are silently dropped. The event passed is null, so a listener
     * cannot rely on its source.
     */
    private void fireParamsChanged(){
        if(changeListener==null){
            return;
        }
        changeListener.stateChanged(null);
    }

    public CCTVFGEditor(CCTVServer server) {

        this.server = server;

        // With no layout manager, every child gets explicit bounds and the panel's size is set by
        // hand from height.
        setLayout(null);
        int y = 5;

        saveVideoCb = new JCheckBox(Common.getStr("CCTVFGEditor.SaveVideoCb.Title"));
        saveVideoCb.setBounds(0, y, 370, 20);
        add(saveVideoCb);

        y += 25;

        savePhotoCb = new JCheckBox(Common.getStr("CCTVFGEditor.SavePhotoCb.Title"));
        savePhotoCb.setBounds(0, y, 370, 20);
        add(savePhotoCb);

        y += 25;
        // Trace: saveVideoCb at y=5 and savePhotoCb at y=30, then y=55 becomes the starting
        // height, covering just the two checkboxes.
        height = y;

        setSize(370, height);

        setGuestPhotoCb = new JCheckBox(Common.getStr("CCTVFGEditor.SetGuestPhotoCb.Title"));
        // Only sized here. Its location is set each time the layout is rebuilt, indented at x=25
        // under savePhotoCb.
        setGuestPhotoCb.setSize(345, 20);

        y += 25;
        // The frame-size panel is attached whenever either video or photo saving is on, because
        // both modes use the width and height limits.
        sizeSettingsPanel = new JPanel();
        sizeSettingsPanel.setLayout(null);

        maxWidthLabel = new JLabel(Common.getStr("CCTVFGEditor.MaxWidth"));
        maxWidthLabel.setBounds(0, 5, 315, 20);
        sizeSettingsPanel.add(maxWidthLabel);

        // Defaults of 640 by 480 apply until cfgToPanel overwrites them with a positive stored
        // value or with an empty string.
        maxWidthField = new TextFieldWithContextMenu("640");
        maxWidthField.getDocument().addDocumentListener(documentListener);
        maxWidthField.setBounds(320, 5, 40, 20);
        sizeSettingsPanel.add(maxWidthField);
        maxWidthFieldValidator = new IntValueTextFieldValidator();
        // Every number field here has a minimum of 1, so a stored 0, which cfgToPanel shows as
        // empty, must be re-entered before validation passes.
        maxWidthFieldValidator.setMin(1);
        maxWidthFieldValidator.bindTo(maxWidthField);

        maxHeightLabel = new JLabel(Common.getStr("CCTVFGEditor.MaxHeight"));
        maxHeightLabel.setBounds(0, 30, 315, 20);
        sizeSettingsPanel.add(maxHeightLabel);

        maxHeightField = new TextFieldWithContextMenu("480");
        maxHeightField.getDocument().addDocumentListener(documentListener);
        maxHeightField.setBounds(320, 30, 40, 20);
        sizeSettingsPanel.add(maxHeightField);
        maxHeightFieldValidator = new IntValueTextFieldValidator();
        maxHeightFieldValidator.setMin(1);
        maxHeightFieldValidator.bindTo(maxHeightField);

        sizeSettingsPanel.setSize(365, 50);

        videoSettingsPanel = new JPanel();
        videoSettingsPanel.setLayout(null);

        maxFpsLabel = new JLabel(Common.getStr("CCTVFGEditor.MaxFps"));
        maxFpsLabel.setBounds(0, 5, 315, 20);
        videoSettingsPanel.add(maxFpsLabel);

        maxFpsField = new TextFieldWithContextMenu("3");
        maxFpsField.getDocument().addDocumentListener(documentListener);
        maxFpsField.setBounds(320, 5, 40, 20);
        videoSettingsPanel.add(maxFpsField);
        maxFpsFieldValidator = new IntValueTextFieldValidator();
        maxFpsFieldValidator.setMin(1);
        maxFpsFieldValidator.bindTo(maxFpsField);

        preSecondsLabel = new JLabel(Common.getStr("CCTVFGEditor.PreSeconds"));
        preSecondsLabel.setBounds(0, 30, 315, 20);
        videoSettingsPanel.add(preSecondsLabel);

        preSecondsField = new TextFieldWithContextMenu("1");
        preSecondsField.getDocument().addDocumentListener(documentListener);
        preSecondsField.setBounds(320, 30, 40, 20);
        videoSettingsPanel.add(preSecondsField);
        preSecondsFieldValidator = new IntValueTextFieldValidator();
        preSecondsFieldValidator.setMin(1);
        preSecondsFieldValidator.bindTo(preSecondsField);

        postSecondsLabel = new JLabel(Common.getStr("CCTVFGEditor.PostSeconds"));
        postSecondsLabel.setBounds(0, 55, 315, 20);
        videoSettingsPanel.add(postSecondsLabel);

        postSecondsField = new TextFieldWithContextMenu("1");
        postSecondsField.getDocument().addDocumentListener(documentListener);
        postSecondsField.setBounds(320, 55, 40, 20);
        videoSettingsPanel.add(postSecondsField);
        postSecondsFieldValidator = new IntValueTextFieldValidator();
        postSecondsFieldValidator.setMin(1);
        postSecondsFieldValidator.bindTo(postSecondsField);

        videoSettingsPanel.setSize(365, 75);

        // The server's connection values are passed as they are to every OnvifManager call.
        onvifIp = server.getIP();
        onvifPort = server.getPort();
        onvifLogin = server.getLogin();
        onvifPassword = server.getPasswd();

        onvifSettingsPanel = new JPanel();
        onvifSettingsPanel.setLayout(null);

        onvifLabel = new JLabel(Common.getStr("CCTVFGEditor.OnvifChannel"));
        onvifLabel.setBounds(0, 5, 360, 20);
        onvifSettingsPanel.add(onvifLabel);

        onvifCombo = new FilterableComboBox();
        onvifCombo.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                fireParamsChanged();
            }
        });
        onvifCombo.setBounds(0, 30, 300, 20);
        onvifSettingsPanel.add(onvifCombo);
        OnvifComboValidator = new ComboValidator();
        OnvifComboValidator.bindTo(onvifCombo);

        onvifButton = new JButton("...");
        onvifButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The old list and items are cleared right away on the event thread, so the combo
                // is empty, and fails its validator, while channels load.
                onvifChannels.clear();
                onvifCombo.removeAllItems();
                Thread t = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // requestChannels and getChannels run on a background thread to keep the
                        // UI responsive. A failed request, a null list or an empty list ends the
                        // thread and leaves the combo empty.
                        if(!OnvifManager.get().requestChannels(onvifIp, onvifPort, onvifLogin, onvifPassword)){
                            return;
                        }
                        final Vector<VideoChannel> channels = OnvifManager.get().getChannels(onvifIp, onvifPort, onvifLogin, onvifPassword);
                        if(channels==null){
                            return;
                        }
                        if(channels.isEmpty()){
                            return;
                        }
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                // Clearing again here means that if several button presses each
                                // deliver results, the last delivery replaces the earlier ones
                                // instead of appending to them.
                                onvifChannels.clear();
                                onvifCombo.removeAllItems();
                                onvifChannels.addAll(channels);
                                for(VideoChannel ch : onvifChannels){
                                    // Every fetched channel is tied to this server's id before
                                    // use, so a channel saved by panelToCfg carries its owner.
                                    ch.setServerId(CCTVFGEditor.this.server.getId());
                                    onvifCombo.addItem(ch.getParam2());
                                }
                                // Index 0 always exists here because empty results returned
                                // earlier. Selecting it fires the combo's item listener and so
                                // reports a change.
                                onvifCombo.setSelectedIndex(0);
                            }
                        });
                    }
                });

                t.start();
            }
        });
        onvifButton.setBounds(305, 30, 55, 20);
        onvifSettingsPanel.add(onvifButton);

        onvifSettingsPanel.setSize(360, 50);

        // Created after the button listener but before any click can run it, since the constructor
        // finishes first.
        onvifChannels = new Vector<VideoChannel>();

        // Rebuilds the layout from scratch: it detaches every optional component, subtracting its
        // height, then reattaches in a fixed order of guest-photo checkbox, size panel, video
        // panel and ONVIF panel.
        saveVideoCb.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // The isAncestorOf checks make removal idempotent, so height is reduced only for
                // components actually attached.
                if((CCTVFGEditor.this.server.getServerType()==CCTVServerType.ONVIF)&&(isAncestorOf(onvifSettingsPanel))){
                    remove(onvifSettingsPanel);
                    height-=onvifSettingsPanel.getHeight();
                }
                if(isAncestorOf(videoSettingsPanel)){
                    remove(videoSettingsPanel);
                    height-=videoSettingsPanel.getHeight();
                }
                if(isAncestorOf(sizeSettingsPanel)){
                    remove(sizeSettingsPanel);
                    height-=sizeSettingsPanel.getHeight();
                }
                if(isAncestorOf(setGuestPhotoCb)){
                    remove(setGuestPhotoCb);
                    height-=setGuestPhotoCb.getHeight();
                }
                // Example with video just selected, photo already selected and an ONVIF server:
                // 55+20+50+75+50 = 250 pixels.
                if(e.getStateChange()==ItemEvent.SELECTED){
                    if(savePhotoCb.isSelected()){
                        setGuestPhotoCb.setLocation(25, height);
                        add(setGuestPhotoCb);
                        height+=setGuestPhotoCb.getHeight();
                    }
                    sizeSettingsPanel.setLocation(5, height);
                    add(sizeSettingsPanel);
                    height+=sizeSettingsPanel.getHeight();
                    videoSettingsPanel.setLocation(5, height);
                    add(videoSettingsPanel);
                    height+=videoSettingsPanel.getHeight();
                    if(CCTVFGEditor.this.server.getServerType()==CCTVServerType.ONVIF){
                        System.out.println("onvifSettingsPanel=["+onvifSettingsPanel+"]");
                        onvifSettingsPanel.setLocation(5, height);
                        add(onvifSettingsPanel);
                        height+=onvifSettingsPanel.getHeight();
                    }
                }else if(e.getStateChange()==ItemEvent.DESELECTED)
                {
                    // With video off, the size and ONVIF panels remain only if photo saving is on.
                    // With both off, height returns to 55.
                    if(savePhotoCb.isSelected()){
                        setGuestPhotoCb.setLocation(25, height);
                        add(setGuestPhotoCb);
                        height+=setGuestPhotoCb.getHeight();
                        sizeSettingsPanel.setLocation(5, height);
                        add(sizeSettingsPanel);
                        height+=sizeSettingsPanel.getHeight();
                        if(CCTVFGEditor.this.server.getServerType()==CCTVServerType.ONVIF){
                            onvifSettingsPanel.setLocation(5, height);
                            add(onvifSettingsPanel);
                            height+=onvifSettingsPanel.getHeight();
                        }
                    }
                }
                // updateUI refreshes the look after components are added or removed, and the
                // change is then reported.
                CCTVFGEditor.this.setSize(370, height);
                updateUI();
                fireParamsChanged();
            }
        });

        savePhotoCb.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                // Same teardown as the video listener, so both listeners share the invariant that
                // height equals 55 plus the heights of attached components.
                if((CCTVFGEditor.this.server.getServerType()==CCTVServerType.ONVIF)&&(isAncestorOf(onvifSettingsPanel))){
                    remove(onvifSettingsPanel);
                    height-=onvifSettingsPanel.getHeight();
                }
                if(isAncestorOf(videoSettingsPanel)){
                    remove(videoSettingsPanel);
                    height-=videoSettingsPanel.getHeight();
                }
                if(isAncestorOf(sizeSettingsPanel)){
                    remove(sizeSettingsPanel);
                    height-=sizeSettingsPanel.getHeight();
                }
                if(isAncestorOf(setGuestPhotoCb)){
                    remove(setGuestPhotoCb);
                    height-=setGuestPhotoCb.getHeight();
                }
                // Example with photo just selected, video off and a non-ONVIF server: 55+20+50 =
                // 125 pixels.
                if(e.getStateChange()==ItemEvent.SELECTED){
                    setGuestPhotoCb.setLocation(25, height);
                    add(setGuestPhotoCb);
                    height+=setGuestPhotoCb.getHeight();
                    sizeSettingsPanel.setLocation(5, height);
                    add(sizeSettingsPanel);
                    height+=sizeSettingsPanel.getHeight();
                    if(saveVideoCb.isSelected()){

                        videoSettingsPanel.setLocation(5, height);
                        add(videoSettingsPanel);
                        height+=videoSettingsPanel.getHeight();
                    }
                    if(CCTVFGEditor.this.server.getServerType()==CCTVServerType.ONVIF){
                        onvifSettingsPanel.setLocation(5, height);
                        add(onvifSettingsPanel);
                        height+=onvifSettingsPanel.getHeight();
                    }
                }else if(e.getStateChange()==ItemEvent.DESELECTED)
                {
                    // With photo off, the guest-photo checkbox is not reattached. Example with
                    // video on and an ONVIF server: 55+50+75+50 = 230.
                    if(saveVideoCb.isSelected()){
                        sizeSettingsPanel.setLocation(5, height);
                        add(sizeSettingsPanel);
                        height+=sizeSettingsPanel.getHeight();
                        videoSettingsPanel.setLocation(5, height);
                        add(videoSettingsPanel);
                        height+=videoSettingsPanel.getHeight();
                        if(CCTVFGEditor.this.server.getServerType()==CCTVServerType.ONVIF){
                            onvifSettingsPanel.setLocation(5, height);
                            add(onvifSettingsPanel);
                            height+=onvifSettingsPanel.getHeight();
                        }
                    }
                }
                CCTVFGEditor.this.setSize(370, height);
                updateUI();
                fireParamsChanged();
            }
        });

        setGuestPhotoCb.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                fireParamsChanged();
            }
        });
    }
    
    public void cfgToPanel(CCTVServer server){
        // Loads only the flags that are on. With both off, nothing is changed, including the ONVIF
        // channel list.
        boolean grabVideo = server.isFgVideo(), grabPhoto = server.isFgPhoto();
        if(!grabVideo&&!grabPhoto){
            return;
        }
        if(grabVideo){
                int maxWidth = server.getFgMaxFrameWidth();
                int maxHeight = server.getFgMaxFrameHeight();
                int maxFps = server.getFgMaxFps();
                int preSeconds = server.getFgPreSeconds();
                int postSeconds = server.getFgPostSeconds();


                // Non-positive stored values show as empty fields, which the minimum-of-1
                // validators then reject.
                maxWidthField.setText(maxWidth>0?Integer.toString(maxWidth):"");
                maxHeightField.setText(maxHeight>0?Integer.toString(maxHeight):"");
                maxFpsField.setText(maxFps>0?Integer.toString(maxFps):"");

                preSecondsField.setText(preSeconds>0?Integer.toString(preSeconds):"");
                postSecondsField.setText(postSeconds>0?Integer.toString(postSeconds):"");
                // Fields are filled before the checkbox is selected. Selecting it fires the layout
                // listener only when the state actually changes.
                saveVideoCb.setSelected(true);
        }
        // Width and height are written again here, with the same values, so photo-only servers
        // also get their frame limits shown.
        if(grabPhoto){
            int maxWidth = server.getFgMaxFrameWidth();
            int maxHeight = server.getFgMaxFrameHeight();
            boolean setGuestPhoto = server.isFgSetGuestPhoto();
            maxWidthField.setText(maxWidth>0?Integer.toString(maxWidth):"");
            maxHeightField.setText(maxHeight>0?Integer.toString(maxHeight):"");
            savePhotoCb.setSelected(true);
            setGuestPhotoCb.setSelected(setGuestPhoto);
        }
        // The stored channel becomes the first entry in both the list and the combo, keeping index
        // 0 mapped to it until the button fetches fresh channels.
        if(server.getServerType()==CCTVServerType.ONVIF){
            VideoChannel channel = server.getFgOnvifChannel();
            onvifChannels.add(channel);
            onvifCombo.addItem(channel.getParam2());
        }
    }

    /**
     * ONVIF handling runs first. A null stream URI returns before any flag or number below is
     * written to the server.
     */
    public void panelToCfg(CCTVServer server){
        if(server.getServerType()==CCTVServerType.ONVIF){
            if(isAncestorOf(onvifSettingsPanel)){
                // An index of -1 means nothing is selected, so the stored URL and channel stay as
                // they were.
                int selectedIndex = onvifCombo.getSelectedIndex();
                if(selectedIndex!=-1){
                    VideoChannel channel = onvifChannels.elementAt(selectedIndex);
                    System.out.println(getClass().getName() + ". panelToCfg(). channel=["+"server id = "+channel.getServerId() +". param 1 = ["+channel.getParam1()+"]. param 2 = ["+channel.getParam2()+"]. param 3 = ["+channel.getParam3()+"]. param 4 = ["+channel.getParam4()+ "]. "+channel.toString()+"]");
                    // The stream URI is requested only when the chosen channel differs from the
                    // stored one, so re-saving an unchanged channel makes no getStreamUri call.
                    if(!channel.equals(server.getFgOnvifChannel())){
                        String url = OnvifManager.get().getStreamUri(onvifIp, onvifPort, onvifLogin, onvifPassword, channel);
                        System.out.println(getClass().getName() + ". panelToCfg(). url=["+url+"]");
                        if(url==null){
                            return;
                        }
                        server.setUrl(url);
                        server.setFgOnvifChannel(channel);
                    }
                }
            }else{
                // The ONVIF panel is detached only when neither save mode is on, so the stream URL
                // and the channel's first three params are blanked.
                server.setUrl("");
                server.getFgOnvifChannel().setParam1("");
                server.getFgOnvifChannel().setParam2("");
                server.getFgOnvifChannel().setParam3("");
            }
        }
        if(saveVideoCb.isSelected()){
            server.setFgVideo(true);
        }else{
            server.setFgVideo(false);
        }
        if(savePhotoCb.isSelected()){
            server.setFgPhoto(true);
        }else{
            server.setFgPhoto(false);
        }
        // Guest-photo is stored as true only when its checkbox is both attached, meaning photo
        // saving is on, and selected.
        if(isAncestorOf(setGuestPhotoCb)){
            server.setFgSetGuestPhoto(setGuestPhotoCb.isSelected());
        }else{
            server.setFgSetGuestPhoto(false);
        }
        // Integer.parseInt throws NumberFormatException on empty or non-numeric text. Detached
        // panels store 0 instead, which cfgToPanel later shows as empty fields.
        if(isAncestorOf(videoSettingsPanel)){
            server.setFgMaxFps(Integer.parseInt(maxFpsField.getText()));
            server.setFgPreSeconds(Integer.parseInt(preSecondsField.getText()));
            server.setFgPostSeconds(Integer.parseInt(postSecondsField.getText()));
        }else{
            server.setFgMaxFps(0);
            server.setFgPreSeconds(0);
            server.setFgPostSeconds(0);
        }
        if(isAncestorOf(sizeSettingsPanel)){
            server.setFgMaxFrameWidth(Integer.parseInt(maxWidthField.getText()));
            server.setFgMaxFrameHeight(Integer.parseInt(maxHeightField.getText()));
        }else{
            server.setFgMaxFrameWidth(0);
            server.setFgMaxFrameHeight(0);
        }
    }

    public boolean validatePanel(){
        // The &= operator evaluates every validator instead of stopping at the first failure, so
        // all visible fields are checked. Only attached panels take part.
        boolean result = true;
        if(isAncestorOf(videoSettingsPanel)){
            result&=maxFpsFieldValidator.validate();
            result&=preSecondsFieldValidator.validate();
            result&=postSecondsFieldValidator.validate();
        }
        if(isAncestorOf(sizeSettingsPanel)){
            result&=maxWidthFieldValidator.validate();
            result&=maxHeightFieldValidator.validate();
        }
        if((server.getServerType()==CCTVServerType.ONVIF)&&(isAncestorOf(onvifSettingsPanel))){
            result&=OnvifComboValidator.validate();
        }
        return result;
    }
}
