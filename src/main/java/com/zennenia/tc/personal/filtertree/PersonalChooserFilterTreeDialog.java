/*
 * Lets the user tick personal items in a checkbox filter tree while seeing the photo and details
 * of the highlighted employee, and keeps the ticked set if the user confirms. Highlight changes in
 * the tree call back selectionChanged, which hides or fills the photo and info panels. Keys from
 * the desktop reader are passed to the tree's key search on the Swing thread. OK copies the tree's
 * selection data into selectionData and disposes, while Cancel only disposes, so execute returns
 * true only after OK. The reader subscription made in the constructor is removed by the
 * window-closed listener once the dialog is disposed.
 */
package com.zennenia.tc.personal.filtertree;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.monitoring.templateblocks.EmpPanel;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.personal.PersonalDataFiltered;
import com.zennenia.tc.personal.PersonalSelectionListener;
import com.zennenia.tc.reader.DesktopReadersManager;
import com.dralevel.reader.ReaderError;
import com.dralevel.reader.ReaderSubscriber;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Dialog to select personal(s)
 */
public class PersonalChooserFilterTreeDialog extends TCDialog implements PersonalSelectionListener, ReaderSubscriber
{
	private final PersonalDataFiltered personalDataFiltered;
	private final PersonalFilterTree tree;
	private final PhotoPanel empPhotoPanel;
	private final EmpPanel empPanel;
	private final JButton okButton;
	private final JButton cancelButton;

	/**
	 * True while a queued key search runs. It is read on whatever thread delivers reader keys and
	 * written on the Swing thread, hence volatile.
	 */
	private volatile boolean keyProcessing = false;
	/**
	 * Stays null unless OK was pressed, and execute treats null as cancelled.
	 */
	private PersonalFilterTreeSelectionData selectionData = null;

	public PersonalChooserFilterTreeDialog(JFrame xOwnerFrame, boolean attachSearchPanel)
	{
		super( xOwnerFrame, Common.getStr("PersonalSelectionFrame2.DefaultTitle") );

		setLayout(new GridBagLayout());
		setResizable(true);

		personalDataFiltered = new PersonalDataFiltered();
		tree = new PersonalFilterTree(personalDataFiltered, attachSearchPanel);
		// Registering the dialog here makes every highlight change in the tree refresh the photo
		// and info panels.
		tree.addSelectionListener(this);
		tree.setRootVisible(false);

		// ok & cancel buttons
		okButton = new JButton( Common.getStr("personal.Selector.Ok")  );
		okButton.addActionListener( xEvent -> onOkClick() );

		cancelButton = new JButton( Common.getStr("personal.Selector.Cancel")  );
		cancelButton.addActionListener( xEvent -> onCancelClick() );

		// employee pictures panel
		empPhotoPanel = new PhotoPanel();
		JPanel xPhotoPanelHolder = new JPanel(new BorderLayout());
		xPhotoPanelHolder.add(empPhotoPanel, BorderLayout.CENTER);

		// employee information panel
		empPanel = new EmpPanel();
		JPanel xEmpPanelHolder = new JPanel(new BorderLayout());
		xEmpPanelHolder.add(empPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(okButton, new GridBagConstraints(0, 0, //GridBag components
				1, 1, //GridBag size
				1.0, 0.0, //Weight
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, //how it looks
				new Insets(0, 0, 0, 5), 0, 0)
		);
		buttonPanel.add(cancelButton, new GridBagConstraints(1, 0, //GridBag components
				1, 1, //GridBag size
				1.0, 0.0, //Weight
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, //how it looks
				new Insets(0, 5, 0, 0), 0, 0)
		);

		// overall panel with items
		JPanel empInfoPanel = new JPanel(new GridBagLayout());
		// The vertical weights 0.4 and 0.6 split the spare height between the photo and the info
		// panel at about two to three.
		empInfoPanel.add(xPhotoPanelHolder,	new GridBagConstraints(0, 0, //GridBag components
				1, 1, //GridBag size
				1.0, 0.4, //Weight
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, //how it looks
				new Insets(0, 0, 5, 0), 0, 0)
		);
		empInfoPanel.add(xEmpPanelHolder, new GridBagConstraints(0, 1, //GridBag components
				1, 1, //GridBag size
				1.0, 0.6, //Weight
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, //how it looks
				new Insets(5, 0, 5, 0), 0, 0)
		);
		empInfoPanel.add(buttonPanel, new GridBagConstraints(0, 2, //GridBag components
				1, 1, //GridBag size
				1.0, 0.0, //Weight
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, //how it looks
				new Insets(0, 5, 0, 5), 0, 0)
		);

		// A 1x1 preferred size leaves nearly all width as spare space, so GridBag splits it by the
		// 3.0 to 1.0 weights below instead of by the tree's content width.
		tree.setPreferredSize(new Dimension(1, 1));

		add(tree, new GridBagConstraints(0, 0, //GridBag components
				1, 1, //GridBag size
				3.0, 1.0, //weight
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, //how it looks
				new Insets(5, 5, 5, 0), 0, 0)
		);
		add(empInfoPanel, new GridBagConstraints(1, 0, //GridBag components
				1, 1, //GridBag size
				1.0, 1.0,   //weight
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, //how it looks
				new Insets(5, 5, 5, 5), 0, 0)
		);

		// Nothing is highlighted yet, so this hides both employee panels from the start.
		selectionChanged(null);

		// windowClosed is delivered after dispose(), which both OK and Cancel call, so the reader
		// unsubscribe runs on either exit.
		addWindowListener( new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				closeImpl();
				super.windowClosed(e);
			}
		} );
		DesktopReadersManager.get().addSubscriber(this);

		setSize( new Dimension( 920, 700 ) );
		center();
	}

	/**
	 * The result reflects the user's choice only if setVisible blocks until OK or Cancel disposes
	 * the dialog.
	 */
	public boolean execute()
	{
		setVisible( true );

		return selectionData != null;
	}

	/**
	 * This only seeds the tree's check states. getSelectionData still returns null until OK is
	 * pressed.
	 */
	public void setSelectionData(PersonalFilterTreeSelectionData selectionData)
	{
		tree.setSelectionData(selectionData);
	}

	public PersonalFilterTreeSelectionData getSelectionData()
	{
		return selectionData;
	}

	private void onOkClick()
	{
		// Takes a snapshot of the check states at the moment OK is pressed.
		selectionData = tree.getSelectionData();

		dispose();
	}

	private void onCancelClick()
	{
		dispose();
	}

	// stopping things

	private void closeImpl()
	{
		DesktopReadersManager.get().removeSubscriber( this );
	}

	// PersonalSelectionListener
	@Override
	public void selectionChanged(PersonalDataItem xNewSelection)
	{
		// Both panels are hidden first and shown again only for employee items, so null and
		// non-employee items leave them hidden.
		empPhotoPanel.setVisible( false );
		empPanel.setVisible(false);
		if( xNewSelection != null && xNewSelection.isEmp() )
		{
			empPhotoPanel.setVisible( true );
			empPanel.setVisible(true);

			empPhotoPanel.setEmp( xNewSelection.id, null );
			empPanel.setEmp(xNewSelection.id, null);
		}
	}


	// desktop reader

	@Override
	public void desktopReaderProcessKey(String sKey, String sUid)
	{
		// Drops a key while a search is running. The flag is set only when the queued task starts,
		// so keys that arrive before that are all queued.
		if(keyProcessing)
		{
			return;
		}

		// The search touches Swing components, so it runs on the event thread, and the flag
		// brackets that run.
		SwingUtilities.invokeLater( () -> {
			keyProcessing = true;
			tree.searchForKey(sKey);
			keyProcessing = false;
		});
	}

	@Override
	public void desktopReaderProcessError(ReaderError error)
	{
		SwingUtilities.invokeLater( () ->
		{
			// Errors reach the user only while the dialog is on screen. Errors queued after it
			// closes are dropped.
			if( isShowing() )
			{
				Common.error( this, error.toString() );
			}
		} );
	}
}
