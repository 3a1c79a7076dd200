/*
 * Keeps one registry of controller memories, each wrapped in a FastCondControllerMirror, and
 * drives them from the database. Callers reach the single shared instance through get(), register
 * or unregister controllers, then call synchronize() to push fresh personal data to every mirror.
 * Debug helpers report per-controller key and cond counts and dump virtual controllers' memory to
 * files.
 */
package com.zennenia.tc.devel.fastcond;

import com.zennenia.tc.db.Database;
import com.zennenia.tc.devel.fastcond.controllermemory.ControllerMemory;
import com.zennenia.tc.devel.fastcond.controllermemory.VirtualControllerMemory;
import com.zennenia.tc.devel.fastcond.fastcondcontrollermirror.FastCondControllerMirror;
import com.zennenia.tc.unit1.fw.PersonalDbData;

import java.io.File;
import java.util.Vector;

public class FastCond
{
    private static FastCond instance;

    private Vector<FastCondControllerMirror> controllers;

    protected FastCond()
    {
        controllers = new Vector<FastCondControllerMirror>();
    }

    public void synchronize()
    {
        // Refreshes the shared holder first, then loads one snapshot whose same object is passed
        // to every mirror, so all controllers sync against identical data.
        Database.getPersonalDataHolder().updateFromDb();
        PersonalDbData xPersonalDbData = new PersonalDbData();
        xPersonalDbData.loadFromDb();
        for(int i = 0; i < controllers.size(); i++)
        {
            controllers.get(i).synchronize(xPersonalDbData);
        }
    }

    public void addController(ControllerMemory controller)
    {
        for(int i = 0; i < controllers.size(); i++)
        {
            // Compares by reference, not equals(), so registering the same controller object twice
            // adds nothing, while an equal but distinct object gets its own mirror.
            if(controllers.get(i).getController() == controller)
            {
                return;
            }
        }
        controllers.add(new FastCondControllerMirror(controller));
    }

    public void removeController(ControllerMemory controller)
    {
        for(int i = 0; i < controllers.size(); i++)
        {
            if(controllers.get(i).getController() == controller)
            {
                // Returns right after removing, so the index shift caused by remove() never
                // matters; an unregistered controller is ignored.
                controllers.remove(i);
                return;
            }
        }
    }

    public String getDebugInfo()
    {
        StringBuilder info = new StringBuilder();
        info.append("Total controllers = ").append(controllers.size()).append("\n");
        for(int i = 0; i < controllers.size(); i++)
        {
            info.append("Controller #").append(i).append(":\n");
            info.append("Total keys: ").append(controllers.get(i).getKeyFile().getKeysCount()).append("\n");
            info.append("Total conds: ").append(controllers.get(i).getCondFile().getCondData().size()).append("\n");
            // Only virtual memories expose flash rewrite counters, so real controllers get just
            // key and cond counts.
            if(controllers.get(i).getController() instanceof VirtualControllerMemory)
            {
                VirtualControllerMemory memory = (VirtualControllerMemory)(controllers.get(i).getController());
                info.append("Total rewrites: ").append(memory.getTotalFlashRewrites()).append("\n");
                info.append("Last rewrites: ").append(memory.getLastFlashRewrites()).append("\n");
            }
        }
        return info.toString();
    }

    public void dumpVirtualControllers()
    {
        for(int i = 0; i < controllers.size(); i++)
        {
            if(controllers.get(i).getController() instanceof VirtualControllerMemory)
            {
                // The path is relative to the working directory, e.g. devId 7 gives iso-7.bin; a
                // controller with the same devId overwrites it.
                File file = new File("iso-" + controllers.get(i).getController().getDevId() + ".bin");
                ((VirtualControllerMemory) (controllers.get(i).getController())).dumpToFile(file);
            }
        }
    }

    public static FastCond get()
    {
        // Created on first call; later calls return that same instance.
        if(instance == null)
        {
            instance = new FastCond();
        }
        return instance;
    }
}
