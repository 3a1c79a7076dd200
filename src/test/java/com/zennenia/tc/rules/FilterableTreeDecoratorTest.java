package com.zennenia.tc.rules;

import org.junit.jupiter.api.Test;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * A filtered tree shows the matching nodes and the path to them, and follows changes of the
 * underlying model.
 */
class FilterableTreeDecoratorTest {

    @Test
    void showsMatchesWithTheirPathAndFollowsTheModel() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        DefaultMutableTreeNode staff = new DefaultMutableTreeNode("staff");
        DefaultMutableTreeNode guests = new DefaultMutableTreeNode("guests");
        staff.add(new DefaultMutableTreeNode("anna"));
        staff.add(new DefaultMutableTreeNode("boris"));
        guests.add(new DefaultMutableTreeNode("carl"));
        root.add(staff);
        root.add(guests);
        DefaultTreeModel model = new DefaultTreeModel(root);

        FilterableTreeDecorator view = new FilterableTreeDecorator(model, o -> o.toString().contains("bor"));

        assertEquals(1, view.getChildCount(root));
        assertSame(staff, view.getChild(root, 0));
        assertEquals(1, view.getChildCount(staff));
        assertEquals("boris", view.getChild(staff, 0).toString());

        model.insertNodeInto(new DefaultMutableTreeNode("borislav"), guests, 1);

        assertEquals(2, view.getChildCount(root));
        assertEquals(1, view.getIndexOfChild(root, guests));
    }
}
