/*
 * Builds a Swing dialog that shows whether a password is set and offers four mutually exclusive
 * choices: keep it, generate one, type one twice, or remove it. The constructor must run on the
 * AWT thread. It lays out the components, fills in the localized texts and binds a match check
 * between the two password fields. The dialog holds no behaviour of its own beyond that. A
 * presenter registers its handlers through the add…Listener methods and drives the labels,
 * visibility and enabled state through the setters. It then reads the chosen option and the typed
 * passwords through the getters.
 */
package com.zennenia.tc.adminui.dbconfig;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.EqualsTextFieldValidator;
import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.ui.FlatBorder;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

final class InternalMysqlPasswordDialog extends TCDialog {

  /**
   * Also applied as the minimum size in initLayout, so the dialog can be enlarged but never shrunk
   * below 380 by 330.
   */
  public static final int VIEW_WIDTH = 380;
  public static final int VIEW_HEIGHT = 330;

  private final JPanel passwordStatusContainer = new JPanel();
  private final JLabel passwordStatusLabel = new JLabel();
  private final JTextField passwordStatusField = new JTextField();

  private final JScrollPane scrollPane = new JScrollPane();
  private final JPanel chooseActionContainer = new JPanel();
  private final JLabel chooseActionLabel = new JLabel();
  private final JRadioButton doNothingAction = new JRadioButton();
  private final JRadioButton setPasswordAutoAction = new JRadioButton();
  private final JRadioButton setPasswordManualAction = new JRadioButton();
  private final JPanel setPasswordManualContainer = new JPanel();
  private final JLabel password1Label = new JLabel();
  private final JPasswordField password1Field = new JPasswordField();
  private final JLabel password2Label = new JLabel();
  private final JPasswordField password2Field = new JPasswordField();
  private final JRadioButton removePasswordAction = new JRadioButton();

  private final JPanel buttonContainer = new JPanel();
  private final JButton okButton = new JButton();
  private final JButton cancelButton = new JButton();
  /**
   * Localized texts for the auto-generate option, loaded once in initLocale so the presenter can
   * switch wording without looking up the strings again; they are null until initLocale runs.
   */
  private String setPasswordAutoTextNew;
  private String setPasswordAutoTextChange;

  /**
   * The owner may be null, as in main; all components are created as field initializers, so the
   * init steps only arrange, label and wire them.
   */
  InternalMysqlPasswordDialog(@Nullable JDialog owner) {
    super(owner, "");
    ThreadAssertions.requireAWTThread();
    initLayout();
    initLocale();
    initValidators();
    // Any close attempts are handled explicitly by the presenter
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
  }

  private void initLayout() {
    // The root uses one filling column, while the north, dock center and south constraints pin the
    // status row, the scrolled action list and the buttons to those edges.
    setLayout(new MigLayout("flowy, fillx", "[fill]", null));
    // The second column is sized from zero and grows, so the read-only status field takes whatever
    // width the label leaves.
    passwordStatusContainer.setLayout(new MigLayout("", "[][0, grow, fill]", null));
    passwordStatusContainer.add(passwordStatusLabel);
    passwordStatusField.setEditable(false);
    passwordStatusContainer.add(passwordStatusField);
    add(passwordStatusContainer, "north");
    // With hidemode 3, a hidden component takes no space, so hiding the remove option collapses
    // its row instead of leaving a gap.
    chooseActionContainer.setLayout(new MigLayout("flowy, fillx, hidemode 3", "[fill]", null));
    chooseActionContainer.add(chooseActionLabel);
    chooseActionContainer.add(doNothingAction);
    chooseActionContainer.add(setPasswordAutoAction);
    chooseActionContainer.add(setPasswordManualAction);
    // With wrap 2, each label is paired with its field on one row, and the sizegroup keeps both
    // label cells the same width so the two fields line up.
    setPasswordManualContainer.setLayout(
        new MigLayout(
            "wrap 2",
            "[sizegroup label][0, grow, fill]",
            null));
    setPasswordManualContainer.setBorder(BorderFactory.createTitledBorder(new FlatBorder(), ""));
    setPasswordManualContainer.add(password1Label);
    // Asks FlatLaf to add a button that reveals the typed characters.
    password1Field.putClientProperty(FlatClientProperties.STYLE, "showRevealButton:true");
    setPasswordManualContainer.add(password1Field);
    setPasswordManualContainer.add(password2Label);
    password2Field.putClientProperty(FlatClientProperties.STYLE, "showRevealButton:true");
    setPasswordManualContainer.add(password2Field);
    // The manual-entry fields sit directly below their radio button, inside the scrolled list.
    chooseActionContainer.add(setPasswordManualContainer);
    chooseActionContainer.add(removePasswordAction);
    scrollPane.setViewportView(chooseActionContainer);
    add(scrollPane, "dock center");
    buttonContainer.setLayout(new MigLayout("fillx", "[grow, fill][grow, fill]", null));
    buttonContainer.add(okButton, "growx");
    buttonContainer.add(cancelButton, "growx");
    add(buttonContainer, "south");
    // The group makes the four options exclusive, but none is selected yet, so every is…Selected
    // getter returns false until setDoNothingActionSelected is called.
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(doNothingAction);
    buttonGroup.add(setPasswordAutoAction);
    buttonGroup.add(setPasswordManualAction);
    buttonGroup.add(removePasswordAction);
    setResizable(true);
    setMinimumSize(new Dimension(VIEW_WIDTH, VIEW_HEIGHT));
    center();
  }

  private void initLocale() {
    setTitle(Common.getStr("DbPassDialog.Title"));
    passwordStatusLabel.setText(Common.getStr("DbPassDialog.StatusLabel"));
    chooseActionLabel.setText(Common.getStr("DbPassDialog.Action"));
    doNothingAction.setText(Common.getStr("DbPassDialog.Action.DoNothing"));
    setPasswordAutoTextChange = Common.getStr("DbPassDialog.Action.SetPassAuto.Cha");
    setPasswordAutoTextNew = Common.getStr("DbPassDialog.Action.SetPassAuto.New");
    // Starts with the new-password wording; the presenter switches to the change wording when a
    // password already exists.
    setPasswordAutoAction.setText(Common.getStr("DbPassDialog.Action.SetPassAuto.New"));
    setPasswordManualAction.setText(Common.getStr("DbPassDialog.Action.SetPassManual"));
    password1Label.setText(Common.getStr("DbPassDialog.Action.SetPassManual.Pass1"));
    password2Label.setText(Common.getStr("DbPassDialog.Action.SetPassManual.Pass2"));
    removePasswordAction.setText(Common.getStr("DbPassDialog.Action.RemovePass"));
    okButton.setText(Common.getStr("Common.ok"));
    cancelButton.setText(Common.getStr("Common.cancel"));
  }

  /**
   * This binding only compares the second field with the first as the user types; the check that
   * blocks OK is done separately by InternalMysqlPasswordValidator.
   */
  private void initValidators() {
    AbstractTextFieldValidator validator = new EqualsTextFieldValidator(password1Field);
    validator.bindTo(password2Field);
  }

  /**
   * An ItemListener fires on both selection and deselection. So the runnable runs when the manual
   * option is picked and again when another option replaces it, which lets the caller enable or
   * disable the fields both ways.
   */
  void addSetPasswordManualChangeListener(Runnable r) {
    ThreadAssertions.requireAWTThread();
    setPasswordManualAction.addItemListener(e -> r.run());
  }

  void addOkClickListener(Runnable r) {
    ThreadAssertions.requireAWTThread();
    okButton.addActionListener(e -> r.run());
  }

  void addCancelClickListener(Runnable r) {
    ThreadAssertions.requireAWTThread();
    cancelButton.addActionListener(e -> r.run());
  }

  /**
   * Because the close operation is DO_NOTHING_ON_CLOSE, the title-bar close keeps the dialog open
   * unless this runnable disposes it.
   */
  void addWindowCloseListener(Runnable r) {
    ThreadAssertions.requireAWTThread();
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        r.run();
      }
    });
  }

  void setPasswordAutoActionTextNew() {
    ThreadAssertions.requireAWTThread();
    setPasswordAutoAction.setText(this.setPasswordAutoTextNew);
  }

  void setPasswordAutoActionTextChange() {
    ThreadAssertions.requireAWTThread();
    setPasswordAutoAction.setText(this.setPasswordAutoTextChange);
  }

  /**
   * Thanks to hidemode 3, hiding this option also removes its row from the layout.
   */
  void setRemovePasswordActionVisible(boolean visible) {
    ThreadAssertions.requireAWTThread();
    removePasswordAction.setVisible(visible);
  }

  void setPassword1Enabled(boolean enabled) {
    ThreadAssertions.requireAWTThread();
    password1Label.setEnabled(enabled);
    password1Field.setEnabled(enabled);
  }

  void setPassword2Enabled(boolean enabled) {
    ThreadAssertions.requireAWTThread();
    password2Label.setEnabled(enabled);
    password2Field.setEnabled(enabled);
  }

  /**
   * These getters, like getPassword1 and getPassword2, do not assert the AWT thread; the presenter
   * calls them from a worker executor.
   */
  boolean isDoNothingActionSelected() {
    return doNothingAction.isSelected();
  }

  boolean isSetPasswordAutoActionSelected() {
    return setPasswordAutoAction.isSelected();
  }

  boolean isSetPasswordManualActionSelected() {
    return setPasswordManualAction.isSelected();
  }

  boolean isRemovePasswordActionSelected() {
    return removePasswordAction.isSelected();
  }

  /**
   * The field's char array is turned into a String; an empty field gives "".
   */
  String getPassword1() {
    return String.valueOf(password1Field.getPassword());
  }

  String getPassword2() {
    return String.valueOf(password2Field.getPassword());
  }

  void setPasswordStatus(String status) {
    ThreadAssertions.requireAWTThread();
    passwordStatusField.setText(status);
  }

  /**
   * Selecting through the group clears the other options, which fires the manual option's item
   * listener if that option was selected.
   */
  void setDoNothingActionSelected() {
    doNothingAction.setSelected(true);
  }

  /**
   * Standalone preview with no owner and no presenter, so the buttons do nothing here; global
   * setup runs first, then the dialog is built on the event thread.
   */
  public static void main(String[] args) {
    Common.globalInit();
    SwingUtilities.invokeLater(
        () -> {
          var view = new InternalMysqlPasswordDialog(null);
          view.setVisible(true);
        });
  }
}
