/*
 * Builds a one-row search bar of a label, a text field and a fixed-size button, and relays user
 * actions to two separate listener lists. Pressing Enter in the field or clicking the button
 * passes the Swing event to the normal listeners. In INTERACTIVE mode every insertion or removal
 * of text also notifies the interactive listeners. Callers read the typed text through
 * getSearchRequest.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.RestrictedField;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SearchPanel extends JPanel
{
   public enum Mode
   {
      NORMAL, INTERACTIVE
   }

   protected JLabel searchKey;
   protected RestrictedField searchField;
   protected String keyLabel;
   protected String searchTitle;
   protected Vector<ActionListener> actionListeners = new Vector<ActionListener>();
   protected Vector<ActionListener> actionListenersInteractive = new Vector<ActionListener>();
   protected Mode mode;

   public SearchPanel()
   {
      super();

      keyLabel = Common.getStr("SearchPanel.Search.KeyLabel");
      searchTitle = Common.getStr("SearchPanel.Search.SearchTitle");

      mode = Mode.NORMAL;
      // mode must be set before initComponents, which reads it to decide whether to install the
      // document listener; changing mode later has no effect.
      initComponents();
   }

   public SearchPanel(Mode mode)
   {
      super();

      keyLabel = Common.getStr("SearchPanel.Search.KeyLabel");
      searchTitle = Common.getStr("SearchPanel.Search.SearchTitle");

      this.mode = mode;
      initComponents();
   }

   public SearchPanel(String key, String title)
   {
      super();

      mode = Mode.NORMAL;
      keyLabel = key;
      searchTitle = title;
      initComponents();
   }

   protected void initComponents()
   {
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

      searchKey = new JLabel(keyLabel);
      add(Box.createHorizontalStrut(5));
      add(searchKey);
      add(Box.createHorizontalStrut(5));
      searchField = new RestrictedField(200);
      searchField.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            fireActions(e);
         }
      });
      add(searchField);
      if (mode == Mode.INTERACTIVE)
      {
         // Interactive listeners receive a null event, so they must not dereference it and should
         // read the text through getSearchRequest. changedUpdate reports attribute changes, not
         // text edits, so it is left empty.
         searchField.getDocument().addDocumentListener(new DocumentListener()
         {
            @Override
            public void insertUpdate(DocumentEvent e)
            {
               fireActionsInteractive(null);
            }

            @Override
            public void removeUpdate(DocumentEvent e)
            {
               fireActionsInteractive(null);
            }

            @Override
            public void changedUpdate(DocumentEvent e)
            {
            }
         });
      }
      add(Box.createHorizontalStrut(5));

      JButton searchButton = new JButton(searchTitle);
      // Equal minimum, preferred and maximum sizes keep the button at 90 by 20 however BoxLayout
      // shares out the width.
      searchButton.setMinimumSize(new Dimension(90, 20));
      searchButton.setPreferredSize(new Dimension(90, 20));
      searchButton.setMaximumSize(new Dimension(90, 20));
      searchButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            fireActions(e);
         }
      });
      add(searchButton);
   }

   /**
    * Listeners run synchronously on the caller's thread in registration order. A listener added
    * twice runs twice, because the Vector keeps duplicates, and remove takes out only one
    * occurrence.
    */
   public void fireActions(ActionEvent e)
   {
      for (ActionListener al : actionListeners)
         al.actionPerformed(e);
   }

   public void addActionListener(ActionListener listener)
   {
      actionListeners.add(listener);
   }

   public void removeActionListener(ActionListener listener)
   {
      actionListeners.remove(listener);
   }

   public void fireActionsInteractive(ActionEvent e)
   {
      for (ActionListener al : actionListenersInteractive)
         al.actionPerformed(e);
   }

   public void addActionListenerInteractive(ActionListener listener)
   {
      actionListenersInteractive.add(listener);
   }

   public void removeActionListenerInteractive(ActionListener listener)
   {
      actionListenersInteractive.remove(listener);
   }

   public String getSearchRequest()
   {
      return searchField.getText();
   }
}
