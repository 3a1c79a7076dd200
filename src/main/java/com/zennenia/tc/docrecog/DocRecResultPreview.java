package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.platform.scapi.ScImage;
import com.zennenia.tc.tools.FilterableComboBox;
import com.zennenia.tc.tools.ImageRectPanel;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tools.validation.RegexTextFieldValidator;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.HashSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

/**
 * Верификация данных по документу.
 * Предоставляется задействованный в распознавании тип документа,
 * отсканированное изображение, а также окна для редактирования результатов распознавания полей
 *
 */
public class DocRecResultPreview extends TCDialog
{
	/**
	 * Таблица полей.
	 * Речь именно о полях из БД: фамилии, имени и прочем, а не о строках в диалоге.
	 */
	public class CntlRow
	{
		public JLabel captionLabel;
		public FilterableComboBox valueCombo;
		public JTextField valueField;
		public JLabel commentLabel;
	}

	/**
	 * Исходные документы для отображения. В правом выбираемом комбобоксе представлены их типы
	 */
	private java.util.List<Document> documents = null;

	/**
	 * Результат верификации
	 */
	private Document result = null;
	
	/**
	 * Контейнер для рамки.
	 */
	private JPanel imageRectBorderPanel;
	/**
	 * Внутренняя панель в контейнере-рамке, на которой отображается исходный документ
	 */
	private ImageRectPanel imageRectPanel;
	/**
	 * Документ, для которого рисуется отображаемая исходный документ и поля.
	*/
	private Document documentToDisplay;
	/**
	 * Текстовые поля на диалоге
	 */
	private CntlRow[] cntlRows;
	/**
	 * Кнопка "Ок"
	 */
	private JButton okButton;
	/**
	 * Кнопка отмены
	 */
	private JButton cancelButton;

	/**
	 * Строка плохого комментария в конце контрола.
	 */
	private String errorCommentStr;

	/**
	 * Строка комментария с предупреждением в конце контрола.
	 */
	private String warningCommentStr;

	public DocRecResultPreview(JDialog ownerDialog)
	{
		// The dialog is built fully here; source documents must be set with setSourceDocuments
		// before execute is called, or execute returns without showing anything.
		super(ownerDialog, Common.getStr("DocRecResultPreview.Title"));
		
		this.initComponents();
	}

	private void initComponents()
	{
		this.setLayout(null);
		
		int imageWidth = 420;
		int imageHeight = 594;
		this.imageRectBorderPanel = new JPanel();
		this.add(this.imageRectBorderPanel);
		this.imageRectBorderPanel.setBounds(0, 0, imageWidth + 2, imageHeight + 2);
		this.imageRectBorderPanel.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
		this.imageRectBorderPanel.setLayout(null);
		
		this.imageRectPanel = new ImageRectPanel();
		this.imageRectBorderPanel.add(this.imageRectPanel);
		this.imageRectPanel.setBounds(1, 1, imageWidth, imageHeight);

		FocusListener valueFocusListener = new FocusListener()
		{
			@Override
			public void focusGained(FocusEvent e)
			{
				valueFieldFocusGained(e);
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
			int w3 = 150;
			// Row 0 holds the document type combo; rows 1 to 9 hold field text boxes whose index
			// matches Document.getField(i), so the array size and the loop bounds must stay at 10
			// and 0..9 together.
			this.cntlRows = new CntlRow[10];
			
			for (int i = 0; i <= 9; i++)
			{
				this.cntlRows[i] = new CntlRow();
				// Caption keys run DocRecResultPreview.DocField.0 to .9, one per row, so adding a
				// row needs a matching resource string.
				this.cntlRows[i].captionLabel = new JLabel(Common.getStr("DocRecResultPreview.DocField." + i));
				this.add(this.cntlRows[i].captionLabel);
				this.cntlRows[i].captionLabel.setBounds(imageWidth + 20, 10 + 25 * i, w1, 20);
		
				if (i == 0)
				{
					this.cntlRows[i].valueCombo = new FilterableComboBox();
					this.add(this.cntlRows[i].valueCombo);
					this.cntlRows[i].valueCombo.setBounds(imageWidth + 20 + w1 + 10, 10 + 25 * i, w2, 20);
					this.cntlRows[i].valueCombo.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent xEvent)
						{
							updateFieldsBySelectedType();
						}
					});
				}
				else
				{
					this.cntlRows[i].valueField = new TextFieldWithContextMenu();
					this.cntlRows[i].valueField.addFocusListener(valueFocusListener);
					this.add(this.cntlRows[i].valueField);
					this.cntlRows[i].valueField.setBounds(imageWidth + 20 + w1 + 10, 10 + 25 * i, w2, 20);
					this.cntlRows[i].valueField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
					
					// Rows 6 and 7 accept only the pattern dd.dd.dddd, for example 01.02.2003;
					// moving date fields to other indexes means changing this check.
					if (i == 6 || i == 7) // поля даты
					{
						RegexTextFieldValidator validator = new RegexTextFieldValidator("\\d\\d\\.\\d\\d\\.\\d\\d\\d\\d");
						validator.bindTo(this.cntlRows[i].valueField);
					}
					
					// Only rows 1 to 9 get a comment label; row 0 has none, so code that touches
					// commentLabel must skip index 0.
					this.cntlRows[i].commentLabel = new JLabel();
					this.add(this.cntlRows[i].commentLabel);
					this.cntlRows[i].commentLabel.setBounds(imageWidth + 20 + w1 + 10 + w2 + 10, 10 + 25 * i, w3, 20);
				}
			}
			
			// With the widths above the window is 420 + 20 + 150 + 10 + 280 + 10 + 150 + 20 = 1060
			// pixels wide, and the buttons are placed from its right edge.
			int winWidth = imageWidth + 20 + w1 + 10 + w2 + 10 + w3 + 20;

			this.okButton = new JButton(Common.getStr("Common.ok"));
			this.add(this.okButton);
			this.okButton.setBounds(winWidth - 150 - 10 - 150 - 10 - 20, imageHeight - 40, 150, 30);
			this.okButton.addActionListener((event) -> {
				onOkClick();
			});

			this.cancelButton = new JButton(Common.getStr("Common.cancel"));
			this.add(this.cancelButton);
			this.cancelButton.setBounds(winWidth - 150 - 10 - 20, imageHeight - 40, 150, 30);
			this.cancelButton.addActionListener((event) -> {
				onCancelClick();
			});
			
			this.setSize(winWidth, imageHeight + 40);
			this.center();
		}

		this.errorCommentStr = Common.getStr("DocRecResultPreview.Comment.Error");
		this.warningCommentStr = Common.getStr("DocRecResultPreview.Comment.Warning");
	}
	
	public void setSourceDocuments(java.util.List<Document> xDocuments)
	{
		this.documents = xDocuments;
	}
	
	public Document getResult()
	{
		return this.result;
	}

	/**
	 * Открыть форму для редактирования
	 */
	public void execute()
	{
		// With no documents the dialog is never shown and getResult stays null.
		if (this.documents == null
			|| this.documents.size() < 1)
		{
			return;
		}
		// проверим, что типы документов не повторяются
		HashSet<DocType> availableTypes = new HashSet<DocType>();
		for (Document d : this.documents)
		{
			DocType t = d.getType();
			if (availableTypes.contains(t))
			{
				// тип повторяется - диалог не показываем
				return;
			}
			availableTypes.add(t);
		}
		
		this.cntlRows[0].valueCombo.removeAllItems();
		for (Document d : this.documents)
		{
			this.cntlRows[0].valueCombo.addItem(d.getType());
		}
		// Selecting index 0 may fire the combo listener, and updateFieldsBySelectedType is still
		// called directly below so the fields are filled either way.
		this.cntlRows[0].valueCombo.setSelectedIndex(0);
		
		this.updateFieldsBySelectedType();

		// In loop mode a background thread presses OK after half a second, because setVisible
		// below blocks until the modal dialog closes. onOkClick then runs off the event thread. An
		// interrupt only prints the trace, and OK is still pressed.
		if (Configuration.get().getValueBoolean("ScanifyLoop"))
		{
			// автоматически нажимаем "ОК"
			Thread confirmThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException xIE)
					{
						xIE.printStackTrace();
					}
					onOkClick();
				}
			});
			confirmThread.start();
		}

		this.setVisible(true); // modal
	}
	
	/**
	 * Переключить поля диалога на документ, выбранный в комбобоксе.
	 */
	private void updateFieldsBySelectedType()
	{
		// найдём документ, выбранный в комбобоксе
		DocType selectedType = (DocType)this.cntlRows[0].valueCombo.getSelectedItem();
		if (selectedType == null)
		{
			return;
		}
		this.documentToDisplay = null;
		
		// Types are compared by identity, which matches the combo items because they were taken
		// from these same documents.
		for (Document d : this.documents)
		{
			if (d.getType() == selectedType)
			{
				this.documentToDisplay = d;
				break;
			}
		}
		if (this.documentToDisplay == null)
		{
			return;
		}

		// перекинем все данные документа по полям
		for (int i = 1; i <= 9; i++)
		{
			Document.FieldData fieldData = this.documentToDisplay.getField(i);
			if (this.cntlRows[i].valueField != null)
			{
				this.cntlRows[i].valueField.setText(fieldData.getValue());
			}
			// The error flag takes priority over the warning flag; both are shown in the error
			// color, and a field with neither clears its label.
			if (fieldData.getErrorFlag())
			{
				this.cntlRows[i].commentLabel.setText(this.errorCommentStr);
				this.cntlRows[i].commentLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
			}
			else if (fieldData.getWarningFlag())
			{
				this.cntlRows[i].commentLabel.setText(this.warningCommentStr);
				this.cntlRows[i].commentLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
			}
			else
			{
				this.cntlRows[i].commentLabel.setText("");
			}
		}
		
		// отобразим картинку документа
		this.setDisplayedImage(0);
	}
	
	/**
	 * Обработчик нажатия на кнопку "ОК".
	 * Генерируем ответ по содержимому полей ввода
	 */
	private void onOkClick()
	{
		// найдём документ, выбранный в комбобоксе
		DocType selectedType = (DocType)this.cntlRows[0].valueCombo.getSelectedItem();
		if (selectedType == null)
		{
			return;
		}
		Document sourceDocument = null;
		for (Document d : this.documents)
		{
			if (d.getType() == selectedType)
			{
				sourceDocument = d;
				break;
			}
		}
		if (sourceDocument == null)
		{
			return;
		}
		
		// The result is a new Document with the edited texts; error and warning flags are reset to
		// false and the per-field image and rectangle are left null, while the whole image and the
		// person photo are taken from the source.
		Document d = new Document();
		d.setType(selectedType);
		d.setImage(sourceDocument.getImage());
		d.setPersonPhoto(sourceDocument.getPersonPhoto());
		
		for (int i = 1; i <= 9; i++)
		{
			Document.FieldData fieldData = new Document.FieldData(this.cntlRows[i].valueField.getText(), false, false, null, null);
			d.setField(i, fieldData);
		}
		
		this.result = d;
		
		// getResult returns null after cancel or when no type was selected, since result is only
		// set here.
		this.dispose();
	}

	private void onCancelClick()
	{
		this.dispose();
	}
	
	/**
	 * При получении фокуса каким-либо из полей, найти соответствующую часть исходного изображения, и нарисовать на ней выделение
	 * @param e
	 */
	public void valueFieldFocusGained(FocusEvent e)
	{
		Component component = e.getComponent();
		int fieldIdx = -1;

		for (int i = 1; i <= 9; i++)
		{
			if (component == this.cntlRows[i].valueField)
			{
				fieldIdx = i;
				break;
			}
		}
		
		// Focus on a component other than rows 1 to 9 clears the image.
		if (fieldIdx == -1)
		{
			this.imageRectPanel.setImage(null);
			return;
		}
		
		// найдём документ, выбранный в комбобоксе
		DocType selectedType = (DocType)this.cntlRows[0].valueCombo.getSelectedItem();
		if (selectedType == null)
		{
			this.imageRectPanel.setImage(null);
			return;
		}
		// The displayed document is looked up again because the user may have switched type in the
		// combo since the last update.
		this.documentToDisplay = null;
		
		for (Document d : this.documents)
		{
			if (d.getType() == selectedType)
			{
				this.documentToDisplay = d;
				break;
			}
		}
		if (this.documentToDisplay == null)
		{
			this.imageRectPanel.setImage(null);
			return;
		}
		
		// отобразим картинку поля с выделением
		this.setDisplayedImage(fieldIdx);
	}
	
	/**
	 * Загрузить картинку документа
	 * @param fieldIdx
	 * Индекс отображаемого поля, или 0 для верхнего поля
	 */
	public void setDisplayedImage(int fieldIdx)
	{
		// для обычного поля картинку и выделение берём из поля, для верхнего - картинку первого поля, где она есть, без выделения
		Rectangle rect = null;
		ScImage scImage;
		if (fieldIdx == 0)
		{
			// это верхнее поле
			scImage = this.documentToDisplay.getField(0).getImage();
			if (scImage == null)
			{
				// ищем первое поле с картинкой
				int i;
				// Looks for the first non-null image among fields 0 to 9; when all are null,
				// scImage ends as null and the image is cleared below.
				for (i = 0, scImage = this.documentToDisplay.getField(i).getImage(); scImage == null && i < 9; i++, scImage = this.documentToDisplay.getField(i).getImage());
			}
		}
		else
		{
			scImage = this.documentToDisplay.getField(fieldIdx).getImage();
			rect = this.documentToDisplay.getField(fieldIdx).getRect();
		}
		
		if (scImage == null)
		{
			this.imageRectPanel.setImage(null);
			return;
		}

		try
		{
			this.imageRectPanel.setImage(scImage.getImage());
			// rect stays null for index 0, so the whole document is shown with no selection.
			this.imageRectPanel.setSelectionRect(rect);
		}
		catch (Exception xE)
		{
			this.imageRectPanel.setImage(null);
			Common.logException(xE);
		}
	}
}
