/*
 * Builds Swing editor panels for entity classes by reflecting over their public fields. It also
 * builds add/delete button sets that create entities through CreateEntityDialog. generateEditPanel
 * returns a SwingPanelDataGeneratedEditor, which either hosts the editor EditorsHolder registers
 * for the whole element or lays out one label/editor row per public field, nesting a generated
 * editor for fields that have none. Reading data builds a new instance by passing one value per
 * field, in getFields order, to the class's first public constructor; writing pushes each field
 * value into its editor. After layout, IsEditable and VisibilityController annotations wire
 * editability and visibility rules through listeners.
 */
package com.zennenia.tc.tools.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.orm.entities.Document;
import com.zennenia.tc.db.orm.entities.FullCondition;
import com.zennenia.tc.db.orm.provider.zones.ZoneEditorData;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.tools.CreateEntityDialog;
import com.zennenia.tc.tools.validation.ValidationResult;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;

import org.jspecify.annotations.NonNull;

public class SwingPanelDateEditorGenerator {

    /**
     * Single shared generator; it keeps no per-call state, so every caller can use this one
     * instance.
     */
    private final static @NonNull SwingPanelDateEditorGenerator instance = new SwingPanelDateEditorGenerator();

    private SwingPanelDateEditorGenerator() {
    }

    public static @NonNull SwingPanelDateEditorGenerator getInstance() {
        return instance;
    }

    /**
     * Builds a fresh generated panel for the class and logs the construction time in milliseconds;
     * the cast is unchecked because the generated editor is typed on Object.
     */
    public <T> @NonNull SwingPanelDataEditor<T> generateEditPanel(Class<T> element) {
        Long time1 = System.currentTimeMillis();
        final SwingPanelDataGeneratedEditor editor = new SwingPanelDataGeneratedEditor(element);
        Long time2 = System.currentTimeMillis();
        Common.log("Element:[" + element + "] entity editor generated time:[" + (time2 - time1) + "]");
        return (SwingPanelDataEditor<T>) editor;
    }

    /**
     * List editor whose getEditor builds a fresh generated panel on every call. Its add button
     * reopens the creation dialog until the new entity has a non-blank toString and passes
     * hasUniqueName, or until the dialog returns null.
     */
    @Deprecated
    public <T> SwingListEntityEditor<T> generateListEditPanel(Class<T> element) {
        Long time1 = System.currentTimeMillis();
        SwingListEntityEditor<T> editor = new SwingListEntityEditor<T>() {

            @Override
            protected SwingPanelDataEditor<T> getEditor() {
                return SwingPanelDateEditorGenerator.this.generateEditPanel(element);
            }

            @Override
            protected SwingDataListEditorButtons<T> getListButtons(JList<T> list) {
                return new SwingAddDeleteListButtons<T>(list) {

                    @Override
                    protected void onAddButtonClicked() {
                        T newData = CreateEntityDialog.getEntity(Common.getStr("Common.Editing"), SwingPanelDateEditorGenerator.this.generateEditPanel(element));
                        // Both checks run on each pass, so an entity that is blank and also not
                        // unique shows both errors; the next dialog is prefilled with the rejected
                        // entity so the typed input is kept.
                        while ((newData != null) && ((!hasUniqueName(newData)) || (newData.toString().trim().isEmpty()))) {
                            if (newData.toString().trim().isEmpty()) {
                                Common.error(MainWindow.get(), Common.getStr("Common.EmptyName"));
                            }
                            if (!hasUniqueName(newData)) {
                                Common.error(MainWindow.get(), Common.getStr("Common.NotUniqueName"));
                            }
                            newData = CreateEntityDialog.getEntity(Common.getStr("Common.Editing"), SwingPanelDateEditorGenerator.this.generateEditPanel(element), newData);
                        }
                        // A null result ends the loop without adding anything to the model.
                        if (newData == null) {
                            return;
                        }
                        model.addElement(newData);
                        this.list.setSelectedValue(newData, true);
                    }

                    @Override
                    protected void onDelButtonClicked() {
                        if (Common.askConfirm(MainWindow.get(), Common.getStr("Common.DeleteAllSelected"))) {
                            model.removeElement(this.list.getSelectedValue());
                        }
                    }
                };
            }
        };
        Long time2 = System.currentTimeMillis();
        Common.log("Element:[" + element + "] list editor generated time:[" + (time2 - time1) + "]");
        return editor;
    }

    /**
     * The validator decides whether a newly created entity may be added; when it may not, the text
     * of its ValidationResult is shown as the error.
     */
    public <T> @NonNull SwingAddDeleteListButtons<T> generateAddDeleteListButtons(Class<T> element, JList<T> list, @NonNull Function<@NonNull T, @NonNull ValidationResult> validator) {
        return new SwingAddDeleteListButtons<T>(list) {

            @Override
            protected void onAddButtonClicked() {
                T newData = CreateEntityDialog.getEntity(Common.getStr("Common.Editing"), SwingPanelDateEditorGenerator.this.generateEditPanel(element));
                // The loop ends either when the dialog yields null, leaving the model untouched,
                // or when an entity passes validation and is appended and selected; a rejected
                // entity is fed back into the dialog for correction.
                while (true) {
                    if (newData == null) {
                        break;
                    }
                    ValidationResult result = validator.apply(newData);
                    if (!result.isValid()) {
                        Common.error(MainWindow.get(), result.toString());
                        newData = CreateEntityDialog.getEntity(Common.getStr("Common.Editing"), SwingPanelDateEditorGenerator.this.generateEditPanel(element), newData);
                        continue;
                    }
                    model.addElement(newData);
                    this.list.setSelectedValue(newData, true);
                    return;
                }
            }

            @Override
            protected void onDelButtonClicked() {
                if (Common.askConfirm(MainWindow.get(), Common.getStr("Common.DeleteAllSelected"))) {
                    model.removeElement(this.list.getSelectedValue());
                }
            }
        };
    }

    /**
     * Per-field record of the reflected field, its editor and its label; editor is null for fields
     * excluded by needEditor, and label is null when no label was registered.
     */
    private static class FieldEditor {

        public Field field;
        public SwingPanelDataEditor editor;
        public JLabel label;

        /**
         * Assigns each argument by its runtime type, so argument order does not matter. Null
         * arguments are skipped because instanceof is false for null, and a later argument of the
         * same type overwrites an earlier one.
         */
        public FieldEditor(Object... args) {
            for (Object arg : args) {
                if (arg instanceof Field) {
                    field = (Field) arg;
                }
                if (arg instanceof SwingPanelDataEditor) {
                    editor = (SwingPanelDataEditor) arg;
                }
                if (arg instanceof JLabel) {
                    label = (JLabel) arg;
                }
            }
        }
    }

    public static class SwingPanelDataGeneratedEditor extends SwingPanelDataEditor<Object> {

        protected AnnotatedElement element;
        /**
         * When set, every read and write is delegated to this editor and editorComponents stays
         * empty.
         */
        protected SwingPanelDataEditor tClassEditor;
        /**
         * One entry per public field in getFields order, ignored fields included; getData depends
         * on this order to build constructor arguments.
         */
        protected ArrayList<FieldEditor> editorComponents;

        public SwingPanelDataGeneratedEditor(AnnotatedElement element) {
            this.element = element;
            editorComponents = new ArrayList<>();
            setLayout(new GridBagLayout());
            // A registered editor for the whole element takes precedence over per-field
            // generation. Its optional label sits in column 0 and follows the editor's
            // shown/hidden events, so both appear and disappear together.
            SwingPanelDataEditor<?> editor = EditorsHolder.getEditor(element);
            if (editor != null) {
                tClassEditor = editor;
                Optional<Component> labelOpt = EditorsHolder.getLabel(element);
                labelOpt.ifPresent(label -> {
                    editor.addComponentListener(new ComponentAdapter() {
                        @Override
                        public void componentShown(ComponentEvent e) {
                            label.setVisible(true);
                        }

                        @Override
                        public void componentHidden(ComponentEvent e) {
                            label.setVisible(false);
                        }
                    });
                    add(label, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
                });
                add(editor, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                fillListeners();
                // Returning here skips the border, the initial data and the annotation rules,
                // since there are no per-field entries to apply them to.
                return;
            }
            // A Class element is edited directly; a Field element (the nested case) is edited
            // through the field's declared type.
            Class<?> clazz = element instanceof Class ? (Class<?>) element : ((Field) element).getType();
            // row advances only for fields that get a component, so ignored fields leave no gap;
            // for example, fields a, b (ignored) and c land in rows 0 and 1.
            int row = 0;
            for (Field field : clazz.getFields()) {
                if (!needEditor(field)) {
                    // Ignored fields still get an entry without an editor so getData can pass
                    // their held value to the constructor in the right position.
                    editorComponents.add(new FieldEditor(field, null, null));
                    continue;
                }
                SwingPanelDataEditor<?> fieldEditor = EditorsHolder.getEditor(field);
                Optional<Component> labelOptional = EditorsHolder.getLabel(field);
                if (fieldEditor != null) {
                    if (labelOptional.isPresent()) {
                        add(labelOptional.get(), new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
                    }
                    add(fieldEditor, new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
                } else {
                    // With no registered editor, the method recurses into a generated editor for
                    // the field's type, which spans both columns and has no separate label.
                    add(fieldEditor = new SwingPanelDataGeneratedEditor(field), new GridBagConstraints(0, row++, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
                }
                editorComponents.add(new FieldEditor(field, fieldEditor, labelOptional.orElse(null)));
            }
            // The title comes from EditorsHolder.getLocale. Ignored fields count toward the check,
            // so a class whose fields are all ignored still gets a titled border.
            if (!editorComponents.isEmpty()) {
                EditorsHolder.getLocale(element).ifPresent(e -> setBorder(BorderFactory.createTitledBorder(e)));
            }
            try {
                // Writes back the value built from the freshly created editors so they all start
                // from one consistent entity; if that value is incomplete, the editors are left as
                // created.
                setData(getData());
            } catch (IncompleteEntityException ignored) {
            }
            // Annotation rules are applied only after the initial data is in the editors.
            applyModules();
            fillListeners();
        }

        /**
         * Only an explicit ComponentEditor value of "Ignore", in any letter case, excludes a
         * field; a field without the annotation is edited.
         */
        boolean needEditor(AnnotatedElement element) {
            ComponentEditor editor = EditorsHolder.getAnnotation(element, ComponentEditor.class);
            return editor == null || !"Ignore".equalsIgnoreCase(editor.value());
        }

        Class<?> getElementClass() {
            return EditorsHolder.getClass(element);
        }

        @Override
        public void setDataImplementation(Object data) {
            if (!getElementClass().isAssignableFrom(data.getClass())) {
                throw new IllegalArgumentException(data.getClass() + " - " + getElementClass());
            }
            if (tClassEditor != null) {
                tClassEditor.setData(data);
                return;
            }
            for (FieldEditor editorComponent : editorComponents) {
                try {
                    if (editorComponent.editor != null) {
                        editorComponent.editor.setData(editorComponent.field.get(data));
                    }
                } catch (IllegalAccessException e) {
                    Common.logException(e);
                }
            }
        }

        @Override
        public Object getData() throws IncompleteEntityException {
            try {
                if (tClassEditor != null) {
                    return tClassEditor.getData();
                }
                ArrayList<Object> params = new ArrayList<>();
                for (FieldEditor editorComponent : editorComponents) {
                    if (editorComponent.editor == null) {
                        if (data != null) {
                            params.add(editorComponent.field.get(data));
                        } else {
                            params.add(null);
                        }
                    } else {
                        params.add(editorComponent.editor.getData());
                    }
                }
                Constructor<?>[] constructors = getElementClass().getConstructors();
                if ((constructors.length == 0) && (params.size() == 1)) {
                    // no public constructor: the single value is the data itself
                    return params.get(0);
                }
                // The first public constructor must accept exactly the collected values in this
                // order; otherwise newInstance fails.
                return constructors[0].newInstance(params.toArray());
            } catch (InvocationTargetException e) {
                if (e.getTargetException() instanceof IncompleteEntityException) {
                    throw (IncompleteEntityException) e.getTargetException();
                }
                throw new RuntimeException(e);
            } catch (InstantiationException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        void applyModules() {
            applyEditable();
            applyVisibility();
        }

        /**
         * Each token in an IsEditable value adds one rule. "False" locks the editor once. The
         * other tokens register entity listeners that recompute editability from the entity each
         * time, and one field may combine several tokens.
         */
        private void applyEditable() {
            for (final FieldEditor fieldEditor : editorComponents) {
                final IsEditable isEditable = fieldEditor.field.getAnnotation(IsEditable.class);
                if (isEditable == null || isEditable.value().length == 0) {
                    continue;
                }
                if (Arrays.asList(isEditable.value()).contains("False")) {
                    fieldEditor.editor.setEditable(false);
                }
                if (Arrays.asList(isEditable.value()).contains("Document.localName")) {
                    // Editable unless the Document is marked default, that is, isDefault is true.
                    addEntityListener((e) -> fieldEditor.editor.setEditable(((Document)e).isDefault == null || ((Document)e).isDefault == false));
                }
                if (Arrays.asList(isEditable.value()).contains("ZonesParamTab.defaultZoneEditable")) {
                    // Editable unless the zone id is 0; a null id stays editable.
                    addEntityListener((e) -> fieldEditor.editor.setEditable(((ZoneEditorData)e).id == null || ((ZoneEditorData)e).id.intValue() != 0));
                }
                if (Arrays.asList(isEditable.value()).contains("ZonesParamTab.editableByCapacity")) {
                    // ANDs with the editor's current state, so this rule can only narrow what
                    // earlier rules allowed and relies on running after them.
                    addEntityListener((e) -> fieldEditor.editor.setEditable(fieldEditor.editor.isEditable() && ((ZoneEditorData)e).isCapacityLimited));
                }
            }
            notifyNotifierListeners();
        }

        /**
         * A VisibilityController either names a special method, handled first, or lists field
         * names. A field whose annotation lists X acts as a Boolean controller of field X, and X
         * is shown only while at least one of its controllers is visible and holds true.
         */
        private void applyVisibility() {
            for (FieldEditor fieldEditor : editorComponents) {
                VisibilityController visibilityController = fieldEditor.field.getAnnotation(VisibilityController.class);
                if (visibilityController == null) {
                    continue;
                }
                if (!visibilityController.method().isEmpty()) {
                    if ("PAYACCESS_MODULE".equals(visibilityController.method())) {
                        // Evaluated once when the panel is built, not on later changes. There is
                        // no continue in this branch, so the annotation's value list still goes
                        // through the generic controller handling below.
                        boolean isVisible = ModuleManager.get().getBool(LicenceField.MODULE_PAYACCESS) || ModuleManager.get().getBool(LicenceField.MODULE_ZONE_LIMIT);
                        fieldEditor.editor.setVisible(isVisible);
                        if (fieldEditor.label != null) {
                            fieldEditor.label.setVisible(isVisible);
                        }
                    } else if ("EMP_COUNT_IN_ZONES_FULL_CONDITION".equals(visibilityController.method())) {
                        // For every field named in value, a listener is attached to this field's
                        // editor, which is read as a FullCondition. The named field is hidden
                        // while the condition symbol is '=' and left unchanged while the condition
                        // is incomplete.
                        editorComponents.forEach(e -> {
                            if (Arrays.stream(visibilityController.value()).anyMatch(s -> s.equalsIgnoreCase(e.field.getName()))) {
                                fieldEditor.editor.addNotifierListener(() -> {
                                    try {
                                        e.editor.setVisible(((FullCondition)fieldEditor.editor.getData()).condition.getSymbol() != '=');
                                    } catch (IncompleteEntityException ex) {
                                    }
                                });
                            }
                        });
                        // Skips the generic controller handling for this method.
                        continue;
                    }
                }
                String[] values = visibilityController.value();
                for (String value : values) {
                    // The controllers of value are all fields whose annotation lists it, the
                    // current field included; with fields a and b both listing c, c is visible
                    // when a or b is visible and checked.
                    List<FieldEditor> allTargetController = editorComponents.stream()
                            .filter(e -> {
                                VisibilityController a = e.field.getAnnotation(VisibilityController.class);
                                return a != null && Arrays.asList(a.value()).contains(value);
                            })
                            .collect(Collectors.toList());
                    // If no field has the name in value, the callback does nothing.
                    Optional<FieldEditor> target = editorComponents.stream().filter(f -> f.field.getName().equals(value)).findFirst();
                    Notifier.Callback callback = () -> {
                        target.ifPresent(t -> {
                            AtomicBoolean result = new AtomicBoolean(false);
                            allTargetController.forEach(field -> {
                                try {
                                    SwingPanelDataEditor<Boolean> currentEditor = field.editor;
                                    // Each controller's editor is read as a Boolean editor; a
                                    // controller with incomplete data adds nothing to the result,
                                    // which starts as false.
                                    result.set(result.get() | (currentEditor.isVisible() && currentEditor.getData()));
                                } catch (IncompleteEntityException e) {
                                }
                            });
                            t.editor.setVisible(result.get());
                            if (t.label != null) {
                                t.label.setVisible(result.get());
                            }
                        });
                    };
                    for (FieldEditor editor : allTargetController) {
                        editor.editor.addNotifierListener(callback);
                    }
                    // Runs once now so the target's initial visibility already matches its
                    // controllers.
                    callback.call();
                }
            }
        }
    }
}
