package com.zennenia.tc.param.extdbsyncV2;

import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * Manages hints panel. Adds new hint to panel, removes hints, keeps panel sorted:
 * hints with ERROR level will be shown at the top of hints panel, WARNING hints under ERROR hints.
 */
public class HintManager extends JPanel {

    /**
     * Display order: ERROR hints first, with the newest ERROR on top; other hints follow in the
     * order they were added.
     */
    private ArrayList<Hint> hints = new ArrayList<Hint>();

    private void init() {
        // With no layout manager, each hint is placed only by the setBounds call in
        // fillHintsPanel, and the panel's size comes only from setPreferredSize.
        setLayout(null);
    }

    public HintManager() {
        init();
    }

    public void addHint(Hint hint) {
        if (hint == null) {
            return;
        }

        // A hint that is already shown is taken out and reinserted, so it never appears twice and
        // moves to match its current level. Callers must set the level before calling this.
        if (hint.isAdded()) {
            hints.remove(hint);
        }
        else {
            hint.setAdded(true);
        }

        if (hint.getLevel() == Hint.HintLevel.ERROR) {
            hints.add(0, hint);
        }
        else {
            hints.add(hint);
        }

        fillHintsPanel();
    }

    public JPanel getPanel() {
        return this;
    }

    public void removeHints() {
        for (Hint h : hints) {
            if (h != null) {
                // Clearing the flag lets a removed hint be added again later as a new entry rather
                // than as a move.
                h.setAdded(false);
            }
        }

        hints.clear();

        removeAll();
        updateUI();
    }

    public void removeHint(Hint hint) {
        if (hint == null) {
            return;
        }

        for (Hint h : hints) {
            if (h.equals(hint)) {
                h.setAdded(false);
                // Leaving the loop right after removing avoids a ConcurrentModificationException
                // from the iterator. Only the first equal hint is removed.
                hints.remove(h);
                break;
            }
        }

        fillHintsPanel();
    }

    private void fillHintsPanel() {
        removeAll();

        int y = 0;
        for (Hint h : hints) {
            // Rows are 25 px apart and 24 px high, so three hints give a preferred height of 75.
            h.setBounds(5, y, 2000, 24);
            add(h);

            y += 25;
        }

        // A null layout computes no preferred size, so it is set here. Without it an enclosing
        // scroll pane would not grow with the number of hints.
        setPreferredSize(new Dimension(2000, 25 * hints.size()));

        updateUI();
    }
}
