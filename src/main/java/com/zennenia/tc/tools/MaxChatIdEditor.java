/*
 * Provides a field for a MAX chat id, laid out by hand, with a help button and a button that
 * fetches a deep link. The deep link is fetched from the REST API for the current entity and
 * copied to the system clipboard. Edits to the field notify Notifier listeners, and a validator
 * checks the text. The field is highlighted when its trimmed text matches the filter set by
 * setFilterParams. setEntity, setEnabled and setEditable each recompute whether the link button is
 * usable. The link button needs an editable field, an entity type and a positive id.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.filter.highlight.FilterHighlightUtil;
import com.zennenia.tc.modern.di.Dependencies;
import com.zennenia.tc.personaltab.EntityType;
import com.zennenia.tc.restapi.RestAPIErrorDisplayer;
import com.zennenia.tc.tools.editor.Notifier;
import com.zennenia.tc.tools.validation.AbstractTextFieldValidator;
import com.zennenia.tc.tools.validation.FunctionalTextFieldValidator;
import com.zennenia.tc.tools.validation.ValidationTools;
import com.dralevel.client.modern.data.rest.RestAPIClient;
import com.dralevel.client.modern.data.rest.RestAPIResponse;

import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class MaxChatIdEditor extends JPanel implements Notifier
{
    private final RestrictedField textField;
    private final HelpButton helpButton;
    private final JButton urlButton;
    /**
     * Stays null until setEntity receives a type name. While it is null the link button stays
     * disabled and clicks do nothing.
     */
    private @Nullable EntityType entityType = null;
    private int entityId = -1;
    private @Nullable String filterText;
    private boolean wholeWords;
    private final RestAPIClient client;

    /**
     * Maps the JSON body of a deep-link response to its single link field.
     */
    private record DeepLinkDTO(String link) {}

    public MaxChatIdEditor()
    {
        // There is no layout manager, so the child components are positioned only by the bounds
        // that setFieldWidth sets.
        setLayout(null);

        textField = new RestrictedField(1000);
        textField.addFocusListener(new FocusListener()
        {
            @Override
            public void focusGained(FocusEvent e) {
                // Highlighting is removed while the field has focus and recomputed from the filter
                // when focus leaves.
                FilterHighlightUtil.setHighlighted(textField, false);
            }

            @Override
            public void focusLost(FocusEvent e) {
                FilterHighlightUtil.setHighlighted(textField, FilterHighlightUtil.matches(textField.getText().trim(), filterText, wholeWords));
            }
        });
        textField.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent xEvent) { }

            @Override
            public void insertUpdate(DocumentEvent xEvent) {
                notifyNotifierListeners();
            }

            @Override
            public void removeUpdate(DocumentEvent xEvent) {
                notifyNotifierListeners();
            }
        });
        AbstractTextFieldValidator validator = new FunctionalTextFieldValidator(ValidationTools::checkMaxChatId);
        validator.bindTo(textField);
        add(textField);

        helpButton = new HelpButton(Common.getStr("HelpButton.MaxChatId"));
        add(helpButton);

        urlButton = new JButton(Common.createImageIcon("icon-open-img.gif"));
        urlButton.setToolTipText(Common.getStr("HelpButton.MaxChatIdUrlTooltip"));
        urlButton.setFocusPainted(false);
        urlButton.setContentAreaFilled(false);
        urlButton.setBorderPainted(false);
        add(urlButton);

        urlButton.addActionListener(e -> onUrlButtonClick());

        client = Dependencies.get(RestAPIClient.class);

        // Calling setEntity before setEnabled leaves the link button disabled, because no entity
        // is known yet.
        setEntity(null, -1);
        setFieldWidth(100);
        setEnabled(true);
        setText("");
    }

    public void setEntity(@Nullable String entityType, int entityId) {
        // The name must match an EntityType constant exactly, or Enum.valueOf throws
        // IllegalArgumentException.
        this.entityType = entityType == null ? null : EntityType.valueOf(entityType);
        this.entityId = entityId;
        // Editability is taken from the field's current state, so calling setEntity after
        // setEditable(false) keeps the link button disabled.
        urlButton.setEnabled(textField.isEditable() && entityType != null && entityId > 0);
    }

    public void setFieldWidth(int value) {
        // Everything sits on one 20-pixel row. For example, with a width of 100 the field spans 0
        // to 100, the help button 100 to 120 and the link button 120 to 140.
        textField.setBounds(0, 0, value, 20);
        helpButton.setBounds(value, 0, 20, 20);
        urlButton.setBounds(value + 20, 0, 20, 20);
    }

    @Override
    public void setEnabled(boolean value) {
        textField.setEditable(value);
        textField.setEnabled(value);
        urlButton.setEnabled(value && entityType != null && entityId > 0);
    }

    public void setEditable(boolean value) {
        textField.setEditable(value);
        urlButton.setEnabled(value && entityType != null && entityId > 0);
    }

    public void setText(String value) {
        textField.setText(value);
    }

    public String getText() {
        // Returns the text trimmed, while setText stores the value as given.
        return textField.getText().trim();
    }

    private void onUrlButtonClick() {
        if (entityType == null || entityId < 1)
            return;

        String botName = Globals.get().getString("MAX_BOTNAME");
        String botToken = Globals.get().getString("MAX_BOTTOKEN");

        // Both bot settings must be filled in before a link can be requested; otherwise the user
        // is told to set up the bot first.
        if (botName.isEmpty() || botToken.isEmpty()) {
            Common.info(this, Common.getStr("HelpButton.MaxChatIdUrlTooltip.firstSetupBot"));
            return;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            // get() waits on the future, so this listener, which runs on the Swing event thread,
            // blocks until the response or an exception arrives. The wait cursor covers that time.
            RestAPIResponse response = client.futureGet(getPath(entityType)).get();
            if (response.isSuccess()) {
                DeepLinkDTO deepLink = response.bodyAs(DeepLinkDTO.class);

                Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                clipboard.setContents(new StringSelection(deepLink.link()), null);

                Common.info(this, Common.getStr("HelpButton.MaxChatIdUrlTooltip.done"));
            }
            else {
                Common.error(this, Common.getStr("HelpButton.MaxChatIdUrlTooltip.error"));
                // The response code goes only to the log; the user sees the generic error text.
                Common.log(Common.getStr("HelpButton.MaxChatIdUrlTooltip.error") + ": " + response.getCode());
            }
        }
        catch (InterruptedException | ExecutionException e) {
            // REST API failures get their own error display. Any other exception is logged and
            // shown as the generic error.
            if (RestAPIErrorDisplayer.isRestAPIException(e)) {
                RestAPIErrorDisplayer.showError(this, e);
                return;
            }
            Common.logException(e);
            Common.error(this, Common.getStr("HelpButton.MaxChatIdUrlTooltip.error"));
        }
        finally {
            // Runs on every path, including the early return after a REST error, so the wait
            // cursor is always cleared.
            setCursor(Cursor.getDefaultCursor());
        }
    }

    public void setFilterParams(String filterText, boolean wholeWords) {
        this.filterText = filterText;
        this.wholeWords = wholeWords;
        // Highlighting is applied at once against the trimmed text and kept up to date by the
        // focus listener.
        FilterHighlightUtil.setHighlighted(textField, FilterHighlightUtil.matches(textField.getText().trim(), filterText, wholeWords));
    }

    private String getPath(EntityType entityType) {
        // A switch expression over an enum with no default must cover every constant, so adding an
        // EntityType constant stops this from compiling until a path is added. For example, EMP
        // with id 42 gives "v1/employees/42/max/deeplink".
        return switch (entityType) {
            case EMP -> "v1/employees/" + entityId + "/max/deeplink";
            case AUTO_OFFICIAL -> "v1/vehicles/official/" + entityId + "/max/deeplink";
            case ACTION -> "v1/event-reactions/" + entityId + "/max/deeplink";
        };
    }
}
