/*
 * Swing dialog that edits MySQL binary-log settings by rewriting two files. The MySQL defaults
 * file always includes sphinx.ini and includes binlog.ini only when binlog is enabled. binlog.ini
 * itself holds server-id, log_bin and expire_logs_days. Construction reads both files into four
 * cached fields and copies them into the controls. OK validates, compares the controls with the
 * cached values, asks for confirmation and creates a Result, but nothing is written until the
 * caller calls Result.save. execute can reuse the dialog held by an earlier Result.
 */
package com.zennenia.tc.adminui.dbconfig;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.adminui.servicecntl.ServiceCommon;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.validation.IntValueTextFieldValidator;
import com.zennenia.tc.tools.validation.RegexTextFieldValidator;

import java.awt.Container;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class BinlogConfigDialog extends TCDialog {

    private final JPanel configContainer = new JPanel();
    private final JCheckBox binlogEnabledCheck = new JCheckBox();
    private final JLabel binlogServerIdLabel = new JLabel();
    private final JTextField binlogServerIdField = new TextFieldWithContextMenu();
    private final JLabel binlogFileNameLabel = new JLabel();
    private final JTextField binlogFileNameField = new TextFieldWithContextMenu();
    private final JLabel binlogExpireLabel = new JLabel();
    private final JTextField binlogExpireField = new TextFieldWithContextMenu();
    public final JPanel buttonContainer = new JPanel();
    private final JButton okButton = new JButton();
    private final JButton cancelButton = new JButton();
    private final IntValueTextFieldValidator serverIdValidator = new IntValueTextFieldValidator();
    private final IntValueTextFieldValidator expireLogsDaysValidator = new IntValueTextFieldValidator();
    /**
     * Accepts an optional leading slash and then one or more segments of letters, digits, '-', '_'
     * or '.', separated by single slashes. For example, "mysql-bin" and "/logs/mysql-bin" pass,
     * while "a//b" or a name with a space fails.
     */
    private final RegexTextFieldValidator fileNameValidator = new RegexTextFieldValidator("/?[-_.A-Za-z0-9]+(/[-_.A-Za-z0-9]+)*");
    private final String iniFileName = ServiceCommon.getMysqlDefaultsFile();
    /**
     * This path is written into the defaults file's include line and is also the exact text
     * searched for there to detect whether binlog is on.
     */
    private final String binlogIniFileName = Common.getRootPath() + "/server/mysqld/bin/binlog.ini";
    private boolean binlogEnabled = false;
    /**
     * These defaults stay in place when binlog.ini is missing or lacks a key. Afterwards the
     * fields hold the last accepted values, which Cancel restores and OK compares against.
     */
    private String serverId = "223344";
    private String expireLogsDays = "10";
    private String binlogFileName = "mysql-bin";
    /**
     * Null until the first confirmed OK. It is never cleared, so a reused dialog keeps returning
     * the same Result even when closed with Cancel.
     */
    private @Nullable Result result;

    /**
     * Handle returned to the caller. save writes the files from the dialog's current control
     * contents, not from the cached fields, and getDialog lets execute show the same dialog again.
     */
    public class Result {
        private BinlogConfigDialog getDialog() {
            return BinlogConfigDialog.this;
        }

        public void save() {
            writeIniFiles();
        }
    }

    private BinlogConfigDialog(JDialog owner) {
        super(owner, "");
        initLayout();
        initListeners();
        initLocale();
        initValidators();
        // Validators are bound before the fields get their text. updateVisibility runs last
        // because setting the checkbox to false, its starting state, fires no change event.
        readIniFiles();
        updateVisibility();
    }

    private void initLayout() {
        Container contentPane = getContentPane();
        contentPane.setLayout(new MigLayout("flowy", "[fill]", null));
        // Two columns: labels are right-aligned in a shared size group, and the field column grows
        // to fill.
        configContainer.setLayout(new MigLayout("wrap 2", "[sizegroup label, right][0, grow, fill]", null));
        contentPane.add(configContainer, "dock center");
        binlogEnabledCheck.setSelected(false);
        configContainer.add(binlogEnabledCheck, "spanx 2, alignx left, growx 0");
        configContainer.add(binlogServerIdLabel);
        configContainer.add(binlogServerIdField);
        configContainer.add(binlogFileNameLabel);
        configContainer.add(binlogFileNameField);
        configContainer.add(binlogExpireLabel);
        configContainer.add(binlogExpireField);
        buttonContainer.setLayout(new MigLayout("alignx center"));
        contentPane.add(buttonContainer, "south");
        buttonContainer.add(okButton);
        buttonContainer.add(cancelButton);
        setSize(500, 200);
        center();
    }

    private void initListeners() {
        binlogEnabledCheck.addChangeListener(e -> updateVisibility());
        okButton.addActionListener(e -> onOkClick());
        cancelButton.addActionListener(e -> onCancelClick());
    }

    private void initLocale() {
        setTitle(Common.getStr("BinlogConfigDialog.Title"));
        binlogEnabledCheck.setText(Common.getStr("BinlogConfigDialog.Binlog.Enable"));
        binlogServerIdLabel.setText(Common.getStr("BinlogConfigDialog.Binlog.ServerId"));
        binlogFileNameLabel.setText(Common.getStr("BinlogConfigDialog.Binlog.FileName"));
        binlogExpireLabel.setText(Common.getStr("BinlogConfigDialog.Binlog.Expire"));
        okButton.setText(Common.getStr("Common.ok"));
        cancelButton.setText(Common.getStr("Common.cancel"));
    }

    private void initValidators() {
        serverIdValidator.setMin(1L);
        serverIdValidator.setMax(999999L);
        serverIdValidator.bindTo(binlogServerIdField);
        fileNameValidator.bindTo(binlogFileNameField);
        expireLogsDaysValidator.setMin(1L);
        expireLogsDaysValidator.setMax(365L);
        expireLogsDaysValidator.bindTo(binlogExpireField);
    }

    private void readIniFiles() {
        // windows-1251 is used when the JVM supports it, otherwise US-ASCII. writeIniFiles makes
        // the same choice.
        Charset charset = StandardCharsets.US_ASCII;
        try {
            charset = Charset.forName("windows-1251");
        } catch (UnsupportedCharsetException ignore) {
            // do nothing
        }
        try {
            List<String> lines = Files.readAllLines(Paths.get(iniFileName), charset);
            for (String line : lines) {
                // Any line containing the path counts, whatever else is on it, for example
                // "!include <root>/server/mysqld/bin/binlog.ini". A missing or unreadable defaults
                // file leaves binlog off.
                if (line.contains(binlogIniFileName)) {
                    binlogEnabled = true;
                }
            }
        } catch (IOException ignore) {
            // do nothing
        }
        try {
            List<String> lines = Files.readAllLines(Paths.get(binlogIniFileName), charset);
            for (String line : lines) {
                // matches must cover the whole line, so spaces around '=' or trailing text prevent
                // a match. Either '-' or '_' is accepted, so "server_id=42" sets serverId to "42".
                if (line.matches("server[-_]id=\\d+")) {
                    serverId = line.split("=")[1];
                } else if (line.matches("expire[-_]logs[-_]days=\\d+")) {
                    expireLogsDays = line.split("=")[1];
                } else if (line.matches("log[-_]bin=.+")) {
                    // Only the text between the first and second '=' is kept, so "log_bin=a=b"
                    // yields "a".
                    binlogFileName = line.split("=")[1];
                }
            }
        } catch (IOException ignore) {
            // do nothing
        }
        // Runs even if both reads failed, so the controls then show the built-in defaults.
        setInitValues();
    }

    private void updateVisibility() {
        boolean enabled = binlogEnabledCheck.isSelected();
        // Fields are only disabled, not cleared, so their text survives toggling the checkbox.
        binlogServerIdField.setEnabled(enabled);
        binlogExpireField.setEnabled(enabled);
        binlogFileNameField.setEnabled(enabled);
    }

    private void setInitValues() {
        binlogEnabledCheck.setSelected(binlogEnabled);
        binlogServerIdField.setText(serverId);
        binlogExpireField.setText(expireLogsDays);
        binlogFileNameField.setText(binlogFileName);
    }

    /**
     * Makes the current control text the new baseline, so Cancel and the no-change check on a
     * reused dialog refer to what was last accepted.
     */
    private void updateInitValues() {
        binlogEnabled = binlogEnabledCheck.isSelected();
        serverId = binlogServerIdField.getText();
        expireLogsDays = binlogExpireField.getText();
        binlogFileName = binlogFileNameField.getText();
    }

    private void writeIniFiles() {
        Charset charset = StandardCharsets.US_ASCII;
        try {
            charset = Charset.forName("windows-1251");
        } catch (UnsupportedCharsetException ignore) {
            // do nothing
        }
        try {
            // Files.write truncates, so the defaults file ends up with only these one or two
            // include lines.
            List<String> lines = new ArrayList<>();
            lines.add("!include " + Common.getRootPath() + "/server/mysqld/bin/sphinx.ini");
            if (binlogEnabledCheck.isSelected()) {
                lines.add("!include " + binlogIniFileName);
            }
            Files.write(Paths.get(iniFileName), lines, charset);
        } catch (IOException ex) {
            Common.fatalError(this, String.format(Common.getStr("BinlogConfigDialog.FailedToWriteFile"), iniFileName));
        }
        // When binlog is off, binlog.ini is left untouched and merely dropped from the includes,
        // so its old values are read back on a later opening.
        if (binlogEnabledCheck.isSelected()) {
            try {
                List<String> lines = new ArrayList<>();
                lines.add("[Sphinx database server]");
                lines.add("server-id=" + binlogServerIdField.getText());
                lines.add("log_bin=" + binlogFileNameField.getText());
                // Format and row image are fixed values and have no controls.
                lines.add("binlog_format=ROW");
                lines.add("binlog_row_image=FULL");
                lines.add("expire_logs_days=" + binlogExpireField.getText());
                Files.write(Paths.get(binlogIniFileName), lines, charset);
            } catch (IOException ex) {
                Common.fatalError(this, String.format(Common.getStr("BinlogConfigDialog.FailedToWriteFile"), binlogIniFileName));
            }
        }
    }

    private void onCancelClick() {
        // Puts the cached values back into the controls so the next showing starts from them;
        // result is not touched.
        setInitValues();
        setVisible(false);
    }

    private void onOkClick() {
        // Validation is only enforced when binlog is enabled, because the disabled fields are not
        // written in that case.
        if (binlogEnabledCheck.isSelected() && (!serverIdValidator.validate() || !expireLogsDaysValidator.validate() || !fileNameValidator.validate())) {
            Common.info(this, Common.getStr("BinlogConfigDialog.FixInvalidValues"));
            return;
        }
        // Nothing differs from the baseline, so the dialog closes without asking. On a first
        // showing result stays null and execute returns null.
        if (binlogEnabledCheck.isSelected() == binlogEnabled && serverId.equals(binlogServerIdField.getText()) && expireLogsDays.equals(binlogExpireField.getText()) && binlogFileName.equals(binlogFileNameField.getText())) {
            setVisible(false);
            return;
        }
        // Declining leaves the dialog open for further edits.
        if (!Common.askConfirm(this, Common.getStr("BinlogConfigDialog.ConfirmChanges"))) {
            return;
        }

        if (result == null) {
            result = new Result();
        }
        setVisible(false);
    }

    /**
     * Returns d.result as read after setVisible(true), which is null unless a confirmed OK has
     * happened on this dialog at some point.
     */
    public static @Nullable Result execute(JDialog owner, @Nullable Result previous) {
        BinlogConfigDialog d;
        if (previous == null) {
            d = new BinlogConfigDialog(owner);
        } else {
            // The earlier dialog keeps its control state. updateInitValues turns that state into
            // the baseline before it is shown again.
            d = previous.getDialog();
            d.updateInitValues();
        }

        d.setVisible(true);

        return d.result;
    }
}
