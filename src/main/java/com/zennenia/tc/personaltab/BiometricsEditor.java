/*
 * Shows one biometric editor at a time, chosen in a combo box from the editors that are both
 * activated and accepted. It also shows that editor's template count and a button that clears its
 * templates, and it writes the changes to the database. The editors come from a fixed built-in
 * list plus implementations loaded through a database class loader, and all of them sit hidden in
 * one panel until selected. loadFromDb fills every editor with the employee's stored templates of
 * its type. Edits reported through the editor callback mark that type as modified. saveToDb writes
 * only when the modified flag is set: it first deletes stored templates of cleared types, then
 * inserts templates flagged new, logging an audit record for each step.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Anviz.personal.editor.AnvizPersonalEditor;
import com.zennenia.tc.Integration.Biosmart.personal.editor.BiosmartFPPersonalEditor;
import com.zennenia.tc.Integration.Biosmart.personal.editor.BiosmartPVPersonalEditor;
import com.zennenia.tc.Integration.BiosmartPalmJet.personal.editor.BiosmartPalmJetPersonalEditor;
import com.zennenia.tc.Integration.BiosmartQuasar.personal.editor.BiosmartQuasarPersonalEditor;
import com.zennenia.tc.Integration.EyeLock.personal.editor.EyeLockPersonalEditor;
import com.zennenia.tc.Integration.Suprema.personal.editor.SupremaFPPersonalEditor;
import com.zennenia.tc.Integration.Vzor.personal.editor.VzorPersonalEditor;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.Session;
import com.zennenia.tc.audit.AuditService;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplate;
import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplatesProvider;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.tools.CacheClassLoader;
import com.zennenia.tc.tools.DatabaseClassLoader;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.editor.EntityNotifier;
import com.zennenia.tc.tools.editor.IncompleteEntityException;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import org.json.JSONException;

import java.awt.event.ItemListener;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jspecify.annotations.NonNull;

public class BiometricsEditor extends JPanel implements Notifier
{
  /**
   * Holds one callback shared by whichever editor is current. The editor field is nulled while
   * editors are swapped, so a callback arriving then is ignored by the null check in
   * onTemplatesUpdated.
   */
  private class EditorListener
  {
    public BiometricPersonalEditor editor = null;
    public final EntityNotifier.Callback<List<BiometricTemplate>> listener = e -> BiometricsEditor.this.onTemplatesUpdated(editor);
  }

  /**
   * Insertion order is kept, built-in editors first and loaded ones after. That order sets the
   * combo item order and which editor is the first-item fallback.
   */
  private final Set<BiometricPersonalEditor> editorSet = new LinkedHashSet<>();

  private final FilterableComboBox biometricNameCombo;
  private final JPanel editorPanel;

  private BiometricPersonalEditor currentEditor;
  private final EditorListener editorListener = new EditorListener();
  private final ItemListener itemListener = e -> updateControlsState();
  private final JTextField templatesCounterField;
  private final JButton removeTemplatesButton;

  private boolean isEditable = true;
  /**
   * Gates saveToDb; it is set by any template change or clearing and pushed down to every editor.
   */
  private boolean isModified = false;

  /**
   * Pushed to each visited editor on every updateEditorPanel call.
   */
  private int empId;

  /**
   * Types whose new templates are inserted on save; cleared only by loadFromDbImpl, not after
   * saving.
   */
  private final Set<String> modifiedTypes = new HashSet<>();
  /**
   * Types whose stored templates are all deleted on save. Cleared by loadFromDbImpl and after the
   * deletions are written.
   */
  private final Set<String> typesToDeleteAll = new HashSet<>();
  /**
   * Audit point attached to every audit record written by this panel.
   */
  private final @NonNull AuditPoint biometricsAuditPoint;

  public BiometricsEditor(@NonNull AuditPoint commonAuditPoint)
  {
    super();

    // With absolute layout the bounds below place the combo (width 305), counter (40), editor
    // panel (85) and button (20) with 5-pixel gaps, at x = 0, 310, 355 and 445, ending at 465, the
    // width set here.
    setLayout(null);
    setSize(465, 20);

    this.biometricsAuditPoint = Objects.requireNonNull(commonAuditPoint);

    // Must run before the combo is built, because the combo items come from editorSet.
    buildEditorSet();

    String[] personalBiometricsEditors = getListAcceptedBiometricNames();


    biometricNameCombo = new FilterableComboBox(new DefaultComboBoxModel(personalBiometricsEditors));
    biometricNameCombo.setBounds(0, 0, 305, 20);
    add(biometricNameCombo);
    biometricNameCombo.addItemListener(itemListener);

    templatesCounterField = new TextFieldWithContextMenu();
    templatesCounterField.setBounds(biometricNameCombo.getWidth() + 5, 0, 40, 20);
    add(templatesCounterField);
    templatesCounterField.setEditable(false);

    editorPanel = new JPanel(null);
    editorPanel.setBounds(biometricNameCombo.getWidth() + 5 + templatesCounterField.getWidth() + 5, 0, 85, 20);
    add(editorPanel);
    // Every editor is added hidden; updateEditorPanel shows only the current one.
    editorSet.forEach(editor -> {
      editor.setVisible(false);
      editor.setBounds(0, 0, 85, 20);
      editorPanel.add(editor);
    });

    removeTemplatesButton = new JButton("×");
    removeTemplatesButton.setToolTipText(Common.getStr("BiometricsEditor.RemoveTemplates"));
    removeTemplatesButton.addActionListener(event -> onRemoveTemplatesButtonClick());
    add(removeTemplatesButton);
    removeTemplatesButton.setBounds(biometricNameCombo.getWidth() + 5 + templatesCounterField.getWidth() + 5 + editorPanel.getWidth() + 5, 0, 20, 20);

    // Any global entity change except the named key schedules updateControlsState on the Swing
    // event thread, which rebuilds the combo from the currently accepted editors.
    Globals.get().addEntityListener((e) -> {
      if (!e.equalsIgnoreCase("AMQP_LAST_SYSTEMLOG_ID"))
        SwingUtilities.invokeLater(this::updateControlsState);
    });

    // Prefers the editor whose type matches the type saved in the session, falling back to the
    // first accepted one. A selection change fires itemListener, which picks currentEditor. If the
    // item is already selected no event fires, and currentEditor stays null until a later
    // updateControlsState such as loadFromDb.
    try
    {
      String biometricFromSession = Session.getParam("BiometricsDevice");
      List<BiometricPersonalEditor> biometricPersonalEditors = getListAcceptedBiometrics();
      Optional<String> biometricName = biometricPersonalEditors
          .stream()
          .filter((editor) -> editor.getBiometricType().equals(biometricFromSession))
          .findAny()
          .map(BiometricPersonalEditor::getBiometricName);
      if (biometricName.isPresent())
        biometricNameCombo.setSelectedItem(biometricName.get());
      else
        if (!biometricPersonalEditors.isEmpty())
          biometricNameCombo.setSelectedItem(biometricPersonalEditors.stream()
                                                                     .findFirst()
                                                                     .map(BiometricPersonalEditor::getBiometricName)
                                                                     .orElse(null));
    }
    catch (IllegalArgumentException ignored) { }
  }

  /**
   * Clears the editor's templates and queues the type for full deletion at save, but only after
   * the user confirms.
   */
  private void onRemoveTemplatesButtonClick()
  {
    if (currentEditor == null)
      return;

    if (Common.askConfirm(MainWindow.get(), Common.getStr("BiometricsEditor.RemoveTemplates") + "?"))
    {
      currentEditor.removeData();
      typesToDeleteAll.add(currentEditor.getBiometricType());
      notifyNotifierListeners();
      setModified(true);
      updateControlsState();
    }
  }

  /**
   * Reached through editorListener when the current editor reports changed templates; marks its
   * type so its new templates are inserted on save.
   */
  private void onTemplatesUpdated(BiometricPersonalEditor editor)
  {
    if (editor == null)
      return;

    modifiedTypes.add(editor.getBiometricType());
    updateControlsState();
    setModified(true);
    notifyNotifierListeners();
  }

  public void setEditable(boolean isEditable)
  {
    this.isEditable = isEditable;

    updateControlsState();
  }

  public void setModified(boolean isModified)
  {
    this.isModified = isModified;
    // Pushed to every editor, not just the visible one.
    editorSet.forEach(editor -> editor.setModified(isModified));
  }

  private void updateControlsState()
  {
    // May set currentEditor; the count and button updates are skipped while no editor has been
    // chosen yet.
    updateEditorPanel();

    if (currentEditor == null)
      return;

    updateTemplatesCount();
    updateRemoveTemplateButton();
  }

  private void updateTemplatesCount()
  {
    templatesCounterField.setText(Integer.toString(currentEditor.getTemplatesCount()));
  }

  /**
   * Rebuilds the combo from the accepted editors, keeping the previous name if it is still
   * present. The item listener is detached so setModel and setSelectedItem do not re-enter
   * updateControlsState.
   */
  private void updateEditorPanel()
  {
    String tmpBiometricName = (String)biometricNameCombo.getSelectedItem();
    biometricNameCombo.removeItemListener(itemListener);
    biometricNameCombo.setModel(new DefaultComboBoxModel(getListAcceptedBiometricNames()));
    biometricNameCombo.setSelectedItem(tmpBiometricName);
    biometricNameCombo.addItemListener(itemListener);

    String resultSelectedBiometricName = (String)biometricNameCombo.getSelectedItem();
    // Enabled state and employee id reach editors as the stream visits them, up to and including
    // the match. When no name matches, currentEditor is kept and the method returns below.
    BiometricPersonalEditor newEditor = editorSet.stream()
                                                 .peek(editor -> editor.setEnabled(isEditable))
                                                 .peek(editor -> editor.setEmployeeId(empId))
                                                 .filter(editor -> editor.getBiometricName().equals(resultSelectedBiometricName))
                                                 .findFirst()
                                                 .orElse(currentEditor);
    // Reselecting the same editor keeps its data and listener untouched.
    if (currentEditor == newEditor)
      return;

    // Stored so the constructor restores this choice the next time the panel is built.
    Session.setParam("BiometricsDevice", newEditor.getBiometricType());
    biometricNameCombo.setToolTipText(newEditor.getToolTip());

    if (currentEditor != null)
      currentEditor.setVisible(false);

    currentEditor = newEditor;
    updateCurrentEditorData();
    currentEditor.setVisible(true);
  }

  /**
   * Reloads the current editor's own data through setData, with the callback detached so the
   * reload does not count as a user change. If getData throws, the editor gets an empty list. The
   * shared callback is removed before it is added, so it never ends up registered twice on one
   * editor.
   */
  private void updateCurrentEditorData()
  {
    List<BiometricTemplate> currentEditorData;
    try
    {
      currentEditorData = currentEditor.getData();
    }
    catch (Exception e)
    {
      currentEditorData = new LinkedList<>();
    }
    this.editorListener.editor = null;
    currentEditor.removeEntityListener(editorListener.listener);
    currentEditor.setData(currentEditorData);
    this.editorListener.editor = currentEditor;
    currentEditor.addEntityListener(editorListener.listener);
  }

  private void updateRemoveTemplateButton()
  {
    // Enabled only when editing is allowed and at least one template exists.
    removeTemplatesButton.setEnabled(isEditable && currentEditor.getTemplatesCount() > 0);
  }

  /**
   * Checks every editor, including ones not activated or accepted.
   */
  public boolean areTemplatesOfBiometricTypeExist(String biometricsType)
  {
    return editorSet.stream()
                    .anyMatch(e -> e.getBiometricType().equals(biometricsType) && e.getTemplatesCount() > 0);
  }


  public void saveToDb(int empId)
  {
    if (!isModified)
      return;

    // Cleared before writing, so a failed write is not retried by a later save unless something
    // marks the panel modified again.
    isModified = false;
    saveToDbImpl(empId);
  }

  private void saveToDbImpl(int empId)
  {
    SqlConnection connection = null;
    try
    {
      connection = SqlPool.alloc();
      BioTemplatesProvider bioTemplatesProvider = BioTemplatesProvider.getInstance();

      // Deletions run before inserts, so a type that was cleared and then re-enrolled keeps its
      // new templates. Each stored template of the type is deleted by id, then one clear record is
      // audited under the localized type name.
      for (String biometricType : typesToDeleteAll)
      {
        List<Integer> bioTemplateIdsToDelete = bioTemplatesProvider.findByEmpIdAndType(empId, biometricType)
                                                                   .stream()
                                                                   .map(bioTemplate -> bioTemplate.id)
                                                                   .toList();
        bioTemplateIdsToDelete.forEach(bioTemplatesProvider::deleteById);
        saveAudit(connection, this.biometricsAuditPoint, AuditAction.EMP_BIO_TEMPLATE_CLEAR, empId, Common.getStr("Biometrics.Type.Name." + biometricType));
      }
      typesToDeleteAll.clear();

      // Only types in modifiedTypes are visited, and within them only templates flagged isNew are
      // inserted. Resetting isNew stops a later save from inserting the same template again. An
      // IncompleteEntityException from getData skips the rest of that editor.
      for (BiometricPersonalEditor editor : editorSet)
      {
        if (!modifiedTypes.contains(editor.getBiometricType()))
          continue;

        try
        {
          for (BiometricTemplate template : editor.getData())
          {
            if (!template.isNew)
              continue;
            bioTemplatesProvider.create(new BioTemplate(-1,
                                                        empId,
                                                        template.type,
                                                        template.data.array()));
            template.isNew = false;
            saveAudit(connection, this.biometricsAuditPoint, AuditAction.EMP_BIO_TEMPLATE_ADD, empId, editor.getBiometricName());
          }
        }
        catch (IncompleteEntityException ignored){ }
      }
    }
    catch (JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException | SQLException e)
    {
      // Any listed failure is logged and reported with one generic database-access message; the
      // pooled connection is released in finally either way.
      Common.logException(e);
      Common.error(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
    }
    finally
    {
      SqlPool.release(connection);
    }
  }

  /**
   * Looks up the employee by id and builds the description from the action, the type text and the
   * employee name. The record is linked to the employee id and written on the given connection.
   */
  private void saveAudit(final SqlConnection connection, @NonNull AuditPoint point, final AuditAction action, final int empId, final String type) throws SQLException
  {
    PersonalDataItem item = Database.getPersonalDataHolder().getById(empId);
    AuditObject object = AuditObject.of(item);
    AuditDescription description = AuditDescription.of(action, type, item.name);
    AuditLog auditLog = AuditLog.builder(point, description)
                                .firstObject(object)
                                .objLink(item.id)
                                .build();
    AuditService.log(connection, auditLog);
  }

  public void loadFromDb(int empId)
  {
    // Stored first because updateControlsState pushes empId to the editors.
    this.empId = empId;
    loadFromDbImpl();
    updateControlsState();
  }

  private void loadFromDbImpl()
  {
    // Loading drops any pending clear or modification marks.
    modifiedTypes.clear();
    typesToDeleteAll.clear();

    List<BiometricTemplate> templates = new LinkedList<>();

    try
    {
      List<String> supportedBiometrics = Arrays.asList(getListAcceptedBiometricTypes());
      List<BioTemplate> bioTemplates = BioTemplatesProvider.getInstance().findByEmpIdEquals(empId);

      for (BioTemplate bioTemplate : bioTemplates)
      {
        String typeStr = bioTemplate.type;
        // Templates of types with no accepted editor are skipped. On SQLException every editor
        // receives an empty list.
        if (!supportedBiometrics.contains(typeStr))
          continue;

        BiometricTemplate t = new BiometricTemplate();
        t.type = typeStr;
        t.isNew = false;
        t.data = ByteBuffer.wrap(bioTemplate.template);
        templates.add(t);
      }
    }
    catch (SQLException e)
    {
      Common.logException(e);
    }

    for (BiometricPersonalEditor editor : editorSet)
    {
      // The listeners are copied, detached, and reattached around setData, so loading does not
      // fire onTemplatesUpdated and mark the panel modified. The copy lets the live listener
      // collection be changed while looping.
      List<EntityNotifier.Callback<List<BiometricTemplate>>> editorListeners = new LinkedList<>(editor.getEntityListeners());
      editorListeners.forEach(editor::removeEntityListener);
      editor.setData(templates
                         .stream()
                         .filter(template -> template.type.equals(editor.getBiometricType()))
                         .collect(Collectors.toList()));
      editorListeners.forEach(editor::addEntityListener);
    }
  }

  private String[] getListAcceptedBiometricNames()
  {
    return getListAcceptedBiometrics()
        .stream()
        .map(BiometricPersonalEditor::getBiometricName)
        .toArray(String[]::new);
  }

  private String[] getListAcceptedBiometricTypes()
  {
    return getListAcceptedBiometrics()
        .stream()
        .map(BiometricPersonalEditor::getBiometricType)
        .toArray(String[]::new);
  }

  /**
   * Keeps editors that are both activated and accepted, in editorSet order. So the names and types
   * arrays above line up index by index.
   */
  private List<BiometricPersonalEditor> getListAcceptedBiometrics()
  {
    return editorSet.stream()
                    .filter(editor -> editor.isActivated() && editor.isAccepted())
                    .collect(Collectors.toCollection(LinkedList::new));
  }

  public String getSelectedBiometricsType()
  {
    // Requires a chosen editor; currentEditor is null until the first selection takes effect.
    return currentEditor.getBiometricType();
  }

  // Collects the built-in biometric editors and the BiometricPersonalEditor
  // implementations loaded from the database.

  private void buildEditorSet()
  {
    Set<BiometricPersonalEditor> personalBiometricEditors = new LinkedHashSet<>();
    personalBiometricEditors.add(new BiosmartFPPersonalEditor());
    personalBiometricEditors.add(new BiosmartPVPersonalEditor());
    personalBiometricEditors.add(new EyeLockPersonalEditor());
    personalBiometricEditors.add(new AnvizPersonalEditor());
    personalBiometricEditors.add(new VzorPersonalEditor());
    personalBiometricEditors.add(new BiosmartQuasarPersonalEditor());
    personalBiometricEditors.add(new SupremaFPPersonalEditor());
    personalBiometricEditors.add(new BiosmartPalmJetPersonalEditor());

    CacheClassLoader classLoader = new CacheClassLoader(new DatabaseClassLoader());
    // Empty argument arrays mean the implementations are created with no constructor arguments;
    // duplicates by equals collapse in the set.
    Set<BiometricPersonalEditor> editorsFromDb = classLoader.loadImplementationsByParent(BiometricPersonalEditor.class, new Class<?>[0], new Object[0]);
    personalBiometricEditors.addAll(editorsFromDb);
    editorSet.addAll(personalBiometricEditors);
  }

  public boolean isActivated()
  {
    // True when at least one editor is both activated and accepted.
    return !getListAcceptedBiometrics().isEmpty();
  }

  /**
   * Sends one async message per distinct positive server code among the accepted editors; codes of
   * zero or less are skipped. A message that fails to encode is logged and the remaining codes are
   * still sent.
   */
  public void sendBiometricsUpdateRequestToServer()
  {
    getListAcceptedBiometrics()
        .stream()
        .map(BiometricPersonalEditor::getServerAsyncCode)
        .distinct()
        .filter((asyncCode) -> asyncCode > 0)
        .forEach((asyncCode) ->
                 {
                   try
                   {
                     Message message = new Message();
                     message.putAsyncHeader(asyncCode);
                     Server.get().sendAsync(message);
                   }
                   catch (Message.EndOfBufferException e)
                   {
                     Common.logException(e);
                   }
                 });
  }

  /**
   * Same effect as the button handler but without the confirmation dialog.
   */
  public void removeTemplatesForCurrentEditorWithoutConfirm()
  {
    if (currentEditor == null)
      return;

    currentEditor.removeData();
    typesToDeleteAll.add(currentEditor.getBiometricType());
    notifyNotifierListeners();
    setModified(true);
    updateControlsState();
  }

}
