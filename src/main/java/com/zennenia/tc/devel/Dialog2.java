/*
 * Shows a fixed-size test dialog that hosts an ActiveX control and sends it a few commands.
 * execute builds and shows the dialog on the Swing event thread, and the constructor places two
 * buttons at absolute positions. The control is not created in the constructor: once the dialog is
 * shown, onDialogShow embeds and activates it, switches it with setOEMmode and calls start. The
 * two button handlers then work on the same AXControl field, so they rely on onDialogShow having
 * run first.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.TCDialog;
import com.zennenia.tc.platform.win32.ActiveXControl;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class Dialog2 extends TCDialog
{
   /**
    * Assigned only in onDialogShow, so it stays null until the dialog has been shown.
    */
   private ActiveXControl AXControl;

   public Dialog2(JDialog _xParent)
   {
      super(_xParent, "component test");

      setSize(800, 600);
      center();

      // With no layout manager each child, the ActiveX control included, keeps the bounds given by
      // setBounds and is not resized along with the dialog.
      setLayout(null);

      {
         JButton xButton = new JButton("hide controls");
         add(xButton);
         xButton.setBounds(10, 10, 200, 20);
         xButton.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent _xEvent)
            {
               onButtonHideControls();
            }
         });
      }

      {
         JButton xButton = new JButton("moveActiveX()");
         add(xButton);
         xButton.setBounds(220, 10, 200, 20);
         xButton.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent _xEvent)
            {
               onButtonMoveActiveX();
            }
         });
      }

      System.out.println("Dialog2(): " + Thread.currentThread());

      // Creating the control waits for the show event and is then queued again with invokeLater,
      // so it runs after the current event has been handled.
      addComponentListener(new ComponentAdapter() {
         public void componentShown(ComponentEvent e) {
            System.out.println("componentShown(): " + Thread.currentThread());
            requestFocus();

            SwingUtilities.invokeLater(new Runnable()
            {
               @Override
               public void run()
               {
                  try
                  {
                     onDialogShow();
                  }
                  catch (Exception _ex)
                  {
                     // Failures are only printed, which leaves the dialog open but without a
                     // working control.
                     _ex.printStackTrace();
                  }
               }
            });
         }
      });
   }

   private void onDialogShow() throws Exception
   {
      System.out.println("onDialogShow(): " + Thread.currentThread());

      AXControl = new ActiveXControl();
      AXControl.setBounds(20, 50, 700, 500);
      add(AXControl);

      // The component must be activated before getDispatch is used for setOEMmode on the next
      // line.
      AXControl.activateComponent("{8B23655B-719E-428A-B76C-E1715B14A1BC}");

      Dispatch.call(AXControl.getDispatch(), "setOEMmode");

      // Calls that go through invokeFunc receive the control's Dispatch in a callback; the
      // callback catches its own exceptions, so none leave invokeFunc.
      ActiveXControl.InvokeFunction cbAction = new ActiveXControl.InvokeFunction()
      {
         @Override
         public void function(Dispatch dispatch)
         {
            try
            {
               System.out.println("function(): " + Thread.currentThread());
               // Passes two string arguments to the control's start method.
               Dispatch.call(dispatch, "start", new Object[]{"guest", "guest"});
            }
            catch (Exception _e)
            {
               System.out.println("exception in function()");
               _e.printStackTrace();
            }
         }
      };

      AXControl.invokeFunc(cbAction);
   }

   private void onButtonHideControls()
   {
      ActiveXControl.InvokeFunction cbAction = new ActiveXControl.InvokeFunction()
      {
         @Override
         public void function(Dispatch dispatch)
         {
            try
            {
               // Each sub-object is fetched by calling it by name and unwrapped to a Dispatch; an
               // exception at any step skips the sub-objects after it.
               Variant logControlVariant = Dispatch.call(dispatch, "LogControl");
               System.out.println("logControlVariant: " + logControlVariant);
               Dispatch logControlDispatch = logControlVariant.getDispatch();
               System.out.println("logControlDispatch: " + logControlDispatch);
               Dispatch.call(logControlDispatch, "hide");

               Variant objectInspectorVariant = Dispatch.call(dispatch, "ObjectInspector");
               System.out.println("objectInspectorVariant: " + objectInspectorVariant);
               Dispatch objectInspectorDispatch = objectInspectorVariant.getDispatch();
               System.out.println("objectInspectorDispatch: " + objectInspectorDispatch);
               // Unlike LogControl, which is hidden through its hide method, the object inspector
               // and the toolbar are hidden by setting their Visible property to false.
               Dispatch.put(objectInspectorDispatch, "Visible", Boolean.FALSE);

               Variant toolBarVariant = Dispatch.call(dispatch, "ToolBar");
               System.out.println("toolBarVariant: " + toolBarVariant);
               Dispatch toolBarDispatch = toolBarVariant.getDispatch();
               System.out.println("toolBarDispatch: " + toolBarDispatch);
               Dispatch.put(toolBarDispatch, "Visible", Boolean.FALSE);
            }
            catch (Exception _e)
            {
               System.out.println("exception in function()");
               _e.printStackTrace();
            }
         }
      };

      AXControl.invokeFunc(cbAction);
   }

   private void onButtonMoveActiveX()
   {
      try
      {
         // Calls the control's resize handler directly with a null event rather than waiting for a
         // real resize.
         AXControl.componentResized(null);
      }
      catch (Exception _e)
      {
         System.out.println("exception in onButtonMoveActiveX()");
         _e.printStackTrace();
      }
   }

   public static void execute(JDialog _xParent)
   {
      // The dialog is built and shown later on the event dispatch thread, so execute returns
      // before it becomes visible.
      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            Dialog2 x = new Dialog2(_xParent);
            x.setVisible(true);
         }
      });
   }


}
