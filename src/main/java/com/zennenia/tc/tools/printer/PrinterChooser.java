/*
 * Keeps a non-editable combo box of print service names in step with a PrintersManager. It starts
 * disabled with only a wait prompt, and each manager notification refills it through
 * onPrintersDataUpdated. A filled list is a default entry followed by one entry per service, with
 * the Configuration value under paramName selected when a service has exactly that name.
 */
package com.zennenia.tc.tools.printer;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.tools.FilterableComboBox;

import java.awt.event.ActionListener;

import javax.print.PrintService;

public class PrinterChooser extends FilterableComboBox {
    String paramName;
    /**
     * Requested enabled state, kept apart from the component so that each refill and setState can
     * apply it again.
     */
    boolean state = false;
    private PrintersManager printersManager;
    public PrinterChooser(String sParamName, PrintersManager printersManager) {
        super();
        this.printersManager = printersManager;
        paramName = sParamName;
        setEditable(false);
        setEnabled(false);
        addItem(Common.getStr("BadgePrinterParamEditTab.WaitPrompt"));
        setSelectedItem(Common.getStr("BadgePrinterParamEditTab.WaitPrompt"));
        // The action listeners are detached while the refill runs, so that the item changes from
        // removeAllItems, addItem and setSelectedItem do not reach them, and are then re-added in
        // the same order.
        this.printersManager.addNotifierListener(()->{
            ActionListener[] xListeners = getActionListeners();
            for(ActionListener al: xListeners){
                removeActionListener(al);
            }
            onPrintersDataUpdated(this.printersManager.getPrintersData());
            for(ActionListener al: xListeners){
                addActionListener(al);
            }
        });

    }

    public void onPrintersDataUpdated(PrintService[] printers){
        // A null array leaves the wait prompt in place. An empty array replaces it with the
        // no-printers prompt.
        if(printers == null) return;
        if(printers.length > 0) {
            setEnabled(this.state);
            removeAllItems();
            addItem(Common.getStr("Badges.Generator.Print.Default"));
            for (PrintService ps : printers) {
                addItem(ps.getName());
            }
            setSelectedItem(Common.getStr("Badges.Generator.Print.Default"));
            // For example, with services A and B and a stored value of B, the list becomes
            // default, A, B and B is selected. A stored value of C leaves the default entry
            // selected.
            if(Configuration.get().getValue(paramName)!=null){
                for (PrintService ps : printers) {
                    if(Configuration.get().getValue(paramName).equals(ps.getName())){
                        setSelectedItem(Configuration.get().getValue(paramName));
                        break;
                    }
                }

            }
        }else {
            removeAllItems();
            addItem(Common.getStr("PrinterChooser.NoPrintersPrompt") );
            setSelectedItem(Common.getStr("PrinterChooser.NoPrintersPrompt"));
        }
    }

    /**
     * Does the same refill as onPrintersDataUpdated, but reads the manager's current array itself.
     */
    public void fillPrinters(){
        if(printersManager.getPrintersData() == null) return;
        if(printersManager.getPrintersData().length > 0) {
            setEnabled(this.state);
            removeAllItems();
            addItem(Common.getStr("Badges.Generator.Print.Default"));
            for (PrintService ps : printersManager.getPrintersData()) {
                addItem(ps.getName());
            }
            setSelectedItem(Common.getStr("Badges.Generator.Print.Default"));
            if(Configuration.get().getValue(paramName)!=null){
                for (PrintService ps : printersManager.getPrintersData()) {
                    if(Configuration.get().getValue(paramName).equals(ps.getName())){
                        setSelectedItem(Configuration.get().getValue(paramName));
                        break;
                    }
                }
            }
        }else {
            removeAllItems();
            addItem(Common.getStr("PrinterChooser.NoPrintersPrompt") );
            setSelectedItem(Common.getStr("PrinterChooser.NoPrintersPrompt"));
        }
    }

    public String getSelectedPrinterName(){
        return (String)getSelectedItem();
    }

    public void selectPrinterWithName(String name){
        // Null or empty selects index 0, which is the default entry after a non-empty refill.
        if((name == null)||(name.isEmpty())){
            setSelectedIndex(0);
        }else {
            setSelectedItem(name);
        }
    }

    /**
     * The combo box is enabled only when it holds more than one item, so a lone wait or
     * no-printers prompt stays disabled.
     */
    public void setState(boolean bState){
        state = bState;
        setEnabled((getItemCount() > 1)&&(state));
    }

}
