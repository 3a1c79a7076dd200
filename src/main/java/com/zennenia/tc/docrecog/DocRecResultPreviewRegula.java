/*
 * Shows a recognized document's fields, held as a map from field type to text, beside the document
 * image so the user can correct them and build a description from them. The constructor creates
 * one CntlRow per map entry, in entrySet() iteration order. execute() fills the rows, the
 * description and the image, then shows the dialog. Each row's arrow button inserts that row's
 * text into the description at the caret. OK writes the rows back through the map entries, stores
 * the description under DESCRIPTION and makes getResult() return the document; Cancel makes it
 * return null.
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
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

public class DocRecResultPreviewRegula extends TCDialog {

    private JPanel imageRectBorderPanel;
    private ImageRectPanel imageRectPanel;
    /**
     * The edited document; its field map is both where row texts come from and where they are
     * written back.
     */
    private DocumentRegula documentRegula;

    private CntlRow[] cntlRows;
    private JTextArea descriptionArea;
    private JButton okButton;
    private JButton cancelButton;

    private boolean isSucceed = false;

    /**
     * Row i matches the i-th entry of entrySet(). This depends on the map iterating in the same
     * order each time and keeping the same keys while the dialog is open.
     */
    private class CntlRow {
        private JLabel captionLabel;
        private JTextField valueField;
        private JButton toDescriptionButton;
        private JLabel commentLabel;
    }

    public DocRecResultPreviewRegula(JDialog ownerDialog, DocumentRegula document) {
        super(ownerDialog, Common.getStr("DocRecResultPreview.Title"));

        this.documentRegula = document;

        initComponents();
    }

    private void initComponents() {

        setLayout(null);

        JLabel docTypeLabel = new JLabel(this.documentRegula.getDocType().toString());
        docTypeLabel.setBounds(10, 5, 700, 20);
        docTypeLabel.setFont(docTypeLabel.getFont().deriveFont(Font.BOLD));
        add(docTypeLabel);

        int imageWidth = 420;
        int imageHeight = 594;
        int y = 30;

        imageRectBorderPanel = new JPanel();
        add(imageRectBorderPanel);
        imageRectBorderPanel.setBounds(0, y, imageWidth + 2, imageHeight + 2);
        imageRectBorderPanel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        imageRectBorderPanel.setLayout(null);

        imageRectPanel = new ImageRectPanel();
        imageRectBorderPanel.add(imageRectPanel);
        imageRectPanel.setBounds(1, 1, imageWidth, imageHeight);

        // One listener serves all row buttons; the clicked row is found from which button holds
        // focus.
        ActionListener toDescriptionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fieldToDescription();
            }
        };

        // w1 is the caption width and w2 the value width. Row i sits at y + 25 * i, so row 2 is at
        // 80.
        int i, w1 = 150, w2 = 280;
        cntlRows = new CntlRow[this.documentRegula.getFields().size()];
        i = 0;

        for (Map.Entry<DocumentRegula.FieldType, String> field : this.documentRegula.getFields().entrySet()) {
            cntlRows[i] = new CntlRow();

            cntlRows[i].captionLabel = new JLabel(field.getKey().toString());
            add(cntlRows[i].captionLabel);
            cntlRows[i].captionLabel.setBounds(imageWidth + 20, y + 25 * i, w1, 20);
            cntlRows[i].captionLabel.setToolTipText(field.getKey().toString());

            cntlRows[i].valueField = new TextFieldWithContextMenu();
            add(cntlRows[i].valueField);
            cntlRows[i].valueField.setBounds(imageWidth + 20 + w1 + 10, y + 25 * i, w2, 20);
            cntlRows[i].valueField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

            // Here only DATEOFBIRTH gets the two-digit, two-digit, four-digit dotted pattern.
            if (field.getKey() == DocumentRegula.FieldType.DATEOFBIRTH) {
                RegexTextFieldValidator validator = new RegexTextFieldValidator("\\d\\d\\.\\d\\d\\.\\d\\d\\d\\d");
                validator.bindTo(cntlRows[i].valueField);
            }

            cntlRows[i].toDescriptionButton = new JButton(Common.createImageIcon("icon-common-down-small.gif"));
            cntlRows[i].toDescriptionButton.setToolTipText(Common.getStr("Regula.ToDescription"));
            cntlRows[i].toDescriptionButton.setBounds(imageWidth + 20 + w1 + 10 + w2 + 5, y + 25 * i, 20, 20);
            add(cntlRows[i].toDescriptionButton);
            cntlRows[i].toDescriptionButton.addActionListener(toDescriptionListener);

            cntlRows[i].commentLabel = new JLabel();
            cntlRows[i].commentLabel.setBounds(imageWidth + 20 + w1 + 10 + w2 + 5 + 25, y + 25 * i, 150, 20);
            add(cntlRows[i].commentLabel);

            i++;
        }

        // 1035 px with these widths. The description panel, buttons and window size follow the
        // same arithmetic from it.
        int winWidth = imageWidth + 20 + w1 + 10 + w2 + 155;
        JLabel descriptionLabel = new JLabel(Common.getStr("Regula.Description"));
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

        setSize(winWidth + 10, y + imageHeight + 40);

        center();
    }

    /**
     * Inserts the focused row's text into the description at the caret, adding a space only where
     * the neighbour is not a space. Example: text "a b", caret 1, value "X": the character before
     * is 'a', so a space is added; the character after is ' ', so none is added. The result is "a
     * X b" with the caret at 1 + 1 + 1 + 0 = 3.
     */
    private void fieldToDescription() {

        int i;

        for (i = 0; i < this.documentRegula.getFields().size(); i++) {
            if (!cntlRows[i].toDescriptionButton.hasFocus()) {
                continue;
            }

            int iCaretPosition = descriptionArea.getCaretPosition();
            String sBeforeSpace = (iCaretPosition > 0 && descriptionArea.getText().charAt(iCaretPosition - 1) != ' ' ? " " : "");
            String sAfterSpace = (iCaretPosition < descriptionArea.getText().length()
                    && descriptionArea.getText().charAt(iCaretPosition) != ' ' ? " " : "");

            descriptionArea.setText(
                descriptionArea.getText().substring(0, iCaretPosition) + sBeforeSpace + cntlRows[i].valueField.getText() + sAfterSpace
                + descriptionArea.getText().substring(iCaretPosition, descriptionArea.getText().length()));

            descriptionArea.setCaretPosition(iCaretPosition + cntlRows[i].valueField.getText().length()
                + sBeforeSpace.length() + sAfterSpace.length());

            break;
        }
    }

    /**
     * Returns the edited document only after OK; otherwise it returns null.
     */
    public DocumentRegula getResult() {
        if (isSucceed) {
            return documentRegula;
        }
        return null;
    }

    public void execute() {

        updateFieldsByDocument();

        setVisible(true);
    }

    /**
     * Fills the rows by entry position, loads the DESCRIPTION value into the description area and
     * shows the document image. No comment labels are set here, so those stay empty. If
     * DESCRIPTION is also a map key, its row shows the same text.
     */
    private void updateFieldsByDocument() {
        int i = 0;
        for (Map.Entry<DocumentRegula.FieldType, String> field : this.documentRegula.getFields().entrySet()) {
            cntlRows[i].valueField.setText(field.getValue());
            i++;
        }
        descriptionArea.setText(this.documentRegula.getFieldByType(DocumentRegula.FieldType.DESCRIPTION));

        this.imageRectPanel.setImage(this.documentRegula.getImage());
    }

    /**
     * field.setValue writes through the entry into the map. Because the DESCRIPTION put comes
     * after the loop, the description area's text replaces whatever a DESCRIPTION row held.
     */
    private void onOkClick() {
        int i = 0;
        for (Map.Entry<DocumentRegula.FieldType, String> field : this.documentRegula.getFields().entrySet()) {
            if (cntlRows[i].valueField != null) {
                field.setValue(cntlRows[i].valueField.getText());
            }
            i++;
        }

        this.documentRegula.getFields().put(DocumentRegula.FieldType.DESCRIPTION, descriptionArea.getText());

        isSucceed = true;
        this.dispose();
    }

    /**
     * Leaves the map unchanged and makes getResult return null.
     */
    private void onCancelClick() {
        isSucceed = false;
        this.dispose();
    }
}
