/*
 * Builds a test window whose tabs each show one monitoring component: photo, employee, operation
 * and event blocks, five page templates, the AP and view-parameter panels, and a monitoring panel
 * built from a database row. After the tabs are set up, the constructor starts a background thread
 * that makes one synthetic event per second. It pushes each event into the event table, the event
 * row panel and every template, so their live updating can be watched. Callers go through execute,
 * since the constructor is private.
 */
package com.zennenia.tc.monitoring;

import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.monitoring.templateblocks.EmpPanel;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoring.templateblocks.EventRowPanel;
import com.zennenia.tc.monitoring.templateblocks.EventTable;
import com.zennenia.tc.monitoring.templateblocks.FixedEmpPanel;
import com.zennenia.tc.monitoring.templateblocks.FixedWbOprPanel;
import com.zennenia.tc.monitoring.templateblocks.OprPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.monitoring.templates.BigPhotoTemplate;
import com.zennenia.tc.monitoring.templates.ClassicTemplate;
import com.zennenia.tc.monitoring.templates.EmpOnlyTemplate;
import com.zennenia.tc.monitoring.templates.FullScreenPhotoTemplate;
import com.zennenia.tc.monitoring.templates.RightPhotoTemplate;
import com.zennenia.tc.monitoring.view.MonitoringApPanel;
import com.zennenia.tc.monitoring.view.MonitoringPanel;
import com.zennenia.tc.monitoring.view.MonitoringView;
import com.zennenia.tc.monitoring.view.MonitoringViewParamPanel;
import com.zennenia.tc.server.ApMask;

import java.awt.Color;
import java.sql.ResultSet;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class TestDialog extends TCDialog
	{
	/**
	 * Employee id put on every synthetic event; the panels set up in the constructor use the same
	 * number as a literal.
	 */
	private static final int TEST_EMP=367;
	
	private JTabbedPane m_xTabs;
	
	private PhotoPanel m_xPhotoPanel;
	private FixedEmpPanel m_xFixedEmpPanel;
	private EventTable m_xEventTable;
	private EmpPanel m_xEmpPanel;
	private OprPanel m_xOprPanel;
	private EventRowPanel m_xEventRowPanel;
	private FixedWbOprPanel m_xFixedWbOprPanel;
	
	private FullScreenPhotoTemplate m_xFullScreenPhotoTemplate;
	private BigPhotoTemplate m_xBigPhotoTemplate;
	private RightPhotoTemplate m_xRightPhotoTemplate;
	private EmpOnlyTemplate m_xEmpOnlyTemplate;
	private ClassicTemplate m_xClassicTemplate;
	
	private MonitoringApPanel m_xMonitoringApPanel;
	private MonitoringViewParamPanel m_xMonitoringViewParamPanel;
	private MonitoringView m_xMonitoringView;
	private MonitoringPanel m_xMonitoringPanel;
	
	private TestDialog()
		{
		// A null owner gives a dialog with no parent frame.
		super((JFrame)null,"Test dialog");
		
		setSize(800,600);
		center();
		setResizable(true);
		
		m_xTabs=new JTabbedPane(JTabbedPane.TOP);
		add(m_xTabs);
		
		m_xPhotoPanel=new PhotoPanel();
		m_xPhotoPanel.setFillColor(Color.RED);
		m_xPhotoPanel.setEmp(367,new Date());
		m_xTabs.add("PhotoPanel",m_xPhotoPanel);
		
		m_xFixedEmpPanel=new FixedEmpPanel();
		m_xFixedEmpPanel.setEmp(367,new Date());
		// With a null layout the container does not resize the panel, so it keeps its own bounds
		// instead of being stretched to fill the tab.
		JPanel xFixedEmpPanelContainer=new JPanel();
		xFixedEmpPanelContainer.setLayout(null);
		xFixedEmpPanelContainer.add(m_xFixedEmpPanel);
		m_xTabs.add("FixedEmpPanel",xFixedEmpPanelContainer);
		
		m_xEventTable=new EventTable();
		m_xTabs.add("EventTable",m_xEventTable);
		
		m_xEmpPanel=new EmpPanel();
		m_xEmpPanel.setEmp(367,new Date());
		m_xTabs.add("EmpPanel",m_xEmpPanel);
		
		m_xOprPanel=new OprPanel();
		m_xOprPanel.setFontSize(33);
		m_xTabs.add("OprPanel",m_xOprPanel);
		
		m_xEventRowPanel=new EventRowPanel();
		JPanel xEventRowPanelContainer=new JPanel();
		xEventRowPanelContainer.setLayout(null);
		xEventRowPanelContainer.add(m_xEventRowPanel);
		// A null layout gives a child no size, so without these bounds the row would be zero by
		// zero and invisible; 1000 by 20 fits one event row.
		m_xEventRowPanel.setBounds(0,0,1000,20);
		m_xTabs.add("EventRowPanel",xEventRowPanelContainer);
		
		m_xFixedWbOprPanel=new FixedWbOprPanel();
		m_xFixedWbOprPanel.setWb("wb num","wb desc");
		m_xFixedWbOprPanel.beginOpr(true);
		JPanel xFixedWbOprPanelContainer=new JPanel();
		xFixedWbOprPanelContainer.setLayout(null);
		xFixedWbOprPanelContainer.add(m_xFixedWbOprPanel);
		m_xTabs.add("FixedWbOprPanel",xFixedWbOprPanelContainer);
		
		m_xFullScreenPhotoTemplate=new FullScreenPhotoTemplate();
		m_xFullScreenPhotoTemplate.setSession("test");
		m_xTabs.add("FullScreenPhotoTemplate",m_xFullScreenPhotoTemplate);
		
		m_xBigPhotoTemplate=new BigPhotoTemplate();
		m_xBigPhotoTemplate.setSession("test");
		m_xTabs.add("BigPhotoTemplate",m_xBigPhotoTemplate);
		
		m_xRightPhotoTemplate=new RightPhotoTemplate();
		m_xRightPhotoTemplate.setSession("test");
		m_xTabs.add("RightPhotoTemplate",m_xRightPhotoTemplate);
		
		m_xEmpOnlyTemplate=new EmpOnlyTemplate();
		m_xEmpOnlyTemplate.setSession("test");
		m_xTabs.add("EmpOnlyTemplate",m_xEmpOnlyTemplate);
		
		m_xClassicTemplate=new ClassicTemplate();
		m_xClassicTemplate.setSession("test");
		m_xTabs.add("ClassicTemplate",m_xClassicTemplate);
		
		m_xMonitoringViewParamPanel=new MonitoringViewParamPanel();
		m_xTabs.add("MonitoringViewParamPanel",m_xMonitoringViewParamPanel);

		m_xMonitoringApPanel=new MonitoringApPanel();
		m_xMonitoringApPanel.setApMask(new ApMask());
		m_xMonitoringApPanel.setShowApStatus(true);
		m_xTabs.add("MonitoringApPanel",m_xMonitoringApPanel);
		
		// The connection is released in finally even when the query or panel setup throws; if
		// alloc itself fails, release is handed null.
		SqlConnection xSqlConnection=null;
		try
			{
			xSqlConnection=SqlPool.alloc();
			
			ResultSet xSqlRes=xSqlConnection.query("SELECT * FROM MONVIEW WHERE ID=1");
			
			// MonitoringView reads the current row, so the cursor must be moved onto the first
			// result before it is built.
			xSqlRes.next();
			
			m_xMonitoringView=new MonitoringView(xSqlRes);
			
			m_xMonitoringPanel=new MonitoringPanel(m_xMonitoringView,"testMonitoringView");
			m_xTabs.add("MonitoringPanel",m_xMonitoringPanel);
			m_xMonitoringPanel.start();
			}
		catch(Exception xE)
			{
			// A failure here only leaves out the MonitoringPanel tab; the other tabs and the event
			// thread still start.
			System.out.println(xE);
			xE.printStackTrace();
			}
		finally
			{
			SqlPool.release(xSqlConnection);
			xSqlConnection=null;
			}
		
		// The loop has no exit, so this thread runs for as long as the process does.
		Thread th=new Thread(new Runnable(){
				@Override
				public void run()
					{
					int c=0;
					while(true)
						{
						EventItem xEvent=new EventItem();
						xEvent.setDate(new Date());
						// The AP cycles through 1 to 5: c=0 gives 1, c=4 gives 5, and c=5 wraps
						// back to 1.
						xEvent.setAp(1+c%5);
						xEvent.setEmp(TEST_EMP);
						// The text holds c before the increment, while the tests below use the new
						// value, so the first event reads "0" and is tested with c=1.
						xEvent.setText(Integer.toString(c++));
						// Worked through: c=4 gives beginOpr(false), c=8 gives beginOpr(true), and
						// c=10 marks att. So every fourth event begins an operation, with the flag
						// alternating.
						if(c%4==0)
							xEvent.beginOpr(c%8==0);
						xEvent.setAtt(c%10==0);
						
						// Every field is assigned before the thread starts, so these checks only
						// matter if one of the tabs is no longer created.
						if(m_xEventTable!=null)
							m_xEventTable.addEvent(xEvent);
						
						if(m_xEventRowPanel!=null)
							m_xEventRowPanel.setEvent(xEvent);
						
						if(m_xFullScreenPhotoTemplate!=null)
							m_xFullScreenPhotoTemplate.addEvent(xEvent);
						if(m_xBigPhotoTemplate!=null)
							m_xBigPhotoTemplate.addEvent(xEvent);
						if(m_xRightPhotoTemplate!=null)
							m_xRightPhotoTemplate.addEvent(xEvent);
						if(m_xEmpOnlyTemplate!=null)
							m_xEmpOnlyTemplate.addEvent(xEvent);
						if(m_xClassicTemplate!=null)
							m_xClassicTemplate.addEvent(xEvent);
						
						try
							{
							// Sets the rate at one event per second; an interrupted sleep is
							// ignored and the loop carries on.
							Thread.currentThread().sleep(1000);
							}
						catch(Exception xE){}
						}
					}});
		th.start();
		}
	
	public static void execute()
		{
		TestDialog x=new TestDialog();
		x.setVisible(true);
		}
	}
