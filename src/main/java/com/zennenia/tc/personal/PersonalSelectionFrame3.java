package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.monitoring.templateblocks.EmpPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.dralevel.reader.ReaderError;
import com.dralevel.reader.ReaderSubscriber;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.Generated;

public class PersonalSelectionFrame3 extends TCDialog implements PersonalActionListener, PersonalSelectionListener {
    private PersonalDataFiltered personalDataHolder;

    private PersonalTree tree;

    private HashSet<Integer> selection = null;

    private boolean selectMult = false;

    private boolean allowDeps = true;
    
    private boolean allowEmps = true;
    
    private boolean showEmptyDeps = true;
    
    private boolean allowAuto = true;
    
    private boolean allowGuest = true;
    
    private boolean allowQr = true;

    private boolean allowPreCreated = true;

    private boolean allowAutoDeps = true;
    private boolean allowGuestDeps = true;
    private boolean allowQrDeps = true;
    
    private boolean allowGlobal = true;

    private PersonalDataFilter customFilter = null;

    private int initiallyExpandedDep = -1;

    private ReportRestrictionDepPrefilter userDepFilter = null;

    private PhotoPanel photoPanel;

    private EmpPanel empPanel;
    
    private boolean localFilter;

    private JButton okButton;

    private JButton cancelButton;

    private ReaderSubscriber readerSubscriber = new ReaderSubscriber() {
        @Override
        public void desktopReaderProcessKey(String sKey, String sUid) {
            if (allowEmps && !isCodekeyFromReaderProcessing)
                onCardReaded(sKey, sUid);
        }

        @Override
        public void desktopReaderProcessError(ReaderError error) {
            SwingUtilities.invokeLater(() -> {
                if (isShowing())
                    Common.error(PersonalSelectionFrame3.this, error.toString());
            });
        }
    };
    
    private boolean isCodekeyFromReaderProcessing = false; 
    
    private boolean removeRemoteObjects = true;

    public void setRemoveRemoteObjects(boolean removeRemoteObjects) {
        this.removeRemoteObjects = removeRemoteObjects;
    }
    
    public PersonalSelectionFrame3(JFrame owner) {
        super(owner, Common.getStr("PersonalSelectionFrame2.DefaultTitle"));
        initComponents();
    }

    public PersonalSelectionFrame3(JDialog owner) {
        super(owner, Common.getStr("PersonalSelectionFrame2.DefaultTitle"));
        initComponents();
    }

    public PersonalSelectionFrame3(JFrame owner, boolean localFilter) {
        super(owner, Common.getStr("PersonalSelectionFrame2.DefaultTitle"));
        this.localFilter = localFilter;
        initComponents();
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }

    public void setSelectMult(boolean value) {
        this.selectMult = value;
        this.tree.setMultiplySelectionAllowed(value);
    }

    public void setAllowDeps(boolean value) {
        this.allowDeps = value;
    }
    
    public void setAllowEmps(boolean value) {
        this.allowEmps = value;
        setSize(value ? 820 : 420, 610);
    }
    
    public void setAllowPreCreated(boolean value){
        this.allowPreCreated = value;
    }
    
    public void setInitiallyExpandedDep(int value) {
        this.initiallyExpandedDep = value;
    }

    public void setAllowGuest(boolean value) {
        this.allowGuest = value;
    }

    public void setAllowAuto(boolean value) {
        this.allowAuto = value;
    }
    
    @Generated
    public void setAllowGlobal(boolean allowGlobal) {
        this.allowGlobal = allowGlobal;
    }
    
    public void setAllowQr(boolean allowQr) {
        this.allowQr = allowQr;
    }

    public void setShowEmptyDeps(boolean value) {
        showEmptyDeps = value;
    }

    public void setCustomFilter(PersonalDataFilter value) {
        customFilter = value;
    }

    public void setAllowAutoDeps(boolean allowAutoDeps) {
        this.allowAutoDeps = allowAutoDeps;
    }

    public void setAllowGuestDeps(boolean allowGuestDeps) {
        this.allowGuestDeps = allowGuestDeps;
    }

    public void setAllowQrDeps(boolean allowQrDeps) {
        this.allowQrDeps = allowQrDeps;
    }

    public boolean execute() {
        personalDataHolder.setFilter(new PersonalFilter(this.localFilter));
        tree.fireGlobalUpdate();
        if (this.initiallyExpandedDep >= 0) {
            tree.expandDeps(new int[]{this.initiallyExpandedDep});
        }

        setVisible(true);

        return (this.selection != null);
    }

    public Set<Integer> getResult() {
        return this.selection;
    }

    public int getSingleResult() {
        if (selection == null)
            return -1;
        if (selection.size() != 1)
            return -1;
        return selection.iterator().next();
    }
    
    private void initComponents() {
        setSize(820, 610);
        center();
        setLayout(null);

        this.personalDataHolder = new PersonalDataFiltered();
        this.tree = new PersonalTree(this.personalDataHolder, true, true, false);
        this.tree.setBounds(8, 10, 395, 500);
        this.tree.setMultiplySelectionAllowed(this.selectMult);
        add(this.tree);
        this.tree.addActionListener(this);
        this.tree.addSelectionListener(this);

        this.okButton = new JButton(Common.getStr("personal.Selector.Ok"));
        this.okButton.setBounds(60, 530, 140, 30);
        add(this.okButton);
        this.okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onOkClick();
            }
        });

        this.cancelButton = new JButton(Common.getStr("personal.Selector.Cancel"));
        this.cancelButton.setBounds(220, 530, 140, 30);
        add(this.cancelButton);
        this.cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onCancelClick();
            }
        });
        
        this.photoPanel = new PhotoPanel();
        JPanel xPhotoPanelHolder = new JPanel(new BorderLayout());
        xPhotoPanelHolder.setBounds(510, 10, 200, 200);
        add(xPhotoPanelHolder);
        xPhotoPanelHolder.add(this.photoPanel, BorderLayout.CENTER);
        
        this.empPanel = new EmpPanel();
        JPanel xEmpPanelHolder = new JPanel(new BorderLayout());
        xEmpPanelHolder.setBounds(410, 220, 400, 350);
        add(xEmpPanelHolder);
        xEmpPanelHolder.add(this.empPanel, BorderLayout.CENTER);
        
        this.updateOkButtonState();

        DesktopReadersManager.get().addSubscriber(readerSubscriber);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                super.windowClosed(e);
                closeImpl();
            }
        });
    }

    private void onOkClick() {
        PersonalDataItem[] selection = tree.getSelectionMultiply();
        HashSet<Integer> result = new HashSet<Integer>();
        if (selection != null) {
            for (PersonalDataItem item : selection) {
                result.add(item.id);
            }
        }
        if (result.size() < 1)
            result = null;
        this.selection = result;
        dispose();
    }

    private void onCancelClick() {
        this.selection = null;
        dispose();
    }

    private void closeImpl() {
        DesktopReadersManager.get().removeSubscriber(this.readerSubscriber);
    }
    
    class PersonalFilter implements PersonalDataFilter {
        private boolean preparedFilter = false;
        private boolean localFilter = false;
        private final HashSet<PersonalDataItem> nonEmptyDeps = new HashSet<PersonalDataItem>();

        public PersonalFilter(boolean localFilter) {
            if (personalDataHolder == null)
                return;
            this.localFilter = localFilter; 
            if (!showEmptyDeps) {
                personalDataHolder.doActionForAll(new PersonalDataItemAction() {
                    @Override
                    public void doAction(PersonalDataItem xTarget) {
                        if (!isFiltered(xTarget))
                            return;
                        if (xTarget.isEmp()) {
                            if (nonEmptyDeps.add(personalDataHolder.getById(xTarget.parentId))) {
                                nonEmptyDeps.addAll(Arrays.asList(personalDataHolder.getTreePath(xTarget)));
                            }
                        }
                    }
                });
                this.preparedFilter = true;
            }
        }

        @Override
        public boolean isFiltered(PersonalDataItem xItem) {
            if (customFilter != null) {
                if (!customFilter.isFiltered(xItem))
                    return false;
            }
            if (!allowEmps && xItem.isEmp())
                return false;
            if (!allowGuest && xItem.isGuest())
                return false;
            if (!allowAuto && xItem.isAuto())
                return false;
            if (!allowQr && xItem.isQrCode())
                return false;
            if (!showEmptyDeps) {
                if (this.preparedFilter && !xItem.isEmp() && !this.nonEmptyDeps.contains(xItem)) {
                    return false;
                }
            }
            if (!allowGlobal && xItem.isGlobal)
                return false;
            if (!allowGuestDeps && xItem.isGuestDep())
                return false;
            if (!allowAutoDeps && xItem.isAutoDep())
                return false;
            if (!allowQrDeps && xItem.isQrCodeDep())
                return false;
            if (this.localFilter)
                return (xItem.parentId > -2 && xItem.id != -3);
            return true;
        }
    }

    @Override
    public void onPersonalAction(PersonalDataItem xItem) {
        if (this.selectMult)
            return;
        if (!xItem.isEmp())
            return;
        if (!this.allowEmps)
            return;

        this.selection = new HashSet<Integer>();
        this.selection.add(xItem.id);

        dispose();
    }

    @Override
    public void selectionChanged(PersonalDataItem xSelection) {
        updateOkButtonState();
    }
    
    private void updateOkButtonState(){
        photoPanel.setVisible(false);
        empPanel.setVisible(false);
        this.okButton.setEnabled(false);
        
        PersonalDataItem[] selection = tree.getSelectionMultiply();
        boolean isAnythingSelected = (selection != null && selection.length > 0);
        
        if (!isAnythingSelected)
            return;
        
        if(!allowDeps){
            for(PersonalDataItem item : selection){
                if(! item.isEmp())
                    return;
            }
        }
        
        if(! allowEmps ){
            for(PersonalDataItem item : selection){
                if(item.isEmp())
                    return;
            }
        }
        
        if(selection.length == 1 && selection[0].isEmp()){
            this.photoPanel.setVisible(true);
            this.empPanel.setVisible(true);
            this.photoPanel.setEmp(selection[0].id, null);
            this.empPanel.setEmp(selection[0].id, null);
        }
        
        this.okButton.setEnabled(true);
    }

    private void onCardReaded(String sKey, String sUid) {
        class CardReadHandler implements Runnable {
            private String key;
            private String uid;

            private CardReadHandler(String key, String uid) {
                this.key = key;
                this.uid = uid;
            }

            @Override
            public void run() {
                onCardReadImpl(key, uid);
            }
        }

        SwingUtilities.invokeLater(new CardReadHandler(sKey, sUid));
    }

    private void onCardReadImpl(String key, String uid) {
        this.isCodekeyFromReaderProcessing = true; 
        this.tree.searchForKey(key);
        this.isCodekeyFromReaderProcessing = false;
    }
}
