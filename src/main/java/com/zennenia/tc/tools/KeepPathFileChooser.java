/*
 * Opens in the directory stored under a configuration key. Whenever a dialog is approved, it
 * writes the directory the chooser ended in back under that key and flushes the configuration.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Configuration;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * File chooser that remembers its last directory in the configuration
 * under the given key.
 */
public class KeepPathFileChooser extends JFileChooser
{
    private String m_sLastDirCfg;
           
    public KeepPathFileChooser(String sLastDirCfg)
    {
        m_sLastDirCfg = sLastDirCfg;
        
        String sLastDir = Configuration.get().getValue(m_sLastDirCfg);
                        
        File xLastDir = null;
        
        if (sLastDir != null)
        {    
            xLastDir = new File(sLastDir);
        }
        
        // With no stored value this passes null, which makes JFileChooser start in the user's
        // default directory.
        this.setCurrentDirectory(xLastDir);
    }
    
    @Override
    public int showOpenDialog(Component parent) 
    {
        int r = super.showOpenDialog(parent);
        
        // Cancel or error leaves the stored directory unchanged.
        if (r == JFileChooser.APPROVE_OPTION)
        {
            File xLastDir = this.getCurrentDirectory();
            String sLastDir = xLastDir.getPath();
            
            Configuration.get().setValue(m_sLastDirCfg, sLastDir);
            Configuration.get().flush();
        }
        
        return r;
    }

    @Override
    public int showSaveDialog(Component parent) 
    {
        int r = super.showSaveDialog(parent);
        
        // Same rule as the open dialog: only an approved save records the directory.
        if (r == JFileChooser.APPROVE_OPTION)
        {
            File xLastDir = this.getCurrentDirectory();
            String sLastDir = xLastDir.getPath();
            
            Configuration.get().setValue(m_sLastDirCfg, sLastDir);
            Configuration.get().flush();
        }
        
        return r;
    }
}
