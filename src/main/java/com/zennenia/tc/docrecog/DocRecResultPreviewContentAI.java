/*
 * Shows recognized document fields beside the page image so the user can correct them and build a
 * free-text description before accepting. The constructor lays out one CntlRow per document field,
 * in the order getFields() iterates. execute() then fills the rows and the image from the document
 * and shows the dialog. Focusing a value field highlights that field's region on the image, and
 * each row's arrow button inserts its value into the description at the caret. OK writes every row
 * back into the same document and appends a SPEC_DESCRIPTION field, so getResult() returns it;
 * Cancel changes nothing and getResult() returns null.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.ImageRectPanel;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.RegexTextFieldValidator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

public class DocRecResultPreviewContentAI extends TCDialog {

    private JPanel imageRectBorderPanel;
    private ImageRectPanel imageRectPanel;
    /**
     * Top-left corner of the FULLIMAGE field's rectangle, subtracted from each field rectangle to
     * get coordinates relative to the shown image. It stays null until updateFieldsByDocument
     * finds a FULLIMAGE field.
     */
    private Point selectionMargins;
    private DocumentContentAI documentContentAI = null;

    private CntlRow[] cntlRows;
    private JTextArea descriptionArea;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Set to true only by onOkClick, and getResult returns the document only when it is true.
     */
    private boolean isSucceed = false;

    /**
     * Widgets of one field row. Entry i of cntlRows belongs to the i-th field in getFields()
     * iteration order, and every method here depends on that order staying the same.
     */
    private class CntlRow {
        private JLabel captionLabel;
        private JTextField valueField;
        private JButton toDescriptionButton;
        private JLabel commentLabel;
    }

    public DocRecResultPreviewContentAI(JDialog ownerDialog, DocumentContentAI document) {
        super(ownerDialog, Common.getStr("DocRecResultPreview.Title"));

        this.documentContentAI = document;

        initComponents();
    }

    private void initComponents() {

        // Absolute positioning: each component gets explicit bounds, so changing a width also
        // means updating the x offsets derived from it and winWidth.
        setLayout(null);

        JLabel docTypeLabel = new JLabel(this.documentContentAI.getDocumentType().toString());
        docTypeLabel.setBounds(10, 5, 700, 20);
        docTypeLabel.setFont(docTypeLabel.getFont().deriveFont(Font.BOLD));
        add(docTypeLabel);

        int imageWidth = 420;
        int imageHeight = 594;
        int y = 30;

        imageRectBorderPanel = new JPanel();
        add(imageRectBorderPanel);
        imageRectBorderPanel.setBounds(0, y, imageWidth + 2, imageHeight + 2);
        imageRectBorderPanel.setBorder(new LineBorder(Color.BLACK));
        imageRectBorderPanel.setLayout(null);

        imageRectPanel = new ImageRectPanel();
        imageRectBorderPanel.add(imageRectPanel);
        imageRectPanel.setBounds(1, 1, imageWidth, imageHeight);

        // A single listener serves all row buttons; fieldToDescription works out which row was
        // clicked from which button holds focus.
        ActionListener toDescriptionListener = e -> fieldToDescription();

        // Shared by all value fields; valueFieldFocusGained searches for the focused field itself.
        FocusListener valueFocusListener = new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                valueFieldFocusGained();
            }

            @Override
            public void focusLost(FocusEvent e) {
            }
        };

        // w1 is the caption column width and w2 the value column width. Rows are 25 px apart
        // starting at y, so row 3 sits at 30 + 75 = 105.
        int i, w1 = 150, w2 = 280;
        cntlRows = new CntlRow[this.documentContentAI.getFields().size()];
        i = 0;

        for (DocumentContentAI.Field field : this.documentContentAI.getFields()) {
            cntlRows[i] = new CntlRow();

            cntlRows[i].captionLabel = new JLabel(field.getType().toString());
            add(cntlRows[i].captionLabel);
            cntlRows[i].captionLabel.setBounds(imageWidth + 20, y + 25 * i, w1, 20);
            cntlRows[i].captionLabel.setToolTipText(field.getType().toString());

            cntlRows[i].valueField = new TextFieldWithContextMenu();
            cntlRows[i].valueField.addFocusListener(valueFocusListener);
            add(cntlRows[i].valueField);
            cntlRows[i].valueField.setBounds(imageWidth + 20 + w1 + 10, y + 25 * i, w2, 20);
            cntlRows[i].valueField.setBorder(new LineBorder(Color.BLACK));

            // Only the three date types get the pattern of two digits, dot, two digits, dot, four
            // digits.
            if (field.getType() == DocumentContentAI.FieldType.DATEOFBIRTH
                || field.getType() == DocumentContentAI.FieldType.DATEOFISSUE
                || field.getType() == DocumentContentAI.FieldType.DATEOFEXPIRY) {
                RegexTextFieldValidator validator = new RegexTextFieldValidator("\\d\\d\\.\\d\\d\\.\\d\\d\\d\\d");
                validator.bindTo(cntlRows[i].valueField);
            }

            cntlRows[i].toDescriptionButton = new JButton(Common.createImageIcon("icon-common-down-small.gif"));
            cntlRows[i].toDescriptionButton.setToolTipText(Common.getStr("ContentAI.ToDescription"));
            cntlRows[i].toDescriptionButton.setBounds(imageWidth + 20 + w1 + 10 + w2 + 5, y + 25 * i, 20, 20);
            add(cntlRows[i].toDescriptionButton);
            cntlRows[i].toDescriptionButton.addActionListener(toDescriptionListener);

            cntlRows[i].commentLabel = new JLabel();
            cntlRows[i].commentLabel.setBounds(imageWidth + 20 + w1 + 10 + w2 + 5 + 25, y + 25 * i, 150, 20);
            add(cntlRows[i].commentLabel);

            i++;
        }

        // With the fixed widths this is 420 + 20 + 150 + 10 + 280 + 155 = 1035 px. The description
        // panel then starts at x = 600 and is 1035 - 20 - 600 = 415 px wide.
        int winWidth = imageWidth + 20 + w1 + 10 + w2 + 155;
        JLabel descriptionLabel = new JLabel(Common.getStr("ContentAI.Description"));
        // The description block is placed relative to the image bottom (30 + 594 - 110 = 514),
        // whatever the number of field rows.
        descriptionLabel.setBounds(imageWidth + 20, y + imageHeight - 110, w1, 20);
        add(descriptionLabel);

        JPanel descPanel = new JPanel();
        descPanel.setBounds(imageWidth + 20 + w1 + 10, y + imageHeight - 110,
            winWidth - 20 - (imageWidth + 20 + w1 + 10), 70);
        descPanel.setLayout(new BorderLayout());
        add(descPanel);

        descriptionArea = new TextAreaWithContextMenu();
        JScrollPane descScroll = new JScrollPane(descriptionArea);
        descPanel.add(descScroll, BorderLayout.CENTER);

        okButton = new JButton(Common.getStr("Common.ok"));
        add(okButton);
        // OK starts at 1035 - 330 = 705 and Cancel at 865. Both are 150 px wide with a 10 px gap
        // and end level with the image bottom.
        okButton.setBounds(winWidth - 150 - 10 - 150 - 20, y + imageHeight - 30, 150, 30);
        okButton.addActionListener((ActionEvent e) -> {
            onOkClick();
        });

        cancelButton = new JButton(Common.getStr("Common.cancel"));
        add(cancelButton);
        cancelButton.setBounds(winWidth - 150 - 20, y + imageHeight - 30, 150, 30);
        cancelButton.addActionListener((ActionEvent e) -> {
            onCancelClick();
        });

        // Height 30 + 594 + 40 = 664, which leaves 40 px below the image bottom at 624.
        setSize(winWidth + 10, y + imageHeight + 40);

        center();
    }

    /**
     * Runs when any value field gains focus. It takes the focused row's field rectangle, shifts it
     * by selectionMargins and hands it to the image panel. Example: a full image at (100, 50) and
     * a field at (300, 400) give a selection at (200, 350).
     */
    private void valueFieldFocusGained() {
        for (int i = 0; i < this.documentContentAI.getFields().size(); i++) {
            if (!cntlRows[i].valueField.hasFocus()) {
                continue;
            }

            // Without a full image there is nothing to highlight on.
            if (selectionMargins == null) {
                break;
            }

            // toArray()[i] assumes the collection yields the same order as the loops that built
            // cntlRows.
            Rectangle selectionRectangle = new Rectangle(((DocumentContentAI.Field) this.documentContentAI.getFields().toArray()[i]).getRect());
            selectionRectangle.x -= selectionMargins.x;
            selectionRectangle.y -= selectionMargins.y;

            imageRectPanel.setSelectionRect(selectionRectangle);

            break;
        }
    }

    /**
     * Inserts the value of the row whose button has focus into the description at the caret. A
     * space is added on a side only when the neighbouring character is not already a space.
     * Example: text "ab", caret 2, value "X" gives "ab X" with the caret at 2 + 1 + 1 + 0 = 4. If
     * no button has focus, nothing changes.
     */
    private void fieldToDescription() {

        int i;

        for (i = 0; i < this.documentContentAI.getFields().size(); i++) {
            if (!cntlRows[i].toDescriptionButton.hasFocus()) {
                continue;
            }

            int iCaretPosition = descriptionArea.getCaretPosition();
            // No leading space is added at caret 0 or after a space, and no trailing space at the
            // end of the text or before a space.
            String sBeforeSpace = (iCaretPosition > 0 && descriptionArea.getText().charAt(iCaretPosition - 1) != ' ' ? " " : "");
            String sAfterSpace = (iCaretPosition < descriptionArea.getText().length()
                    && descriptionArea.getText().charAt(iCaretPosition) != ' ' ? " " : "");

            descriptionArea.setText(
                descriptionArea.getText().substring(0, iCaretPosition) + sBeforeSpace + cntlRows[i].valueField.getText() + sAfterSpace
                + descriptionArea.getText().substring(iCaretPosition, descriptionArea.getText().length()));

            // The caret lands after the inserted value and after any added trailing space.
            descriptionArea.setCaretPosition(iCaretPosition + cntlRows[i].valueField.getText().length()
                + sBeforeSpace.length() + sAfterSpace.length());

            break;
        }
    }

    /**
     * Read after execute(). It returns the document, edited in place, only if OK was pressed.
     */
    public DocumentContentAI getResult() {
        if (isSucceed) {
            return documentContentAI;
        }
        return null;
    }

    /**
     * Rows already exist from the constructor; they are filled here just before the dialog is
     * shown.
     */
    public void execute() {

        updateFieldsByDocument();

        setVisible(true);
    }

    /**
     * Copies each field value into its row by iteration position. A quality of 0 labels the row
     * with the error text; any other value below 70 labels it with the warning text. Image fields
     * are scanned for FULLIMAGE, and if several match, the last one sets the image and the
     * margins.
     */
    private void updateFieldsByDocument() {
        int i = 0;
        for (DocumentContentAI.Field field : this.documentContentAI.getFields()) {
            cntlRows[i].valueField.setText(field.getValue());
            if (field.getQuality() < 70) {
                cntlRows[i].commentLabel.setForeground(
                    (field.getQuality() != 0L ? ColorHandler.ForegroundColor.SUCCESS.getColor() : ColorHandler.ForegroundColor.ERROR.getColor()));
                cntlRows[i].commentLabel.setText(
                    field.getQuality() != 0L ? Common.getStr("DocRecResultPreview.Comment.Warning")
                    : Common.getStr("DocRecResultPreview.Comment.Error"));
            }
            i++;
        }

        for (DocumentContentAI.Field imageField : this.documentContentAI.getImageFields()) {
            if (imageField.getType() == DocumentContentAI.FieldType.FULLIMAGE) {
                this.imageRectPanel.setImage(imageField.getImageValue());
                this.selectionMargins = new Point(imageField.getRect().x, imageField.getRect().y);
            }
        }
    }

    /**
     * Writes each row's text back into its field by position, then adds the description as a new
     * field before closing.
     */
    private void onOkClick() {
        int i = 0;
        for (DocumentContentAI.Field field : this.documentContentAI.getFields()) {
            if (cntlRows[i].valueField != null) {
                field.setValue(cntlRows[i].valueField.getText());
            }
            i++;
        }

        // Each OK adds another SPEC_DESCRIPTION field; this code neither removes nor replaces an
        // earlier one.
        DocumentContentAI.Field descField = new DocumentContentAI.Field(DocumentContentAI.FieldType.SPEC_DESCRIPTION);
        descField.setValue(descriptionArea.getText());
        this.documentContentAI.getFields().add(descField);

        isSucceed = true;
        this.dispose();
    }

    /**
     * Leaves all fields unchanged, so getResult returns null.
     */
    private void onCancelClick() {
        isSucceed = false;
        this.dispose();
    }
}
