/*
 * Manually launches the personal filter tree. It loads a native library, sets the client app type,
 * initializes configuration and session, and logs in automatically. It then either embeds a
 * PersonalFilterTree in a frame or, given the argument "dialog", runs a modal
 * PersonalChooserFilterTreeDialog. When that dialog is confirmed, its selection data is saved to
 * the database and the resulting id is printed.
 */
package com.zennenia.tc.personal.filtertree;

import com.zennenia.tc.AppTypeHolder;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.login.Login;
import com.zennenia.tc.personal.PersonalDataFiltered;

import java.awt.Dimension;
import java.awt.EventQueue;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class TreeTest {
    public static void main(String[] arg) {

        try {
            // If the library fails to load, the error is only printed and startup continues.
            System.loadLibrary("guinative");
        } catch (Throwable e) { //Catch exception if any
            e.printStackTrace();
        }

        AppTypeHolder.setAppType(AppTypeHolder.AppType.CLIENT);
        // The results of these get() calls are discarded, so they run only for their
        // initialization side effects before the login.
        Configuration.get();
        Session.get();
        Login.executeAuto("Administrator", "");

        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        PersonalChooserFilterTreeDialog dialog = null;
        SqlConnection sqlConnection = null;
        try {
            sqlConnection = SqlPool.alloc();
            PersonalFilterTreeSelectionData selectionData = new PersonalFilterTreeSelectionData("test");
            if (arg.length > 0 && arg[0].equals("dialog")) {
                dialog = new PersonalChooserFilterTreeDialog(frame, true);
                dialog.setSelectionData(selectionData);
            } else {
                PersonalFilterTree tree = new PersonalFilterTree(new PersonalDataFiltered(), true);
                tree.setSelectionData(selectionData);
                tree.setPreferredSize(new Dimension(700, 720));
                frame.getContentPane().add(tree);
            }
            frame.pack();
            frame.setLocationRelativeTo(null);
            // The lambda needs an effectively final copy, because dialog is reassigned above.
            PersonalChooserFilterTreeDialog finalDialog = dialog;
            EventQueue.invokeLater(() -> {
                frame.setVisible(true);
                // This runs on the event dispatch thread after the frame is shown; the data is
                // saved only when execute() returns true.
                if (finalDialog != null && finalDialog.execute()) {
                    try {
                        finalDialog.getSelectionData().saveToDb();
                    } catch (Exception ex) {
                        // A failed save is only printed, and the id line below is still printed
                        // afterwards.
                        ex.printStackTrace();
                    }
                    System.out.println("Saved to db with id=" + finalDialog.getSelectionData().getId());
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The connection is released whether setup succeeds or throws.
            SqlPool.release(sqlConnection);
        }
    }
}
