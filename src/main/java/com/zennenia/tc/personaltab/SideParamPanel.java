/*
 * Builds a scrollable form with one right-aligned label and one editor per side parameter supplied
 * by SideparamHolder, and moves values between those editors and the database. reloadMainPanel
 * lays the editors out at fixed positions and runs again whenever the holder reports a change.
 * setMult puts the editors into a blank or indeterminate state, while setSingle loads the stored
 * values for one employee. apply writes editor values back by order index and skips entries that
 * mean "leave unchanged". Edits in any editor are forwarded to the registered ChangeListeners, and
 * resizes of the inner panel are forwarded to the resize listeners.
 */
package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.RestrictedField;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.personalparam.DateChooserWithCheckBox;
import com.zennenia.tc.param.personalparam.DepChooser;
import com.zennenia.tc.param.personalparam.FlexFieldWithCheckBox;
import com.zennenia.tc.param.personalparam.SideParam;
import com.zennenia.tc.param.personalparam.SideparamHolder;
import com.zennenia.tc.personal.SideParamPanelResizedListener;
import com.zennenia.tc.tools.FlexComboBox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SideParamPanel extends JPanel{
    
    /**
     * Holds the labels and editors with a null layout, so every child is positioned by the
     * explicit bounds set in reloadMainPanel; it sits inside the scroll pane.
     */
    private JPanel mainPanel;

    /**
     * Kept parallel to the holder's ordered parameter list: setMult, setSingle and apply use
     * position i here as the parameter's order index.
     */
    private List<JLabel> paramsLabel = new ArrayList<JLabel>();
    /**
     * Typed as Object because the editors share no common editing interface. Each method tells
     * them apart with instanceof chains that must stay in step with the types created in
     * reloadMainPanel.
     */
    private List<Object> paramsEditors = new ArrayList<Object>();

    private List<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
    /**
     * Listener lists are guarded by dedicated lock objects, so add, remove and the snapshot taken
     * before firing never see a list mid-change.
     */
    private final Object changeListenersLock = new Object();

    private List<SideParamPanelResizedListener> resizedListeners = new ArrayList<SideParamPanelResizedListener>();
    private final Object resizeListenersLock = new Object();

    /**
     * Is -1 while in multi mode. In single mode it keeps the employee whose values are shown, so a
     * rebuild can load that employee's values again.
     */
    private int currentEmpId = -1;
    /**
     * Starts as true, so the first reloadMainPanel call from the constructor ends in setMult.
     */
    private boolean m_bMult = true;
    /**
     * Combined with each parameter's read-only flag to decide whether its editor accepts input.
     */
    private boolean m_bCanEdit = false;

    public SideParamPanel(boolean bCanEdit){
        m_bCanEdit = bCanEdit;
        setLayout(new BorderLayout());
        mainPanel = new JPanel();
        mainPanel.setLayout(null);
        // Only resize events matter. Growing or shrinking the inner panel is reported through
        // fireChangeSize so that containers can adapt to the panel height.
        mainPanel.addComponentListener(new ComponentListener(){
            public void	componentHidden(ComponentEvent e){
            }

            public void	componentMoved(ComponentEvent e){
            }

            public void	componentResized(ComponentEvent e){
                fireChangeSize();
            }

            public void	componentShown(ComponentEvent e){
            }
        });
        JScrollPane scrollPane = new JScrollPane(mainPanel);
        scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        // Scrolling 10 pixels per unit is less than the 25-pixel row pitch used in
        // reloadMainPanel.
        scrollPane.getVerticalScrollBar().setUnitIncrement(10);        
        add(scrollPane, BorderLayout.CENTER);

        // Ties this panel to the shared parameter holder, so any change to the parameter
        // definitions rebuilds the form through onSideParamChaged.
        SideparamHolder.get().addChangeListener(new ChangeListener(){
            public void	stateChanged(ChangeEvent e){
                onSideParamChaged();
            }
        });
        reloadMainPanel();
    }

    /**
     * Rebuilds the whole form from the holder's current parameters, then restores the mode: multi
     * mode blanks the editors, and single mode reloads the values for currentEmpId from the
     * database.
     */
    private void reloadMainPanel(){
        mainPanel.removeAll();
        paramsLabel.clear();
        paramsEditors.clear();

        // Rows start at (10, 5) and move down 25 pixels per parameter. For example, with three
        // parameters the labels sit at y = 5, 30 and 55, and the panel height becomes 80.
        int x = 10;
        int y = 5;
        for(SideParam sp : SideparamHolder.get().getParamsInOrder()){
            // An editor accepts input only when the panel as a whole allows editing and this
            // parameter is not read-only.
            boolean editable = m_bCanEdit && !sp.isReadOnly();

            JLabel tmpLabel = new JLabel(sp.getName() + ":");
            // Labels are 110 pixels wide, and every editor starts at x + 115, which leaves a
            // 5-pixel gap.
            tmpLabel.setBounds(x, y, 110, 20);
            tmpLabel.setHorizontalAlignment(JLabel.RIGHT);
            mainPanel.add(tmpLabel);
            paramsLabel.add(tmpLabel);

            if(sp.getType() == SideParam.Type.STRING){
                // Free-text parameters use a RestrictedField that takes a length limit. Document
                // insert and remove events both count as a change, while attribute-only changes
                // are ignored.
                RestrictedField tmpField = new RestrictedField(29990);
                tmpField.setBounds(x + 115, y, 330, 20);
                tmpField.setEditable(editable);
                tmpField.getDocument().addDocumentListener(new DocumentListener(){
                    public void changedUpdate(DocumentEvent e){
                    }
                    public void insertUpdate(DocumentEvent e){
                        notifyChangeListeners();
                    }
                    public void removeUpdate(DocumentEvent e){
                        notifyChangeListeners();
                    }
                });
                mainPanel.add(tmpField);
                paramsEditors.add(tmpField);
            }
            else if(sp.getType() == SideParam.Type.BOOL){
                // Boolean parameters use a tristate box so that multi mode can show a third,
                // indeterminate state.
                JTristateCheckBox tmpCheckBox = new JTristateCheckBox();
                tmpCheckBox.setBounds(x + 115, y, 330, 20);
                tmpCheckBox.setEnabled(editable);
                tmpCheckBox.addChangeListener(new ChangeListener(){
                    public void	stateChanged(ChangeEvent e){
                        notifyChangeListeners();
                    }
                });
                mainPanel.add(tmpCheckBox);
                paramsEditors.add(tmpCheckBox);
            }
            else if(sp.getType() == SideParam.Type.ENUM){
                FlexComboBox tmpCombo = new FlexComboBox();
                tmpCombo.setBounds(x + 115, y, 330, 20);
                tmpCombo.setEditable(editable);
                tmpCombo.addActionListener(new ActionListener(){
                    public void	actionPerformed(ActionEvent e){
                        notifyChangeListeners();
                    }
                });
                mainPanel.add(tmpCombo);
                paramsEditors.add(tmpCombo);
            }
            else if(sp.getType() == SideParam.Type.TIME_HHMM){
                // Time parameters get a narrower 200-pixel editor, and only these editors are
                // checked by validateParams.
                FlexFieldWithCheckBox tmpFlex = new FlexFieldWithCheckBox();
                tmpFlex.setBounds(x + 115, y, 200, 20);
                tmpFlex.setEditable(editable);
                tmpFlex.addChangeListener(new ChangeListener(){
                    public void	stateChanged(ChangeEvent e){
                        notifyChangeListeners();
                    }
                });
                mainPanel.add(tmpFlex);
                paramsEditors.add(tmpFlex);
            }
            else if(sp.getType() == SideParam.Type.DATE){
                DateChooserWithCheckBox tmpDate = new DateChooserWithCheckBox();
                tmpDate.setBounds(x + 115, y, 330, 20);
                tmpDate.setEditable(editable);
                tmpDate.addChangeListener(new ChangeListener(){
                    public void	stateChanged(ChangeEvent e){
                        notifyChangeListeners();
                    }
                });
                mainPanel.add(tmpDate);
                paramsEditors.add(tmpDate);
            }
            else if(sp.getType() == SideParam.Type.REF_TO_DEP){
                DepChooser depChooser = new DepChooser();
                depChooser.setBounds(x + 115, y, 330, 20);
                depChooser.setEditable(editable);
                depChooser.addChangeListener(new ChangeListener(){
                    public void	stateChanged(ChangeEvent e){
                        notifyChangeListeners();
                    }
                });
                mainPanel.add(depChooser);
                paramsEditors.add(depChooser);
            }
            y += 25;
        }

        // Both size and preferred size are set, because a null-layout panel does not compute its
        // own preferred size. The scroll pane and getPreferredHeight rely on the resulting height.
        mainPanel.setSize(new Dimension(570, y));
        mainPanel.setPreferredSize(new Dimension(570, y));

        if(m_bMult){
            setMult();
        }
        else{
            setSingle(currentEmpId);
        }
        // Refreshes the look of this panel after the children have been replaced.
        updateUI();
    }

    /**
     * Switches to editing several employees at once. Every editor is cleared to a value that apply
     * treats as "not set", so only fields the user actually touches are written.
     */
    public void setMult(){
        currentEmpId = -1;
        m_bMult = true;
        int i = 0;
        // Position i must match the holder's order index, because the combo branch looks up its
        // option list with getParamByOrderIdx(i).
        for(Object o : paramsEditors){
            if(o instanceof RestrictedField){
                RestrictedField tmpField = (RestrictedField)o;
                tmpField.setText("");
            }
            else if(o instanceof JCheckBox){
                JTristateCheckBox tmpCheckBox = (JTristateCheckBox)o;
                // Tristate boxes start in the third state, and apply skips any box still in that
                // state.
                tmpCheckBox.setThirdStateEnabled(true);
                tmpCheckBox.setThirdState();
            }
            else if(o instanceof FlexComboBox){
                FlexComboBox tmpCombo = (FlexComboBox)o;
                SideParam tmpParam = SideparamHolder.get().getParamByOrderIdx(i);
                // When the parameter has options, the list is refilled with a leading empty entry.
                // Selecting "" then means "keep each employee's value", because apply skips empty
                // combo selections.
                if(tmpParam != null && !tmpParam.getParams().isEmpty()){
                    tmpCombo.removeAllItems();
                    tmpCombo.addItem("");
                    for(String s: tmpParam.getParams()){
                        tmpCombo.addItem(s);
                    }
                }
                tmpCombo.setSelectedItem("");
            }
            else if(o instanceof FlexFieldWithCheckBox){
                FlexFieldWithCheckBox tmpFlex = (FlexFieldWithCheckBox)o;
                tmpFlex.setMult();
            }
            else if(o instanceof DateChooserWithCheckBox){
                DateChooserWithCheckBox tmpDate = (DateChooserWithCheckBox)o;
                tmpDate.setMult();
            }
            else if(o instanceof DepChooser){
                DepChooser tmpDep = (DepChooser)o;
                tmpDep.setMult();
            }
            ++i;
        }
    }

    /**
     * Switches to single-employee mode and fills each editor from the database. The values come
     * back in parameter order, one string per editor.
     */
    public void setSingle(int empId){
        currentEmpId = empId;
        m_bMult = false;
        SqlConnection xSqlConnection = null;
        try{
            xSqlConnection = SqlPool.alloc();
            List<String> params = SideparamHolder.get().getSideparamValuesInOrder(xSqlConnection, empId);
            // When the stored values do not line up one-to-one with the editors, the method leaves
            // the editors unchanged. The finally block still returns the connection to the pool.
            if(params.size() != paramsEditors.size()) return;            
            for(int i = 0; i < paramsEditors.size(); ++i){
                Object o = paramsEditors.get(i);
                String paramValue = params.get(i);
                if(o instanceof RestrictedField){
                    RestrictedField tmpField = (RestrictedField)o;
                    tmpField.setText(paramValue);
                }
                else if(o instanceof JTristateCheckBox){
                    JTristateCheckBox tmpCheckBox = (JTristateCheckBox)o;
                    tmpCheckBox.setThirdStateEnabled(false);
                    // In single mode the box is strictly two-state, and only the exact string "1"
                    // counts as checked.
                    tmpCheckBox.setSelected("1".equals(paramValue));
                }
                else if(o instanceof FlexComboBox){
                    FlexComboBox tmpCombo = (FlexComboBox)o;
                    // Unlike in multi mode, the list has no empty entry here. A stored value
                    // outside the option list falls back to the first option. For example, with
                    // options [A, B] and a stored value C, A is selected.
                    boolean bIncorrectValue = true;
                    SideParam tmpParam = SideparamHolder.get().getParamByOrderIdx(i);
                    if(tmpParam != null && tmpParam.getParams().size() > 0){
                        tmpCombo.removeAllItems();
                        for(String s: tmpParam.getParams()){
                            tmpCombo.addItem(s);
                            if(s.equals(paramValue)){
                                bIncorrectValue = false;
                            }
                        }
                        if(bIncorrectValue){
                            tmpCombo.setSelectedIndex(0);
                        }
                        else{
                            tmpCombo.setSelectedItem(paramValue);
                        }
                    }
                }
                else if(o instanceof FlexFieldWithCheckBox){
                    FlexFieldWithCheckBox tmpFlex = (FlexFieldWithCheckBox)o;
                    tmpFlex.setText(paramValue);
                }
                else if(o instanceof DateChooserWithCheckBox){
                    DateChooserWithCheckBox tmpDate = (DateChooserWithCheckBox)o;
                    tmpDate.setText(paramValue);
                }
                else if(o instanceof DepChooser){
                    DepChooser tmpDep = (DepChooser)o;
                    try{
                        // A stored department value that is missing or not numeric becomes -1,
                        // which apply writes back as an empty string.
                        tmpDep.setDep(Integer.parseInt(paramValue));
                    }
                    catch(Exception x){
                        tmpDep.setDep(-1);
                    }
                }
            }
        }
        catch(Exception xE){
            Common.logException(xE);
            xE.printStackTrace();
            return;
        }
        finally{
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;            
        }                   
    }

    /**
     * Stores the editor values for one employee using a single pooled connection. Errors from
     * storeSideparamValue propagate to the caller, and the connection is still released.
     */
    public void apply(int empId) throws Exception{
        SqlConnection xSqlConnection  = null;
        try{
            xSqlConnection = SqlPool.alloc();
            // When the global flag MISC_SP_ISSUETIME equals 1, the parameter whose name matches
            // the localized issue-time label is never written from this panel.
            boolean bSpIssueTime = Globals.get().getInt("MISC_SP_ISSUETIME") == 1;
            String sIssueParamName = Common.getStr("PersonalParamEditTab.Misc.IssueTime");
            for(int i = 0; i < paramsEditors.size(); ++i){
                Object o = paramsEditors.get(i);
                SideParam tmpParam = SideparamHolder.get().getParamByOrderIdx(i);
                // Parameters that are missing or read-only are skipped, so their stored values
                // stay untouched.
                if(tmpParam == null || tmpParam.isReadOnly() || (bSpIssueTime && tmpParam.getName().equals(sIssueParamName))) continue;                
                String queryParams = "";
                if(o instanceof RestrictedField){
                    RestrictedField tmpField = (RestrictedField)o;
                    queryParams = tmpField.getText();
                    // Empty text is skipped only in multi mode. In single mode an empty field is
                    // stored as an empty string, which clears the value.
                    if((m_bMult == true) && ("".equals(queryParams))) continue;                    
                }
                else if(o instanceof JTristateCheckBox){
                    JTristateCheckBox tmpCheckBox = (JTristateCheckBox)o;
                    // An indeterminate box means "unchanged". Otherwise the value is stored as "1"
                    // or "0", the same encoding setSingle reads back.
                    if(tmpCheckBox.isThirdState()) continue;                    
                    queryParams = tmpCheckBox.isSelected() ? "1" : "0";
                }
                else if(o instanceof FlexComboBox){
                    FlexComboBox tmpCombo = (FlexComboBox)o;
                    queryParams = (String)tmpCombo.getSelectedItem();
                    if(queryParams == null || queryParams.equals("")) continue;                    
                }
                else if(o instanceof FlexFieldWithCheckBox){
                    FlexFieldWithCheckBox tmpFlex = (FlexFieldWithCheckBox)o;
                    queryParams = tmpFlex.getText();
                    // Only a null result is skipped for time fields, so an empty string is still
                    // written.
                    if(queryParams == null) continue;                    
                }
                else if(o instanceof DateChooserWithCheckBox){
                    DateChooserWithCheckBox tmpDate = (DateChooserWithCheckBox)o;
                    queryParams = tmpDate.getText();
                    if(queryParams == null) continue;                    
                }
                else if(o instanceof DepChooser){
                    DepChooser tmpDep = (DepChooser)o;
                    // A null department means "unchanged", and -1 means "no department", which is
                    // stored as an empty string.
                    if(tmpDep.getDep() == null) continue;
                    int depId = tmpDep.getDep();
                    queryParams =  depId == -1 ? "" : String.valueOf(depId);                    
                }
                // Writes the value under the parameter's own index taken from the SideParam, not
                // under the editor's position.
                SideparamHolder.get().storeSideparamValue(xSqlConnection, empId, tmpParam.getParamIdx(), queryParams);
            }
        }
        finally{
            SqlPool.release(xSqlConnection);
            xSqlConnection = null;
        }
    }

    /**
     * Returns the height computed by the last rebuild: 5 plus 25 per parameter.
     */
    public int getPreferredHeight(){
        return mainPanel.getPreferredSize().height;
    }

    /**
     * Checks only the time editors and stops at the first invalid one. Callers can run this before
     * apply.
     */
    public boolean validateParams(){
        for(Object o : paramsEditors){
            if(o instanceof FlexFieldWithCheckBox){
                FlexFieldWithCheckBox tmpFlex = (FlexFieldWithCheckBox)o;                
                if(tmpFlex.validateValue() == false){
                    return false;
                }
            }
        }
        return true;
    }

    public void addChangeListener(ChangeListener l){
        synchronized(changeListenersLock){
            changeListeners.add(l);
        }
    }

    public void removeChangeListener(ChangeListener l){
        synchronized(changeListenersLock){
            changeListeners.remove(l);
        }
    }

    /**
     * Fires on a copy of the list taken under the lock. Listeners can therefore add or remove
     * listeners during the callback without disturbing the loop, and the lock is not held while
     * they run.
     */
    void notifyChangeListeners(){
        ChangeEvent e = new ChangeEvent(this);
        List<ChangeListener> copy;
        synchronized(changeListenersLock){
            copy = new ArrayList<ChangeListener>(changeListeners);
        }
        for(ChangeListener l : copy){
            l.stateChanged(e);
        }
    }

    public void onSideParamChaged(){
        // listeners are detached while rebuilding so the reload fires no change events
        List<ChangeListener> xListeners = new ArrayList<ChangeListener>(changeListeners);
        for(ChangeListener l : xListeners){
            removeChangeListener(l);
        }
        reloadMainPanel();
        for(ChangeListener l : xListeners){
            addChangeListener(l);
        }
    }

    public void addResizePanelListener(SideParamPanelResizedListener l){
        synchronized(resizeListenersLock){
            resizedListeners.add(l);
        }
    }

    public void removeResizePanelListener(SideParamPanelResizedListener l){
        synchronized(resizeListenersLock){
            resizedListeners.remove(l);
        }
    }

    /**
     * Called from the inner panel's resize handler. It iterates over a snapshot taken under the
     * lock, for the same reason as notifyChangeListeners.
     */
    public void fireChangeSize(){
        List<SideParamPanelResizedListener> copy;
        synchronized(resizeListenersLock){
            copy = new ArrayList<SideParamPanelResizedListener>(resizedListeners);
        }        
        for(SideParamPanelResizedListener l : copy){
            l.onSideParamPanelResized();
        }
    }    

}
