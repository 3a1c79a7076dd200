/*
 * Edits a check box flag and a list of server connection records kept in the ONEC8SERVERS table.
 * dbToPanel reads the flag from Globals and the table rows into onec8Array, which backs the JList
 * through OneCListModel; selecting a list item copies that record into the embedded
 * Onec8ParamsEditPanel editor. Apply copies the editor's values back into the selected record and
 * Discard restores the editor from it, but both touch only memory; adding and removing records is
 * likewise held in memory until panelToDb writes the flag and reconciles the table with the array.
 * checkElementsState compares editor and record after every event to drive the button states, and
 * registered ChangeListeners are told whenever something the caller may want to save has changed.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.reports.onec.OnecPlatform;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.ui.ToolButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OnecParamsEditPanelV2 extends JPanel
  {
  private JCheckBox m_xEnable77;
  private ToolButton addOneCServerButton;
  private ToolButton removeOneCServerButton;

  /**
   * In-memory copy of one table row; id stays -1 for a record created in the panel, so panelToDb
   * finds no matching row id and inserts it.
   */
  private class Onec8Params
    {
    int id = -1;
    String Name = Common.getStr("OnecParams.DefaultName");
    OnecPlatform PlatformVer = OnecPlatform.AUTO;
    Onec8ParamsEditPanel.ZupVer zupVer = Onec8ParamsEditPanel.ZupVer.THIRD;
    /**
     * Default connection string with every key present but empty.
     */
    String ConnectionString = "file=;usr=;pwd=";
    Onec8ParamsEditPanel.OnecComponentType onecComponentType = Onec8ParamsEditPanel.OnecComponentType.APPLICATION;

    /**
     * The JList's default renderer shows this text, so the list displays the record's Name.
     */
    public String toString()
      {
      return Name;
      }
    };

  /**
   * Sole storage for the records; list index i is always onec8Array element i, and every change to
   * it is followed by fireGlobalUpdate so the JList repaints.
   */
  private ArrayList<Onec8Params> onec8Array = new ArrayList<Onec8Params>();

  private JList<Onec8Params> oneCList;

  /**
   * Reads straight through to onec8Array and keeps no copy of its own.
   */
  private class OneCListModel extends AbstractListModel<Onec8Params>
    {
    public int getSize()
      {
      return onec8Array.size();
      }

    public Onec8Params getElementAt(int index)
      {
      return onec8Array.get(index);
      }

    private void fireGlobalUpdate()
      {
      // Reports the whole range as changed; for an empty array the range is 0 to -1.
      fireContentsChanged(this, 0, getSize() - 1);
      }
    }

  private Onec8ParamsEditPanel oneC8ParamsPanel;
  private JPanel paramsPanel;
  private JButton applyButton;
  private JButton cancelButton;

  /**
   * Index whose record is currently loaded into the editor, or -1; the selection listener compares
   * the new selection against it to detect a real switch.
   */
  private int currentIdx = -1;

  /**
   * External listeners, notified by notifyChangeListener.
   */
  private Vector<ChangeListener> listeners = new Vector<ChangeListener>();

  public OnecParamsEditPanelV2()
    {
    initComponents();
    }

  private void initComponents()
    {
    setLayout(new BorderLayout(5, 5));

    // Toggling the flag counts as a change for the outside listeners, then button states are
    // recomputed.
    ActionListener checkBoxActionListener = new ActionListener()
    {
    public void actionPerformed(ActionEvent e)
      {
      notifyChangeListener();
      checkElementsState();
      }
    };

    m_xEnable77 = new JCheckBox(Common.getStr("OnecParams.Enable77") + " " + Common.getStr("OnecParams.NativeMethodHint"));
    m_xEnable77.addActionListener(checkBoxActionListener);

    oneCList = new JList<Onec8Params>(new OneCListModel());
    oneCList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    oneCList.addListSelectionListener(new ListSelectionListener()
    {
    public void valueChanged(ListSelectionEvent e)
      {
      // Adjusting events are skipped so a mouse drag triggers one reload, not many.
      if (!e.getValueIsAdjusting())
        {
        int i = oneCList.getSelectedIndex();
        if (i != currentIdx)
          {
          // idx changed
          if (applyButton.isEnabled())
            {
            // currentIdx is range-checked because a removal can leave it past the end of the
            // array, in which case no confirmation is asked.
            if (currentIdx > -1 && currentIdx < onec8Array.size())
              // attempt to switch: has to ask for discarding changes
              if (!Common.askConfirm(MainWindow.get(), Common.getStr("Common.DataChanged")))
                {
                // return to the previous item
                oneCList.setSelectedIndex(currentIdx);
                return;
                }
            }
          // onecServerToPanel reads the new selection, so the editor is loaded before currentIdx
          // is moved to it.
          onecServerToPanel();
          currentIdx = i;
          }
        checkElementsState();
        }
      }
    });

    JScrollPane scrollPane = new JScrollPane(oneCList);
    scrollPane.setPreferredSize(new Dimension(165, 200));

    addOneCServerButton = new ToolButton("add-item");
    addOneCServerButton.setToolTipText(Common.getStr("OnecParams.AddButton.ToolTip"));
    addOneCServerButton.setPreferredSize(new Dimension(40, 40));
    addOneCServerButton.addActionListener(new ActionListener()
    {
    public void actionPerformed(ActionEvent e)
      {
      onAddServerClicked();
      }
    });

    removeOneCServerButton = new ToolButton("del-item");
    // Starts disabled because nothing is selected yet; checkElementsState enables it once a valid
    // item is selected.
    removeOneCServerButton.setEnabled(false);
    removeOneCServerButton.setPreferredSize(new Dimension(40, 40));
    removeOneCServerButton.setToolTipText(Common.getStr("OnecParams.RemoveButton.ToolTip"));
    removeOneCServerButton.addActionListener(new ActionListener()
    {
    public void actionPerformed(ActionEvent e)
      {
      onRemoveServerClicked();
      }
    });

    oneC8ParamsPanel = new Onec8ParamsEditPanel();
    oneC8ParamsPanel.setBorder(BorderFactory.createTitledBorder(Common.getStr("OnecParams.Editing")));

    applyButton = new JButton(Common.getStr("Common.apply"));
    applyButton.setPreferredSize(new Dimension(140, 30));
    applyButton.addActionListener(new ActionListener()
    {
    public void actionPerformed(ActionEvent e)
      {
      onApplyButtonClicked();
      }
    });
    cancelButton = new JButton(Common.getStr("Common.discard"));
    cancelButton.setPreferredSize(new Dimension(140, 30));
    cancelButton.addActionListener(new ActionListener()
    {
    public void actionPerformed(ActionEvent e)
      {
      onCancelButtonClicked();
      }
    });

    add(m_xEnable77, BorderLayout.PAGE_START);

    JPanel oneC8Panel = new JPanel(new BorderLayout(5, 5));
    oneC8Panel.setBorder(BorderFactory.createTitledBorder(Common.getStr("OnecParams.Enable81")));

    JPanel listPanel = new JPanel(new BorderLayout(5, 5));
    listPanel.add(scrollPane, BorderLayout.CENTER);

    JPanel listButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    listButtonsPanel.add(addOneCServerButton);
    listButtonsPanel.add(removeOneCServerButton);
    oneC8Panel.add(listButtonsPanel, BorderLayout.PAGE_START);
    oneC8Panel.add(listPanel, BorderLayout.LINE_START);
    add(oneC8Panel, BorderLayout.CENTER);

    paramsPanel = new JPanel();
    paramsPanel.setLayout(new BoxLayout(paramsPanel, BoxLayout.PAGE_AXIS));
    paramsPanel.add(oneC8ParamsPanel);
    oneC8ParamsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    JPanel applyCancelPanel = new JPanel();
    applyCancelPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
    applyCancelPanel.setMinimumSize(new Dimension(560, 60));

    applyCancelPanel.add(Box.createHorizontalStrut(260));
    applyCancelPanel.add(applyButton);
    applyCancelPanel.add(cancelButton);
    paramsPanel.add(applyCancelPanel);
    applyCancelPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

    oneC8Panel.add(paramsPanel, BorderLayout.CENTER);

    // Each edit in the editor re-runs the comparison so Apply and Discard light up as soon as the
    // editor differs from the stored record.
    ChangeListener paramsPanelListener = new ChangeListener()
    {
    public void stateChanged(ChangeEvent e)
      {
      checkElementsState();
      }
    };
    oneC8ParamsPanel.addChangeListener(paramsPanelListener);
    }

  public void dbToPanel()
    {
    // Any nonzero stored value counts as enabled.
    m_xEnable77.setSelected(Globals.get().getInt("ONECV77_ENABLED") != 0);

    // Cleared before querying, so after a database error the list holds only the rows read before
    // the failure.
    onec8Array.clear();

    SqlConnection xSqlConnection = null;
    try
      {
      xSqlConnection = SqlPool.alloc();

      ResultSet xSqlRes = xSqlConnection.query("SELECT * FROM ONEC8SERVERS ORDER BY ID");

      while (xSqlRes.next())
        {
        String platformVerStr = xSqlRes.getString("PLATFORMVER");
        String zupVerStr = xSqlRes.getString("ZUPVER");
        String componentTypeStr = xSqlRes.getString("COMPONENTTYPE");
        Onec8Params xOnec8Params = new Onec8Params();
        xOnec8Params.id = xSqlRes.getInt("ID");
        xOnec8Params.Name = xSqlRes.getString("NAME");
        // A null or empty column falls back to AUTO.
        xOnec8Params.PlatformVer = platformVerStr != null && platformVerStr.length() >= 1
                                   ? OnecPlatform.getByDbField(platformVerStr)
                                   : OnecPlatform.AUTO;
        // Null or empty falls back to THIRD; an unrecognised name makes valueOf throw, which lands
        // in the catch below and stops reading further rows.
        xOnec8Params.zupVer = Onec8ParamsEditPanel.ZupVer.valueOf((zupVerStr == null || zupVerStr.isEmpty())
                              ? Onec8ParamsEditPanel.ZupVer.THIRD.name() : zupVerStr);
        // Stored as bytes and converted through Common.bytesToStr; panelToDb writes it back with
        // Common.strToBytes.
        xOnec8Params.ConnectionString = Common.bytesToStr(xSqlRes.getBytes("CONNECTION_STRING"));
        xOnec8Params.onecComponentType = Onec8ParamsEditPanel.OnecComponentType.valueOf((componentTypeStr == null || componentTypeStr.isEmpty())
                              ? Onec8ParamsEditPanel.OnecComponentType.APPLICATION.name() : componentTypeStr);
        onec8Array.add(xOnec8Params);
        }
      }
    catch (Exception xE)
      {
      xE.printStackTrace();
      Common.error(MainWindow.get(), "dbToPanel: " + Common.getStr("Common.errorAccessingDb") + ": " + xE.toString());
      }
    finally
      {
      // Released in finally so the pooled connection returns on both success and failure.
      SqlPool.release(xSqlConnection);
      xSqlConnection = null;
      }
    ((OneCListModel)oneCList.getModel()).fireGlobalUpdate();
    if (onec8Array.size() > 0) oneCList.setSelectedIndex(0);
    checkElementsState();
    }

  public void panelToDb()
    {
    // Stored as 1 or 0.
    Globals.get().setInt("ONECV77_ENABLED", (m_xEnable77.isSelected() ? 1 : 0));

    SqlConnection xSqlConnection = null;
    try
      {
      // Holds only the ids of rows currently in the table; the other fields keep their defaults
      // and are not used.
      ArrayList<Onec8Params> onec8TempArray = new ArrayList<Onec8Params>();
      xSqlConnection = SqlPool.alloc();
      ResultSet xSqlRes = xSqlConnection.query("SELECT ID FROM ONEC8SERVERS ORDER BY ID");

      while (xSqlRes.next())
        {
        Onec8Params xExistingOnec8Params = new Onec8Params();
        xExistingOnec8Params.id = xSqlRes.getInt("ID");
        onec8TempArray.add(xExistingOnec8Params);
        }
      // delete missing from DB
      for (Onec8Params o : onec8TempArray)
        {
        boolean isPresent = false;
        for (Onec8Params n : onec8Array)
            if (o.id == n.id)
              {
              isPresent = true;
              break;
              }
        if (!isPresent)
          {
          xSqlConnection.update("DELETE FROM ONEC8SERVERS WHERE ID=" + o.id);
          }
        }
      // add new to DB, update existing
      for (Onec8Params n : onec8Array)
        {
        boolean isPresent = false;
        for (Onec8Params o : onec8TempArray)
            if (o.id == n.id)
              {
              isPresent = true;
              break;
              }
        StringBuilder xSB = new StringBuilder();
        if (!isPresent)
          {
          // ID is not listed in the INSERT columns; Name and connection string are bound as byte
          // parameters while the enum-derived values are written into the SQL text.
          xSB.append("INSERT INTO ONEC8SERVERS (NAME,PLATFORMVER,ZUPVER,CONNECTION_STRING,COMPONENTTYPE) VALUES (?,'")
                  .append(n.PlatformVer.toDbField()).append("','")
                  .append(n.zupVer.name()).append("',?,'")
                  .append(n.onecComponentType.name()).append("')");
          xSqlConnection.update(xSB.toString(), Common.strToBytes(n.Name), Common.strToBytes(n.ConnectionString));
          }
        else
          {
          xSB.append("UPDATE ONEC8SERVERS SET NAME=?,PLATFORMVER='")
                  .append(n.PlatformVer.toDbField()).append("',ZUPVER='")
                  .append(n.zupVer.name()).append("',CONNECTION_STRING=?,COMPONENTTYPE='")
                  .append(n.onecComponentType.name()).append("' WHERE ID=").append(n.id);
          xSqlConnection.update(xSB.toString(), Common.strToBytes(n.Name), Common.strToBytes(n.ConnectionString));
          }
        }
      // Notifying server
      Message m = new Message();
      m.putAsyncHeader(ServerProtocol.GATE_ASYNC_ONECQUERYTEST_CMD);
      m.putInt(2);
      Server.get().sendAsync(m);
      }
    catch (Exception xE)
      {
      xE.printStackTrace();
      Common.error(MainWindow.get(), "panelToDb: " + Common.getStr("Common.errorAccessingDb") + ": " + xE.toString());
      }
    finally
      {
      SqlPool.release(xSqlConnection);
      xSqlConnection = null;
      }
    }

  /**
   * Appends a default record whose name gets the new list size as suffix; with two records present
   * the new one is named with " 3". Nothing reaches the database until panelToDb.
   */
  private void onAddServerClicked()
    {
    Onec8Params xOnec8ParamsNew = new Onec8Params();
    onec8Array.add(xOnec8ParamsNew);
    xOnec8ParamsNew.Name = xOnec8ParamsNew.Name + " " + (onec8Array.size());
    ((OneCListModel)oneCList.getModel()).fireGlobalUpdate();
    // Selecting the new item fires the selection listener, which may ask to discard pending edits;
    // the editor is reloaded only if the selection actually landed on the new record.
    oneCList.setSelectedValue(xOnec8ParamsNew, true);
    if (oneCList.getSelectedValue() == xOnec8ParamsNew)
      onecServerToPanel();
    notifyChangeListener();
    }

  /**
   * Copies the selected record's five fields into the editor; does nothing when no item is
   * selected.
   */
  private void onecServerToPanel()
    {
    Onec8Params xOnec8ParamsSel = oneCList.getSelectedValue();
    if (xOnec8ParamsSel != null)
      {
      oneC8ParamsPanel.setOnecName(xOnec8ParamsSel.Name);
      oneC8ParamsPanel.setPlatformVer(xOnec8ParamsSel.PlatformVer);
      oneC8ParamsPanel.setZupVer(xOnec8ParamsSel.zupVer);
      oneC8ParamsPanel.setConnectionString(xOnec8ParamsSel.ConnectionString);
      oneC8ParamsPanel.setOnecComponentType(xOnec8ParamsSel.onecComponentType);
      }
    }

  /**
   * Removes the selected record from memory unless a row in EXTDBSYNC_SOURCES of type ONEC
   * references its id, in which case the user is told and nothing changes.
   */
  private void onRemoveServerClicked()
    {
    int i = oneCList.getSelectedIndex();
    if (i > -1 && i < onec8Array.size())
      {
      SqlConnection xSqlConnection = null;
      try
        {
        xSqlConnection = SqlPool.alloc();
        ResultSet xSqlRes = xSqlConnection.query(
                "SELECT ID FROM EXTDBSYNC_SOURCES WHERE TYPE='ONEC' AND ONEC_SERVER_ID="
                + onec8Array.get(i).id);
        // Any matching row blocks removal; a new record with id -1 is checked the same way.
        if (xSqlRes.next())
          {
          Common.info(this, Common.getStr("OnecParams.CantRemove"));
          return;
          }
        }
      catch (Exception xE)
        {
        // On a query error the message is shown and removal still proceeds after the finally
        // block.
        Common.error(MainWindow.get(), "dbToPanel: " + Common.getStr("Common.errorAccessingDb") + ": " + xE.toString());
        }
      finally
        {
        SqlPool.release(xSqlConnection);
        xSqlConnection = null;
        }
      onec8Array.remove(i);
      if (onec8Array.isEmpty())
        {
        oneCList.clearSelection();
        }
      else
        {
        // Keeps the same index if it is still in range, otherwise the previous one. Example: three
        // records, removing index 2 leaves two, so index 1 is selected.
        int iIndex = -1;
        if (i < onec8Array.size())
          iIndex = i;
        else if ((i - 1) < onec8Array.size())
          iIndex = i - 1;
        // When the index is unchanged the JList sees no selection change and the listener does not
        // reload the editor, so the new record at that index is copied in explicitly below.
        oneCList.setSelectedIndex(iIndex);
        Onec8Params onec8ParamsSel = oneCList.getSelectedValue();
        if (onec8ParamsSel != null)
          {
          oneC8ParamsPanel.setOnecName(onec8ParamsSel.Name);
          oneC8ParamsPanel.setPlatformVer(onec8ParamsSel.PlatformVer);
          oneC8ParamsPanel.setZupVer(onec8ParamsSel.zupVer);
          oneC8ParamsPanel.setConnectionString(onec8ParamsSel.ConnectionString);
          oneC8ParamsPanel.setOnecComponentType(onec8ParamsSel.onecComponentType);
          }
        }
      }
    ((OneCListModel)oneCList.getModel()).fireGlobalUpdate();
    checkElementsState();
    notifyChangeListener();
    }

  /**
   * Rejects an empty name; otherwise copies the editor's fields into the selected record in memory
   * only.
   */
  private void onApplyButtonClicked()
    {
    int i = oneCList.getSelectedIndex();
    if (i > -1)
      {
      if (oneC8ParamsPanel.getOnecName().length() == 0)
        {
        Common.info(MainWindow.get(), Common.getStr("OnecParams.emptyName"));
        return;
        }
      onec8Array.get(i).Name = oneC8ParamsPanel.getOnecName();
      onec8Array.get(i).PlatformVer = oneC8ParamsPanel.getPlatformVer();
      onec8Array.get(i).zupVer = oneC8ParamsPanel.getZupVer();
      onec8Array.get(i).ConnectionString = oneC8ParamsPanel.getConnectionString();
      oneC8ParamsPanel.setConnectionString(onec8Array.get(i).ConnectionString);
      onec8Array.get(i).onecComponentType = oneC8ParamsPanel.getOnecComponentType();
      }
    ((OneCListModel)oneCList.getModel()).fireGlobalUpdate();
    notifyChangeListener();
    checkElementsState();
    }

  /**
   * Throws away editor edits by copying the selected record back into the editor.
   */
  private void onCancelButtonClicked()
    {
    int i = oneCList.getSelectedIndex();
    if (i > -1)
      {
      oneC8ParamsPanel.setOnecName(onec8Array.get(i).Name);
      oneC8ParamsPanel.setPlatformVer(onec8Array.get(i).PlatformVer);
      oneC8ParamsPanel.setZupVer(onec8Array.get(i).zupVer);
      oneC8ParamsPanel.setConnectionString(onec8Array.get(i).ConnectionString);
      oneC8ParamsPanel.setOnecComponentType(onec8Array.get(i).onecComponentType);
      }
    ((OneCListModel)oneCList.getModel()).fireGlobalUpdate();
    notifyChangeListener();
    checkElementsState();
    }

  /**
   * Apply and Discard are enabled only when a valid item is selected and at least one of the five
   * editor fields differs from its record; the selection listener relies on this to detect unsaved
   * edits. The remove button and the editor area follow whether a valid item is selected.
   */
  private void checkElementsState()
    {
    int i = oneCList.getSelectedIndex();
    if (i > -1 && i < onec8Array.size() && (
            !oneC8ParamsPanel.getOnecName().equals(onec8Array.get(i).Name)
            || !oneC8ParamsPanel.getPlatformVer().equals(onec8Array.get(i).PlatformVer)
            || !oneC8ParamsPanel.getZupVer().equals(onec8Array.get(i).zupVer)
            || !oneC8ParamsPanel.getConnectionString().equals(onec8Array.get(i).ConnectionString)
            || !oneC8ParamsPanel.getOnecComponentType().equals(onec8Array.get(i).onecComponentType)))
      {
      applyButton.setEnabled(true);
      cancelButton.setEnabled(true);
      }
    else
      {
      applyButton.setEnabled(false);
      cancelButton.setEnabled(false);
      }
    if (i > -1 && i < onec8Array.size())
      {  
      removeOneCServerButton.setEnabled(true);
      paramsPanel.setVisible(true);
      }
    else
      {
      paramsPanel.setVisible(false);
      removeOneCServerButton.setEnabled(false);
      }
    }

  public void addChangeListener(ChangeListener l)
    {
    listeners.add(l);
    }

  public void removeChangeListener(ChangeListener l)
    {
    listeners.remove(l);
    }

  /**
   * Listeners receive a null event, so they must not read anything from it.
   */
  private void notifyChangeListener()
    {
    for (ChangeListener l : listeners)
      {
      l.stateChanged(null);
      }
    }
  }
