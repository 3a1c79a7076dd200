/*
 * Shows a scrollable list of check boxes, one for each monitoring view loaded from the repository
 * that passes an optional filter, so the user can edit which view ids are chosen. The caller's set
 * decides the initial ticks. Toggling a box changes only a working copy, and OK copies that copy
 * back into the caller's set in place, so Cancel or closing the window leaves the set untouched.
 * execute builds the dialog, shows it and returns whether OK was pressed.
 */
package com.zennenia.tc.monitoringV3.dialogs;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.orm.repository.MonViewsRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.monitoringV3.sqlobjects.MonView;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class MonitoringV3ViewSelDialog extends TCDialog {
	private JScrollPane selScrollPane;
	private JPanel selPanel;
	private JPanel bottomPanel;
	private JButton okButton, cancelButton;
	/**
	 * Maps each check box back to its view id for the action listener.
	 */
	private Map<JCheckBox, Integer> checkBoxToIdMap;
	/**
	 * setOrig is the caller's own set object; setEdit is a working copy changed by the check
	 * boxes.
	 */
	private Set<Integer> setOrig, setEdit;
	
	private boolean result;
	
	private MonitoringV3ViewSelDialog(Window owner, Set<Integer> set, Predicate<MonView> filter) {
		super(owner, Common.getStr("MonitoringViewSelDialog.Title"));
		
		setMinimumSize(new Dimension(420, 400));
		setSize(new Dimension(600, 500));
		setResizable(true);
		center();
		
		setLayout(new BorderLayout());
		
		selPanel = new JPanel();
		selPanel.setLayout(new BoxLayout(selPanel, BoxLayout.Y_AXIS));
		selPanel.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
		// BoxLayout stacks the check boxes vertically; on each resize every box is given the panel
		// width minus 10 and a height of 20.
		selPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				for(Component c : selPanel.getComponents()) {
					c.setSize(selPanel.getWidth() - 10, 20);
				}
			}
		});
		
		selScrollPane = new JScrollPane(selPanel);
		add(selScrollPane, BorderLayout.CENTER);
		
		bottomPanel = new JPanel();
		// bottomPanel has a null layout, so the buttons are placed by hand: Cancel 5 pixels from
		// the right edge, OK 10 pixels to the left of Cancel, both 5 pixels from the top.
		bottomPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				cancelButton.setLocation(bottomPanel.getWidth() - 5 - cancelButton.getWidth(), 5);
				okButton.setLocation(cancelButton.getX() - 10 - okButton.getWidth(), 5);
			}
		});
		
		bottomPanel.setPreferredSize(new Dimension(400, 40));
		bottomPanel.setMinimumSize(new Dimension(400, 40));
		bottomPanel.setLayout(null);
		okButton = new JButton(Common.getStr("Common.ok"));
		okButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				onOkButtonClicked();
			}
		});
		okButton.setSize(150, 30);
		bottomPanel.add(okButton);
		
		cancelButton = new JButton(Common.getStr("Common.cancel"));
		cancelButton.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) {
				onCancelButtonClicked();
			}
		});
		cancelButton.setSize(150, 30);
		bottomPanel.add(cancelButton);
		
		add(bottomPanel, BorderLayout.SOUTH);

		setOrig = set;
		setEdit = new HashSet<Integer>(set);		
		
		checkBoxToIdMap = new HashMap<JCheckBox, Integer>();
		
		Common.getOrDefaultSafe(() -> RepositoryProvider.getInstance()
				.getRepository(MonViewsRepository.class).getAll(), Collections.emptyList());
		
		// An empty list is passed as the default, in which case the dialog lists no views.
		List<MonView> views = Common.getOrDefaultSafe(() -> RepositoryProvider.getInstance()
				.getRepository(MonViewsRepository.class).getAll(), Collections.emptyList());
		
		for(MonView view : views) {
			// A null filter accepts every view.
			if(filter != null && !filter.test(view)) {
				continue;
			}
			JCheckBox newCheckBox = new JCheckBox(view.getName());
			newCheckBox.setBackground(ColorHandler.BackgroundColor.THEME_DESKTOP.getColor());
			int id = view.getId();
			// The initial tick comes from the caller's set; ids in that set that match no listed
			// view stay in setEdit and survive OK.
			newCheckBox.setSelected(setOrig.contains(id));
			newCheckBox.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					JCheckBox source = (JCheckBox)e.getSource();
					Integer id = checkBoxToIdMap.get(source);
					if(source.isSelected()) {
						setEdit.add(id);
					} else {
						setEdit.remove(id);
					}
				}
			});
			checkBoxToIdMap.put(newCheckBox, id);
			selPanel.add(newCheckBox);
		}
		
		result = false;
	}
	
	private void onOkButtonClicked() {
		// The set is cleared and refilled rather than replaced, so the caller sees the change
		// through the object it passed.
		setOrig.clear();
		setOrig.addAll(setEdit);
		result = true;
		dispose();
	}
	
	private void onCancelButtonClicked() {
		dispose();
	}
	
	public static boolean execute(JFrame owner, Set<Integer> set, Predicate<MonView> filter) {
		MonitoringV3ViewSelDialog dialog = new MonitoringV3ViewSelDialog(owner, set, filter);
		dialog.setVisible(true);
		// result is read after setVisible returns and is true only if OK ran before then.
		return dialog.result;
	}
	/**
	 * Same as the other overload but with no filter, so every view is listed.
	 */
	public static boolean execute(Window owner, Set<Integer> set) {
		MonitoringV3ViewSelDialog dialog = new MonitoringV3ViewSelDialog(owner, set, null);
		dialog.setVisible(true);
		return dialog.result;
	}
}
