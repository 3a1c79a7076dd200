package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.GlobalsListener;
import com.zennenia.tc.docrecog.DocType;
import com.zennenia.tc.misc.algont.AlgontClient;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.tools.Base64;
import com.zennenia.tc.users.ActiveUser;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class MiscAlgontPassesTabPanel extends JPanel implements ServerAsyncListener, ServerConnectionStateListener, GlobalsListener {

    private MiscAlgontPassesTablePanel passesTablePanel;
    private MiscAlgontMediaPanel mediaPanel;
    private MiscAlgontRelatedEmpsTable relatedEmpsTable;
    private MiscAlgontRelatedEmpInfoPanel relatedEmpInfoPanel;
    private MiscAlgontPass pass = null;
    private AlgontClient ac = null;
    private int checkpointID = 0;
    private volatile boolean etalonBeingAdded = false;

    public enum EMP_TYPE {
        EMPLOYEE,
        GUEST,
        APPLICATION;

        @Override
        public String toString() {
            return Common.getStr("MiscAlgontRelatedEmp.EMP_TYPE." + name());
        }
    }

    private class MiscAlgontPassActionsPanel extends JPanel {

        private JTextField tfLpr;
        private JTextField tfPassState;
        private JButton changeLprButton;
        private JButton setCommentaryButton;
        private JButton detainPassButton;
        private JButton confirmCheckButton;
        private JButton manualFinishButton;

        /**
         * Enables each action for the current pass state. A null pass or null state disables
         * everything. The detain button is touched only when checkpointID is 1.
         */
        public void updateData(MiscAlgontPass pass) {
            if (pass != null) {
                tfLpr.setText(pass.getLpr());
                tfPassState.setText(pass.getState() == null
                        ? ""
                        : pass.getState().toString());
                tfPassState.setCaretPosition(0);

                MiscAlgontPass.PASS_STATE state = pass.getState();
                if (state == null
                        || state == MiscAlgontPass.PASS_STATE.S_FINISHED
                        || state == MiscAlgontPass.PASS_STATE.G_FINISHED) {
                    changeLprButton.setEnabled(false);
                    setCommentaryButton.setEnabled(false);
                    if (checkpointID == 1) {
                        detainPassButton.setEnabled(false);
                    }
                    confirmCheckButton.setEnabled(false);
                    manualFinishButton.setEnabled(false);
                } else if (state == MiscAlgontPass.PASS_STATE.S_BEFORE_UNDERSIDE_SCANNER
                        || state == MiscAlgontPass.PASS_STATE.S_ON_UNDERSIDE_SCANNER
                        || state == MiscAlgontPass.PASS_STATE.S_EXIT_UNDERSIDE_SCANNER
                        || state == MiscAlgontPass.PASS_STATE.G_ON_UNDERSIDE_SCANNER
                        || state == MiscAlgontPass.PASS_STATE.G_EXIT_UNDERSIDE_SCANNER) {
                    if (state == MiscAlgontPass.PASS_STATE.S_EXIT_UNDERSIDE_SCANNER
                            || state == MiscAlgontPass.PASS_STATE.G_EXIT_UNDERSIDE_SCANNER) {
                        confirmCheckButton.setEnabled(true);
                    } else {
                        confirmCheckButton.setEnabled(false);
                    }
                    changeLprButton.setEnabled(true);
                    if (checkpointID == 1) {
                        detainPassButton.setEnabled(true);
                    }
                    setCommentaryButton.setEnabled(true);
                    manualFinishButton.setEnabled(true);
                } else if (state == MiscAlgontPass.PASS_STATE.S_BEFORE_INSPECTION_AREA) {
                    changeLprButton.setEnabled(true);
                    setCommentaryButton.setEnabled(true);
                    manualFinishButton.setEnabled(true);
                    confirmCheckButton.setEnabled(false);
                    if (checkpointID == 1) {
                        detainPassButton.setEnabled(false);
                    }
                } else if (state == MiscAlgontPass.PASS_STATE.S_CHECK_BAD) {
                    changeLprButton.setEnabled(true);
                    setCommentaryButton.setEnabled(true);
                    manualFinishButton.setEnabled(true);
                    confirmCheckButton.setEnabled(true);
                    if (checkpointID == 1) {
                        detainPassButton.setEnabled(false);
                    }
                } else {
                    changeLprButton.setEnabled(false);
                    confirmCheckButton.setEnabled(false);
                    if (checkpointID == 1) {
                        detainPassButton.setEnabled(false);
                    }
                    setCommentaryButton.setEnabled(true);
                    manualFinishButton.setEnabled(true);
                }
            } else {
                tfLpr.setText(null);
                tfPassState.setText(null);
                changeLprButton.setEnabled(false);
                setCommentaryButton.setEnabled(false);
                if (checkpointID == 1) {
                    detainPassButton.setEnabled(false);
                }
                confirmCheckButton.setEnabled(false);
                manualFinishButton.setEnabled(false);
            }
        }

        /**
         * Each action first checks the server connection. If it is down, the pass data is reset
         * and the operator is told, so no request goes out against stale data.
         */
        private void onChangeLprButtonClicked() {
            if (!Server.get().isConnected()) {
                MiscAlgontPassesTabPanel.this.resetPassData();
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                return;
            }
            ChangeLprDialog cld = new ChangeLprDialog();
            cld.setVisible(true);
        }

        private class ChangeLprDialog extends TCDialog {

            public final float FONT_SIZE = 14.0f;

            EditorValidator validator;

            private JLabel licensePlateLabel;
            private JTextField licensePlateTextField;
            private JButton okButton;
            private JButton cancelButton;

            public ChangeLprDialog() {
                super(MainWindow.get(), Common.getStr("MiscAlgontPasses.ChangeLprDialog.Title"));

                GridLayout layout = new GridLayout(2, 2);
                setLayout(layout);
                setResizable(false);

                licensePlateLabel = new JLabel(Common.getStr("MiscAlgontPasses.ChangeLprDialog.LicensePlateLabel.Text"));
                okButton = new JButton(Common.getStr("MiscAlgontPasses.ChangeLprDialog.OkButton"));
                cancelButton = new JButton(Common.getStr("MiscAlgontPasses.ChangeLprDialog.CancelButton"));

                licensePlateLabel.setHorizontalAlignment(SwingConstants.RIGHT);
                licensePlateLabel.setVerticalAlignment(SwingConstants.CENTER);

                ActionListener okButtonListener = (ActionEvent e) -> {
                    onOkButtonClicked();
                };
                okButton.addActionListener(okButtonListener);
                // KeyEvent code 10 is Enter, and condition 2 is WHEN_IN_FOCUSED_WINDOW, so Enter
                // presses OK from anywhere in the dialog.
                okButton.registerKeyboardAction(okButtonListener, KeyStroke.getKeyStroke(10, 0, false), 2);
                // OK stays disabled until the validator accepts the text.
                okButton.setEnabled(false);
                cancelButton.addActionListener((ActionEvent e) -> {
                    onCancelButtonClicked();
                });

                licensePlateTextField = new JTextField();
                licensePlateTextField.addKeyListener(new KeyListener() {
                    @Override
                    public void keyTyped(KeyEvent e) {
                        // Typed input stops at 17 characters. Pasted text is not limited by this
                        // listener.
                        if (licensePlateTextField.getText().length() == 17) {
                            e.consume();
                        }
                    }

                    @Override
                    public void keyPressed(KeyEvent e) {
                    }

                    @Override
                    public void keyReleased(KeyEvent e) {
                    }
                });

                // The validator is assigned after this listener is added. That is fine, because no
                // document event fires before it is set.
                licensePlateTextField.getDocument().addDocumentListener(new DocumentListener() {
                    @Override
                    public void insertUpdate(DocumentEvent e) {
                        okButton.setEnabled(validator.validate());
                    }

                    @Override
                    public void removeUpdate(DocumentEvent e) {
                        okButton.setEnabled(validator.validate());
                    }

                    @Override
                    public void changedUpdate(DocumentEvent e) {
                        okButton.setEnabled(validator.validate());
                    }
                });

                add(licensePlateLabel);
                add(licensePlateTextField);
                add(okButton);
                add(cancelButton);

                validator = new EditorValidator();
                validator.bindTo(licensePlateTextField);

                setSize(400, 100);
                center();

                licensePlateLabel.setFont(licensePlateLabel.getFont().deriveFont(FONT_SIZE));
                licensePlateTextField.setFont(licensePlateTextField.getFont().deriveFont(FONT_SIZE));
                okButton.setFont(okButton.getFont().deriveFont(FONT_SIZE));
                cancelButton.setFont(cancelButton.getFont().deriveFont(FONT_SIZE));
            }

            private void onOkButtonClicked() {
                // Single quotes are doubled before the plate is sent.
                String lpr = licensePlateTextField.getText().replaceAll("'", "''");

                try {
                    Message request = new Message();
                    // Request 257 with sub-code 4 changes the plate of the selected pass. Replies
                    // carrying any other code are ignored and the dialog stays open.
                    request.putRequestHeader(257);
                    request.putInt(4);
                    request.putInt(passesTablePanel.getSelectedPassId());
                    request.putStr(lpr);

                    Server.get().sendRequest(request, 1000, new ServerReplyListener() {
                        @Override
                        public void onReplyReceived(Message xMessage) {
                            try {
                                int code = xMessage.extractInt();
                                if (code != 4) {
                                    return;
                                }
                                int type = xMessage.extractInt();
                                // Type 1 is success and reloads without resetting the selection.
                                // Types 2 to 4 are reported as distinct errors. The dialog is
                                // disposed after any matching reply, even if parsing failed.
                                if (type == 1) {
                                    SwingUtilities.invokeLater(() -> {
                                        MiscAlgontPassesTabPanel.this.reloadAll(false);
                                    });
                                    Common.info(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ChangeLprDialog.Success.Text"));
                                } else if (type == 2) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ChangeLprDialog.Warning1.Text"));
                                } else if (type == 3) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ChangeLprDialog.Warning2.Text"));
                                } else if (type == 4) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ChangeLprDialog.Warning3.Text"));
                                }
                            } catch (Message.EndOfBufferException ex) {
                                Common.logException(ex);
                            }
                            ChangeLprDialog.this.dispose();
                        }

                        @Override
                        public void onReplyTimedout() {
                            SwingUtilities.invokeLater(() -> {
                                MiscAlgontPassesTabPanel.this.reloadAll(false);
                            });
                        }
                    });
                } catch (Message.EndOfBufferException ex) {
                    Common.logException(ex);
                }
            }

            private void onCancelButtonClicked() {
                this.dispose();
            }

        }

        private void onSetCommentaryButtonClicked() {
            if (!Server.get().isConnected()) {
                MiscAlgontPassesTabPanel.this.resetPassData();
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                return;
            }
            SetCommentaryDialog scd = new SetCommentaryDialog();
            scd.setVisible(true);
        }

        private void onDetainPassButtonClicked() {
            if (!Server.get().isConnected()) {
                MiscAlgontPassesTabPanel.this.resetPassData();
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                return;
            }

            int passId = passesTablePanel.getSelectedPassId();
            // A negative id means no row is selected, so nothing is sent.
            if (passId >= 0) {
                try {
                    Message message = new Message();
                    // Detaining is fire-and-forget: async message 256, sub-code 6, with the pass
                    // id and the operator id. No reply is awaited.
                    message.putAsyncHeader(256);
                    message.putInt(6);
                    message.putInt(passId);
                    int operatorId = ActiveUser.getId();
                    message.putInt(operatorId);
                    Server.get().sendAsync(message);
                    UserLog.log(Common.getStr("UserLog.MiscAlgontPassesTab.PassDetained", passId));
                } catch (Message.EndOfBufferException ex) {
                    Common.logException(ex);
                }
            }
        }

        private void onConfirmCheckButtonClicked() {
            if (!Server.get().isConnected()) {
                MiscAlgontPassesTabPanel.this.resetPassData();
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                return;
            }

            // Confirmation needs at least one related person in the table; with an empty table
            // nothing is sent.
            if (relatedEmpsTable.relatedEmpsTableModel.getRowCount() == 0) {
                Common.error(MainWindow.get(), Common.getStr("MiscAlgontPasses.Error.NoRelatedEmpSet.Text"));
                return;
            }

            try {
                Message request = new Message();
                request.putRequestHeader(257);
                request.putInt(2);
                request.putInt(pass.getPassID());
                request.putInt(ActiveUser.getId());
                // Guests and applications have no employee id, so -1 is sent in its place,
                // followed by the document type, an empty string, the name, two fields split from
                // the additional info, and the commentary. Employees send only their id.
                if (relatedEmpsTable.getSelectedEmpType() != MiscAlgontPassesTabPanel.EMP_TYPE.EMPLOYEE) {
                    request.putInt(-1);
                    String docTypeName = ((DocType) relatedEmpInfoPanel.docTypesComboBox.getSelectedItem()).name();
                    // valueOf throws IllegalArgumentException if the name is not a DocType
                    // constant, so an unknown type stops the request before it is sent.
                    DocType.valueOf(docTypeName);
                    request.putStr(docTypeName);
                    request.putStr("");
                    String name = relatedEmpInfoPanel.tfName.getText().trim();
                    request.putStr(name);
                    String[] split;
                    String additionalInfo = relatedEmpInfoPanel.tfAdditionalInfo2.getText().trim();
                    // The first space-separated token goes into the first field and the rest are
                    // joined without spaces. For example, "AB 12 34" is sent as "AB" and "1234",
                    // and "XY" alone is sent as "" and "XY". split never returns an empty array
                    // for this input, so the last branch only keeps the two-field layout complete.
                    split = additionalInfo.split(" ");
                    if (split.length >= 2) {
                        request.putStr(split[0]);
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i < split.length; i++) {
                            sb.append(split[i]);
                        }
                        request.putStr(sb.toString());
                    } else if (split.length == 1) {
                        request.putStr("");
                        request.putStr(split[0]);
                    } else {
                        request.putStr("");
                        request.putStr("");
                    }
                    String comment = relatedEmpInfoPanel.taCommentary.getText().trim();
                    request.putStr(comment);
                } else {
                    request.putInt(relatedEmpsTable.getSelectedEmpId());
                }
                // A second id field follows: the selected id for employees and guests, and 0 for
                // applications.
                if (relatedEmpsTable.getSelectedEmpType() != MiscAlgontPassesTabPanel.EMP_TYPE.APPLICATION) {
                    request.putInt(relatedEmpsTable.getSelectedEmpId());
                } else {
                    request.putInt(0);
                }
                Server.get().sendRequest(request, 1000, new ServerReplyListener() {
                    @Override
                    public void onReplyReceived(Message xMessage) {
                        try {
                            int code = xMessage.extractInt();
                            if (code == 2) {
                                // A type 1 reply means the check was confirmed; when the pass has
                                // an underside image and no etalons are shown yet, that image is
                                // stored as the first etalon for the plate before the tables
                                // reload.
                                int type = xMessage.extractInt();
                                if (type == 1) {
                                    if (mediaPanel.etalonsListPanel.isEmpty() && pass.getUndersideImage() != null) {
                                        final int passId = pass.getPassID();
                                        // The etalon upload runs on its own thread so the blocking
                                        // AlgontClient calls never stall the reply callback or the
                                        // Swing thread.
                                        Thread thread = new Thread(() -> {
                                            // etalonBeingAdded serialises uploads: a second
                                            // confirmation waits here, polling every 100 ms, until
                                            // the previous upload clears the flag. The check and
                                            // the set below are separate steps, so two waiting
                                            // threads can both pass.
                                            while (etalonBeingAdded) {
                                                try {
                                                    Thread.sleep(100);
                                                } catch (InterruptedException ex) {
                                                    //не обрабатывается
                                                }
                                            }
                                            etalonBeingAdded = true;
                                            // The image is read again from the field, because the
                                            // operator may have selected another pass since the
                                            // reply arrived.
                                            byte[] undersideImage = pass.getUndersideImage();
                                            if (undersideImage != null) {
                                                undersideImage = Base64.encodeToByte(undersideImage, false);
                                                try {
                                                    ac.addNewEtalonForLpr(pass.getLpr(), undersideImage);
                                                    // The etalon list is refreshed only while the same
                                                    // pass is still selected; otherwise the icons would
                                                    // be attached to a different pass.
                                                    if (passId == pass.getPassID()) {

                                                        ArrayList<MiscAlgontPass.EtalonIcon> etalonsIcons
                                                                = ac.getEtalonsIconsForLpr(pass.getLpr());
                                                        SwingUtilities.invokeLater(() -> {

                                                            pass.setEtalonsIconsList(etalonsIcons);

                                                            mediaPanel.updateEtalonsList(etalonsIcons);
                                                            mediaPanel.updateImageLabels(null, pass.getUndersideImage());
                                                            Common.info(MainWindow.get(), Common.getStr(
                                                                    "MiscAlgontPasses.MediaPanel.AddNewCarEtalon.Info.Text"));

                                                        });
                                                    }
                                                } catch (TimeoutException ex) {
                                                    //не обрабатывается
                                                }
                                            }
                                            // The flag is cleared on every path, including a
                                            // TimeoutException or a missing image, so later
                                            // uploads are not blocked forever.
                                            etalonBeingAdded = false;
                                        });
                                        thread.start();
                                    }
                                } else if (type == 0) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ConfirmCheckReply.Error1.Text"));
                                } else if (type == 2) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ConfirmCheckReply.Error0.Text"));
                                } else if (type == 3) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ConfirmCheckReply.Error2.Text"));
                                    return;
                                }
                                // Every type except 3 leads to a reload, including the unknown
                                // ones. Type 3 returns first and leaves the view as it is.
                                SwingUtilities.invokeLater(() -> {
                                    MiscAlgontPassesTabPanel.this.reloadAll(true);
                                });
                            }
                        } catch (Message.EndOfBufferException ex) {
                            Common.logException(ex);
                        }
                    }

                    @Override
                    public void onReplyTimedout() {
                        SwingUtilities.invokeLater(() -> {
                            MiscAlgontPassesTabPanel.this.reloadAll(true);
                        });
                    }
                });
                // The log entry is written as soon as the request is sent, not when the server
                // accepts it.
                UserLog.log(Common.getStr("UserLog.MiscAlgontPassesTab.StaffPassConfirmed", pass.getPassID()));
            } catch (Message.EndOfBufferException ex) {
                Common.logException(ex);
            }
        }

        private void onManualFinishButtonClicked() {
            if (!Server.get().isConnected()) {
                MiscAlgontPassesTabPanel.this.resetPassData();
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                return;
            }
            ManualFinishDialog mfd = new ManualFinishDialog();
            mfd.setVisible(true);
        }

        /**
         * Guest confirmation sends request 257 with sub-code 3 and just the pass and operator ids.
         * Only replies with code 3 are handled. Types 1 and 2 reload with a reset, while types 0
         * and 3 only show an error.
         */
        private void onGuestPassConfirmCheckButtonClicked() {
            if (!Server.get().isConnected()) {
                MiscAlgontPassesTabPanel.this.resetPassData();
                Common.info(MainWindow.get(), Common.getStr("Common.noSphinxd"));
                return;
            }
            try {
                Message request = new Message();
                request.putRequestHeader(257);
                request.putInt(3);
                request.putInt(pass.getPassID());
                request.putInt(ActiveUser.getId());
                Server.get().sendRequest(request, 1000, new ServerReplyListener() {
                    @Override
                    public void onReplyReceived(Message xMessage) {
                        try {
                            int code = xMessage.extractInt();
                            if (code == 3) {
                                int type = xMessage.extractInt();
                                if (type == 1) {
                                    SwingUtilities.invokeLater(() -> {
                                        MiscAlgontPassesTabPanel.this.reloadAll(true);
                                    });

                                } else if (type == 0) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.GuestPassConfirm.Warning1.Text"));
                                } else if (type == 2) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.ConfirmCheckReply.Error0.Text"));
                                    SwingUtilities.invokeLater(() -> {
                                        MiscAlgontPassesTabPanel.this.reloadAll(true);
                                    });
                                } else if (type == 3) {
                                    Common.error(MainWindow.get(), Common.getStr(
                                            "MiscAlgontPasses.GuestPassConfirm.Warning2.Text"));
                                }
                            }
                        } catch (Message.EndOfBufferException ex) {
                            Common.logException(ex);
                        }
                    }

                    @Override
                    public void onReplyTimedout() {
                        SwingUtilities.invokeLater(() -> {
                            MiscAlgontPassesTabPanel.this.reloadAll(true);
                        });
                    }
                });
                UserLog.log(Common.getStr("UserLog.MiscAlgontPassesTab.GuestPassConfirmed", pass.getPassID()));
            } catch (Message.EndOfBufferException ex) {
                Common.logException(ex);
            }
        }
    }
}
