/*
 * Builds a settings tab with three parking rows: a set of department ids, a mask of access points
 * and a single access point number. Each row shows its value in a bordered label next to a chooser
 * button, a reset button and a help button. cfgToPanel loads the values from Globals and
 * Configuration into the fields deps, aps and ap and refreshes the labels. The chooser and reset
 * handlers change those fields, set modified and notify the change listener, and panelToCfg writes
 * the fields back. A row's reset button is enabled exactly when its value is non-empty.
 */
package com.zennenia.tc.param;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.ApChooserFrame;
import com.zennenia.tc.personal.DepsOnlyPersonalFilter;
import com.zennenia.tc.personal.PersonalChooserFrame2;
import com.zennenia.tc.server.ApMask;
import com.zennenia.tc.tools.HelpButton;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ParkingEditTab extends ParamEditTab {
	/**
	 * Tab title, looked up once when the class is initialized.
	 */
	public static String NAME = Common.getStr ("Parking.EditTab.Title");
	
	
	private javax.swing.JLabel depsLabel;
	private javax.swing.JLabel depsValueLabel;
	private javax.swing.JButton depsChooseButton;
	private javax.swing.JButton depsResetButton;
	private HelpButton depsInfoButton;
	
	private javax.swing.JLabel apsLabel;
	private javax.swing.JLabel apsValueLabel;
	private javax.swing.JButton apsChooseButton;
	private javax.swing.JButton apsResetButton;
	private HelpButton apsInfoButton;
	
	private javax.swing.JLabel apLabel;
	private javax.swing.JLabel apValueLabel;
	private javax.swing.JButton apChooseButton;
	private javax.swing.JButton apResetButton;
	private HelpButton apInfoButton;	
	
	/**
	 * Department ids chosen for parking; id 0 is stripped from chooser results, and panelToCfg
	 * stores the ids as a comma list.
	 */
	private Set<Integer> deps = new HashSet<Integer>();
	/**
	 * The same mask instance is kept for the tab's whole life: handlers and cfgToPanel refill it
	 * in place with clear, orWith or parseString and never reassign it.
	 */
	private ApMask aps = new ApMask();
	/**
	 * Single access point number, where 0 means none is set; the chooser only marks it in the mask
	 * when it is positive.
	 */
	private int ap = 0;
	/**
	 * True once a handler changes a value after the last cfgToPanel; returned by isModified.
	 */
	private boolean modified = false;
	
	public ParkingEditTab () {
		super ();		
		// Three rows of five cells (label, value, choose, reset, help) plus a filler row; only the
		// value column has weightx 1, so it takes the spare width.
		this.setLayout (new GridBagLayout ());
		
		depsLabel = new javax.swing.JLabel (Common.getStr ("Parking.EditTab.Deps"));
		add (depsLabel, new GridBagConstraints (
			0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (5, 5, 0, 0), 0, 0));
		
		depsValueLabel = new javax.swing.JLabel (Common.getStr ("Parking.EditTab.Deps.NotSpecified"));
		depsValueLabel.setBorder (BorderFactory.createLineBorder (Color.BLACK));		
		add (depsValueLabel, new GridBagConstraints (
			1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (5, 5, 0, 0), 0, 0));
		
		depsChooseButton = new javax.swing.JButton ("...");
		depsChooseButton.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				PersonalChooserFrame2 frame = new PersonalChooserFrame2 (
						(JDialog)SwingUtilities.getAncestorOfClass (JDialog.class, ParkingEditTab.this));
				
				// Limits the list to departments and preselects the current deps.
				frame.setPrefilter (new DepsOnlyPersonalFilter ());
				frame.setSet (deps);
				frame.execute ();
				Set<Integer> result = frame.getSet ();
				// Id 0 is dropped before comparing, so it never enters deps from the chooser.
				result.remove (0);
				
				// Mutual containsAll tests set equality; e.g. deps {3,5} and result {3} fail the
				// second test, so deps becomes {3}. An unchanged selection leaves modified and the
				// listener untouched.
				if (!deps.containsAll (result) || !result.containsAll (deps)) {
					deps.clear ();
					deps.addAll (result);
					
					// An empty selection falls back to the not-specified text and disables reset,
					// so reset is only enabled while there is something to clear.
					if (deps.isEmpty ()) {
						depsValueLabel.setText (Common.getStr ("Parking.EditTab.Deps.NotSpecified"));
						depsValueLabel.setToolTipText (Common.getStr ("Parking.EditTab.Deps.NotSpecified"));
						depsResetButton.setEnabled (false);
					} else {
						// Lists each department's path joined by comma and space, in the set's
						// iteration order, which a HashSet does not fix.
						StringBuffer sb = new StringBuffer ();
						Iterator<Integer> i = deps.iterator ();
						while (i.hasNext ()) {
							sb.append (Database.getPersonalDataHolder ().getPathForDep (i.next ().intValue ()));
							if (i.hasNext ()) {
								sb.append (", ");
							}
						}
						depsValueLabel.setText (sb.toString ());
						depsValueLabel.setToolTipText (sb.toString ());
						depsResetButton.setEnabled (true);
					}
					modified = true;					
					notifyChangeListener ();
				}				
			}
		});
		// All three size hints are set to 20x20, and with fill NONE GridBag keeps the button
		// square.
		depsChooseButton.setFocusPainted (false);
		depsChooseButton.setMinimumSize (new Dimension (20, 20));
		depsChooseButton.setPreferredSize (new Dimension (20, 20));
		depsChooseButton.setMaximumSize (new Dimension (20, 20));		
		add (depsChooseButton, new GridBagConstraints (
			2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 5, 0, 0), 0, 0));
		
		depsResetButton = new javax.swing.JButton (Common.createImageIcon ("icon-small-0.gif"));
		depsResetButton.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				// Asks for confirmation first; a refusal returns before any state or flag changes.
				if (!Common.askConfirm (
						(JDialog)SwingUtilities.getAncestorOfClass (
								JDialog.class, ParkingEditTab.this), Common.getStr ("Parking.EditTab.Deps.Reset"))) {
					return;
				}
				deps.clear ();
				depsValueLabel.setText (Common.getStr ("Parking.EditTab.Deps.NotSpecified"));
				depsValueLabel.setToolTipText (Common.getStr ("Parking.EditTab.Deps.NotSpecified"));
				depsResetButton.setEnabled (false);
				modified = true;	
				notifyChangeListener ();
			}
		});
		depsResetButton.setFocusPainted (false);
		depsResetButton.setMinimumSize (new Dimension (20, 20));
		depsResetButton.setPreferredSize (new Dimension (20, 20));
		depsResetButton.setMaximumSize (new Dimension (20, 20));
		// Starts disabled because deps starts empty; cfgToPanel enables it when a value is loaded.
		depsResetButton.setEnabled (false);
		add (depsResetButton, new GridBagConstraints (
			3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 5, 0, 0), 0, 0));
		
		depsInfoButton = new HelpButton (Common.getStr ("Parking.EditTab.Deps.Info"));
		depsInfoButton.setFocusPainted (false);
		depsInfoButton.setMinimumSize (new Dimension (20, 20));
		depsInfoButton.setPreferredSize (new Dimension (20, 20));
		depsInfoButton.setMaximumSize (new Dimension (20, 20));
		// Only the last column has a right inset of 5, which leaves a margin at the panel edge.
		add (depsInfoButton, new GridBagConstraints (
			4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 5, 0, 5), 0, 0));
		
		apsLabel = new javax.swing.JLabel (Common.getStr ("Parking.EditTab.Aps"));
		add (apsLabel, new GridBagConstraints (
			0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (5, 5, 0, 0), 0, 0));
		
		apsValueLabel = new javax.swing.JLabel (Common.getStr ("Parking.EditTab.Aps.NotSpecified"));
		apsValueLabel.setBorder (BorderFactory.createLineBorder (Color.BLACK));		
		add (apsValueLabel, new GridBagConstraints (
			1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (5, 5, 0, 0), 0, 0));
		
		apsChooseButton = new javax.swing.JButton ("...");
		apsChooseButton.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				ApChooserFrame frame = new ApChooserFrame ((JDialog)SwingUtilities.getAncestorOfClass (JDialog.class, ParkingEditTab.this));
				// Group selection lets the user pick several access points for the mask.
				frame.setGroupSelection (true);
				
				frame.setApMask (aps);
				
				frame.execute ();
				ApMask result = frame.getApMask ();
				
				// Compares the masks as sets of numbers, using the same mutual containsAll test as
				// for deps.
				if (!aps.toSet ().containsAll (result.toSet ()) || !result.toSet ().containsAll (aps.toSet ())) {
					// Refills the existing mask in place rather than keeping the frame's object,
					// so aps stays the same instance.
					aps.clear ();
					aps.orWith (result);
					if (aps.getCount () == 0) {
						apsValueLabel.setText (Common.getStr ("Parking.EditTab.Aps.NotSpecified"));
						apsValueLabel.setToolTipText (Common.getStr ("Parking.EditTab.Aps.NotSpecified"));
						apsResetButton.setEnabled (false);
					} else {
						// panelToCfg stores this same getApList text, so the label shows the
						// stored form.
						apsValueLabel.setText (Common.getApList (aps, false, false));
						apsValueLabel.setToolTipText (Common.getApList (aps, false, false));
						apsResetButton.setEnabled (true);
					}
					modified = true;
					notifyChangeListener ();
				}
			}
		});
		apsChooseButton.setFocusPainted (false);
		apsChooseButton.setMinimumSize (new Dimension (20, 20));
		apsChooseButton.setPreferredSize (new Dimension (20, 20));
		apsChooseButton.setMaximumSize (new Dimension (20, 20));		
		add (apsChooseButton, new GridBagConstraints (
			2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 5, 0, 0), 0, 0));
		
		apsResetButton = new javax.swing.JButton (Common.createImageIcon ("icon-small-0.gif"));
		apsResetButton.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				if (!Common.askConfirm (
						(JDialog)SwingUtilities.getAncestorOfClass (
								JDialog.class, ParkingEditTab.this), Common.getStr ("Parking.EditTab.Aps.Reset"))) {
					return;
				}
				aps.clear ();
				apsValueLabel.setText (Common.getStr ("Parking.EditTab.Aps.NotSpecified"));
				apsValueLabel.setToolTipText (Common.getStr ("Parking.EditTab.Aps.NotSpecified"));
				apsResetButton.setEnabled (false);
				modified = true;
				notifyChangeListener ();
			}
		});
		apsResetButton.setFocusPainted (false);
		apsResetButton.setMinimumSize (new Dimension (20, 20));
		apsResetButton.setPreferredSize (new Dimension (20, 20));
		apsResetButton.setMaximumSize (new Dimension (20, 20));
		apsResetButton.setEnabled (false);
		add (apsResetButton, new GridBagConstraints (
			3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 5, 0, 0), 0, 0));
		
		apsInfoButton = new HelpButton (Common.getStr ("Parking.EditTab.Aps.Info"));
		apsInfoButton.setFocusPainted (false);
		apsInfoButton.setMinimumSize (new Dimension (20, 20));
		apsInfoButton.setPreferredSize (new Dimension (20, 20));
		apsInfoButton.setMaximumSize (new Dimension (20, 20));
		add (apsInfoButton, new GridBagConstraints (
			4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 5, 0, 5), 0, 0));
		
		
		apLabel = new javax.swing.JLabel (Common.getStr ("Parking.EditTab.Ap"));
		add (apLabel, new GridBagConstraints (
			0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (5, 5, 0, 0), 0, 0));
		
		apValueLabel = new javax.swing.JLabel (Common.getStr ("Parking.EditTab.Ap.NotSpecified"));
		apValueLabel.setBorder (BorderFactory.createLineBorder (Color.BLACK));		
		add (apValueLabel, new GridBagConstraints (
			1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets (5, 5, 0, 0), 0, 0));
		
		apChooseButton = new javax.swing.JButton ("...");
		apChooseButton.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				// A mask holding just the current ap, or an empty mask when ap is 0, preselects it
				// in the chooser.
				ApMask mask = new ApMask ();
				if (ap > 0) {
					mask.set (ap);
				}
				ApChooserFrame frame = new ApChooserFrame ((JDialog)SwingUtilities.getAncestorOfClass (JDialog.class, ParkingEditTab.this));
				// Single selection, so the result holds the one chosen point or nothing.
				frame.setGroupSelection (false);
				frame.setApMask (mask);
				
				frame.execute ();
				ApMask result = frame.getApMask ();
				
				// Compared with the one-point mask built above; e.g. ap 0 and a chosen point 7
				// give {} against {7}, so ap becomes 7.
				if (!mask.toSet ().containsAll (result.toSet ()) || !result.toSet ().containsAll (mask.toSet ())) {					
					if (result.getCount () == 0) {
						ap = 0;
						apValueLabel.setText (Common.getStr ("Parking.EditTab.Ap.NotSpecified"));
						apValueLabel.setToolTipText (Common.getStr ("Parking.EditTab.Ap.NotSpecified"));
						apResetButton.setEnabled (false);
					} else {
						// Takes the first entry of the result as the access point.
						ap = result.toIntArray ()[0];
						apValueLabel.setText (Integer.toString (ap));
						apValueLabel.setToolTipText (Integer.toString (ap));
						apResetButton.setEnabled (true);
					}
					modified = true;
					notifyChangeListener ();
				}
			}
		});
		apChooseButton.setFocusPainted (false);
		apChooseButton.setMinimumSize (new Dimension (20, 20));
		apChooseButton.setPreferredSize (new Dimension (20, 20));
		apChooseButton.setMaximumSize (new Dimension (20, 20));		
		add (apChooseButton, new GridBagConstraints (
			2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 5, 0, 0), 0, 0));
		
		apResetButton = new javax.swing.JButton (Common.createImageIcon ("icon-small-0.gif"));
		apResetButton.addActionListener (new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				if (!Common.askConfirm (
						(JDialog)SwingUtilities.getAncestorOfClass (
								JDialog.class, ParkingEditTab.this), Common.getStr ("Parking.EditTab.Ap.Reset"))) {
					return;
				}
				
				ap = 0;
				apValueLabel.setText (Common.getStr ("Parking.EditTab.Ap.NotSpecified"));
				apValueLabel.setToolTipText (Common.getStr ("Parking.EditTab.Ap.NotSpecified"));
				apResetButton.setEnabled (false);
				
				modified = true;
				notifyChangeListener ();
			}
		});
		apResetButton.setFocusPainted (false);
		apResetButton.setMinimumSize (new Dimension (20, 20));
		apResetButton.setPreferredSize (new Dimension (20, 20));
		apResetButton.setMaximumSize (new Dimension (20, 20));
		apResetButton.setEnabled (false);
		add (apResetButton, new GridBagConstraints (
			3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 5, 0, 0), 0, 0));
		
		apInfoButton = new HelpButton (Common.getStr ("Parking.EditTab.Ap.Info"));
		apInfoButton.setFocusPainted (false);
		apInfoButton.setMinimumSize (new Dimension (20, 20));
		apInfoButton.setPreferredSize (new Dimension (20, 20));
		apInfoButton.setMaximumSize (new Dimension (20, 20));
		add (apInfoButton, new GridBagConstraints (
			4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets (5, 5, 0, 5), 0, 0));
		
		// An empty filler panel in row 3 spans all five columns; its weighty of 1 absorbs extra
		// height and keeps the rows at the top.
		add (new JPanel (), new GridBagConstraints (
			0, 3, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets (0, 0, 0, 0), 0, 0));
	}
	
	
	/**
	 * Every value comes from a chooser, so there is nothing to check and the tab always passes.
	 */
	public boolean validateTab () {
		return true;
	}
	
	public void cfgToPanel () {
		// Clears first so that ids from an earlier load do not survive.
		deps.clear ();
		String list = Globals.get ().getString ("PARKING_DEPS");
		// An empty stored string means no departments; otherwise the string is split on commas.
		if (list.isEmpty ()) {
			depsValueLabel.setText (Common.getStr ("Parking.EditTab.Deps.NotSpecified"));
			depsValueLabel.setToolTipText (Common.getStr ("Parking.EditTab.Deps.NotSpecified"));
			depsResetButton.setEnabled (false);
		} else {
			String[] ids = list.split (",");
			for (String s : ids) {
				try {
					// Entries that fail to parse are skipped silently, including those with spaces
					// around them, so "4,x, 12" loads as {4}.
					deps.add (Integer.parseInt (s));
				} catch (NumberFormatException e) {}
			}
			
			StringBuffer sb = new StringBuffer ();
			Iterator<Integer> i = deps.iterator ();
			while (i.hasNext ()) {
				sb.append (Database.getPersonalDataHolder ().getPathForDep (i.next ().intValue ()));
				if (i.hasNext ()) {
					sb.append (", ");
				}
			}
			depsValueLabel.setText (sb.toString ());
			depsValueLabel.setToolTipText (sb.toString ());
			depsResetButton.setEnabled (true);
		}
		
		aps.clear ();
		list = Globals.get ().getString ("PARKING_APS");
		if (list.isEmpty ()) {
			apsValueLabel.setText (Common.getStr ("Parking.EditTab.Aps.NotSpecified"));
			apsValueLabel.setToolTipText (Common.getStr ("Parking.EditTab.Aps.NotSpecified"));
			apsResetButton.setEnabled (false);
		} else {
			// parseString reads back the text that panelToCfg writes with getApList.
			aps.parseString (list);
			apsValueLabel.setText (Common.getApList (aps, false, false));
			apsValueLabel.setToolTipText (Common.getApList (aps, false, false));
			apsResetButton.setEnabled (true);
		}
		
		// The single access point comes from Configuration, not Globals; a value of 0 is shown as
		// not specified.
		ap = Configuration.get ().getValueInt ("Parking.Ap");
		if (ap == 0) {
			apValueLabel.setText (Common.getStr ("Parking.EditTab.Ap.NotSpecified"));
			apValueLabel.setToolTipText (Common.getStr ("Parking.EditTab.Ap.NotSpecified"));
			apResetButton.setEnabled (false);			
		} else {
			apValueLabel.setText (Integer.toString (ap));
			apValueLabel.setToolTipText (Integer.toString (ap));
			apResetButton.setEnabled (true);
		}
		
		// Loading is not an edit, so the flag is cleared after all three values are set.
		modified = false;
	}
	
	public void panelToCfg () {
		// Joins the ids with a bare comma, e.g. {4,12} gives "4,12"; an empty set gives "", which
		// cfgToPanel reads as no departments.
		StringBuffer sb = new StringBuffer ();
		Iterator<Integer> it = deps.iterator ();
		while (it.hasNext ()) {
			sb.append (it.next ().toString ());
			if (it.hasNext ()) {
				sb.append (",");
			}
		}
		Globals.get ().setString ("PARKING_DEPS", sb.toString ());
		
		// An empty mask is stored as "", so cfgToPanel takes the not-specified branch instead of
		// parsing.
		if (aps.getCount () == 0) {
			Globals.get ().setString ("PARKING_APS", "");
		} else {
			Globals.get ().setString ("PARKING_APS", Common.getApList (aps, false, false));
		}
		
		// Written even when 0, which cfgToPanel reads back as not specified.
		Configuration.get ().setValueInt ("Parking.Ap", ap);
	}
	
	public boolean isModified () {
		return modified;
	}
	
}
