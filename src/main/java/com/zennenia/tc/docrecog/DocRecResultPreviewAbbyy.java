/*
 * Shows one recognized document for checking and editing: the full scanned page on the left, one
 * editable row per recognized field on the right, and a free-text description area below the rows.
 * The constructor builds the rows from the document's fields, and execute fills their values,
 * quality comments and the page image before showing the dialog modally. Focusing a value field
 * highlights that field's area on the page, and each row's arrow button inserts the field's value
 * into the description at the caret. OK writes the edited texts back into the same document's
 * field objects and appends the description as an extra field; getResult returns the document only
 * after OK. Row i always pairs with the i-th field in the iteration order of getFields(), and
 * every loop here relies on that pairing.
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
import java.awt.Point;
import java.awt.Rectangle;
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

/**
 * Верификация данных документа, распознанного Abbyy.
 */
public class DocRecResultPreviewAbbyy extends TCDialog
{

	/**
	 * Таблица полей.
	 * Речь идёт о полях из Abbyy: фамилии, имени и прочем, а не о строках в диалоге.
	 */
	private class CntlRow
	{
		private JLabel captionLabel;
		private JTextField valueField;
		private JButton toDescriptionButton;
		private JLabel commentLabel;
	}

	/**
	 * Документ по распознанным полям
	 */
	private DocumentAbbyy documentAbbyy = null;
	/**
	 * Контейнер для рамки.
	 */
	private JPanel imageRectBorderPanel;
	/**
	 * Внутренняя панель в контейнере-рамке, на которой отображается исходный документ
	 */
	private ImageRectPanel imageRectPanel;

	/**
	 * Смещение полной картинки документа
	 */
	private Point selectionMargins;
	/**
	 * Текстовые поля на диалоге
	 */
	private CntlRow[] cntlRows;

	/**
	 * Строка описания в правом нижнем углу
	 */
	private JTextArea descriptionArea;

	/**
	 * Кнопка "Ок"
	 */
	private JButton okButton;

	/**
	 * Кнопка отмены
	 */
	private JButton cancelButton;

	/**
	 * Флаг корректного редактирования полей документа
	 */
	private boolean isSucceed = false;

	public DocRecResultPreviewAbbyy(JDialog ownerDialog, DocumentAbbyy document)
	{
		// The document is stored before initComponents runs because the layout reads its type name
		// and field count.
		super(ownerDialog, Common.getStr("DocRecResultPreview.Title"));
		documentAbbyy = document;
		this.initComponents();
	}

	private void initComponents()
	{
		this.setLayout(null);

		JLabel docTypeLabel = new JLabel(documentAbbyy.getDocumentType().toString());
		docTypeLabel.setBounds(10, 5, 700, 20);
		docTypeLabel.setFont(docTypeLabel.getFont().deriveFont(Font.BOLD));
		this.add(docTypeLabel);

		int imageWidth = 420;
		int imageHeight = 594;
		// Everything below the bold type label is shifted down by y = 30.
		int y = 30;

		this.imageRectBorderPanel = new JPanel();
		this.add(this.imageRectBorderPanel);
		this.imageRectBorderPanel.setBounds(0, y, imageWidth + 2, imageHeight + 2);
		this.imageRectBorderPanel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		this.imageRectBorderPanel.setLayout(null);
		
		this.imageRectPanel = new ImageRectPanel();
		this.imageRectBorderPanel.add(this.imageRectPanel);
		this.imageRectPanel.setBounds(1, 1, imageWidth, imageHeight);

		// A single listener is shared by all arrow buttons; fieldToDescription tells which button
		// was pressed by checking which one holds focus.
		ActionListener toDescriptionListener = (event) -> {
			fieldToDescription();
		};
		FocusListener valueFocusListener = new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				valueFieldFocusGained();
			}

			@Override
			public void focusLost(FocusEvent e)
			{
				; // no implementation
			}
		};
		
		{
			int w1 = 150;
			int w2 = 280;
			// The array is sized once, from the field count at construction time.
			this.cntlRows = new CntlRow[documentAbbyy.getFields().size()];
			int i = 0;
			for (DocumentAbbyy.Field field : documentAbbyy.getFields())
			{
				this.cntlRows[i] = new CntlRow();
				this.cntlRows[i].captionLabel = new JLabel(field.getType().toString());
				this.add(this.cntlRows[i].captionLabel);
				// Rows are 25 px apart from y, so the third row (i = 2) starts at 30 + 50 = 80.
				this.cntlRows[i].captionLabel.setBounds(imageWidth + 20, y + 25 * i, w1, 20);
				this.cntlRows[i].captionLabel.setToolTipText(field.getType().toString());

				this.cntlRows[i].valueField = new TextFieldWithContextMenu();
				this.cntlRows[i].valueField.addFocusListener(valueFocusListener);
				this.add(this.cntlRows[i].valueField);
				this.cntlRows[i].valueField.setBounds(imageWidth + 20 + w1 + 10, y + 25 * i, w2, 20);
				this.cntlRows[i].valueField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));

				if (field.getType() == DocumentAbbyy.FieldType.DATEOFBIRTH
					|| field.getType() == DocumentAbbyy.FieldType.DATEOFISSUE
					|| field.getType() == DocumentAbbyy.FieldType.DATEOFEXPIRY)
				{
					// Date fields must match two digits, dot, two digits, dot, four digits, for
					// example 01.02.2003.
					RegexTextFieldValidator validator = new RegexTextFieldValidator("\\d\\d\\.\\d\\d\\.\\d\\d\\d\\d");
					validator.bindTo(this.cntlRows[i].valueField);
				}

				this.cntlRows[i].toDescriptionButton = new JButton(Common.createImageIcon("icon-common-down-small.gif"));
				this.cntlRows[i].toDescriptionButton.setToolTipText(Common.getStr("Abbyy.ToDescription"));
				// The button sits 5 px after the value field: 420 + 20 + 150 + 10 + 280 + 5 = 885.
				this.cntlRows[i].toDescriptionButton.setBounds(imageWidth + 20 + w1 + 10 + w2 + 5, y + 25 * i, 20, 20);
				this.add(this.cntlRows[i].toDescriptionButton);
				this.cntlRows[i].toDescriptionButton.addActionListener(toDescriptionListener);

				this.cntlRows[i].commentLabel = new JLabel();
				// The comment label starts 25 px after the button, at x = 910.
				this.cntlRows[i].commentLabel.setBounds(imageWidth + 20 + w1 + 10 + w2 + 5 + 25, y + 25 * i, 150, 20);
				this.add(this.cntlRows[i].commentLabel);
				i++;
			}

			// With these widths, winWidth = 420 + 20 + 150 + 10 + 280 + 155 = 1035.
			int winWidth = imageWidth + 20 + w1 + 10 + w2 + 155;

			JLabel descriptionLabel = new JLabel(Common.getStr("Abbyy.Description"));
			descriptionLabel.setBounds(imageWidth + 20, y + imageHeight - 110, w1, 20);
			this.add(descriptionLabel);

			JPanel descPanel = new JPanel();
			// The description panel spans from x = 600 to 20 px short of winWidth (415 px wide)
			// and ends 40 px above the image bottom, leaving room for the buttons.
			descPanel.setBounds(imageWidth + 20 + w1 + 10, y + imageHeight - 110, winWidth - 20 - (imageWidth + 20 + w1 + 10), 70);
			descPanel.setLayout(new BorderLayout());
			this.add(descPanel);
			descriptionArea = new TextAreaWithContextMenu();
			JScrollPane descScroll = new JScrollPane(descriptionArea);
			descPanel.add(descScroll, BorderLayout.CENTER);

			this.okButton = new JButton(Common.getStr("Common.ok"));
			this.add(this.okButton);
			// With winWidth 1035, OK starts at x = 705 and Cancel at x = 865, both at y = 30 + 594
			// - 30 = 594.
			this.okButton.setBounds(winWidth - 150 - 10 - 150 - 20, y + imageHeight - 30, 150, 30);
			this.okButton.addActionListener((event) -> {
				onOkClick();
			});

			this.cancelButton = new JButton(Common.getStr("Common.cancel"));
			this.add(this.cancelButton);
			this.cancelButton.setBounds(winWidth - 150 - 20, y + imageHeight - 30, 150, 30);
			this.cancelButton.addActionListener((event) -> {
				onCancelClick();
			});
			
			this.setSize(winWidth + 10, y + imageHeight + 40);
			this.center();
		}
	}

	/**
	 * При получении фокуса каким-либо из полей, найти соответствующую часть исходного изображения, и нарисовать на ней выделение
	 */
	private void valueFieldFocusGained()
	{
		// The focused row is found by hasFocus rather than from the event; index i is then used to
		// pick the i-th field from toArray().
		for (int i = 0; i < documentAbbyy.getFields().size(); i++)
		{
			if (cntlRows[i].valueField.hasFocus())
			{
				// Without a full image there is nothing to highlight on.
				if (selectionMargins == null)
				{
					break;
				}
				// The field rectangle is copied before it is shifted, so the field's own rectangle
				// is left unchanged.
				Rectangle selectionRectangle = new Rectangle(((DocumentAbbyy.Field) documentAbbyy.getFields().toArray()[i]).getRect());
				// Field rectangles are in page coordinates; subtracting the full image's origin
				// moves them into image coordinates, e.g. a field at (350, 220) on an image at
				// (50, 20) becomes (300, 200).
				selectionRectangle.x -= selectionMargins.x;
				selectionRectangle.y -= selectionMargins.y;
				imageRectPanel.setSelectionRect(selectionRectangle);
				break;
			}
		}
	}

	/**
	 * Вставляет значение поля, чья кнопка в фокусе, в описание в позицию каретки.
	 * Если рядом с кареткой нет пробелов, добавляет их.
	 */
	private void fieldToDescription()
	{
		for (int i = 0; i < documentAbbyy.getFields().size(); i++)
		{
			if (cntlRows[i].toDescriptionButton.hasFocus())
			{
				int caretPosition = descriptionArea.getCaretPosition();

				String beforeSpace = "";
				// A space is added only where a non-space character touches the caret, so nothing
				// is added on a side at the start or end of the text.
				if (caretPosition > 0 && descriptionArea.getText().charAt(caretPosition - 1) != ' ')
					beforeSpace = " ";
				String afterSpace = "";
				if (caretPosition < descriptionArea.getText().length() && descriptionArea.getText().charAt(caretPosition) != ' ')
					afterSpace = " ";

				descriptionArea.setText(
					descriptionArea.getText().substring(0, caretPosition)
					+ beforeSpace + cntlRows[i].valueField.getText() + afterSpace
					+ descriptionArea.getText().substring(caretPosition, descriptionArea.getText().length()));
				// The caret moves past the inserted text, e.g. "ab|cd" plus "X" gives "ab X cd"
				// with the caret at 2 + 1 + 1 + 1 = 5, just before "c".
				descriptionArea.setCaretPosition(
					caretPosition
					+ cntlRows[i].valueField.getText().length()
					+ beforeSpace.length()
					+ afterSpace.length());
				break;
			}
		}
	}

	/**
	 * Получить выходные данные
	 *
	 * @return
	 * Экземпляр измененного документа
	 */
	public DocumentAbbyy getResult()
	{
		// isSucceed stays false unless OK was pressed, so a cancelled or closed dialog yields
		// null.
		if (isSucceed)
			return documentAbbyy;
		else
			return null;
	}

	/**
	 * Открыть форму для редактирования
	 */
	public void execute()
	{
		// Fields are filled before setVisible because the modal call blocks until the dialog is
		// disposed.
		updateFieldsByDocument();
		setVisible(true); // modal
	}
	
	/**
	 * Заполнить поля диалога документом.
	 * Также отобразить полную картинку документа.
	 */
	private void updateFieldsByDocument()
	{
		// Заполнить поля информацией документа
		int i = 0;
		for (DocumentAbbyy.Field field : documentAbbyy.getFields())
		{
			cntlRows[i].valueField.setText(field.getValue());
			// Quality 70 or more leaves the comment empty; quality 0 shows the error text in the
			// error color, and 1 to 69 shows the warning text in the success color.
			if (field.getQuality() < 70)
			{
				cntlRows[i].commentLabel.setForeground(field.getQuality() != 0 ? ColorHandler.ForegroundColor.SUCCESS.getColor() : ColorHandler.ForegroundColor.ERROR.getColor());
				cntlRows[i].commentLabel.setText(field.getQuality() != 0 ? Common.getStr("DocRecResultPreview.Comment.Warning") : Common.getStr("DocRecResultPreview.Comment.Error"));
			}
			i++;
		}

		// Отобразить полную картинку документа и запомнить её смещение
		for (DocumentAbbyy.Field imageField : documentAbbyy.getImageFields())
		{
			// If several full-image fields exist, the last one sets the image and offset; with
			// none, selectionMargins stays null and no highlighting happens.
			if (imageField.getType() == DocumentAbbyy.FieldType.FULLIMAGE)
			{
				imageRectPanel.setImage(imageField.getImageValue());
				selectionMargins = new Point(imageField.getRect().x, imageField.getRect().y);
			}
		}
	}
	
	/**
	 * Обработчик нажатия на кнопку "ОК".
	 * Генерируем ответ по содержимому полей ввода
	 */
	private void onOkClick()
	{
		int i = 0;
		for (DocumentAbbyy.Field field : documentAbbyy.getFields())
		{
			if (cntlRows[i].valueField != null)
			{
				// Edited text is written into the document's own field objects, not into copies.
				field.setValue(cntlRows[i].valueField.getText());
			}
			i++;
		}

		// Each OK adds a new description field of type SPEC_DESCRIPTION to the field list, so the
		// list grows by one.
		DocumentAbbyy.Field descField = new DocumentAbbyy.Field(DocumentAbbyy.FieldType.SPEC_DESCRIPTION);
		descField.setValue(descriptionArea.getText());
		documentAbbyy.getFields().add(descField);

		// The flag is set before dispose so that getResult, called once execute returns, sees the
		// success.
		isSucceed = true;
		this.dispose();
	}

	private void onCancelClick()
	{
		isSucceed = false;
		this.dispose();
	}
}
