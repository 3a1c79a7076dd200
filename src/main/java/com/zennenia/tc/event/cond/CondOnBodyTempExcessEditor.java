/*
 * Swing panel that edits a CondOnBodyTempExcess. A direction editor and a level combo box each
 * write their change into the bound condition, then call notifyListeners. setData copies the
 * condition's direction and level fields into both controls. Directions sit one bit higher in the
 * direction editor than in the condition.
 */
package com.zennenia.tc.event.cond;

import com.zennenia.tc.Common;
import com.zennenia.tc.event.EditorListener;
import com.zennenia.tc.event.condhelpers.DirSetEditor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class CondOnBodyTempExcessEditor
		extends CondEditor<CondOnBodyTempExcess>
{
	private final DirSetEditor dirSetEditor = new DirSetEditor();
	private final JComboBox<Level> levelEditor;

	public CondOnBodyTempExcessEditor()
	{
		dirSetEditor.setAllowX(false);
		dirSetEditor.setLocation(0, 50);
		add(dirSetEditor);
		JLabel levelLabel =
				new JLabel(Common.getStr("CondEditor.OnBodyTempExcess.Level"));
		levelLabel.setBounds(0, 75, 400, 20);
		add(levelLabel);
		levelEditor = new JComboBox<Level>();
		levelEditor.addItem(Level.ALL);
		levelEditor.addItem(Level.ALARM);
		levelEditor.addItem(Level.PREALARM);
		levelEditor.setBounds(0, 100, 400, 20);
		add(levelEditor);
		addAllListeners();
		setSize(430, 125);
	}

	@Override
	public void setData(Object xData)
	{
		super.setData(xData);
		// Shift left by one into the editor's bit layout; for example, directions 3 shows as 6.
		dirSetEditor.setValue(m_xData.getDirections() << 1);
		// A stored level outside 1-3, such as 0 after a failed parse, is shown as ALL.
		levelEditor.setSelectedItem(Level.fromInt(m_xData.getLevels()));
	}

	@Override
	public void removeAllListeners()
	{
		levelEditor.removeItemListener(levelEditorListener);
		dirSetEditor.removeListener(dirSetEditorListener);
		super.removeAllListeners();
	}

	@Override
	public void addAllListeners()
	{
		super.addAllListeners();
		dirSetEditor.addListener(dirSetEditorListener);
		levelEditor.addItemListener(levelEditorListener);
	}

	/**
	 * Instance field initializers run before the constructor body, so this listener already exists
	 * when the constructor calls addAllListeners.
	 */
	private final EditorListener dirSetEditorListener = () ->
	{
		// Shift right by one to undo the shift in setData; bit 0 of the editor value is dropped.
		m_xData.setDirections(dirSetEditor.getValue() >> 1);
		notifyListeners();
	};

	private final ItemListener levelEditorListener = (e) -> {
		// Item listeners also fire on deselection, so only the SELECTED event writes, and a change
		// of selection writes once.
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			m_xData.setLevels(((Level)e.getItem()).toInt());
			notifyListeners();
		}
	};

	private enum Level
	{
		/**
		 * The codes 3, 2 and 1 are the raw values of the two-bit level field, and ALL is the one
		 * with both bits set.
		 */
		ALL
		{
			@Override
			public int toInt() { return 3; }
		},
		ALARM
		{
			@Override
			public int toInt() { return 2; }
		},
		PREALARM
		{
			@Override
			public int toInt() { return 1; }
		};

		public static Level fromInt(int i)
		{
			for (Level l : values())
				if (i == l.toInt())
					return l;
			return ALL;
		}
		public abstract int toInt();
		@Override
		public String toString()
		{
			return Common.getStr("CondEditor.OnBodyTempExcess.Level." + name());
		}
	}
}
