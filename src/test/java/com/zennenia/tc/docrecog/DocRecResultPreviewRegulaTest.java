/*
 * Opens a DocRecResultPreviewRegula for a DocumentRegula with a last name and description set,
 * clicks OK on the event thread, and checks that the dialog returns the same document with both
 * fields unchanged; it is skipped when no display is set or AWT stays headless.
 */
package com.zennenia.tc.docrecog;

import com.zennenia.tc.Common;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The recognition preview of a document that already has a description: OK without touching the
 * description keeps it. Needs a display (skipped without one).
 */
class DocRecResultPreviewRegulaTest {

    @Test
    void okKeepsTheDescriptionTheDocumentAlreadyHas() throws Exception {
        // Both the DISPLAY check and the isHeadless check are made, after setting
        // java.awt.headless to false, so the test only runs where a window can really open.
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display");
        System.setProperty("java.awt.headless", "false");
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        DocumentRegula document = new DocumentRegula();
        document.getFields().put(DocumentRegula.FieldType.LASTNAME, "Ivanov");
        document.getFields().put(DocumentRegula.FieldType.DESCRIPTION, "Visitor of room 12");

        DocRecResultPreviewRegula[] dialog = new DocRecResultPreviewRegula[1];
        SwingUtilities.invokeAndWait(() -> dialog[0] = new DocRecResultPreviewRegula(null, document));
        // execute goes through invokeLater, not invokeAndWait, so this thread stays free to poll
        // for the dialog and click OK; invokeAndWait would not return until execute did.
        SwingUtilities.invokeLater(dialog[0]::execute);
        // Polls up to 300 times at 100 ms, about 30 seconds, for the dialog to show.
        for (int i = 0; i < 300 && !dialog[0].isShowing(); i++)
            Thread.sleep(100);
        assertTrue(dialog[0].isShowing(), "the preview did not open");
        SwingUtilities.invokeAndWait(() -> {
            // The OK button is matched by the localized text from Common.getStr among the content
            // pane's direct children.
            for (Component c : dialog[0].getContentPane().getComponents())
                if (c instanceof JButton b && Common.getStr("Common.ok").equals(b.getText()))
                    b.doClick();
        });
        SwingUtilities.invokeAndWait(dialog[0]::dispose);

        // The result is compared by equals with the very document passed in.
        assertEquals(document, dialog[0].getResult());
        assertEquals("Visitor of room 12", document.getFieldByType(DocumentRegula.FieldType.DESCRIPTION));
        assertEquals("Ivanov", document.getFieldByType(DocumentRegula.FieldType.LASTNAME));
    }
}
