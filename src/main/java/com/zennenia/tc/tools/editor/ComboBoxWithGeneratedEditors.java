/*
 * Lets the user pick one of several classes by its localized name in a combo box and edit the
 * value through an editor generated for that class. The class list and the editor list share
 * indices; choosing an item shows the editor whose class locale equals the chosen text and hides
 * the others. getData reads from that same editor, and setDataImplementation offers the value to
 * each editor in turn until one accepts it.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

public class ComboBoxWithGeneratedEditors<T> extends SwingPanelDataEditor<T> {
    FilterableComboBox comboBox = new FilterableComboBox();
    ArrayList<Class<? extends T>> classArrayList = new ArrayList<>();

    ArrayList<SwingPanelDataEditor<? extends T>> editors = new ArrayList<>();

    @SafeVarargs
    public ComboBoxWithGeneratedEditors(Class<? extends T>... classes) {
        super();
        classArrayList.addAll(Arrays.asList(classes));

        setLayout(new GridBagLayout());
        add(comboBox, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        for (Class<? extends T> aClass : classes) {
            // A combo item is added only when the class has a locale, while an editor is added for
            // every class.
            EditorsHolder.getLocale(aClass).ifPresent(locale -> comboBox.addItem(locale));
            editors.add(SwingPanelDateEditorGenerator.getInstance().generateEditPanel(aClass));
        }

        comboBox.addActionListener(e -> {
            String item = (String) comboBox.getSelectedItem();
            for (int index = 0; index < classArrayList.size(); index++) {
                Optional<String> locale = EditorsHolder.getLocale(classArrayList.get(index));
                editors.get(index).setVisible(locale.isPresent() && locale.get().equals(item));
            }
        });

        // The first item is preselected when classes were given; an empty class list leaves
        // nothing selected.
        if (!classArrayList.isEmpty())
            comboBox.setSelectedIndex(0);

        for (int i = 0; i < editors.size(); i++) {
            // Editors take rows 1 to n below the combo in class order, with visibility deciding
            // which one shows.
            add(editors.get(i), new GridBagConstraints(0, i + 1, 2, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 5, 0, 0), 0, 0));
        }

        fillListeners();
    }

    @Override
    protected void setDataImplementation(T data) {
        // Editors are tried in order; the first whose setData does not throw
        // IllegalArgumentException wins, and its index is then selected in the combo.
        for (int i = 0; i < editors.size(); i++) {
            if (trySetDataToEditor(data, editors.get(i))) {
                comboBox.setSelectedIndex(i);
                return;
            }
        }
        // No editor accepted the value, so setting fails with a RuntimeException naming the data.
        throw new RuntimeException("Cannot find editor to data:[" + data + "]");
    }

    boolean trySetDataToEditor(T data, SwingPanelDataEditor<? extends T> editor) {
        try {
            ((SwingPanelDataEditor<T>) editor).setData(data);
            return true;
        } catch (IllegalArgumentException e) {
            //totally fine here. It means that the editor didn't suit that data
            return false;
        }
    }

    @Override
    public T getData() throws IncompleteEntityException {
        String item = (String) comboBox.getSelectedItem();
        for (int i = 0; i < classArrayList.size(); i++) {
            Optional<String> locale = EditorsHolder.getLocale(classArrayList.get(i));
            if (locale.isPresent() && locale.get().equals(item)) {
                return editors.get(i).getData();
            }
        }
        // Null when the selected text matches no class's locale, for example when nothing is
        // selected.
        return null;
    }
}
