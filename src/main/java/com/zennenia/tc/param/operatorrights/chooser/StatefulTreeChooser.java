/*
 * Wraps a StatefulTree in a dialog with a filter field above it and OK and Cancel buttons below
 * it. The static execute overloads build the dialog, show it, and return the tree's
 * object-to-state map only when OK was pressed. Cancel or closing the dialog leaves result null
 * and yields an empty Optional. Filter text is applied when Enter is pressed, and the tree's
 * loading notifications switch the glass pane and its cursor while filtering runs.
 */
package com.zennenia.tc.param.operatorrights.chooser;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.ui.Consts;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Map;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.jspecify.annotations.Nullable;

@SuppressWarnings("checkstyle:AbbreviationAsWordInName")
public final class StatefulTreeChooser<T, S> extends TCDialog {
    private final StatefulTree<T, S> tree;
    /**
     * Stays null unless onOkClick runs; execute turns null into an empty Optional.
     */
    private Map<T, S> result = null;

    private StatefulTreeChooser(@Nullable Window owner, String title, TreeBuilder<T> treeBuilder, StateModel<T, S> stateModel,
                                StateView<T, S> stateView, boolean showRoot) {
        // A null owner falls back to MainWindow.get(), which then also becomes the window the
        // dialog is centred over below.
        super(owner == null ? MainWindow.get() : owner, title);
        this.setMinimumSize(new Dimension(600, 600));
        this.setLayout(new BorderLayout());

        tree = new StatefulTree<>(treeBuilder, stateModel, stateView);
        tree.setRootVisible(showRoot);
        // Shows the glass pane with the loading cursor while any filter task is pending, and hides
        // it again when the tree reports that loading has ended.
        tree.addLoadingListener(isLoading -> {
            if (isLoading) {
                this.getGlassPane().setCursor(Consts.LOADING_CURSOR);
                this.getGlassPane().setVisible(true);
            } else {
                this.getGlassPane().setCursor(Consts.DEFAULT_CURSOR);
                this.getGlassPane().setVisible(false);
            }
        });


        final JLabel filterLabel = new JLabel(Common.getStr("Common.Filter"));
        final JTextField filterField = new TextFieldWithContextMenu();
        filterField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Filtering runs only when Enter is pressed, not on each keystroke.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    filter(filterField.getText());
                }
            }
        });

        final JPanel filterPanel = new JPanel(new GridBagLayout());
        filterPanel.add(filterLabel, new GridBagConstraints(0,0,1,1,0,0,GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(5,5,5,0),0,0));
        filterPanel.add(filterField, new GridBagConstraints(1,0,1,1,1,0,GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets(5,5,5,5),0,0));
        this.add(filterPanel, BorderLayout.NORTH);
        // Centres the dialog over its owner using the size the dialog has at this point in
        // construction.
        this.setLocation(this.getOwner().getX() + (this.getOwner().getWidth() - this.getWidth()) / 2,
                this.getOwner().getY() + (this.getOwner().getHeight() - this.getHeight()) / 2);
        this.setResizable(true);


        final JScrollPane scrollPane = new JScrollPane(tree);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);
        this.add(scrollPane, BorderLayout.CENTER);

        final JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridLayout(1,2, 0,0));


        final JPanel rightButtonPanel = new JPanel();
        rightButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        final JButton okButton = new JButton(Common.getStr("CheckBoxTreeDialog.Ok"));
        okButton.setPreferredSize(new Dimension(160,30));
        rightButtonPanel.add(okButton);
        okButton.addActionListener(event -> {
            onOkClick();
        });
        final JButton cancelButton = new JButton(Common.getStr("CheckBoxTreeDialog.Cancel"));
        cancelButton.setPreferredSize(new Dimension(160,30));
        rightButtonPanel.add(cancelButton);
        cancelButton.addActionListener(event -> {
            this.dispose(); // Cancel the process
        });
        bottomPanel.add(rightButtonPanel);
        this.add(bottomPanel, BorderLayout.SOUTH);
    }

    private void filter(String text) {
        // Empty text restores the unfiltered model; any other text starts an asynchronous filter.
        if (text.isEmpty()) {
            tree.dropFilter();
        } else {
            tree.setFilter(text);
        }
    }

    private void onOkClick() {
        // The states are taken from the tree before disposing, because execute reads result only
        // after setVisible returns.
        result = tree.getData();
        this.dispose();
    }

    public static <T, S> Optional<Map<T, S>> execute(String title, TreeBuilder<T> treeBuilder, StateModel<T, S> stateModel,
                                                       StateView<T, S> stateView, boolean showRoot, @Nullable Window owner) {
        // result is read right after setVisible returns and is set only by onOkClick, so the
        // Optional is empty unless OK was pressed.
        final StatefulTreeChooser<T, S> instance = new StatefulTreeChooser<>(owner, title, treeBuilder, stateModel, stateView, showRoot);
        instance.setVisible(true);
        return Optional.ofNullable(instance.result);
    }

    public static <T, S> Optional<Map<T, S>> execute(String title, TreeBuilder<T> treeBuilder, StateModel<T, S> stateModel,
                                                       StateView<T, S> stateView, boolean showRoot) {
        // Same as the full overload, with the main window as owner.
        return execute(title, treeBuilder, stateModel, stateView, showRoot, null);
    }

    public static <T, S> Optional<Map<T, S>> execute(String title, TreeBuilder<T> treeBuilder, StateModel<T, S> stateModel,
                                                       StateView<T, S> stateView) {
        // Shows the root and uses the main window as owner.
        return execute(title, treeBuilder, stateModel, stateView, true);
    }

    public static <T, S> Optional<Map<T, S>> execute(String title, TreeBuilder<T> treeBuilder, StateModel<T, S> stateModel,
                                                       StateView<T, S> stateView, Window owner) {
        // Shows the root and uses the given owner.
        return execute(title, treeBuilder, stateModel, stateView, true, owner);
    }
}
