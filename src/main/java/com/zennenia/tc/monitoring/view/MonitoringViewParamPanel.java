/*
 * Builds a panel of editing controls for one MonitoringView: a combo box listing every
 * MonitoringTemplateType and eight check boxes for the view's "keep" flags, placed by absolute
 * coordinates on a two-column grid. setView binds the panel to a view and copies its values into
 * the controls while the m_bSuppressChangeNotifications flag is raised, so that filling the
 * controls is not mistaken for a user edit. After that, each user change to the combo or a check
 * box is written straight into the bound view through its setter, and every registered Listener is
 * then told through onViewParamChanged. Until setView has been called, user changes are ignored.
 */
package com.zennenia.tc.monitoring.view;

import com.zennenia.tc.Common;
import com.zennenia.tc.monitoring.templates.MonitoringTemplateType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class MonitoringViewParamPanel  extends JPanel {
    /**
     * Grid origin and cell size for the check boxes: column 0 starts at x=10 and column 1 at
     * x=250, rows sit at y=60, 80, 100 and 120, and each cell is 240 by 20.
     */
    static final int iGridX0 = 10;
    static final int iGridY0 = 60;
    static final int iGridXStep = 240;
    static final int iGridYStep = 20;

    /**
     * Bound view that user edits write into; it stays null until setView is called, and both
     * handlers return early while it is null.
     */
    MonitoringView m_xView;

    JComboBox<MonitoringTemplateType> m_xTemplateSelector;
    JCheckBox m_xKeepPassAllowed;
    JCheckBox m_xKeepPassDetected;
    JCheckBox m_xKeepPanelPassDetected;
    JCheckBox m_xKeepPassDeny;
    JCheckBox m_xKeepBreakingPass;
    JCheckBox m_xKeepApOnlineStatus;
    JCheckBox m_xKeepFireUnlock;
    JCheckBox m_xLprNumberDetected;

    private Vector<Listener> m_xListeners = new Vector<Listener>();
    /**
     * Raised only while setView fills the controls; both change handlers return at once while it
     * is true.
     */
    private boolean m_bSuppressChangeNotifications = false;

    public MonitoringViewParamPanel() {
        // With no layout manager, every child must be given explicit bounds or it will not be
        // shown.
        setLayout(null);

        setBorder(new TitledBorder(Common.getStr("MonitoringViewParamPanel.Title")));

        // template selector
        {
            JLabel xTemplateLabel = new JLabel(Common.getStr("MonitoringViewParamPanel.Template"));
            add(xTemplateLabel);
            xTemplateLabel.setBounds(10, 20, 100, 20);

            m_xTemplateSelector = new JComboBox<MonitoringTemplateType>();
            add(m_xTemplateSelector);
            m_xTemplateSelector.setBounds(110, 20, 380, 20);

            // populate selector
            for(MonitoringTemplateType eTemplate: MonitoringTemplateType.values()) {
                m_xTemplateSelector.addItem(eTemplate);
            }

            // Adding the first item in the loop above can already select it and fire this
            // listener; that early event is dropped because m_xView is still null at that point.
            m_xTemplateSelector.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent xEvent) {
                    onTemplateChanged();
                }
            });
        }

        // 'keep previous' title
        {
            JLabel xKeepTitle = new JLabel(Common.getStr("MonitoringViewParamPanel.KeepTitle"));
            add(xKeepTitle);
            xKeepTitle.setBounds(10, 40, 300, 20);
        }

        m_xKeepPassAllowed = new JCheckBox(Common.getStr("MonitoringViewParamPanel.KeepPassAllowed"));
        m_xKeepPassDetected = new JCheckBox(Common.getStr("MonitoringViewParamPanel.KeepPassDetected"));
        m_xKeepPanelPassDetected = new JCheckBox(Common.getStr("MonitoringViewParamPanel.KeepPanelPassDetected"));
        m_xKeepPassDeny = new JCheckBox(Common.getStr("MonitoringViewParamPanel.KeepPassDeny"));
        m_xKeepBreakingPass = new JCheckBox(Common.getStr("MonitoringViewParamPanel.KeepBreakingPass"));
        m_xKeepApOnlineStatus = new JCheckBox(Common.getStr("MonitoringViewParamPanel.KeepApOnlineStatus"));
        m_xKeepFireUnlock = new JCheckBox(Common.getStr("MonitoringViewParamPanel.KeepFireUnlock"));
        m_xLprNumberDetected = new JCheckBox(Common.getStr("MonitoringViewParamPanel.KeepLprNumberDetected"));

        add(m_xKeepPassAllowed);
        add(m_xKeepPassDetected);
        add(m_xKeepPanelPassDetected);
        add(m_xKeepPassDeny);
        add(m_xKeepBreakingPass);
        add(m_xKeepApOnlineStatus);
        add(m_xKeepFireUnlock);
        add(m_xLprNumberDetected);

        // One listener is shared by all eight boxes; onCheckBoxSelectionChanged tells them apart
        // by the event source.
        ActionListener xCheckBoxListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent xEvent) {
                onCheckBoxSelectionChanged(xEvent);
            }
        };
        m_xKeepPassAllowed.addActionListener(xCheckBoxListener);
        m_xKeepPassDetected.addActionListener(xCheckBoxListener);
        m_xKeepPanelPassDetected.addActionListener(xCheckBoxListener);
        m_xKeepPassDeny.addActionListener(xCheckBoxListener);
        m_xKeepBreakingPass.addActionListener(xCheckBoxListener);
        m_xKeepApOnlineStatus.addActionListener(xCheckBoxListener);
        m_xKeepFireUnlock.addActionListener(xCheckBoxListener);
        m_xLprNumberDetected.addActionListener(xCheckBoxListener);

        m_xKeepPassAllowed.setBounds(iGridX0                , iGridY0                , iGridXStep, iGridYStep);
        m_xKeepPassDetected.setBounds(iGridX0                , iGridY0 + iGridYStep   , iGridXStep, iGridYStep);
        m_xKeepPanelPassDetected.setBounds(iGridX0         , iGridY0 + 2*iGridYStep   , iGridXStep, iGridYStep);
        m_xKeepPassDeny.setBounds(iGridX0       , iGridY0    + 3*iGridYStep   , iGridXStep, iGridYStep);

        m_xKeepBreakingPass.setBounds(iGridX0 + iGridXStep                  , iGridY0                  , iGridXStep, iGridYStep);
        m_xKeepApOnlineStatus.setBounds(iGridX0 + iGridXStep                , iGridY0 + iGridYStep     , iGridXStep, iGridYStep);
        m_xKeepFireUnlock.setBounds(iGridX0 + iGridXStep                    , iGridY0 + 2*iGridYStep   , iGridXStep, iGridYStep);
        m_xLprNumberDetected.setBounds(iGridX0 + iGridXStep                 , iGridY0 + 3*iGridYStep   , iGridXStep, iGridYStep);

        // Width is 2*240 + 3*10 = 510, enough for the two columns plus margins; the height comes
        // from getOrigHeight.
        setSize(2*iGridXStep + 3*iGridX0, getOrigHeight());
    }

    public static int getOrigHeight() {
        // The last row starts at 60 + 3*20 = 120 and ends at 140, and 20 more is added below it,
        // giving 160.
        return iGridY0 + 4*iGridYStep + 20;
    }

    /**
     * xView must be non-null, because its getters are called right away; the reference is kept, so
     * later edits change this same object.
     */
    public void setView(MonitoringView xView) {
        // filling the controls must not notify listeners
        m_bSuppressChangeNotifications = true;

        m_xView = xView;

        // setSelectedItem fires the combo's action listener, which would otherwise write the
        // template back into the view and notify listeners during a plain load.
        m_xTemplateSelector.setSelectedItem(xView.getTemplate());
        m_xKeepPassAllowed.setSelected(xView.getKeepPassAllowed());
        m_xKeepPassDetected.setSelected(xView.getKeepPassDetected());
        m_xKeepPanelPassDetected.setSelected(xView.getKeepPanelPassDetected());
        m_xKeepPassDeny.setSelected(xView.getKeepPassDeny());
        m_xKeepBreakingPass.setSelected(xView.getKeepBreakingPass());
        m_xKeepApOnlineStatus.setSelected(xView.getKeepApOnlineStatus());
        m_xKeepFireUnlock.setSelected(xView.getKeepFireUnlock());
        m_xLprNumberDetected.setSelected(xView.getKeepLprNumberDetected());

        m_bSuppressChangeNotifications = false;
    }

    public interface Listener {
        void onViewParamChanged();
    }

    /**
     * The same listener added twice is kept twice and is notified twice for each change.
     */
    public void addListener(Listener xListener) {
        m_xListeners.add(xListener);
    }

    private void notifyListeners() {
        for (Listener xListener: m_xListeners) {
            xListener.onViewParamChanged();
        }
    }

    private void onTemplateChanged() {
        if(m_bSuppressChangeNotifications) {
            return;
        }

        if(m_xView == null) {
            return;
        }

        // getSelectedItem returns null when nothing is selected; in that case the view's template
        // is left unchanged.
        MonitoringTemplateType eTemplate = (MonitoringTemplateType)m_xTemplateSelector.getSelectedItem();
        if(eTemplate == null) {
            return;
        }

        m_xView.setTemplate(eTemplate);

        notifyListeners();
    }

    private void onCheckBoxSelectionChanged(ActionEvent xEvent) {
        if(m_bSuppressChangeNotifications) {
            return;
        }

        if(m_xView == null) {
            return;
        }

        // The cast holds because this handler is only attached to the eight check boxes in the
        // constructor.
        JCheckBox xEventSource = (JCheckBox)xEvent.getSource();

        // Each box is matched to its own setter by reference; exactly one branch matches, and it
        // copies that box's new state into the view.
        if(xEventSource == m_xKeepPassAllowed) {
            m_xView.setKeepPassAllowed(xEventSource.isSelected());
        }
        if(xEventSource == m_xKeepPassDetected) {
            m_xView.setKeepPassDetected(xEventSource.isSelected());
        }
        if(xEventSource == m_xKeepPanelPassDetected) {
            m_xView.setKeepPanelPassDetected(xEventSource.isSelected());
        }
        if(xEventSource == m_xKeepPassDeny) {
            m_xView.setKeepPassDeny(xEventSource.isSelected());
        }
        if(xEventSource == m_xKeepBreakingPass) {
            m_xView.setKeepBreakingPass(xEventSource.isSelected());
        }
        if(xEventSource == m_xKeepApOnlineStatus) {
            m_xView.setKeepApOnlineStatus(xEventSource.isSelected());
        }
        if(xEventSource == m_xKeepFireUnlock) {
            m_xView.setKeepFireUnlock(xEventSource.isSelected());
        }
        if(xEventSource == m_xLprNumberDetected) {
            m_xView.setKeepLprNumberDetected(xEventSource.isSelected());
        }

        // Listeners are notified after the view has been updated, so they read the new value.
        notifyListeners();
    }
}
