/*
 * A Swing panel that shows live device events for one monitoring view: an access-point tree on the
 * left, an event template on the right, and, for operators with edit rights, a collapsible
 * parameter editor above the template. Each incoming log record goes from onLog through
 * DbLogParser, then the view's LogFilter, then LogFormatterInPlace, and the formatted result
 * becomes an EventItem added to the current template. start, pause, resume and stop manage the
 * device-event subscription through m_bStarted and m_bPaused, and pause and resume do nothing
 * until start has run. When a session id is given, the divider position and the editor's
 * visibility are restored from session parameters and saved back as they change.
 */
package com.zennenia.tc.monitoring.view;

import com.zennenia.tc.Common;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.devevent.DevEventListener;
import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.logdb.DbLogParser;
import com.zennenia.tc.logdb.LogEventDispatcher;
import com.zennenia.tc.logdb.LogFilter;
import com.zennenia.tc.logdb.LogFormatterInPlace;
import com.zennenia.tc.monitoring.templateblocks.EventItem;
import com.zennenia.tc.monitoring.templates.MonitoringTemplate;
import com.zennenia.tc.monitoring.templates.MonitoringTemplateFactory;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.sound.SoundCondition;
import com.zennenia.tc.sound.SoundEffectManager;
import com.zennenia.tc.users.ActiveUser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Serves as its own listener for access-point selection, view parameter edits, device events and
 * server connection changes.
 */
public class MonitoringPanel extends JPanel implements MonitoringApPanel.Listener,
    MonitoringViewParamPanel.Listener, DevEventListener, ServerConnectionStateListener {

  /**
   * Told after the access-point selection or the view parameters change.
   */
  public interface Listener {
    void onViewChanged();
  }

  private MonitoringView m_xView;
  private LogFilter m_xLogFilter;
  private DbLogParser m_xLogParser;
  private LogFormatterInPlace m_xLogFormatter;
  private JSplitPane m_xLeftRightSplitPane;
  private MonitoringApPanel m_xApPanel;
  private JPanel m_xRightPanel;
  private JPanel m_xRightTopPanel = null;
  private MonitoringViewParamPanel m_xMonitoringViewParamPanel = null;
  private JPanel m_xRightTopSwitchPanel = null;
  private JButton m_xRightTopSwitchButton = null;
  private MonitoringTemplate m_xTemplate;
  ImageIcon m_xIconPanelUp;
  ImageIcon m_xIconPanelDown;
  Vector<Listener> m_xListeners = new Vector<Listener>();

  private String m_sSessionId = null;
  /**
   * m_bPaused only has meaning while m_bStarted is true, and stop clears both.
   */
  private boolean m_bStarted = false;
  private boolean m_bPaused = false;

  public MonitoringPanel(MonitoringView xView, String sSessionId) {
    m_xView = xView;

    // data parsing
    m_xLogFilter = xView.createLogFilter();
    // The parser hands records to the filter, and the filter hands accepted ones to the formatter;
    // onLog then reads the formatter to see whether a record survived.
    m_xLogParser = new DbLogParser();
    m_xLogParser.setEventDispatcher2(m_xLogFilter);
    m_xLogFormatter = new LogFormatterInPlace();
    m_xLogFilter.setLogEventDispatcher(m_xLogFormatter);

    // layout
    setLayout(new BorderLayout());
    m_xLeftRightSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
    add(m_xLeftRightSplitPane, BorderLayout.CENTER);
    // Every divider move is saved to the session by onLeftRightSplitMove.
    m_xLeftRightSplitPane.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)) {
          onLeftRightSplitMove();
        }
      }

    });

    // ap tree
    m_xApPanel = new MonitoringApPanel();
    m_xApPanel.setBorder(new TitledBorder(Common.getStr("Monitoring.Panel.Ap")));
    m_xApPanel.setPreferredSize(new Dimension(300, 20));
    m_xApPanel.setMinimumSize(new Dimension(0, 20));
    m_xLeftRightSplitPane.setLeftComponent(m_xApPanel);

    m_xRightPanel = new JPanel();
    m_xRightPanel.setLayout(new BorderLayout());
    m_xLeftRightSplitPane.setRightComponent(m_xRightPanel);

    // Without edit rights, the parameter panel, switch panel, switch button and icons stay null,
    // so any code that touches them must check first.
    if (isOperatorAllowedToEditThisView()) {
      m_xRightTopPanel = new JPanel();
      m_xRightTopPanel.setLayout(new BorderLayout());
      m_xRightPanel.add(m_xRightTopPanel, BorderLayout.NORTH);

      m_xMonitoringViewParamPanel = new MonitoringViewParamPanel();
      m_xRightTopPanel.add(m_xMonitoringViewParamPanel, BorderLayout.CENTER);
      m_xMonitoringViewParamPanel.addListener(this);

      m_xRightTopSwitchPanel = new JPanel();
      m_xRightTopSwitchPanel.setLayout(new BorderLayout());
      m_xRightTopPanel.add(m_xRightTopSwitchPanel, BorderLayout.SOUTH);
      m_xRightTopSwitchPanel.setPreferredSize(new Dimension(10, 15));

      m_xRightTopSwitchButton = new JButton();
      m_xRightTopSwitchButton.setFocusPainted(false);
      m_xRightTopSwitchPanel.add(m_xRightTopSwitchButton, BorderLayout.CENTER);
      m_xRightTopSwitchButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent xEvent) {
          onRightTopSwitchButtonClick();
        }

      });

      m_xIconPanelUp = Common.createImageIcon("icon-common-panel-up.gif");
      m_xIconPanelDown = Common.createImageIcon("icon-common-panel-down.gif");
      m_xRightTopSwitchButton.setIcon(m_xIconPanelDown);
      // Starts collapsed: 15 pixels leaves only the switch strip visible, and
      // onRightTopSwitchButtonClick reads this height to tell which state it is in.
      m_xRightTopPanel.setPreferredSize(new Dimension(10, 15));
    }

    // select event template
    m_xTemplate = MonitoringTemplateFactory.createTemplate(xView.getTemplate());
    m_xTemplate.setBorder(new TitledBorder(Common.getStr("Monitoring.Panel.Events")));
    m_xRightPanel.add(m_xTemplate, BorderLayout.CENTER);

    // initial set up
    m_xApPanel.setApMask(xView.getApMask());
    m_xApPanel.setEditable(isOperatorAllowedToEditThisView());
    m_xApPanel.addSelectionListener(this);
    if (m_xMonitoringViewParamPanel != null) {
      m_xMonitoringViewParamPanel.setView(xView);
    }

    if (sSessionId != null) {
      int iValue = Session.getParamI(sSessionId, "lr.dividerLocation");
      // Only a non-negative stored location is applied. The property listener fires here, but
      // m_sSessionId is still null, so the value is not written back while it is being restored.
      if (iValue >= 0) {
        m_xLeftRightSplitPane.setDividerLocation(iValue);
      }

      int iViewParamVisible = Session.getParamI(sSessionId, "viewParamVisible");
      // -1 is taken as "nothing stored", and any positive value means expanded, e.g. 1 gives a
      // height of 15 plus the editor's original height.
      if (iViewParamVisible != -1 && m_xRightTopPanel != null) {
        boolean bVisible = iViewParamVisible > 0 ? true : false;
        int iHeight0 = 15;
        int iHeight1 = 15 + MonitoringViewParamPanel.getOrigHeight();
        m_xRightTopSwitchButton.setIcon(bVisible ? m_xIconPanelUp : m_xIconPanelDown);
        m_xRightTopPanel.setPreferredSize(new Dimension(10, (bVisible ? iHeight1 : iHeight0)));
        m_xRightPanel.revalidate();
        m_xRightPanel.repaint();
      }

      // The template keeps its own session state under the panel's session id with "template"
      // appended.
      m_xTemplate.setSession(sSessionId + "template");
    }

    m_sSessionId = sSessionId;

  }

  public void addViewListener(Listener xListener) {
    m_xListeners.add(xListener);
  }

  public void delViewListener(Listener xListener) {
    m_xListeners.remove(xListener);
  }

  private void notifyListeners() {
    for (Listener xListener : m_xListeners) {
      xListener.onViewChanged();
    }
  }

  public MonitoringView getView() {
    return m_xView;
  }

  /**
   * Calling it again while started does nothing. If started paused, no subscription is made until
   * resume is called.
   */
  public void start(boolean bInitiallyPaused) {
    if (!m_bStarted) {
      Server.get().addConnectionStateListener(this); // react on server stop
      m_xApPanel.setShowApStatus(true);
      if (!bInitiallyPaused) {
        DevEventManager.get().subscribe(this, m_xView.getApMask());
      }
      m_bStarted = true;
      m_bPaused = bInitiallyPaused;
    }
  }

  public void start() {
    start(false);
  }

  /**
   * Unsubscribes whether or not the panel is paused, and undoes the listener and status display
   * set up by start.
   */
  public void stop() {
    if (m_bStarted) {
      DevEventManager.get().unsubscribe(this);
      m_xApPanel.setShowApStatus(false);
      Server.get().delConnectionStateListener(this);
      m_bStarted = false;
      m_bPaused = false;
    }
  }

  public void pause() {
    if (m_bStarted && !m_bPaused) {
      DevEventManager.get().unsubscribe(this);
      m_bPaused = true;
    }
  }

  public void resume() {
    if (m_bStarted && m_bPaused) {
      DevEventManager.get().subscribe(this, m_xView.getApMask());
      m_bPaused = false;
    }
  }

  /**
   * While receiving events, subscribing again applies the changed mask at once. While paused,
   * resume picks up the current mask later.
   */
  @Override
  public void onApSelectionChanged() {
    if (m_bStarted && !m_bPaused) {
      DevEventManager.get().subscribe(this, m_xView.getApMask());
    }
    notifyListeners();
  }

  private void onLeftRightSplitMove() {
    if (m_sSessionId == null) {
      return;
    }
    int iValue = m_xLeftRightSplitPane.getDividerLocation();
    Session.setParam(m_sSessionId, "lr.dividerLocation", iValue);
  }

  private boolean isOperatorAllowedToEditThisView() {
    return ActiveUser.getUser().getMonViewAccessRules().isEditable();
  }

  /**
   * The formatter is cleared first so that isDataAvail reflects only this record. Parse errors and
   * records rejected by the filter are dropped without an event.
   */
  @Override
  public void onLog(Date xLogTime, int iApHint, int iEmpHint, byte[] bLogData, String sCustomData) {
    m_xLogFormatter.clear();
    try {
      m_xLogParser.parseRecord(xLogTime, iApHint, iEmpHint, 0L, bLogData, sCustomData);
    } catch (Exception xE) {
      return;
    }
    if (!m_xLogFormatter.isDataAvail()) {
      return;
    }

    // sentence building
    StringBuffer sb = new StringBuffer();
    sb.append(m_xLogFormatter.getLogItem().getText());
    sb.append(" ");
    // The sentence grows as text, then the resolved object name if an employee hint is present,
    // then the direction unless it is absent or N.
    if (iEmpHint != 0) {
      sb.append(Common.getStr("MonitoringTabV2.DevEvent3.Object"));
      sb.append(": ");
      sb.append(resolveEmpId(iEmpHint));
      sb.append(". ");
    }
    LogEventDispatcher.Direction2 eDir = m_xLogFormatter.getLogItem().getDir();
    if (eDir != null && eDir != LogEventDispatcher.Direction2.N) {
      sb.append(Common.getStr("MonitoringTabV2.DevEvent3.Dir"));
      sb.append(": ");
      sb.append(eDir.toReportStr());
      sb.append(". ");
    }

    EventItem xEvent = new EventItem();
    xEvent.setDate(xLogTime);
    xEvent.setAp(iApHint);
    xEvent.setEmp(iEmpHint);
    xEvent.setDir(eDir);
    xEvent.setText(sb.toString());
    xEvent.setAtt(m_xLogFormatter.getLogItem().getAtt());
    m_xTemplate.addEvent(xEvent);
    // Only records the formatter marks with the att flag trigger the monitoring alert sound.
    if (xEvent.getAtt()) {
      SoundEffectManager.onConditionTriggered(SoundCondition.MONITORING_ALERT);
    }
  }

  /**
   * Hints of zero or below are ignored. Otherwise an event is added that opens an operation
   * carrying whether policy allows it, and onOprEnd later closes it by access point.
   */
  @Override
  public void onOprBegin(Date xLogTime, int iApHint, int iEmpHint, LogEventDispatcher.Direction2 eDir, boolean bPolicyAllows) {
    if (iEmpHint <= 0) {
      return;
    }

    StringBuffer sb = new StringBuffer();
    sb.append(Common.getStr("Monitoring.Panel.OprRequestPrefix"));
    sb.append(" ");
    sb.append(resolveEmpId(iEmpHint));
    sb.append(". ");

    EventItem xEvent = new EventItem();
    xEvent.setDate(xLogTime);
    xEvent.setAp(iApHint);
    xEvent.setEmp(iEmpHint);
    xEvent.setText(sb.toString());
    xEvent.setAtt(false);
    xEvent.beginOpr(bPolicyAllows);
    m_xTemplate.addEvent(xEvent);

  }

  @Override
  public void onOprEnd(Date xLogTime, int iApHint, int iEmpHint, LogEventDispatcher.Direction2 eDir) {
    // Closes the open operation only for the given access point, unlike the disconnect handler,
    // which ends all of them.
    m_xTemplate.endOpr(iApHint);
  }

  /**
   * Alarm records produce no event in this panel.
   */
  @Override
  public void onAlarmLog(Date xLogTime, int iApHint, int iEmpHint, int iLineId, int oldState, int newState) {
  }

  /**
   * Looks the person up in the cache, reloading the whole cache once on a miss, then checks by SQL
   * that the ID is an available employee. Any miss gives a placeholder, e.g. ID 42 becomes "???
   * (ID=42)".
   */
  private String resolveEmpId(int iEmpId) {
    PersonalDataItem xItem = Database.getPersonalDataHolder().getById(iEmpId);
    if (xItem == null) {
      // this will happen, but rare
      Database.getPersonalDataHolder().updateFromDb();
      xItem = Database.getPersonalDataHolder().getById(iEmpId);
    }
    if (xItem == null) {
      return "??? (ID=" + iEmpId + ")";
    } else {
      // validate name by sql
      String sName = "";
      boolean isExists = false;
      SqlConnection xConnection = null;
      try {
        xConnection = SqlPool.alloc();
        ResultSet xSqlRes =
            xConnection.query("SELECT NAME FROM PERSONAL WHERE ID=" + iEmpId
                + " AND STATUS='AVAILABLE' AND TYPE='EMP'");
        // A failed query or an empty result leaves isExists false, so the placeholder is returned;
        // the finally block releases the connection in every case.
        if (xSqlRes != null && xSqlRes.next()) {
          sName = Common.bytesToStr(xSqlRes.getBytes("NAME"));
          isExists = true;
        }
      } catch (Exception xE) {
        Common.logException(xE);
      } finally {
        SqlPool.release(xConnection);
        xConnection = null;
      }

      if (!isExists) {
        return "??? (ID=" + iEmpId + ")";
      }
      // A changed name is reloaded into the cache and announced, so other views holding the
      // item pick up the new name.
      if (!sName.equals(xItem.getName())) {
        Database.getPersonalDataHolder().updateFromDb(iEmpId);
        Database.getPersonalDataHolder().fireItemChange(iEmpId);
        xItem = Database.getPersonalDataHolder().getById(iEmpId);
        if (xItem == null) {
          return "??? (ID=" + iEmpId + ")";
        }
      }
      // shorten name
      if (xItem.isGuest() || xItem.isAuto()) {
        return (xItem.getName());
      } else {
        return (Common.shortFIO(xItem.getName()));
      }
    }
  }

  /**
   * On loss of the server connection, every open operation in the template is ended, and this is
   * done on the Swing event thread through invokeLater.
   */
  @Override
  public void onConnectionStateChanged() {
    if (!Server.get().isConnected()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          m_xTemplate.endOpr();
        }
      });
    }
  }

  /**
   * The current state is derived from the preferred height and then inverted. For example, if
   * getOrigHeight gave 80, a height of 95 collapses to 15, and any other height expands to 95.
   */
  private void onRightTopSwitchButtonClick() {
    int iHeight0 = 15;
    int iHeight1 = 15 + MonitoringViewParamPanel.getOrigHeight();
    boolean bVisible = m_xRightTopPanel.getPreferredSize().getHeight() == iHeight1;
    bVisible = !bVisible;
    m_xRightTopSwitchButton.setIcon(bVisible ? m_xIconPanelUp : m_xIconPanelDown);
    m_xRightTopPanel.setPreferredSize(new Dimension(10, (bVisible ? iHeight1 : iHeight0)));

    if (m_sSessionId != null) {
      // Stores 1 for expanded and 0 for collapsed, which the constructor reads back as visible
      // when positive.
      Session.setParam(m_sSessionId, "viewParamVisible", bVisible ? 1 : 0);
    }

    m_xRightPanel.revalidate();
    m_xRightPanel.repaint();
  }

  /**
   * The filter is reconfigured in place, and the template is replaced only when the view now names
   * a different type, so its events are otherwise kept.
   */
  @Override
  public void onViewParamChanged() {
    m_xView.configureLogFilter(m_xLogFilter);
    // possible template change
    if (m_xTemplate.getType() != m_xView.getTemplate()) {
      m_xRightPanel.remove(m_xTemplate);
      m_xTemplate = MonitoringTemplateFactory.createTemplate(m_xView.getTemplate());
      m_xTemplate.setBorder(new TitledBorder(Common.getStr("Monitoring.Panel.Events")));
      m_xRightPanel.add(m_xTemplate, BorderLayout.CENTER);
      m_xRightPanel.revalidate();
      m_xRightPanel.repaint();
    }
    notifyListeners();
  }

  /**
   * Only the access-point tree is refreshed.
   */
  public void refresh() {
    m_xApPanel.refresh();
  }

}
