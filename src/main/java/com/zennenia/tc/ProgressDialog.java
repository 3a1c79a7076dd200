/*
 * Base dialog for a long task. A subclass supplies progressProcess, and start runs it on a new
 * thread while the dialog shows a progress bar, a Cancel button and an optional log area. The
 * worker reports through setProgressValue, addLogLine and similar methods, most of which queue
 * their changes onto the event thread. It polls toBeTerminated to learn whether cancelling was
 * requested. When progressProcess ends, by returning or by throwing, the dialog either disposes
 * itself or swaps Cancel for OK so the log can still be read.
 */
package com.zennenia.tc;

import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Formatter;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public abstract class ProgressDialog extends TCDialog {
    private JLabel title;
	private JProgressBar bar;    
    private JButton cancelButton;    
    private JButton okButton;

    private JPanel textPanel;
    private TitledBorder textAreaBorder;
    private JTextArea textArea;

    /**
     * Decides whether Cancel and the close box request cancellation or show cannotCancelMsg
     * instead.
     */
    private boolean canCancel = true;
    private String cannotCancelMsg = Common.getStr("ProgressDialog.DefaultCannotCancelMsg");
    /**
     * Also forced to true by a granted cancel, so a cancelled task closes the dialog when it ends
     * instead of showing OK. setCancelable reads it to choose between disabling and hiding Cancel.
     */
    private boolean closeAfterCompletion = false;
    private int threadPriority = Thread.NORM_PRIORITY;
    /**
     * Volatile because the event thread writes it and the worker thread reads it through
     * toBeTerminated.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Cleared by the worker when progressProcess ends; from then on the close box acts like OK.
     */
    private boolean processRunning = true;
    
    /**
     * A null message keeps the previous one. The button update is queued and reads
     * closeAfterCompletion when it runs: without it, a non-cancelable button stays visible but
     * disabled; with it, the button is hidden.
     */
    public void setCancelable( boolean canCancel, String cannotCancelMsg ) {
        this.canCancel = canCancel;
        if ( cannotCancelMsg != null )
            this.cannotCancelMsg = cannotCancelMsg;

        SwingUtilities.invokeLater(() -> {
            if (! closeAfterCompletion ) {
                cancelButton.setEnabled( canCancel );
            } else {
                cancelButton.setVisible( canCancel );
            }
        });
    }

    public void setCancelButtonText( String value ) {
        SwingUtilities.invokeLater(() -> cancelButton.setText( value ) );
    }

    /**
     * Also resizes the dialog to 526x335 with the log shown or 526x70 without it, then centres it
     * on the owner again.
     */
    public void setTextFieldVisible( boolean value ) {
        SwingUtilities.invokeLater(() -> {
            textPanel.setVisible(value);
            setSize( 526, value? 335 : 70 );
            setLocationRelativeTo( getOwner() );
            validate();
            repaint();
        });
    }
    
    /**
     * Has an effect only on Windows and only when undecorating: the title label stands in for the
     * missing title bar, the height shrinks by 15 pixels and a 1-pixel theme border is drawn.
     * Swing accepts this call only before the dialog is displayable.
     */
    @Override
    public void setUndecorated( boolean undecorated ) {
    	super.setUndecorated( undecorated );
    	if ( Common.getOsType() != OsType.WINDOWS )
    		return;
    	
    	if ( undecorated ) {
	    	SwingUtilities.invokeLater(() -> {
		    	title.setVisible( true );
	    		setSize( getWidth(), getHeight() - 15 );
	    		rootPane.setBorder( new LineBorder( ColorHandler.BorderColor.THEME_DEFAULT.getColor(), 1 ) );
	    	});
    	}
    }

    public void setTextFieldTitle( String value ) {
        SwingUtilities.invokeLater(() -> textAreaBorder.setTitle( value ) );
    }

    public void setCloseAfterCompletion( boolean value ) {
        closeAfterCompletion = value;
    }

    /**
     * Read once in start, so a value set after start has no effect.
     */
    public void setThreadPriority( int value ) {
        threadPriority = value;
    }

    /**
     * A granted cancel only raises flags. progressProcess keeps running until it checks
     * toBeTerminated, and when it returns the dialog disposes itself because closeAfterCompletion
     * is now true.
     */
    private void onCancelTry() {
        if ( canCancel ) {
            closeAfterCompletion = true;
            cancelRequested = true;
        } else {
           Common.error( this, cannotCancelMsg );
        }
    }

    private void onOkTry() {
        dispose();
    }

	/**
	 * Builds a two-column grid. Row 0 holds the title label, hidden unless undecorated on Windows.
	 * Row 1 holds the bar, with Cancel and OK sharing one cell and only one of them visible at a
	 * time. Row 2 holds the log panel across both columns. Window closing is handled by the
	 * listener below, not by Swing.
	 */
	private void initProgressDialog() {
        setResizable( false );
        setSize( new Dimension( 500, 335 ) );
		setLayout( new GridBagLayout() );
		
		title = new JLabel( getTitle() );
		// getFont can be null at this point; the Optional then skips deriving the 12-point font.
		Optional.ofNullable( getFont() ).ifPresent( e-> title.setFont( e.deriveFont(12f) ) );
		title.setVisible( false );
		add( title, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
                new Insets(5, 5, 0, 0), 0, 0) );
		
		bar = new JProgressBar( 0, 100 );
		bar.setStringPainted( true );
        add( bar, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                         new Insets(5, 5, 0, 5), 0, 0) );

        cancelButton = new JButton(Common.getStr("Common.cancel"));
        cancelButton.setPreferredSize( new Dimension(100, 20));
        add( cancelButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                  new Insets(5, 0, 0, 5), 0, 0) );
    	cancelButton.addActionListener((ActionEvent e) -> {
            onCancelTry();
    	} );

        okButton = new JButton( "OK" );
        okButton.setPreferredSize( new Dimension(100, 20));
        add( okButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                              new Insets(5, 0, 0, 5), 0, 0) );
        okButton.setVisible( false );
        okButton.addActionListener((ActionEvent e) -> {
            onOkTry();
        });
                    
        textPanel = new JPanel();
        add( textPanel, new GridBagConstraints( 0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                                                new Insets(5, 5, 5, 5), 0, 0) );
        textPanel.setBorder( textAreaBorder = new TitledBorder( Common.getStr("ProgressDialog.Log.Title") ) );
        textPanel.setLayout( new BorderLayout() );

        textArea = new TextAreaWithContextMenu();
        textArea.setEditable( false );
        textArea.setFont( okButton.getFont() );
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        JScrollPane scrollPane = new JScrollPane( textArea );
        scrollPane.setBorder( null );
        textPanel.add( scrollPane, BorderLayout.CENTER );

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener( new WindowAdapter() {
            @Override
            public void windowClosing( WindowEvent xWindowEvent ) {
                if ( processRunning )
                    onCancelTry();
                else
                    onOkTry();
            }
        } );
		
		// The shared setters set the starting state: 0.00%, cancelable, and the log hidden (which
		// also overrides the 500x335 size above with 526x70); each of them queues its change.
		setProgressValue( 0 );

        setCancelable(true, null);
        setTextFieldVisible(false);
    }	

	public ProgressDialog( JFrame ownerFrame, String title ) {
		super( ownerFrame, title );
		initProgressDialog();
	}

    public ProgressDialog( JDialog xOwnerDialog, String sTitle ) {
        super( xOwnerDialog, sTitle );
        initProgressDialog();
    }

	public ProgressDialog( Window xOwnerDialog, String sTitle ) {
		super( xOwnerDialog, sTitle );
		initProgressDialog();
	}

	/**
	 * Runs on the worker thread, not the event thread. An exception thrown here is logged, and the
	 * dialog is finished in either case.
	 */
	protected abstract void progressProcess();	
	
	public void start() {
		Thread th = new Thread( new Runnable() {
			public void run() {
				try {
					progressProcess();
				} catch ( Exception xE ) {
					Common.logException( xE );
				}

				onProgressProcessExit();
			}} );
		// Taken from setThreadPriority at this moment.
		th.setPriority( threadPriority );

		// This thread blocks here when the dialog is modal. The worker is started on the event
		// thread so that its closing call is queued after the dialog has been shown.
		runOnEventThreadAndWait( () -> {
			th.start();
			setVisibility( true );
		} );
	}

	/**
	 * Centres the dialog and then shows or hides it, waiting until that is done; from another
	 * thread, setVisibility(true) on a modal dialog therefore returns only after the dialog is
	 * hidden.
	 */
	public void setVisibility( final boolean b ) {
		runOnEventThreadAndWait( () -> {
			centerManual();
			setVisible( b );
		} );
	}

	/**
	 * Runs r directly on the event thread, otherwise waits for it there; a failure to run it is
	 * logged and reported as a fatal error.
	 */
	private void runOnEventThreadAndWait( Runnable r ) {
		if ( SwingUtilities.isEventDispatchThread() ) {
			r.run();
		} else {
			try {
				SwingUtilities.invokeAndWait( r );
			} catch ( Exception ex ) {
				Common.logException( ex );
				Common.fatalError( this, ex.toString() );
			}
		}
	}

    /**
     * Called on the worker thread. The flag is cleared at once, while the dispose or the
     * Cancel-to-OK swap is queued for the event thread.
     */
    private void onProgressProcessExit() {
        processRunning = false;

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if ( closeAfterCompletion )
                    dispose();
                else {
                    cancelButton.setVisible( false );
                    okButton.setVisible( true );
                }
            }
        });
    }

    /**
     * The value is clamped to 0..100. The label keeps two decimals in the default locale, and the
     * bar rounds half up to an int. For example, 42.456 gives bar 42 and "42.46%", and -5 gives 0
     * and "0.00%".
     */
    public void setProgressValue( double fValue ) {
    	if (fValue < 0 )	
    			fValue = 0;
    	if ( fValue > 100)
			fValue = 100;
    	final double value = fValue;
    	
    	Formatter xFormatter = new Formatter();
    	final String sVal = xFormatter.format("%3.2f", fValue).toString(); 
    	xFormatter.close();
    
    	SwingUtilities.invokeLater( new Runnable() {
    		public void run() {
    			bar.setValue( (int)(value + 0.5) );
    			bar.setString( sVal + "%" );
    		}
    	} );
    }
    /**
     * Unlike the queued setters, this changes the bar at once on the calling thread. Indeterminate
     * mode also hides the percentage text.
     */
    public void setInfinityBar( boolean b ) {
    	bar.setIndeterminate( b );
    	bar.setStringPainted( ! b );
    }
    
    public boolean isInfinityBar() {
    	return bar.isIndeterminate();
    }
    
    /**
     * True after a granted Cancel or window close, or after requestTermination.
     */
    public boolean toBeTerminated() {
    	return cancelRequested;
    }

    /**
     * Each call replaces the whole text with the old text plus the line and a newline. invokeLater
     * runs tasks in order, so lines appear in the order they were added.
     */
    public void addLogLine( final String line ) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                textArea.setText( textArea.getText() + line + "\n" );
            }
        });
    }

    /**
     * Also writes the line and the current stack trace to the program log, which records where the
     * error was reported.
     */
    public void addErrorLogLine( String line ) {
        addLogLine( line );
        Common.log( line );
        Common.log( Common.getStackTraceForLog() );
    }

    public void clearLog() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                textArea.setText( "" );
            }
        });
    }

    /**
     * Skips the canCancel check and leaves closeAfterCompletion as it is, so unless that was set,
     * the dialog shows OK when the task ends.
     */
    protected void requestTermination() {
    	cancelRequested = true;
    }
}
