package com.zennenia.tc.monitoringtabV2;

import com.zennenia.tc.Common;
import com.zennenia.tc.StdTextPopupMenu;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoring.view.MonitoringView;
import com.zennenia.tc.monitoring.view.MonitoringViewNames;
import com.zennenia.tc.users.ActiveUser;
import com.zennenia.tc.users.User;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Диалог сохранения текущей вьюшки.
 */
public class SaveViewDialog extends TCDialog {
	//Сохраняемый вид.
	MonitoringView m_xView;
	//Переключатель "Создать новый".
	private JRadioButton m_xAsNewButton;
	//Поле ввода имени вновь добавляемой вьюхи.
	private JTextField   m_xNewNameField;
	//Переключатель "Заменить существующий".
	private JRadioButton m_xAsAvailButton;
	//Существующие вьюшки.
	private JComboBox<MonitoringViewNames.Item> m_xAvailNameSelector;
	//Кнопка OK.
	private JButton      m_xOkButton;
	//Кнопка отмена.
	private JButton      m_xCancelButton;
	//Имена вьюшек.
	MonitoringViewNames m_xViewNames;
	//Результат. 
	private boolean   m_bResult = false;
	//Чёрный бордюр.
	LineBorder m_xBlackBorder;
	//Красный бордюр.
	LineBorder m_xRedBorder;

	/**
	 * Modal dialog built only through execute(), which checks edit rights first. The caller reads
	 * m_bResult after setVisible returns.
	 */
	private SaveViewDialog(JFrame xOwner,MonitoringView xView) {
		super(xOwner, Common.getStr("SaveViewDialog.Title"));
		this.m_xView=xView;
		
		//Размер.
		setSize(500, 190);
		center();
		
		setLayout(null);
		
		//Создаём радиокнопки. Одно из двух - или создаём новую, или перезаписываем уже имеющуюся.
		ButtonGroup xActionTypeGroup=new ButtonGroup();
		ActionListener xActionTypeChangeListener=new ActionListener() {
			@Override public void actionPerformed(ActionEvent xEvent) {
				onActionTypeChanged();
			}
		};
		
		m_xBlackBorder=new LineBorder(Color.black);
		m_xRedBorder=new LineBorder(Color.red);
		
		//Создаем новый.
		m_xAsNewButton=new JRadioButton(Common.getStr("SaveViewDialog.AsNew"));
		add(m_xAsNewButton);
		xActionTypeGroup.add(m_xAsNewButton);
		m_xAsNewButton.addActionListener(xActionTypeChangeListener);
		m_xAsNewButton.setBounds(10,20,300,20);
		
		JLabel xNewNameLabel=new JLabel(Common.getStr("SaveViewDialog.AsNew.EnterName"));
		add(xNewNameLabel);
		xNewNameLabel.setBounds(30,40,140,20);
		
		m_xNewNameField=new JTextField();
		//Применяем контекстное меню к полю.
		m_xNewNameField.setComponentPopupMenu(StdTextPopupMenu.get());
		add(m_xNewNameField);
		m_xNewNameField.setBounds(170,40,300,20);
		//Обрабатываем изменение в поле для ввода имени.
		m_xNewNameField.getDocument().addDocumentListener(new DocumentListener(){
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateNewNameFieldBorder();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateNewNameFieldBorder();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
		
		//Заменяем имеющийся.
		m_xAsAvailButton=new JRadioButton(Common.getStr("SaveViewDialog.AsAvailable"));
		add(m_xAsAvailButton);
		xActionTypeGroup.add(m_xAsAvailButton);
		m_xAsAvailButton.addActionListener(xActionTypeChangeListener);
		m_xAsAvailButton.setBounds(10,60,300,20);

		JLabel xAvailNameLabel=new JLabel(Common.getStr("SaveViewDialog.AsAvailable.SelectName"));
		add(xAvailNameLabel);
		xAvailNameLabel.setBounds(30,80,140,20);
		
		m_xAvailNameSelector=new JComboBox<>();
		add(m_xAvailNameSelector);
		m_xAvailNameSelector.setBounds(170,80,300,20);
		
		
		//Кнопка OK.
		m_xOkButton=new JButton(Common.getStr("Common.ok"));
		add(m_xOkButton);
		m_xOkButton.setBounds(220,110,120,30);
		m_xOkButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onOkClick();
			}
		});
		
		//Кнопка отмены.
		m_xCancelButton=new JButton(Common.getStr("Common.cancel"));
		add(m_xCancelButton);
		m_xCancelButton.setBounds(350,110,120,30);
		m_xCancelButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				onCancelClick();
			}
		});
		
		//Загружаем имена вьюшек из БД.
		try {
			m_xViewNames=new MonitoringViewNames();
			m_xViewNames.updateFromDb(true);
		} catch (Exception xE) {
			Common.logException(xE);
			// If fatalError returns, m_xViewNames may be null and the loop below will throw.
			Common.fatalError(xOwner,Common.getStr("Common.errorAccessingDb"));
		}
		
		//Лепим данные в коробки.
		for(MonitoringViewNames.Item xItem:m_xViewNames.getData())
			m_xAvailNameSelector.addItem(xItem);
		
		//Обновляем бордюр поля имени.
		updateNewNameFieldBorder();
		
		// Selecting "new" here leaves only the name field enabled. setSelected fires no
		// ActionEvent, so onActionTypeChanged is called by hand.
		m_xAsNewButton.setSelected(true);
		onActionTypeChanged();
		
		// Focus is requested once the window is shown, because requestFocusInWindow fails on a
		// component that isn't displayable yet.
		addComponentListener(new ComponentAdapter() {
			@Override public void componentShown(ComponentEvent e) {
				m_xNewNameField.requestFocusInWindow();
			}
		});		
	}

	
	/**
	 * Выполнить.
	 * @param xOwner - владелец.
	 * @param xView - сохраняемый вид.
	 * @return - результат сохранения (true - сохранили, false - отказ пользователя или нет прав на редактирование).
	 */
	public static boolean execute(JFrame xOwner,MonitoringView xView){
		// Users without edit rights get false without seeing the dialog, the same as a cancel.
		if(!ActiveUser.getUser().getMonViewAccessRules().isEditable())
			return(false);
		SaveViewDialog inst=new SaveViewDialog(xOwner,xView);
		inst.setVisible(true);
		return(inst.m_bResult);
	}
	
	/**
	 * Когда тип действия изменился.
	 */
	private void onActionTypeChanged(){
		//Поле для имени доступно, только если выбрали верхнюю радиокнопку.
		m_xNewNameField.setEnabled(m_xAsNewButton.isSelected());
		//Падалка с вьюхами доступна, только если выбрали нижнюю радиокнопку.
		m_xAvailNameSelector.setEnabled(m_xAsAvailButton.isSelected());
	}
	
	/**
	 * При изменении наименования вьюхи.
	 */
	private void updateNewNameFieldBorder(){
		// This border is only a live hint and blocks nothing. saveAsNew repeats the same rules, so
		// both places must change together.
		boolean bOk=true;
		//Обрезаем пробелы.
		String sName=m_xNewNameField.getText().trim();
		//Проверка длины. 
		if(sName.length()<1 || sName.length()>100)
			bOk=false;
		//Проверка названия.
		if(Common.getStr("Monitoring.CustomViewName").equals(sName))
			bOk=false;
		//Рисуем бордюр.
		m_xNewNameField.setBorder(bOk?m_xBlackBorder:m_xRedBorder);
	}

	/**
	 * При клике по кнопке отмены.
	 */
	private void onCancelClick(){
		dispose();
	}
	
	
	/**
	 * При нажатии на кнопку OK.
	 */
	private void onOkClick(){
		// If neither radio is selected, or "existing" is chosen with an empty combo, OK does
		// nothing and the dialog stays open.
		if(m_xAsNewButton.isSelected()){
			//Если сохраняем новую.
			saveAsNew(m_xNewNameField.getText());
		}else if(m_xAsAvailButton.isSelected()){
			Object xItemObj=m_xAvailNameSelector.getSelectedItem();
			if(xItemObj!=null){
				//Если существующую.
				MonitoringViewNames.Item xItem=(MonitoringViewNames.Item)xItemObj;
				saveAsAvail(xItem.getId(),xItem.getName());
			}
		}
	}
	
	
	/**
	 * Сохранить. 
	 * @param sName - наименование
	 */
	private void saveAsNew(String sName){
		//Обрезаем пробелы.
		sName=sName.trim();
		//Проверка длины.
		if(sName.length()<1 || sName.length()>100){
			// The 100 passed to the message must match the length limit above and in
			// updateNewNameFieldBorder.
			Common.error(this, String.format(Common.getStr("SaveViewDialog.AsNew.NameLengthIsWrong"),100));
			return;
		}
		//Проверка названия.
		if(Common.getStr("Monitoring.CustomViewName").equals(sName)){
			Common.error(this,Common.getStr("SaveViewDialog.AsNew.ReservedNameCannotBeUsed"));
			return;
		}
		
		
		//Проверяем, не существует ли уже настройка с этим именем.
		byte[] bName=Common.strToBytes(sName);
		
		// iCount stays 0 if the query fails and fatalError returns, and the insert is then still
		// tried.
		SqlConnection xSqlConnection=null;
		int iCount=0;
		try{
			xSqlConnection=SqlPool.alloc();
			// NAME is compared as a byte array from strToBytes, so the duplicate check goes by
			// encoded bytes, not by Java string equality.
			ResultSet xSqlRes=xSqlConnection.query("SELECT COUNT(*) AS R FROM MONVIEW WHERE NAME=?",new Object[]{bName});
			xSqlRes.next();
			iCount=xSqlRes.getInt("R");
		}catch(Exception xE){
			Common.logException(xE);
			Common.fatalError(this, Common.getStr("Common.errorAccessingDb"));
		}finally{
			// The connection goes back to the pool on every path. release is called even when
			// alloc threw and the variable is still null.
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
		}
		if(iCount>0){
			Common.error(this, Common.getStr("SaveViewDialog.AsNew.ViewExists"));
			return;
		}
		
		//Устанавливаем ИД -1 для новой вьюхи. Мы проверили - то, что новая (т.е. её ещё нет).
		//При вставке в БД ИД пересчитается.
		m_xView.setId(-1);
		m_xView.setName(sName);
		try {
			m_xView.insertIntoDb();
		} catch (Exception xE) {
			Common.logException(xE);
			Common.fatalError(this, Common.getStr("Common.errorAccessingDb"));
		}
		
		//Если текущему юзеру установлена настройка доступных вьюшек, то автоматически добавляем сохранённую вьюшку в доступные.
		if(ActiveUser.getUser().getMonViewAccessRules().isRestricted()){
			// The id is read after insertIntoDb, which the comment above says assigns the real id
			// in place of -1.
			int iViewId=m_xView.getId();
			// The V2 view links live in MONVIEWUSER, which the users.User record of the operator
			// writes.
			try {
				new User(ActiveUser.getId()).addAccessableViewOnTheFly(iViewId);
			} catch (SQLException xE) {
				Common.logException(xE);
			}
		}
		
		//В журнал сообщение для логирования.
		UserLog.log(Common.getStr("UserLog.monitoringtab.viewSavedAsNew", sName));
		m_bResult=true;
		dispose();
	}
	
	
	/**
	 * Сохранение настройки.
	 * @param id - ИД.
	 * @param sName - имя.
	 */
	private void saveAsAvail(int id,String sName){
		// This overwrites the stored view with that id. The name is the one from the list, so the
		// current view's own name is replaced.
		m_xView.setId(id);
		m_xView.setName(sName);
		try {
			m_xView.updateDb();
		} catch (Exception xE) {
			Common.logException(xE);
			Common.fatalError(this, Common.getStr("Common.errorAccessingDb"));
		}
		UserLog.log(Common.getStr("UserLog.monitoringtab.viewSavedAsAvail",sName));
		m_bResult=true;
		dispose();
	}
}
