/*
 * Connects the password dialog to its model. execute builds the dialog on the UI thread,
 * initialize wires the handlers, sets the starting texts, selection and status, and show makes the
 * dialog visible. On OK, the selected option is applied to the model on a CPU-bound executor, and
 * the dialog is disposed on the UI thread unless manual validation fails. Cancel and window close
 * dispose the dialog without touching the model.
 */
package com.zennenia.tc.adminui.dbconfig;

import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.tools.execution.ExecutorProvider;
import com.zennenia.tc.tools.validation.ValidationResult;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;

import org.jspecify.annotations.Nullable;

public class InternalMysqlPasswordPresenter {

  private final InternalMysqlPasswordDialog view;
  private final InternalMysqlPasswordModel model;

  InternalMysqlPasswordPresenter(
      InternalMysqlPasswordDialog view,
      InternalMysqlPasswordModel model) {
    this.view = Objects.requireNonNull(view);
    this.model = Objects.requireNonNull(model);
  }

  /**
   * The order matters: setupView selects the do-nothing option before updateView runs, so the
   * manual fields start disabled.
   */
  void initialize() {
    setupView();
    populateView();
    updateView();
  }

  private void setupView() {
    // The model is read before switching threads, and only the captured boolean is used on the UI
    // thread.
    boolean isPasswordSet = model.isPasswordSet();
    ExecutorProvider.uiSync().invoke(
        () -> {
          view.addSetPasswordManualChangeListener(this::handleSetPasswordManualActionChange);
          view.addOkClickListener(this::handleOkClick);
          view.addCancelClickListener(this::handleCloseClick);
          view.addWindowCloseListener(this::handleCloseClick);
          if (isPasswordSet) {
            view.setPasswordAutoActionTextChange();
          } else {
            view.setPasswordAutoActionTextNew();
          }
          view.setRemovePasswordActionVisible(isPasswordSet);
          view.setDoNothingActionSelected();
        });
  }

  private void populateView() {
    var passwordStatus = model.getPasswordStatus();
    ExecutorProvider.uiSync().invoke(
        () -> view.setPasswordStatus(passwordStatus));
  }

  private void updateView() {
    ExecutorProvider.uiSync().invoke(this::handleSetPasswordManualActionChange);
  }

  void show() {
    ExecutorProvider.uiSync().invoke(
        () -> view.setVisible(true));
  }

  private void handleSetPasswordManualActionChange() {
    ThreadAssertions.requireAWTThread();
    boolean b = view.isSetPasswordManualActionSelected();
    view.setPassword1Enabled(b);
    view.setPassword2Enabled(b);
  }

  private void handleOkClick() {
    ThreadAssertions.requireAWTThread();
    // The selected option is read and applied off the event thread; the dialog's getters do not
    // require the AWT thread.
    ExecutorProvider.cpuBound().execute(
        () -> {
          if (view.isSetPasswordAutoActionSelected()) {
            model.setPasswordAuto();
          } else if (view.isSetPasswordManualActionSelected()) {
            String password1 = view.getPassword1();
            String password2 = view.getPassword2();
            ValidationResult validationResult = model.setPasswordManual(password1, password2);
            // On failure the dialog stays open and shows the collected messages, and the model
            // keeps its old password.
            if (!validationResult.isValid()) {
              view.showError(validationResult.toString());
              return;
            }
          } else if (view.isRemovePasswordActionSelected()) {
            model.removePassword();
          } else if (!view.isDoNothingActionSelected()) {
            return;
          }
          // Disposal is handed back to the UI thread because this code runs on a worker.
          ExecutorProvider.uiAsync().execute(view::dispose);
        });
  }

  private void handleCloseClick() {
    ThreadAssertions.requireAWTThread();
    view.dispose();
  }

  public static void execute(@Nullable JDialog owner, InternalMysqlPasswordModel model) {

    // The dialog must be built on the UI thread, and the reference carries it out of the lambda,
    // since a captured local cannot be assigned.
    var viewRef = new AtomicReference<InternalMysqlPasswordDialog>();
    ExecutorProvider.uiSync().invoke(
        () -> viewRef.set(new InternalMysqlPasswordDialog(owner)));
    var view = viewRef.get();
    var presenter = new InternalMysqlPasswordPresenter(view, model);
    presenter.initialize();
    presenter.show();
  }
}
