/*
 * A Swing dialog lists users from a REST endpoint, filters them by the text typed above the list,
 * and lets the user add or delete entries. Each request is a CompletableFuture whose completion
 * handler runs on the UI executor, where it updates the list model or shows an error. Typing or a
 * successful add reloads the list, while a successful delete removes just that entry locally. The
 * static entry point shows the dialog and then, through try-with-resources, cancels and waits for
 * any pending request.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.modern.di.Dependencies;
import com.zennenia.tc.restapi.RestAPIErrorDisplayer;
import com.zennenia.tc.tools.execution.ExecutorProvider;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dralevel.client.modern.data.rest.RestAPIClient;
import com.dralevel.client.modern.data.rest.RestAPIRequest;
import com.dralevel.client.modern.data.rest.RestAPIResponse;

import java.awt.Window;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
class UsersDialogJava extends TCDialog implements AutoCloseable {

  private final RestAPIClient client = Dependencies.get(RestAPIClient.class);
  private final DefaultListModel<ExistingUserDTO> model = new DefaultListModel<>();
  private final JList<ExistingUserDTO> list = new JList<>(model);
  private final JScrollPane scroll = new JScrollPane(list);
  private final JButton deleteButton = new JButton("Delete User");
  private final JButton addButton = new JButton("Add User");
  private final JTextField field = new JTextField();
  /**
   * Each field holds the latest request of its kind so close can cancel it; only loadUsers cancels
   * its own predecessor.
   */
  private @Nullable CompletableFuture<RestAPIResponse> loadFuture = null;
  private @Nullable CompletableFuture<RestAPIResponse> deleteFuture = null;
  private @Nullable CompletableFuture<RestAPIResponse> addFuture = null;

  private UsersDialogJava(@Nullable Window owner) {
    super(owner, "Users");

    setSize(800, 600);
    setLayout(new MigLayout("fill"));
    setResizable(true);
    // Pressing Enter in the dialog triggers Add rather than Delete.
    getRootPane().setDefaultButton(addButton);

    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    deleteButton.setEnabled(false);
    // Single selection plus this listener keeps Delete enabled only while a row is selected, so
    // deleteUser is not handed a null user.
    list.addListSelectionListener(e ->
        deleteButton.setEnabled(list.getSelectedValue() != null));
    deleteButton.addActionListener(e -> {
      deleteUser(list.getSelectedValue());
    });
    addButton.addActionListener(e -> {
      // Null means the form was closed without Apply.
      var dto = CreateUserDialog.execute(this);
      if (dto != null) {
        addUser(dto);
      }
    });
    // reload the list whenever the filter text changes
    field.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e -> loadUsers()));
    JPanel buttonPanel = new JPanel(new MigLayout("fillx, nogrid, ax right"));
    buttonPanel.add(addButton);
    buttonPanel.add(deleteButton);
    add(field, "dock north");
    add(scroll, "dock center");
    add(buttonPanel, "dock south");
    center();
    // The first load runs with an empty filter.
    loadUsers();
  }

  static void execute(@Nullable Window owner) {
    // close runs after setVisible returns, cancelling whatever requests are still outstanding.
    try (var instance = new UsersDialogJava(owner)) {
      instance.setVisible(true);
    }
  }

  private void loadUsers() {
    RestAPIRequest request = RestAPIRequest.builder()
        .parameter("username", field.getText().trim())
        .build();
    // Rows are cleared before the request, so results for the old filter disappear at once.
    model.removeAllElements();
    // Only the newest filter's result belongs in the list, so the earlier load is cancelled first.
    if (loadFuture != null) {
      loadFuture.cancel(true);
    }
    loadFuture = client
        .futureGet("v1/users", request)
        .whenCompleteAsync((response, exception) -> {
          if (exception != null) {
            RestAPIErrorDisplayer.showError(this, exception);
          } else {
            // The body is read as a JSON array, with unknown properties ignored by the annotation
            // on ExistingUserDTO.
            var users = response.bodyAs(ExistingUserDTO[].class);
            model.addAll(Arrays.stream(users).toList());
          }
        }, ExecutorProvider.uiAsync());
  }

  private void deleteUser(ExistingUserDTO user) {
    // A second delete overwrites this field, so close cancels only the most recent one.
    deleteFuture = client
        .futureDelete("v1/users/" + user.id())
        .whenCompleteAsync((response, exception) ->  {
          if (exception != null) {
            RestAPIErrorDisplayer.showError(this, exception);
          } else if (response.isSuccess()) {
            // Removal matches by record equality, so it removes the first entry whose fields all
            // equal this user's.
            model.removeElement(user);
          } else {
            Common.error(this, "Failed to delete user: " + response.getCode());
          }
        }, ExecutorProvider.uiAsync());
  }

  private void addUser(NewUserDTO user) {
    RestAPIRequest request = RestAPIRequest.builder().jsonBody(user).build();
    addFuture = client
        .futurePost("v1/users", request)
        .whenCompleteAsync((response, exception) -> {
          if (exception != null) {
            RestAPIErrorDisplayer.showError(this, exception);
          } else if (response.isSuccess()) {
            // The response body is not read, so the list is reloaded with the current filter to
            // show the new user.
            loadUsers();
          } else {
            Common.error(this, "Failed to add user: " + response.getCode());
          }
        }, ExecutorProvider.uiAsync());
  }

  @Override
  public void close() {
    if (loadFuture != null) {
      loadFuture.cancel(true);
      // handle turns the cancelled result into a normal one, so join waits for the stage without
      // throwing CancellationException.
      loadFuture.handle((r, x) -> r).join();
      loadFuture = null;
    }
    if (deleteFuture != null) {
      deleteFuture.cancel(true);
      deleteFuture.handle((r, x) -> r).join();
      deleteFuture = null;
    }
    if (addFuture != null) {
      addFuture.cancel(true);
      addFuture.handle((r, x) -> r).join();
      addFuture = null;
    }
  }

  @NullMarked
  private static final class CreateUserDialog extends TCDialog {
    private final JTextField employeeIdField = new JTextField();
    private final JTextField usernameField = new JTextField();
    private final JPasswordField passwordField = new JPasswordField();
    private final JButton okButton = new JButton("Apply");
    private final JButton cancelButton = new JButton("Cancel");

    /**
     * Stays null unless Apply completes, which is how execute signals a cancelled form.
     */
    private @Nullable NewUserDTO dto = null;

    private CreateUserDialog(Window owner) {
      super(owner, "Create User");

      setLayout(new MigLayout("fill"));
      setSize(600, 400);
      setResizable(true);
      getRootPane().setDefaultButton(okButton);

      okButton.addActionListener(e -> onApply());
      cancelButton.addActionListener(e -> onCancel());

      JPanel centerPanel = new JPanel(new MigLayout("fillx, wrap 2", "[][fill, grow]"));
      centerPanel.add(new JLabel("Employee ID:"));
      centerPanel.add(employeeIdField);
      centerPanel.add(new JLabel("Username:"));
      centerPanel.add(usernameField);
      centerPanel.add(new JLabel("Password:"));
      centerPanel.add(passwordField);
      JPanel buttonPanel = new JPanel(new MigLayout("fillx, nogrid"));
      buttonPanel.add(okButton, "tag ok");
      buttonPanel.add(cancelButton, "tag cancel");

      add(centerPanel, "dock center");
      add(buttonPanel, "dock south");

      center();
    }

    private static @Nullable NewUserDTO execute(Window owner) {
      var dialog = new CreateUserDialog(owner);
      dialog.setVisible(true);
      // The result is read right after setVisible returns.
      return dialog.dto;
    }

    private void onApply() {
      // An empty or non-numeric employee id, such as "" or "-5", throws NumberFormatException
      // here, leaving dto unset and the form open; "123" gives 123. New users always start
      // unrestricted with an empty department list.
      dto = new NewUserDTO(
          Integer.parseUnsignedInt(employeeIdField.getText()),
          usernameField.getText(),
          String.valueOf(passwordField.getPassword()),
          false, Collections.emptyList());
      dispose();
    }

    private void onCancel() {
      dispose();
    }
  }

  /**
   * Sent as the JSON body of the POST to v1/users.
   */
  @NullMarked
  private record NewUserDTO(
      int employeeId,
      String username,
      String password,
      boolean depRestriction,
      List<Integer> depAccessList
  ) {
  }

  /**
   * Unknown properties are ignored so extra server fields do not make parsing fail.
   */
  @NullMarked
  @JsonIgnoreProperties(ignoreUnknown = true)
  private record ExistingUserDTO(
      int id,
      @Nullable String tabId,
      boolean active,
      @Nullable String oauthId,
      String name,
      String username,
      boolean depRestriction,
      List<Integer> depAccessList
  ) {
  }
}
