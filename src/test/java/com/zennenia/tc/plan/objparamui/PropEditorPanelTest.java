package com.zennenia.tc.plan.objparamui;

import com.zennenia.tc.plan.objects.TextPlanObject;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The plan's property table: a value committed in a row is stored in the object and the panel's
 * listeners are told, also when the row's editor has no current value to show (its
 * getParamValue gives null, as the editors do when the stored value cannot be read).
 */
class PropEditorPanelTest {

    @Test
    void aValueCommittedInARowWithoutAShownValueIsStoredAndReported() {
        TextPlanObject object = new TextPlanObject() {
            @Override
            public ObjPropEditors createPropEditors() {
                ObjPropEditors r = new ObjPropEditors();
                r.add(new StringObjPropEditor(this, "text") {
                    @Override
                    public Object getParamValue() {
                        return null;
                    }
                });
                return r;
            }
        };
        PropEditorPanel panel = new PropEditorPanel();
        panel.setObject(object);
        AtomicInteger changes = new AtomicInteger();
        panel.addListener(changes::incrementAndGet);
        TableModel model = ((JTable) ((JScrollPane) panel.getComponent(0)).getViewport().getView()).getModel();

        model.setValueAt("Hall", 0, 2);

        assertEquals("Hall", object.getText());
        assertEquals(1, changes.get());
    }
}
