/*
 * Builds the compact header shown in place of a tab's plain title: a left-aligned title, a warning
 * icon button and a reset icon button. Title, activity and validity are read from the controller,
 * and refresh() must be called on the AWT thread whenever that controller's state changes so the
 * two icons follow it. The reset button only runs the action it is given.
 */
package com.zennenia.tc.filter.additionalfilter.presentation;

import com.zennenia.tc.Common;
import com.zennenia.tc.ThreadAssertions;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

final class AdditionalFilterTabHeader extends JPanel {
    private static final int TAB_HEADER_WIDTH = 200;

    private final AdditionalFilterTabController<?> controller;
    private final JLabel titleLabel;
    private final JButton resetButton;
    private final JButton warningButton;

    AdditionalFilterTabHeader(AdditionalFilterTabController<?> controller,
                              Runnable resetAction,
                              String resetTooltip) {
        // Three columns: the title column grows and fills, and the warning and reset holders take
        // their natural width to its right.
        super(new MigLayout("ins 0, fillx, nogrid", "[grow,fill][][]", "[]"));
        ThreadAssertions.requireAWTThread();
        this.controller = controller;

        setOpaque(false);
        titleLabel = new JLabel(controller.getTabTitle());
        titleLabel.setHorizontalAlignment(SwingConstants.LEFT);

        resetButton = new JButton(Common.createFlatSVGIcon("additional-filter-clear.svg",
                Common.IconType.ORIGINAL));
        resetButton.setFocusable(false);
        resetButton.setToolTipText(resetTooltip);
        resetButton.setBorder(BorderFactory.createEmptyBorder());
        resetButton.setContentAreaFilled(false);
        resetButton.setOpaque(false);
        // The header does not reset the controller itself; the caller decides what reset means,
        // such as resetting the matching tab by index.
        resetButton.addActionListener(e -> resetAction.run());
        JPanel resetButtonHolder = new JPanel(new BorderLayout());
        resetButtonHolder.setOpaque(false);
        resetButtonHolder.add(resetButton, BorderLayout.CENTER);

        warningButton = new JButton(Common.createFlatSVGIcon("additional-filter-warning.svg",
                Common.IconType.ORIGINAL));
        warningButton.setFocusable(false);
        warningButton.setContentAreaFilled(false);
        warningButton.setBorder(BorderFactory.createEmptyBorder());
        warningButton.setOpaque(false);

        JPanel warningButtonHolder = new JPanel(new BorderLayout());
        warningButtonHolder.setOpaque(false);
        warningButtonHolder.add(warningButton, BorderLayout.CENTER);

        add(titleLabel, "growx, pushx");
        add(warningButtonHolder, "align right");
        add(resetButtonHolder, "align right");
        // The height is read after all children are added so it accounts for them. The width is
        // pinned at 200 and also used as the minimum, so tab headers keep equal width whatever the
        // title length.
        Dimension prefSize = new Dimension(TAB_HEADER_WIDTH, super.getPreferredSize().height);
        setPreferredSize(prefSize);
        setMinimumSize(prefSize);
        // Sets the initial title and icon visibility from the controller's current state.
        refresh();
    }

    /**
     * All three values are re-read on each call, so one call covers title, active and valid
     * changes. For example, an inactive but invalid controller shows the warning icon and hides
     * reset.
     */
    void refresh() {
        ThreadAssertions.requireAWTThread();
        titleLabel.setText(controller.getTabTitle());
        resetButton.setVisible(controller.isActive());
        warningButton.setVisible(!controller.isValid());
    }
}
