/*
 * Lets the user edit a query text and its result-column set, test-run it on a server, and accept
 * it with OK after validation. The caller loads values with setQuery and the delimiter setters,
 * calls execute, and reads getQuery and the delimiters back if execute returned true. A test run
 * sends a request tagged with a fresh transaction id. The immediate reply only reports acceptance;
 * the rows arrive later through onAsyncReceived, which fills the result table. The tridInProgress
 * field, -1 when idle, decides whether Run or Stop is enabled, and any edit sets modified, which
 * enables OK.
 */
package com.zennenia.tc.param.extdbsyncV2.onec;

import com.zennenia.tc.Common;
import com.zennenia.tc.InfoTextDialog;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.event.vars.CondVar;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.param.extdbsyncV2.ColumnParam;
import com.zennenia.tc.param.extdbsyncV2.ColumnParamType;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.ui.Consts;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class QueryEditDialog extends TCDialog implements ServerAsyncListener
{	
	
	// Размер ответа

	static final int ROW_LIMIT=1000;
	
	// Сплит

	private JSplitPane split;
	
	// Центральная панель

	private JPanel centerPanel;
	
	// Панель с кнопками

	private JPanel toolPanel;
	
	// Кнопки

	private ToolButton runButton;
	private ToolButton cancelQueryButton;
	private ToolButton insertVarButton;
	
	// Текст запроса

	private JScrollPane queryScroll;
	private JTextArea queryField;
	
	// Список колонок

	private ColumnSetEditor columnsEditor;
	
	// Панель с результатами
	
	private JPanel bottomPanel;
	private QueryResultTable resultTable;
	
	// Панль с сообщением и кнопками
	
	private JPanel bottomLinePanel;
	private JPanel statusLinePanel;
	private JLabel statusLineLabel;
	private JPanel buttonsPanel;
	private JButton okButton;
	private JButton cancelButton;

// Идентификатор сервера

	private int serverId=-1;
	
	/**
	 * Set by any edit to the query text or the column set, including loading through setQuery, and
	 * never cleared; OK stays disabled until it is true.
	 */
	private boolean modified=false;
	
// Диалог однозначно обработан

	private boolean ok=false;
	
	/**
	 * Static counter, so transaction ids keep rising across all instances of this dialog in the
	 * process.
	 */
	static int nextTrid=0;
	
	/**
	 * Id of the test run awaiting its data, or -1 when none is running; onRunClicked sets it and
	 * every end path puts -1 back.
	 */
	private int tridInProgress=-1;
	
// КОНСТРУКТОР

	public QueryEditDialog(JDialog owner, int serverId)
	{
	// Как обычно
		
		super(owner,Common.getStr("onec.QueryEditDialog.Title"));
		setSize(1000,800);
		setResizable(true);
		center();
		
	// SPLIT
	
		split=new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		split.setBorder(null);
		// With the 800-pixel window height, this gives the editor part 550 pixels and leaves the
		// rest to the result area.
		split.setDividerLocation(550);
		add(split);
		
		centerPanel=new JPanel();
		centerPanel.setLayout(new BorderLayout());
		split.setTopComponent(centerPanel);
		
		toolPanel=new JPanel();
		toolPanel.setPreferredSize(new Dimension(100,50));
		// Null layout, so the three tool buttons are placed by setBounds at x 5, 50 and 95, each
		// 40 pixels square.
		toolPanel.setLayout(null);
		centerPanel.add(toolPanel,BorderLayout.NORTH);
		
		runButton=new ToolButton("play");
		runButton.setToolTipText(Common.getStr("onec.QueryEditDialog.ToolBar.Execute"));
		toolPanel.add(runButton);
		runButton.setBounds(5,5,40,40);
		
		cancelQueryButton=new ToolButton("stop");
		cancelQueryButton.setToolTipText(Common.getStr("onec.QueryEditDialog.ToolBar.CancelExecute"));
		toolPanel.add(cancelQueryButton);
		cancelQueryButton.setBounds(50,5,40,40);
		
		insertVarButton=new ToolButton("edit-item");
		insertVarButton.setToolTipText(Common.getStr("onec.QueryEditDialog.ToolBar.InsertVar"));
		toolPanel.add(insertVarButton);
		insertVarButton.setBounds(95,5,40,40);
		
		queryField=new JTextArea();
		
		queryScroll=new JScrollPane(queryField);
		queryScroll.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Consts.LINE_COLOR),Common.getStr("onec.QueryEditDialog.QueryTitle")));
		centerPanel.add(queryScroll,BorderLayout.CENTER);
		
		columnsEditor=new ColumnSetEditor();
		columnsEditor.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5,5,5,5),Common.getStr("onec.QueryEditDialog.ColumnsTitle")));
		columnsEditor.setPreferredSize(new Dimension(1000,250));
		centerPanel.add(columnsEditor,BorderLayout.SOUTH);
		
		bottomPanel=new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		split.setBottomComponent(bottomPanel);
		
		resultTable=new QueryResultTable();
		resultTable.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5,5,5,5),Common.getStr("onec.QueryEditDialog.ResultTitle")));
		bottomPanel.add(resultTable,BorderLayout.CENTER);
		
		bottomLinePanel=new JPanel();
		bottomLinePanel.setLayout(new BorderLayout());
		bottomLinePanel.setPreferredSize(new Dimension(1000,50));
		bottomPanel.add(bottomLinePanel,BorderLayout.SOUTH);
		
		statusLinePanel=new JPanel();
		statusLinePanel.setLayout(new BorderLayout());
		bottomLinePanel.add(statusLinePanel,BorderLayout.CENTER);
		
		statusLineLabel=new JLabel();
		statusLineLabel.setHorizontalAlignment(JLabel.LEFT);
		statusLineLabel.setVerticalTextPosition(JLabel.BOTTOM);
		statusLinePanel.add(statusLineLabel,BorderLayout.CENTER);
		
		buttonsPanel=new JPanel();
		buttonsPanel.setLayout(null);
		buttonsPanel.setPreferredSize(new Dimension(450,60));
		bottomLinePanel.add(buttonsPanel,BorderLayout.EAST);
		
		okButton=new JButton(Common.getStr("Common.ok"));
		buttonsPanel.add(okButton);
		okButton.setBounds(20,5,200,40);
		
		cancelButton=new JButton (Common.getStr("Common.cancel"));
		buttonsPanel.add(cancelButton);
		cancelButton.setBounds(240,5,200,40);
		
	// Запоминаем идентификатор сервера
	
		this.serverId=serverId;
		
	// Всё остальное
	
		updateControlsState();
		
		// Subscribes to the asynchronous data messages that carry test-run rows; they are
		// delivered to onAsyncReceived.
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_ONECQUERYTEST_DATA,this);
		
		DocumentListener dl=new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				onChanged();
			}
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				onChanged();
			}
			@Override
			public void changedUpdate(DocumentEvent e)
			{
				onChanged();
			}
		};
		
		runButton.addActionListener(e->onRunClicked());
		cancelQueryButton.addActionListener(e->onCancelQueryClicked());
		insertVarButton.addActionListener(e->onInsertVarClicked());
		// Any edit of the query text goes through onChanged, which sets modified and enables OK.
		queryField.getDocument().addDocumentListener(dl);
		columnsEditor.addNotifierListener(()->onChanged());
		okButton.addActionListener(e->onOkClicked());
		cancelButton.addActionListener(e->onCancelClicked());
		
		// windowClosed comes after the dialog is disposed, for example by OK or Cancel, so the
		// closing command is sent once the dialog is gone.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				onWindowClosing();
			}
		});
		
	// Комбинация для F5
	
		Action runAction=new AbstractAction("run")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				onRunClicked();
			}
		};
		runButton.getActionMap().put("run",runAction);
		// WHEN_IN_FOCUSED_WINDOW lets F5 start a run whichever component in the dialog holds
		// focus.
		runButton.getInputMap(JButton.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F5,0),"run");
	}
	
// Задать запрос

	public void setQuery(Query value)
	{
		// setText fires document events when the text changes, so loading a query normally marks
		// the dialog modified and enables OK.
		queryField.setText(value.text);
		columnsEditor.setValue(value.resultColumns);
	}

// Получить запрос

	public Query getQuery()
	{
		// Builds a fresh Query from the current editor contents on each call.
		Query r=new Query();
		r.text=queryField.getText();
		r.resultColumns=columnsEditor.getValue();
		return r;
	}

// Задать строку-разделитель подразделений

	public void setDepDelim(String value)
	{
		columnsEditor.setDepDelim(value);
	}

// Получить строку-разделитель подразделений

	public String getDepDelim()
	{
		return columnsEditor.getDepDelim();
	}
	
// Задать строку-разделитель требований

	public void setRuleDelim(String value)
	{
		columnsEditor.setRuleDelim(value);
	}
	
// Получить строку-разделитель требований

	public String getRuleDelim()
	{
		return columnsEditor.getRuleDelim();
	}
	
// Выполнить. Возвращает true если выполнено однозначно

	public boolean execute()
	{
		
	// Если колонка подразделения не обнаружена, задаём разделитель по умолчанию
	
		boolean depColumnAvail=false;
		ColumnSet cs=columnsEditor.getValue();
		for (Column c:cs.data)
			if (c.type.type==ColumnParamType.DEPARTMENT)
				depColumnAvail=true;
		if (!depColumnAvail)
			columnsEditor.setDepDelim("/");
		
	// Стандаотная обработка
	
		setVisible(true);
		// ok becomes true only when OK passed validateData; Cancel or closing the window leaves it
		// false.
		return ok;
	}
	
// Обработка изменения всего и вся

	private void onChanged()
	{
		modified=true;
		updateControlsState();
	}

// Обновить состояние контролов

	private void updateControlsState()
	{
		// Exactly one of Run and Stop is enabled, depending on whether a transaction id is
		// pending.
		runButton.setEnabled(tridInProgress==-1);
		cancelQueryButton.setEnabled(tridInProgress!=-1);
		okButton.setEnabled(modified);
	}
	
// Нажатие "Выполнить запрос"

	private void onRunClicked()
	{
		
	// Проверяем, что подключено
	
		if (!Server.get().isConnected())
		{
			Common.error(this,Common.getStr("Common.noSphinxd"));
			return;
		}
		
	// Собираем данные для запроса
	
		Query query=new Query();
		query.text=queryField.getText();
		query.resultColumns=columnsEditor.getValue();
		
	// Прогоняем вопрос
	
		statusLineLabel.setText(Common.getStr("onec.QueryEditDialog.Status.RunningQuery"));
		
		// Takes the next id and refreshes the buttons before sending, so Run is greyed out until
		// this run ends or is stopped.
		tridInProgress=nextTrid++;
		updateControlsState();
		
		// Request layout: header, the value 1, transaction id, server id, query text, serialized
		// column set, then ROW_LIMIT. onAsyncReceived reads a transaction id first.
		Message m=new Message(0x10000);
		try
		{
			m.putRequestHeader(ServerProtocol.GATE_ONECQUERYTEST_REQUEST);
			m.putInt(1);
			m.putInt(tridInProgress);
			m.putInt(serverId);
			m.putStr(query.text);
			query.resultColumns.put(m);
			m.putInt(ROW_LIMIT);
		}
		catch (Exception e)
		{
			Common.fatalError(this,e.toString());
		}
		
		// Synchronous request whose reply only says whether the run was accepted; null means no
		// reply arrived within the timeout.
		Message reply=ServerRequestor.request(m,5000);
		
	// Разбор ответа
		
		if (reply==null)
		{
			Common.error(this,Common.getStr("onec.QueryEditDialog.Result.ReplyTimedOut"));
			statusLineLabel.setText("");
			tridInProgress=-1;
			updateControlsState();
			return;
		}
		
		// Stays -1 if the reply is too short to hold an int, so an unreadable reply takes the
		// error path below.
		int resultCode=-1;
		try
		{
			resultCode=reply.extractInt();
		}
		catch (Exception e) {}
		
		// On 0 the method returns with tridInProgress still set, so Stop stays enabled and the
		// running text stays shown until onAsyncReceived or Stop resets them.
		if (resultCode!=0)
		{
			Common.error(this,Common.getStr("onec.QueryEditDialog.Result.ReplyError")+" "+resultCode);
			statusLineLabel.setText("");
			tridInProgress=-1;
			updateControlsState();
			return;
		}
	}
	
// Отмена выполнения запроса

	private void onCancelQueryClicked()
	{
		// Only resets local state and re-enables Run; no message is sent to the server.
		statusLineLabel.setText("");
		tridInProgress=-1;
		updateControlsState();
	}
	
// Нажатие кнопки Оk

	private void onOkClicked()
	{
		if (!validateData())
			return;
		
		// ok is set only here, after validation passes; dispose then closes the dialog, which
		// leads to onWindowClosing.
		ok=true;
		dispose();
	}

// Нажатие кнопки Отмена

	private void onCancelClicked()
	{
		dispose();
	}
	
// Обработка асинхронного события

	@Override
	public void onAsyncReceived(Message m)
	{

	// Парсим событие
	
		int replyTrid=-1;
		int replyCode=-1;
		String replyText="";
		// Expected layout: transaction id, result code, then either the result set when the code
		// is 0 or an error text.
		QueryResult replyResult=new QueryResult();
		
		boolean replyOk=false;
		try
		{
			replyTrid=m.extractInt();
			replyCode=m.extractInt();
			if (replyCode==0)
				replyResult.extract(m);
			else
				replyText=m.extractStr();
			// Reached only if every extraction succeeded; a short or malformed message leaves
			// replyOk false.
			replyOk=true;
		}
		catch (Exception e) {}
		
	// Проверка содержимого события
	// Если rc ok заполняем данные
	
		if (replyOk&&replyCode==0)
		{
			resultTable.setValue(replyResult);
			// With ROW_LIMIT 1000, a result of exactly 1000 rows shows the first-rows note, and
			// any smaller count clears the status line.
			statusLineLabel.setText((replyResult.rows.size()==ROW_LIMIT)?Common.getStr("onec.QueryEditDialog.Status.OnlyFirstRowsAreShown"):"");
			tridInProgress=-1;
			updateControlsState();
			return;
		}
		
	// Если rc не ок, выводим сообщение
	
		if (replyOk)
		{
			// The localized format string receives the numeric code and then the server text.
			String msg=String.format(Common.getStr("onec.QueryEditDialog.Result.AsyncError"),replyCode,replyText);
			InfoTextDialog.execute(this,Common.getStr("Common.error"),msg);
		}
		else
		{
			Common.error(this,Common.getStr("onec.QueryEditDialog.Result.AsyncWrong"));
		}
		
		statusLineLabel.setText("");
		tridInProgress=-1;
		updateControlsState();
	}

// Закрытие окна

	private void onWindowClosing()
	{
		// Sends an asynchronous command carrying 1 on every close, whether or not a run is
		// pending.
		Message m=new Message();
		try
		{
			m.putAsyncHeader(ServerProtocol.GATE_ASYNC_ONECQUERYTEST_CMD);
			m.putInt(1);
		}
		catch (Exception e)
		{
			Common.fatalError(this,e.toString());
		}
		Server.get().sendAsync(m);
	}
	
// Нажатие кнопки вставки переменной

	private void onInsertVarClicked()
	{
		// ONEC_CURDATE is the only variable offered; a null result from the picker leaves the text
		// untouched.
		Vector<CondVar> vars=new Vector<CondVar>();
		vars.add(new CondVar("ONEC_CURDATE"));
		String var=CondVarDialog.execute(this,vars);
		if (var==null)
			return;
		int offset=queryField.getCaretPosition();
		try
		{
			// Inserts at the caret wrapped in percent signs, for example %ONEC_CURDATE%. The
			// insert fires the document listener, so OK becomes enabled; a failed insert is
			// ignored.
			queryField.getDocument().insertString(offset,"%"+var+"%",null);
		}
		catch (Exception e) {}
	}
	
// Валидация изменений

	private boolean validateData()
	{

// Подготовительные действия

	StringBuilder sb=new StringBuilder();
	// n numbers the problems found, and each one is appended on a new line as "n) message"; for
	// example, an empty query and no ID column give items 1) and 2).
	int n=0;
	ColumnSet cs=columnsEditor.getValue();
	
// Проверяем не пустой ли запрос

	if (queryField.getText().trim().length()<1)
	{
		n++;
		sb.append("\n");
		sb.append(n).append(") ").append(Common.getStr("onec.QueryEditDialog.ConfErr.EmptyQueryText"));
	}

// Проверяем, не пусты ли названия колонок и заданы ли имена методов

	boolean emptyColumnNameReported=false;
	// Empty names are reported once in total and those columns are skipped, so the method and
	// function-name checks apply only to named columns.
	for (Column c:cs.data)
	{
		if (c.name.trim().length()<1)
		{
			if (!emptyColumnNameReported)
			{
				n++;
				sb.append("\n");
				sb.append(n).append(") ").append(Common.getStr("onec.QueryEditDialog.ConfErr.EmptyColumnName"));
				emptyColumnNameReported=true;
			}
			continue;
		}
		// A METHOD or GLOBAL_FUNC rule needs a non-blank postProcRuleParam1, checked separately so
		// each gets its own message.
		if (c.postProcRule==PostProcRule.METHOD&&c.postProcRuleParam1.trim().length()<1)
		{
			n++;
			sb.append("\n");
			sb.append(n).append(") ").append(Common.getStr("onec.QueryEditDialog.ConfErr.EmptyMethodName")).append(" ").append(c.name);
		}
		if (c.postProcRule==PostProcRule.GLOBAL_FUNC&&c.postProcRuleParam1.trim().length()<1)
		{
			n++;
			sb.append("\n");
			sb.append(n).append(") ").append(Common.getStr("onec.QueryEditDialog.ConfErr.EmptyFuncName")).append(" ").append(c.name);
		}
	}
		
// Проверяем, есть ли повторы колонок
		
	HashMap<String,Integer> columnToCount=new HashMap<String,Integer>();
	for (Column c:cs.data)
	{
		if (c.name.trim().length()<1)
			continue;
		// A name is reported when its count reaches 2, so three columns named A produce one
		// message, not two.
		Integer countObj=columnToCount.get(c.name);
		int count=(countObj==null)?1:countObj.intValue()+1;
		columnToCount.put(c.name,count);
		if (count==2)
		{
			n++;
			sb.append("\n");
			sb.append(n).append(") ").append(Common.getStr("onec.QueryEditDialog.ConfErr.ColumnMoreThanOnce")).append(" ").append(c.name);
		}
	}

// Проверяем, есть ли повторы колонок-параметров
	
	HashMap<ColumnParam,Integer> paramToCount=new HashMap<ColumnParam,Integer>();
	// Same counting over column types, with ColumnParam as the map key, so duplicates are judged
	// by its equals and hashCode.
	for (Column c:cs.data)
	{
		if (c.name.trim().length()<1)
			continue;
		Integer countObj=paramToCount.get(c.type);
		int count=(countObj==null)?1:countObj.intValue()+1;
		paramToCount.put(c.type,count);
		if (count==2)
		{
			n++;
			sb.append("\n");
			sb.append(n).append(") ").append(Common.getStr("onec.QueryEditDialog.ConfErr.ParamMoreThanOnce")).append(" ").append(c.type);
		}
	}

// Проверяем, есть ли в запросе колонка с ИД

	boolean idColumnFound=false;
	// Unlike the checks above, this loop includes unnamed columns, so an ID-typed column with an
	// empty name still counts.
	for (Column c:cs.data)
		if (c.type.type==ColumnParamType.ID)
			idColumnFound=true;
	if (!idColumnFound)
	{
		n++;
		sb.append("\n");
		sb.append(n).append(") ").append(Common.getStr("onec.QueryEditDialog.ConfErr.NoIdColumn"));
	}
	
// Если что-то нашли, выдаём инфовое сообщение

	if (n>0)
	{
		// All problems appear together in one dialog under the prefix text, and the dialog stays
		// open for correction.
		InfoTextDialog.execute(this,Common.getStr("Common.error"),Common.getStr("onec.QueryEditDialog.ConfErr.Prefix")+sb.toString());
		return false;
	}

// Возвращаем true (валидация пройдена)
	
	return true;

	}
	
}
