package com.zennenia.tc.devel;

import com.zennenia.tc.TCDialog;
import com.zennenia.tc.monitoringV3.MonitoringV3Panel;

import java.awt.BorderLayout;
import java.awt.Window;

/**
 * Developer dialog that shows the monitoring V3 panel (views, tool box, secondary frames) outside
 * the monitoring tab.
 */
public class MonViewsTestDialog extends TCDialog {
    private MonViewsTestDialog(Window owner) {
        super(owner, "MonPanV3");
        setSize(1000, 700);
        setResizable(true);
        setLayout(new BorderLayout());
        // Each dialog builds its own new panel instance.
        add(new MonitoringV3Panel(), BorderLayout.CENTER);
        center();
    }

    public static void execute(Window owner) {
        new MonViewsTestDialog(owner).setVisible(true);
    }
}
