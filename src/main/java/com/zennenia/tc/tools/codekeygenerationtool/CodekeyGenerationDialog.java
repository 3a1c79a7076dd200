/*
 * Lets the user pick employees and guests (the prefilter drops auto, QR-code and fired entries),
 * then runs progressProcess through ProgressDialog's start to give each chosen person a generated
 * code key in the chosen display format. A person is handled only if they have a photo or a
 * biometric template of bioType, and only if they hold no non-zero key in that format yet. Each
 * person's failure is written to the dialog's error log and the loop goes on to the next person.
 */
package com.zennenia.tc.tools.codekeygenerationtool;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplatesProvider;
import com.zennenia.tc.db.orm.repository.GuestPhotoRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.guests.GuestRecord;
import com.zennenia.tc.guests.GuestRecordsHolder;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.KeySet;

import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

import javax.swing.JDialog;

public class CodekeyGenerationDialog extends ProgressDialog {
    private final String bioType;
    private final CodeKeyDispFormat dispFormat;
    private final Set<Integer> employeeIds;

    public CodekeyGenerationDialog(JDialog owner, String bioType, CodeKeyDispFormat dispFormat, Set<Integer> employeeIds) {
        super(owner, Common.getStr("BiometricsEditTab.CodekeyGenerationTool.Dialog.Title"));

        this.bioType = bioType;
        this.dispFormat = dispFormat;
        this.employeeIds = employeeIds;

        setTextFieldVisible(true);
    }

    /**
     * Returns with no dialog when the chooser is cancelled; otherwise the selected id set is
     * passed on and the generation starts.
     */
    public static void execute(JDialog owner, String bioType, CodeKeyDispFormat codekeyDisplayFormat) {
        PersonalChooserFrame2 chooser = new PersonalChooserFrame2(Objects.requireNonNull(MainWindow.get()).getParamEditDialog());
        chooser.setTitle(Common.getStr("BiometricsEditTab.CodekeyGenerationTool.Dialog.ChooseEmps"));
        chooser.setPrefilter(item ->
                (item.isEmp() || item.isGuest()) &&
                        !item.isAuto() &&
                        !item.isQrCode() &&
                        !item.isFired());

        if (!chooser.execute()) {
            return;
        }

        new CodekeyGenerationDialog(owner, bioType, codekeyDisplayFormat, chooser.getSet()).start();
    }

    /**
     * Employees report photos from their own item; guests are checked through their active guest
     * record in the guest photo repository. Any other type counts as having no photo.
     */
    private static boolean isPhotoAvailableForItem(PersonalDataItem item) {
        if (item.getEmpType() == PersonalDataItem.EmpType.EMP) {
            return item.isPhotoAvailable();
        }
        if (item.getEmpType() == PersonalDataItem.EmpType.GUEST) {
            GuestRecordsHolder holder = new GuestRecordsHolder(item.id);
            holder.loadActiveRecords();

            GuestRecord record = holder.getActiveRecord();

            // A guest with no active record counts as having no photo, so the repository is never
            // queried for them.
            return record != null && RepositoryProvider.getInstance().getRepository(GuestPhotoRepository.class).isPhotoPresent(record.getId());
        }

        return false;
    }

    /**
     * Any lookup exception is logged and treated as "no template", so that person is skipped
     * rather than stopping the run.
     */
    private boolean isBioTemplateAvailable(PersonalDataItem item) {
        try {
            return !BioTemplatesProvider.getInstance().findByEmpIdAndType(item.id, bioType).isEmpty();
        } catch (Exception e) {
            Common.logException(e);

            return false;
        }
    }

    @Override
    protected void progressProcess() {
        int progress = 0;
        int total = employeeIds.size();

        for (Integer empID : employeeIds) {
            try {
                PersonalDataItem item = PersonalDataHolder.getInstance().getById(empID);

                // The template lookup runs only when no photo is found, because the && stops at
                // the first false.
                if (!isPhotoAvailableForItem(item) && !isBioTemplateAvailable(item)) {
                    continue;
                }

                KeySet keySet = new KeySet();
                keySet.load(empID);

                if (CodekeyGenerationUtils.isKeyWithRequiredTypeExist(keySet, dispFormat)) {
                    continue;
                }

                CodekeyGenerationUtils.updateKeySetWithGeneratedItem(keySet, dispFormat);
                // The limit is checked after the new key is added, so a person who already has 5
                // keys ends up with 6; that throws, the catch below logs it, and saveDiff is
                // skipped for them.
                if (keySet.items.size() > 5) {
                    throw new IllegalStateException(Common.getStr("BiometricsEditTab.CodekeyGenerationTool.Dialog.MoreThanMaxKeysAdded", item.name, 5));
                }

                keySet.saveDiff();

            } catch (IllegalStateException e) {
                addErrorLogLine(e.getMessage());
                Common.logException(e);

            } catch (SQLException e) {
                addErrorLogLine(Common.getStr("Common.errorAccessingDb"));
                Common.logException(e);
            }

            // Persons skipped by continue do not advance the counter; with total 4, one saved
            // person gives 25.0. The final setProgressValue(100.0) fills the bar regardless.
            progress++;
            setProgressValue(progress * 100.0 / total);
        }

        // Requested once after the loop, even when some persons failed.
        Objects.requireNonNull(MainWindow.get()).notifyNeedWriteDb();

        addLogLine(Common.getStr("BiometricsEditTab.CodekeyGenerationTool.Dialog.Success"));
        setProgressValue(100.0);
    }
}
