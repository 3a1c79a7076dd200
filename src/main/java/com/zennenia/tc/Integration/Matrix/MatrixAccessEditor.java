/*
 * Shows a scrollable vertical column of tristate check boxes, one per access profile in a list
 * model, and keeps the boxes and the model in step in both directions. Model events for added,
 * removed or changed intervals are applied to the matching boxes in place. Any event with a
 * negative index rebuilds the whole column instead. When the user clicks a box, its callback finds
 * its own position and writes the box's state back through setElementState. The model may then
 * fire contentsChanged, which refreshes that same box. Panel components, callbacks and model
 * elements share one index space.
 */
package com.zennenia.tc.Integration.Matrix;

import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.tools.editor.EntityNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public final class MatrixAccessEditor extends JScrollPane {

    /**
     * Extends the list model with a three-way state per profile, plus a flag telling whether the
     * stored data for that profile is mixed, which decides whether its box may offer the third
     * state.
     */
    public interface Model extends ListModel<MatrixAccessProfile> {

        enum State { SELECTED, DESELECTED, CONFLICT; }

        boolean isElementHasConflicts(int index);

        State getElementState(int index);

        void setElementState(int index, State elementState);

    }

    /**
     * Falls back to the id in parentheses when the name is null or empty; for example, id 7 with
     * name "" is shown as "(7)".
     */
    private static String getDisplayedProfileName(MatrixAccessProfile profile) {
        Objects.requireNonNull(profile);
        int id = profile.getId();
        String nm = profile.getName();
        return (nm != null && !nm.isEmpty()) ? nm : ("(" + id + ")");
    }

    /**
     * Vertical BoxLayout panel shown in the viewport; its component at index i is the box for
     * model element i.
     */
    private final JPanel root;

    private Model dataModel = null;

    /**
     * Component index, listener index and model index must stay equal, since each listener reads
     * the box at its own index in checkBoxStateListeners.
     */
    private final ListDataListener modelListener = new ListDataListener() {
        @Override
        public void intervalAdded(ListDataEvent e) {
            int first = e.getIndex0();
            int last  = e.getIndex1();
            // A negative index means the event carries no usable range, so the else branch
            // rebuilds every box from the model.
            if (first >= 0  &&  last >= 0) {
                // Inserting in ascending order at each index shifts the later boxes and callbacks
                // down by the interval length, the same way the model's elements moved.
                for (int idx = first;  idx <= last;  idx++) {
                    MatrixAccessProfile profile = dataModel.getElementAt(idx);
                    Model.State state = dataModel.getElementState(idx);
                    String profileName = getDisplayedProfileName(profile);
                    JTristateCheckBox checkBox = new JTristateCheckBox(profileName, modelStateToCheckBoxState(state));
                    // Listeners are inserted at the same position as their boxes; each listener
                    // looks up its own position when called, so later ones need no renumbering.
                    checkBoxStateListeners.add(idx, new JTristateCheckBoxListener());
                    checkBox.addEntityListener(checkBoxStateListeners.get(idx));
                    root.add(checkBox, idx);
                }
                root.revalidate();
                root.repaint();
            } else {
                populateUI();
            }
        }
        @Override
        public void intervalRemoved(ListDataEvent e) {
            int first = e.getIndex0();
            int last  = e.getIndex1();
            if (first >= 0  &&  last >= 0) {
                // Removes from the last index down, so each removal leaves the positions still to
                // be removed unshifted; for example, removing 2..4 takes 4, then 3, then 2.
                for (int idx = last;  idx >= first;  idx--) {
                    root.remove(idx);
                    checkBoxStateListeners.remove(idx);
                }
                root.revalidate();
                root.repaint();
            } else {
                populateUI();
            }
        }
        @Override
        public void contentsChanged(ListDataEvent e) {
            int first = e.getIndex0();
            int last  = e.getIndex1();
            if (first >= 0  &&  last >= 0) {
                for (int idx = first;  idx <= last;  idx++) {
                    // Updates the existing box in place rather than replacing it, so its callback
                    // stays attached and its list position still matches.
                    JTristateCheckBox checkBox = (JTristateCheckBox)root.getComponent(idx);
                    MatrixAccessProfile profile = dataModel.getElementAt(idx);
                    Model.State state = dataModel.getElementState(idx);
                    boolean hasConflict = dataModel.isElementHasConflicts(idx);
                    String profileName = getDisplayedProfileName(profile);
                    checkBox.setText(profileName);
                    // The third, mixed state is offered only while the stored data for this
                    // profile is mixed.
                    checkBox.setThirdStateEnabled(hasConflict);
                    checkBox.setState(modelStateToCheckBoxState(state));
                }
            } else {
                populateUI();
            }
        }
    };

    /**
     * One callback per box, kept in box order; a callback's position in this list is how it finds
     * both its box and its model index.
     */
    private final List<JTristateCheckBoxListener> checkBoxStateListeners = new ArrayList<>();

    public MatrixAccessEditor(Model aDataModel) {
        root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.PAGE_AXIS));
        setViewportView(root);
        setBorder(BorderFactory.createEmptyBorder());
        // With a null model the panel stays empty until setModel is called.
        if (aDataModel != null) {
            setModel(aDataModel);
        }
    }

    public MatrixAccessEditor() {
        this(null);
    }

    /**
     * Detaches from the previous model before attaching to the new one, so events from a replaced
     * model no longer reach this view. It then rebuilds all boxes and fires a bound "model"
     * property change.
     */
    public void setModel(Model aDataModel) {
        Model old = dataModel;
        if (old != null) {
            old.removeListDataListener(modelListener);
        }
        dataModel = aDataModel;
        if (dataModel != null) {
            dataModel.addListDataListener(modelListener);
        }
        populateUI();
        firePropertyChange("model", old, dataModel);
    }

    public Model getModel() { return dataModel; }

    private void populateUI() {
        // Clears the callbacks together with the components, so both lists refill in step from
        // index 0.
        checkBoxStateListeners.clear();
        root.removeAll();
        if (dataModel == null) {
            return;
        }
        for (int idx = 0;  idx < dataModel.getSize();  idx++) {
            MatrixAccessProfile profile = dataModel.getElementAt(idx);
            Model.State state = dataModel.getElementState(idx);
            boolean hasConflict = dataModel.isElementHasConflicts(idx);
            String profileName = getDisplayedProfileName(profile);
            JTristateCheckBox checkBox = new JTristateCheckBox(profileName, modelStateToCheckBoxState(state));
            checkBox.setThirdStateEnabled(hasConflict);
            checkBoxStateListeners.add(idx, new JTristateCheckBoxListener());
            checkBox.addEntityListener(checkBoxStateListeners.get(idx));
            root.add(checkBox);
        }
        root.revalidate();
        root.repaint();
    }

    /**
     * CONFLICT maps to DONT_CARE, the box's third state; this converter and the one below are
     * exact inverses.
     */
    private static JTristateCheckBox.State modelStateToCheckBoxState(Model.State state) {
        Objects.requireNonNull(state);
        switch (state) {
            case CONFLICT:
                return JTristateCheckBox.State.DONT_CARE;
            case SELECTED:
                return JTristateCheckBox.State.SELECTED;
            case DESELECTED:
                return JTristateCheckBox.State.NOT_SELECTED;
            default:
                throw new IllegalStateException();
        }
    }

    private static Model.State checkBoxStateToModelState(JTristateCheckBox.State state) {
        Objects.requireNonNull(state);
        switch (state) {
            case SELECTED:
                return Model.State.SELECTED;
            case NOT_SELECTED:
                return Model.State.DESELECTED;
            case DONT_CARE:
                return Model.State.CONFLICT;
            default:
                throw new IllegalStateException();
        }
    }

    private class JTristateCheckBoxListener implements EntityNotifier.Callback<JTristateCheckBox.State> {
        @Override public void call(JTristateCheckBox.State eNewState) {
            // Looks up its position when called instead of storing an index, so boxes inserted or
            // removed before it need no renumbering. It re-reads the box's current state rather
            // than using the passed value.
            int position = checkBoxStateListeners.indexOf(this);
            JTristateCheckBox checkBox = (JTristateCheckBox)root.getComponent(position);
            dataModel.setElementState(position, checkBoxStateToModelState(checkBox.getState()));
        }
    }

}
