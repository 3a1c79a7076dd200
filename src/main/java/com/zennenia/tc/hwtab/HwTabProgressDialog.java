/*
 * Applies a multi-selection change of employee-to-device bindings inside a progress dialog, then
 * tells the server and the rest of the application that employee data changed. progressProcess
 * prepares the dialog and calls execute. execute picks one of three save methods from the device
 * count and the chosen action. Each save method opens one SyncTransaction and walks the chosen
 * devices. For each device it compares the chosen employees with that device's current bindings,
 * writes the difference through DevbindingsRepo and records one audit entry per changed binding
 * via saveAudit. Progress climbs to 99 over the devices and is set to 100 once execute returns.
 */
package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.repository.DevbindingsRepo;
import com.zennenia.tc.db.orm.repository.PersonalRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.hw.HwDataItem;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.PhotoTools;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JFrame;

import org.jspecify.annotations.NonNull;

public class HwTabProgressDialog extends ProgressDialog {

  /**
   * Device and employee ids picked by the user; the save methods read them, and the employee set
   * is copied before any removeAll so it stays intact between devices.
   */
  private final Set<Integer> chosenDevIds;
  private final Set<Integer> chosenEmpIds;
  /**
   * ADD, SET and REMOVE each select a save method; with a single device this value is ignored and
   * the set path runs.
   */
  private final MultSelActionDialog.Result action;
  private final DevbindingsRepo repository;

  /**
   * Parent of every audit entry this dialog writes, created once per dialog as a modal point under
   * the caller's audit point.
   */
  private final @NonNull AuditPoint auditPoint;

  /**
   * Accepts modality owner frame.
   */
  public HwTabProgressDialog(
      JFrame ownerFrame, @NonNull AuditPoint parentAuditPoint, String title,
      Set<Integer> chosenDevIds, Set<Integer> chosenEmpIds, MultSelActionDialog.Result action
  ) {
    super(ownerFrame, title);
    this.auditPoint = AuditPoint.createNonNull(
        AuditPointType.MODAL,
        "PersonalChooserFrame2.DefaultTitle",
        parentAuditPoint
    );
    this.chosenDevIds = chosenDevIds;
    this.chosenEmpIds = chosenEmpIds;
    this.action = action;
    this.repository = RepositoryProvider.getInstance().getRepository(DevbindingsRepo.class);
  }

  @Override
  protected void progressProcess() {
    // The dialog cannot be cancelled while bindings are written, shows no text field and closes
    // itself when finished.
    setProgressValue(0d);
    setCancelable(false, null);
    setTextFieldVisible(false);
    clearLog();
    setCloseAfterCompletion(true);
    execute();
    setProgressValue(100d);
  }

  private void execute() {
    // With exactly one device the set path runs whatever the action, so that device ends up bound
    // to exactly the chosen employees, apart from bound QR-code employees, which are never
    // revoked.
    if (chosenDevIds.size() == 1) {
      saveSetBindings();
    } else if (action == MultSelActionDialog.Result.ADD) {
      saveAppendBindings();
    } else if (action == MultSelActionDialog.Result.SET) {
      saveSetBindings();
    } else if (action == MultSelActionDialog.Result.REMOVE) {
      saveRemoveBindings();
    }
    // The save methods catch their own errors, so these notifications go out even when a save
    // failed; a failure to send the async message is only logged and does not stop the calls after
    // it.
    try {
      Message message = new Message();
      message.putAsyncHeader(ServerProtocol.GATE_ASYNC_EMPS_UPDATED);
      Server.get().sendAsync(message);
    } catch (Exception e) {
      Common.logException(e);
    }
    MainWindow.get().notifyNeedWriteDb();
    BiometricUpdater.sendBiometricsUpdateRequestToServer();
    PhotoTools.checkFaceDataOnServer();
  }

  private void saveAppendBindings() {
    try (SyncTransaction transaction = new SyncTransaction()) {
      // Progress is spread over 99 points so the final 100 comes from progressProcess; with 4
      // devices each finished device adds 24.75.
      double progressValue = 99d / chosenDevIds.size();
      int countProcessed = 0;
      for (int devId : chosenDevIds) {
        // Only employees not yet bound are created: chosen {1,2,3} against existing {2,5} creates
        // 1 and 3 and leaves 5 in place.
        Set<Integer> empIds = transaction.compute(con -> repository.getAllBindingsForDev(con, devId));
        // A fresh copy per device is needed because removeAll below changes the set, and
        // chosenEmpIds must stay whole for the next device.
        Set<Integer> empSet = new HashSet<>(chosenEmpIds);

        empSet.removeAll(empIds);
        transaction.execute(con -> repository.createDevbindingsForDevice(con, devId, empSet));
        for (int empId : empSet) {
          saveAudit(transaction, auditPoint, AuditAction.EMP_AP_ADD, empId, devId);
        }
        countProcessed++;
        setProgressValue(countProcessed * progressValue);
      }
      // Commit is reached only after every device went through; any exception skips it, logs the
      // error and shows a database error message.
      transaction.commit();
    } catch (Exception e) {
      Common.logException(e);
      Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
    }
  }

  private void saveSetBindings() {
    try (SyncTransaction transaction = new SyncTransaction()) {
      double progressValue = 99d / chosenDevIds.size();
      int countProcessed = 0;
      for (int devId : chosenDevIds) {

        Set<Integer> empIds = transaction.compute(con -> repository.getAllBindingsForDev(con, devId));
        Set<Integer> empSet = new HashSet<>(chosenEmpIds);

        // Existing bindings not in the chosen set are revoked and chosen employees not yet bound
        // are granted; existing {1,2,7} and chosen {2,3}, with 7 a QR-code employee, give revoked
        // {1} and granted {3}.
        List<Integer> revokedList = empIds.stream()
                                          .filter(el -> !empSet.contains(el))
                                          .collect(Collectors.toList());// сотрудники, линки на которых нужно разрушить
        // QR-code employees are taken out of the revoked list, so the set path never removes their
        // bindings; their ids are fetched again for each device, outside the transaction's
        // connection.
        Set<Integer> qrIds = RepositoryProvider.getInstance().getRepository(PersonalRepo.class)
                                               .getIdsByEmpType(PersonalDataItem.EmpType.QR_CODE);
        revokedList.removeAll(qrIds);
        List<Integer> newGrantedList = empSet.stream()
                                          .filter(el -> !empIds.contains(el))
                                          .collect(Collectors.toList());// сотрудники, линки на которые нужно установить

        transaction.execute(con -> repository.deleteCurrentDevbindingsFromSet(con, devId, revokedList));
        transaction.execute(con -> repository.createDevbindingsForDevice(con, devId, newGrantedList));
        for (int empId : revokedList) {
          saveAudit(transaction, auditPoint, AuditAction.EMP_AP_REMOVE, empId, devId);
        }
        for (int empId : newGrantedList) {
          saveAudit(transaction, auditPoint, AuditAction.EMP_AP_ADD, empId, devId);
        }
        countProcessed++;
        setProgressValue(countProcessed * progressValue);
      }
      transaction.commit();
    } catch (Exception e) {
      Common.logException(e);
      Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
    }
  }

  private void saveRemoveBindings() {
    try (SyncTransaction transaction = new SyncTransaction()) {
      double progressValue = 99d / chosenDevIds.size();
      int countProcessed = 0;
      for (int devId : chosenDevIds) {
        Set<Integer> empIds = transaction.compute(con -> repository.getAllBindingsForDev(con, devId));
        // Only chosen employees actually bound to this device are revoked: chosen {1,4} against
        // existing {1,2} revokes only 1.
        Set<Integer> revokedSet = chosenEmpIds.stream()
                                              .filter(el -> empIds.contains(el))
                                              .collect(Collectors.toSet());// сотрудники, линки на которых нужно разрушить

        // Same QR-code exclusion as in saveSetBindings: such bindings survive a remove.
        Set<Integer> qrIds = RepositoryProvider.getInstance().getRepository(PersonalRepo.class)
                                               .getIdsByEmpType(PersonalDataItem.EmpType.QR_CODE);
        revokedSet.removeAll(qrIds);

        transaction.execute(con -> repository.deleteCurrentDevbindingsFromSet(con, devId, revokedSet));
        for (int empId : revokedSet) {
          saveAudit(transaction, auditPoint, AuditAction.EMP_AP_REMOVE, empId, devId);
        }
        countProcessed++;
        setProgressValue(countProcessed * progressValue);

      }
      transaction.commit();
    } catch (Exception e) {
      Common.logException(e);
      Common.errorNoOwner(Common.getStr("Common.errorAccessingDb"));
    }
  }

  /**
   * Builds one audit entry naming the employee and the device, shown as name plus id, such as
   * "Gate (12)". It links both ids and writes the entry through the transaction that also carries
   * the binding changes. Both items are looked up by id in Database's holders.
   */
  private void saveAudit(
      SyncTransaction transaction, @NonNull AuditPoint point, AuditAction action, int empId, int devId
  ) throws SQLException {
    PersonalDataItem personalItem = Database.getPersonalDataHolder().getById(empId);
    AuditObject firstObject = AuditObject.of(personalItem);
    HwDataItem hwItem = Database.getHwDataHolder().getById(devId);
    AuditObject secondObject = AuditObject.of(hwItem);
    String hwItemName = hwItem.getName() + " (" + hwItem.getId() + ")";
    AuditDescription description = AuditDescription.of(action, hwItemName, personalItem.name);
    AuditLog auditLog = AuditLog.builder(point, description)
                                .firstObject(firstObject)
                                .secondObject(secondObject)
                                .objLink(personalItem.id)
                                .apLink(hwItem.getId())
                                .build();
    transaction.audit(auditLog);
  }
}
