/*
 * Runs a list of simulated user actions on a background thread, passing over the list repeatedly
 * until stopped, and notifies listeners after each action that reports it ran. The addUserAction
 * calls that fill the list come before start(). stop() sets the state under the semaphore, waits
 * for the thread to end and then empties the list.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.Notifier;

import java.util.Vector;
import java.util.concurrent.Semaphore;

public class UsrActSim implements Runnable, Notifier
{

	private enum SimulatorState
	{
		WORK, STOP;
	}

	public static enum ActionType
	{
		EMP_CREATE, EMP_MODIFY, EMP_DELETE, RULE_CREATE, RULE_MODIFY, RULE_DELETE;

		@Override
		public String toString()
		{
			return Common.getStr("Simulator." + name());
		}
	}

	private static UsrActSim instance = new UsrActSim();

	private SimulatorState simState;

	private Vector<SimAct> simActs = new Vector<SimAct>();

	private Thread workingThread = null;

	private Semaphore semaphore = new Semaphore(1);

	private int speed;

	private UsrActSim()
	{

	}

	public static UsrActSim get()
	{
		return instance;
	}

	public void addUserAction(SimAct xSimAct)
	{
		simActs.add(xSimAct);
	}

	public void start(int iSpeed)
	{
		speed = iSpeed;
		simState = SimulatorState.WORK;
		workingThread = new Thread(this);
		workingThread.start();

	}

	@Override
	public void run()
	{
		boolean bIsWorking = true;

		try
		{
			while (bIsWorking)
			{
				semaphore.acquire();
				if (simState == SimulatorState.WORK)
				{
					semaphore.release();
					for (SimAct xSA : simActs)
					{
						if (xSA.execute())
						{
							notifyNotifierListeners();
							// Pauses 1000/speed milliseconds after each executed action, e.g.
							// speed 2 gives 500 ms. The stop state is only checked again after a
							// full pass over the list.
							Thread.sleep(1000 / speed);
						}
					}
				}
				else
				{
					semaphore.release();
					bIsWorking = false;
				}
			}
		}
		catch (Exception xE)
		{
			xE.printStackTrace();
		}
	}

	public void stop()
	{
		if (workingThread != null)
		{
			try
			{
				semaphore.acquire();
				simState = SimulatorState.STOP;
				semaphore.release();
				workingThread.join();
				simActs.clear();
			}
			catch (Exception xE)
			{
				xE.printStackTrace();
			}
		}

	}

}
