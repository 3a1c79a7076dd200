/*
 * Lets the user add one Biosmart Quasar face template for an employee by turning that employee's
 * stored photo into a template. A button click checks the database for existing templates of this
 * type and reads the photo over a pooled SQL connection. It then passes the photo to
 * BioSmartFaceSdk and appends the result as a new BiometricTemplate to the inherited data list
 * before notifying listeners. setEmployeeId has to be called before the click, and setEnabled and
 * setDataImplementation re-evaluate whether the button can be used.
 */
package com.zennenia.tc.Integration.BiosmartQuasar.personal.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.OsType;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplatesProvider;
import com.zennenia.tc.personaltab.BiometricPersonalEditor;
import com.zennenia.tc.personaltab.BiometricTemplate;
import com.zennenia.tc.platform.biosmart.BioSmartFaceSdk;
import com.zennenia.tc.reader.biometrics.BiometricsType;
import com.zennenia.tc.server.Message;
import org.json.JSONException;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.JButton;

public class BiosmartQuasarPersonalEditor extends BiometricPersonalEditor {
    /**
     * One template per employee at most, checked against the in-memory list for the button state
     * and against the database on click.
     */
    private static final int BIOSMART_QUASAR_MAX_TEMPLATES = 1;
    private final JButton templateImageButton;
    /**
     * Holds the last setEnabled argument apart from Swing's own enabled flag, so
     * updateControlsState can combine it with the other conditions.
     */
    private boolean isEnabled;
    private int empId;

    public BiosmartQuasarPersonalEditor() {
        // Absolute layout: the only child is the 40x20 button at the panel's origin.
        setLayout(null);
        FlatSVGIcon icon = Common.createFlatSVGIcon("toolicon-smallwebcam.svg", Common.IconType.ORIGINAL);
        Common.setCustomColorFilterForFlatSVGIcon(icon, ColorHandler.ForegroundColor.THEME_FONT.getColor());
        this.templateImageButton = new JButton("+", icon);
        this.templateImageButton.setToolTipText(Common.getStr("BiometricsEditor.AddBiometricsTemplatePhoto"));
        this.templateImageButton.setFocusPainted(false);
        this.templateImageButton.setBounds(0, 0, 40, 20);
        this.templateImageButton.addActionListener(e -> onAddTemplatePhotoButtonClick());
        add(this.templateImageButton);
    }

    private void updateControlsState() {
        // The button can be used only on Windows, only while fewer than one template is held and
        // only when the editor is enabled; once one template is added, the count is 1 and the
        // button turns off.
        this.templateImageButton.setEnabled(Common.getOsType() == OsType.WINDOWS
                && getTemplatesCount() < BIOSMART_QUASAR_MAX_TEMPLATES && this.isEnabled);
    }

    private void onAddTemplatePhotoButtonClick() {
        SqlConnection sqlConnection = null;

        try {
            sqlConnection = SqlPool.alloc();
            // Counts templates already stored for this employee and type, so a click is refused
            // when one exists in the database even if the in-memory list is empty.
            final int templateCount = BioTemplatesProvider.getInstance().findByEmpIdAndType(this.empId, BiometricsType.BS_QUASAR.name()).size();
            if (templateCount >= BIOSMART_QUASAR_MAX_TEMPLATES) {
                return;
            }

            // A missing PHOTO row or an SQL NULL raster gives null, and the click ends without a
            // message.
            final byte[] photo = loadPhoto(sqlConnection, this.empId);
            if (photo == null) {
                return;
            }

            byte[] templateBytes = createQuasarTemplate(photo);
            if (templateBytes == null) {
                return;
            }

            BiometricTemplate template = new BiometricTemplate();
            template.type = getBiometricType();
            template.isNew = true;
            template.data = ByteBuffer.wrap(templateBytes);

            // The template is marked isNew and appended to the inherited list; the refresh that
            // follows disables the button because the count has reached the limit.
            this.data.add(template);

            notifyNotifierListeners();
            updateControlsState();
        } catch (SQLException | JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException e) {
            Common.logException(e);
            Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
        } finally {
            // Runs on every exit path, including the early returns, so the pooled connection is
            // handed back.
            SqlPool.release(sqlConnection);
            sqlConnection = null;
        }
    }

    private byte[] loadPhoto(SqlConnection connection, int empId) throws SQLException {
        try (ResultSet resultSet = connection.query("SELECT HIRES_RASTER FROM PHOTO WHERE ID=" + empId)) {
            if (!resultSet.next()) {
                return null;
            }

            return resultSet.getBytes("HIRES_RASTER");
        }
    }

    private byte[] createQuasarTemplate(byte[] photo) {
        try {
            BioSmartFaceSdk sdk = BioSmartFaceSdk.getInstance();
            if (sdk == null) {
                Common.error(MainWindow.get(), Common.getStr("BiometricsEditor.Quasar.FailedToOpenBioSmartFaceSdk"));
                return null;
            }

            // ImageIO.read throws IOException when the bytes can't be read, which leads to the
            // decode-error dialog below.
            BioSmartFaceSdk.Template template = sdk.getTemplate(ImageIO.read(new ByteArrayInputStream(photo)));

            if (template.errorCode != 0) {
                String errorCodeString;

                // A non-zero code is shown through a resource keyed by the code: code 5, for
                // example, looks up GenFaceTemplatesDialog.TemplateCreationError.5, and without
                // that resource the text is the Unknown message followed by 5.
                String errorCodeStringResource = "GenFaceTemplatesDialog.TemplateCreationError." + template.errorCode;
                if (Common.isStrAvailable(errorCodeStringResource)) {
                    errorCodeString = Common.getStr(errorCodeStringResource);
                } else {
                    errorCodeString = String.format("%s %d",
                            Common.getStr("GenFaceTemplatesDialog.TemplateCreationError.Unknown"),
                            template.errorCode);
                }

                Common.error(MainWindow.get(), Common.getStr("BiometricsEditor.Quasar.ErrorCreatingTemplate") + " " + errorCodeString);
                return null;
            }

            return template.data;
        } catch (IOException ex) {
            Common.error(MainWindow.get(), Common.getStr("BiometricsEditor.Quasar.ErrorDecodingPhoto"));
            return null;
        }
    }

    @Override
    protected void setDataImplementation(List<BiometricTemplate> data) {
        // Leaves the list alone and only refreshes the button, since the template count may have
        // changed.
        updateControlsState();
    }

    @Override
    public List<BiometricTemplate> getData() {
        // With no list yet, a new empty list is returned but not stored, so anything added to it
        // is not kept.
        return Optional.ofNullable(this.data).orElseGet(LinkedList::new);
    }

    @Override
    public String getBiometricType() {
        return BiometricsType.BS_QUASAR.name();
    }

    @Override
    public void removeData() {
        this.data.clear();
    }

    @Override
    public int getTemplatesCount() {
        return getData().size();
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
        updateControlsState();
    }

    @Override
    public void setEmployeeId(int empId) {
        this.empId = empId;
    }
}
