/*
 * Shows a Swing dialog that places ActiveX controls at random spots and cycles them for testing.
 * Add creates, activates and wires controls to an event-printing proxy. Clear deactivates and
 * removes every control. Start runs a worker thread that, every 10 ms, replaces the control at one
 * index with a freshly activated one, walking the indices in a loop. Stop sets a flag that ends
 * that loop. The AXControls vector and rand are shared by the Swing event handlers and the worker
 * thread.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.platform.win32.ActiveXControl;
import com.jacob.com.InvocationProxy;
import com.jacob.com.Variant;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;

public class ActiveXTestDialog extends TCDialog 
{
    private static final String[] componentName = {"{8BD21D40-EC42-11CE-9E0D-00AA006002F3}"};
	
    /**
     * Number of controls one Add click creates.
     */
    private static final int addCount = 1;

    JButton addButton;
    JButton clearButton;
    JButton startButton;
    JButton stopButton;
    
    /**
     * Slots the worker walks by index; addAX overwrites a slot in place, so cycling keeps the size
     * unchanged.
     */
    Vector<ActiveXControl> AXControls;
    Random rand;
	
    PrimeThread thread;

    class PrimeThread extends Thread 
    {
        long time;
        
        /**
         * Set from the event thread by terminate; the loop reads it once per pass, so it stops
         * only after the current replace and sleep.
         */
        boolean terminating;

        PrimeThread(long t) 
        {
            time = t;
        }
        
        public void terminate()
        {
        	terminating = true;
        }

        public void run() 
        {
        	terminating = false;
        	
            int n = 0;
            while( !terminating ) 
            {
                // The old control is deactivated and taken off the dialog before its slot gets the
                // new one. Expects at least one control to exist, since index 0 is read first.
                removeAX(n);
                addAX(n);
                
                try {
                	sleep(time);
                }
                catch (Exception eX) 
                { 
                      Common.logException(eX);
                }
                
                n++;
                // Wraps the index: with 3 controls n runs 0,1,2,0. Size is reread each pass, so
                // controls added meanwhile join the cycle.
                if( n == AXControls.size() )
                {
                	n = 0;
                }

            }
        }
        
    }
    
    public ActiveXTestDialog( JDialog xOwner )
    {
        super( xOwner, "ActiveXTestDialog" );
        
        setSize(840,600);
        setResizable(true);
        center();
               
        // One thread instance with a 10 ms pause between replacements; Start runs it.
        thread = new PrimeThread(10);
        
        // No layout manager, so every child is placed by its setBounds call.
        setLayout(null);
        
        AXControls = new Vector<ActiveXControl>();
        
        rand = new Random();
        
        //buttons
        addButton = new JButton("Add");
        addButton.setBounds(10,10,100,20);
        add(addButton);
        addButton.addActionListener( 
        			new ActionListener() 
        				{ 
        					public void actionPerformed(ActionEvent xEvent) 
        					{   
        						addButtonClicked();
        					}                
        				}
        			);

        clearButton = new JButton("Clear");
        clearButton.setBounds(120,10,100,20);
        add(clearButton);
        clearButton.addActionListener( 
        			new ActionListener() 
        			{ 
        				public void actionPerformed(ActionEvent xEvent) 
        				{ 
        					clearButtonClicked();
        				}                
        			}
        			);

        startButton = new JButton("Start");
        startButton.setBounds(230,10,100,20);
        add(startButton);
        startButton.addActionListener( 
        			new ActionListener() 
        			{ 
        				public void actionPerformed(ActionEvent xEvent) 
        				{   
        					thread.start();
        				}                
        			}
        			);

        stopButton = new JButton("Stop");
        stopButton.setBounds(340,10,100,20);
        add(stopButton);
        stopButton.addActionListener( 
        			new ActionListener() 
        			{ 
        				public void actionPerformed(ActionEvent xEvent) 
        				{   
        					thread.terminate();
        				}                
        			}
        			);
        
    }

    
    public static void execute( JDialog xOwner )
    {
        ActiveXTestDialog xInstance = new ActiveXTestDialog( xOwner );
        xInstance.setVisible(true);
    }
        

    private void addButtonClicked()
    {
    	for( int i = 0; i < addCount; i++ )
    	{
    		ActiveXControl AXControl = new ActiveXControl();
    		// Gives x in 10..729 and y in 40..509 for a 100x100 box, keeping it below the button
    		// row at y 10..30; nextInt returning 0 for both gives (10,40).
    		AXControl.setBounds(rand.nextInt(720)+10,rand.nextInt(470)+40,100,100);
	        add(AXControl);
	        
	        try 
	        {
			    // Picks a random entry of componentName; with one entry this is always index 0.
			    AXControl.activateComponent( componentName[rand.nextInt(componentName.length)] );
	            AXControl.getDispatch();
				
	            InvocationProxy proxy = new InvocationProxy() 
		            {
						// Prints the name of each event the control fires and returns null as its
						// result.
						public Variant invoke(String methodName, Variant[] targetParameters) 
						{
							System.out.println("*** Event ***: "+methodName);
							return null;
						} 
		            }; 
		             
		        AXControl.setInvocationProxy(proxy);
 
			} 
            catch (ActiveXControl.ActiveXControlException xE) 
            {
                Common.error(this, xE.getMessage());
			} 
	        
    		// Stored even when activation failed, so Clear and the worker still handle it.
    		AXControls.add(AXControl);
    	}
    }
    
    private void clearButtonClicked()
    {
    	for( int i = 0; i < AXControls.size(); i++ )
    	{
	        try 
	        {
	        	AXControls.get(i).deactivateComponent();
			} 
            catch (ActiveXControl.ActiveXControlException xE) 
            {
                Common.error(this, xE.getMessage());
			} 
	        
	        // The list is cleared only after the loop, so indices stay valid while removing.
	        remove(AXControls.get(i));
    	}
    	
    	AXControls.clear();
    }
    
    public void removeAX( int i )
    {
        try 
        {
        	// A failed deactivate is reported but the control is still removed below.
        	AXControls.get(i).deactivateComponent();
		} 
        catch (ActiveXControl.ActiveXControlException xE) 
        {
            Common.error(this, xE.getMessage());
		} 
	        
        remove(AXControls.get(i));
    }

    public void addAX( int i )
    {
    	ActiveXControl AXControl = new ActiveXControl();
    	AXControl.setBounds(rand.nextInt(720)+10,rand.nextInt(470)+40,100,100);
        add(AXControl);
        
        try 
        {
		    AXControl.activateComponent( componentName[rand.nextInt(componentName.length)] );
		} 
        catch (ActiveXControl.ActiveXControlException xE) 
        {
            Common.error(this, xE.getMessage());
		} 
    		
    	// Unlike the Add path, no invocation proxy is attached here.
    	AXControls.set(i,AXControl);
    }

}
