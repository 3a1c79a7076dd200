/*
 * Runs codekey generation as a progress task over people picked in a chooser. execute shows the
 * chooser, then builds the dialog with the chosen ids and starts it. progressProcess visits each
 * id and checks whether the person has a photo or a Suprema bio template. If so, and their key set
 * lacks a non-zero key of the configured format, it adds one generated key and saves the key set.
 * A failure for one person is logged and the loop moves on; at the end the main window is told the
 * database needs writing.
 */
package com.zennenia.tc.Integration.Suprema.codekeygenerationtool;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplate;
import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplatesProvider;
import com.zennenia.tc.db.orm.repository.GuestPhotoRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.guests.GuestRecord;
import com.zennenia.tc.guests.GuestRecordsHolder;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personaltab.KeySet;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.JDialog;

/**
 * Generates codekeys of the configured format for Employees / GuestCards that have no such key
 * but have a photo or a Suprema template.
 */
public class SupremaCodekeyGenerationToolDialog extends ProgressDialog {
    private final SupremaCodekeyGenerationToolSettingsHolder settings;
    private final Set<Integer> employeeIds;

    public SupremaCodekeyGenerationToolDialog(JDialog dialog, SupremaCodekeyGenerationToolSettingsHolder settings,
                                              Set<Integer> employeeIds) {
        super(dialog,
                Common.getStr("BiometricsEditTab.Suprema.CodekeyGenerationTool.Dialog.Title"));
        this.settings = settings;
        this.employeeIds = employeeIds;

        setTextFieldVisible(true);
    }

    /**
     * Asks for employees / guest cards, and starts generation tool.
     */
    public static void execute(JDialog dialog, SupremaCodekeyGenerationToolSettingsHolder settings) {
        // set employees
        PersonalChooserFrame2 chooser = new PersonalChooserFrame2(Objects.requireNonNull(MainWindow.get()).getParamEditDialog());
        chooser.setTitle(Common.getStr("BiometricsEditTab.Suprema.CodekeyGenerationTool.Dialog.ChooseEmps"));
        // Only employees and guest cards are offered, and auto, QR-code and fired entries are left
        // out.
        chooser.setPrefilter(item -> (item.isEmp() || item.isGuest())
                && !item.isAuto()
                && !item.isQrCode()
                && !item.isFired()
        );

        // If the chooser is not confirmed, nothing runs.
        if (!chooser.execute()) return;

        SupremaCodekeyGenerationToolDialog instance = new SupremaCodekeyGenerationToolDialog(dialog, settings, chooser.getSet());
        instance.start();
    }

    private static boolean isPhotoAvailableForItem(PersonalDataItem item) {
        if (item.getEmpType() == PersonalDataItem.EmpType.EMP) {
            return isPhotoAvailableForEmployee(item);

        }

        if (item.getEmpType() == PersonalDataItem.EmpType.GUEST) {
            return isPhotoAvailableForGuestCard(item);
        }

        return false;
    }

    private static boolean isPhotoAvailableForEmployee(PersonalDataItem item) {
        return item.isPhotoAvailable();
    }

    private static boolean isPhotoAvailableForGuestCard(PersonalDataItem item) {
        // A guest card has a photo only through its active guest record; with no active record the
        // answer is false.
        GuestRecordsHolder guestRecordsHolder = new GuestRecordsHolder(item.id);
        guestRecordsHolder.loadActiveRecords();
        GuestRecord guestRecord = guestRecordsHolder.getActiveRecord();
        if (guestRecord == null) return false;

        return RepositoryProvider.getInstance().getRepository(GuestPhotoRepository.class).isPhotoPresent(guestRecord.getId());
    }

    private boolean isSupremaBioTemplateAvailableForItem(PersonalDataItem item) {
        try {
            List<BioTemplate> supremaBioTemplates = BioTemplatesProvider.getInstance().findByEmpIdAndType(item.id, "Readers_Suprema");
            return !supremaBioTemplates.isEmpty();
        } catch (Exception e) {
            Common.logException(e);
            return false; // in case of error during check of bio template just skip the employee.
        }
    }

    @Override
    protected void progressProcess() {
        int i = 0;
        for (Integer empID : employeeIds) {
            try {
                PersonalDataItem item = PersonalDataHolder.getInstance().getById(empID);

                // The || short-circuits, so the bio template lookup runs only when no photo was
                // found.
                if (isPhotoAvailableForItem(item) || isSupremaBioTemplateAvailableForItem(item)) {
                    KeySet keySet = new KeySet();
                    keySet.load(empID);

                    // check if key with required type exist
                    if (!SupremaCodekeyGenerationTool.isKeyWithRequiredTypeExist(keySet, settings.dispFormatToGenerate())) {
                        // if not - generate it
                        SupremaCodekeyGenerationTool.updateKeySetWithGeneratedItem(keySet, settings.dispFormatToGenerate());

                        // A key set may contain no more than 5 items
                        if (keySet.items.size() > 5)
                            throw new IllegalStateException(
                                    Common.getStr("BiometricsEditTab.Suprema.CodekeyGenerationTool.Dialog.MoreThanMaxKeysAdded",
                                            item.name, 5));

                        // Only the loaded key set with the appended item is written. People who
                        // already have the key, or who have neither photo nor template, cause no
                        // write.
                        keySet.saveDiff();
                    }
                }
            } catch (IllegalStateException e) {
                addErrorLogLine(e.getMessage());
                Common.logException(e);
            } catch (SQLException e) {
                addErrorLogLine(Common.getStr("Common.errorAccessingDb"));
                Common.logException(e);
            }
            // Progress advances for every id, including skipped and failed ones; with 4 ids it
            // goes 25, 50, 75, 100.
            setProgressValue(((double) ++i) * 100.0d / employeeIds.size());
        }

        // Runs after the loop whether or not any person failed, as does the success line below.
        Objects.requireNonNull(MainWindow.get()).notifyNeedWriteDb();

        addLogLine(Common.getStr("BiometricsEditTab.Suprema.CodekeyGenerationTool.Dialog.Success"));
        setProgressValue(100.0d);
    }
}
