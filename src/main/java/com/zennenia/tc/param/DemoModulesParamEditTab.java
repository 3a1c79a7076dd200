/*
 * Shows a settings tab with a note label and one checkbox per module that may be disabled, each
 * checkbox labelled with its module name. cfgToPanel loads each checkbox state from Configuration
 * and reports clicks through notifyChangeListener. panelToCfg writes the states back through the
 * same name keys.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.modules.fw.ModuleDesc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class DemoModulesParamEditTab extends ParamEditTab
{
    static public String NAME = Common.getStr("DemoModulesParamEditTab.Title");

    /**
     * One entry per module walked by cfgToPanel, including blank ones for modules that cannot be
     * disabled; panelToCfg reads them back.
     */
    Vector<JCheckBox> m_xModulesCheckBoxes = new Vector<JCheckBox>();

    /**
     * Creates new form DemoModulesParamEditTab
     */
    public DemoModulesParamEditTab() {
        initComponents();
    }

    private void initComponents() {
        int y = 10;

        // With no layout manager, each component is placed by setBounds: the note at y=10,
        // checkboxes from y=40.
        this.setLayout(null);

        JLabel demoModulesNote = new JLabel(Common.getStr("DemoModulesParamEditTab.Note"));
        demoModulesNote.setBounds(10, y, 700, 20);
        add(demoModulesNote);
    }

    public void cfgToPanel()
    {
        int y = 40;

        Vector<ModuleDesc> allModules = new Vector<ModuleDesc>();
        int i = 0;
        for (ModuleDesc module : allModules)
        {
            // Every module gets a checkbox so index i stays aligned with the loop, even when it
            // stays unlabelled and off the panel.
            m_xModulesCheckBoxes.add(new JCheckBox());

            if (ModuleDesc.isCanDisableModule(module.getModuleId()))
            {
                m_xModulesCheckBoxes.get(i).setText(module.getModuleName());
                m_xModulesCheckBoxes.get(i).setBounds(20, y, 400, 20);
                m_xModulesCheckBoxes.get(i).setSelected(Configuration.get().getValueBoolean(module.getModuleName()));
                m_xModulesCheckBoxes.get(i).addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        notifyChangeListener();
                    }
                });
                add(m_xModulesCheckBoxes.get(i));
                // Only shown checkboxes take a row, so three such modules land at y=40, 60 and 80.
                y += 20;
            }
            i++;
        }
    }

    public void panelToCfg()
    {
        boolean isModified = false;
        for (JCheckBox checkBox : m_xModulesCheckBoxes)
        {
            // Empty text marks a module that cannot be disabled, so it is neither compared nor
            // saved.
            if (!checkBox.getText().equals(""))
            {
                // The comparison must happen before the write, because afterwards the stored and
                // selected values would match.
                if (!isModified)
                    if (Configuration.get().getValueBoolean(checkBox.getText()) != checkBox.isSelected())
                        isModified = true;
                Configuration.get().setValueBoolean(checkBox.getText(), checkBox.isSelected());
            }
        }
        // The notice appears once per call, and only if some checkbox differed from its stored
        // value.
        if (isModified)
            Common.info(this, Common.getStr("DemoModulesParamEditTab.TakeEffectMessage"));
    }

    public boolean validateTab()
    {
        return true;
    }

    public boolean isModified() {
        return true;
    }
}
