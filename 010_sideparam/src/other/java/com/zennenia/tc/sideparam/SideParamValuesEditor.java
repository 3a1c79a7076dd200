/*
 * Swing panel that edits the side parameter values of one record, with one label and editor row
 * per parameter type of the chosen table. load(objId) builds a Control for each type in
 * getParamsInOrder order, fills the editors from the database, and then lays out the rows;
 * save(objId) writes each editor's value back, matching controls to types by position. A null
 * value puts an editor into an undecided state whose getValue is null again, so save leaves that
 * parameter untouched. Every Control reports edits to one shared listener, which fans out to the
 * registered ChangeListeners, and the layout setters rebuild the grid right away.
 */
package com.zennenia.tc.sideparam;

import com.zennenia.tc.Common;
import com.zennenia.tc.FlexibleTextField;
import com.zennenia.tc.JTristateCheckBox;
import com.zennenia.tc.JTristateCheckBoxStateListener;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.param.personalparam.DepChooser;
import com.zennenia.tc.param.personalparam.EmpChooser;
import com.zennenia.tc.param.personalparam.FlexFieldWithCheckBox;
import com.zennenia.tc.tools.FlexDateChooser;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

public class SideParamValuesEditor extends JPanel {
	/**
	 * Selects which parameter types are listed and which table their values are read from and
	 * stored to.
	 */
	private final SideParamType.TableId tableId;
	private final JPanel content;
	/**
	 * Holds one Control per parameter type; position i matches order index i, which save relies on
	 * when it looks types up again.
	 */
	private final List<Control> controls;
	/**
	 * Guarded by synchronizing on the list itself in the add, remove and notify methods.
	 */
	private final List<ChangeListener> listeners;
	
	/**
	 * Supplies the horizontal text alignment that layoutLabel applies to every label.
	 */
	public enum LabelsAlignment {
		LEFT {
			@Override public int getAlignment() { return SwingConstants.LEFT; }
			@Override public int getAnchor() { return GridBagConstraints.WEST; }
	    },
		RIGHT {
			@Override public int getAlignment() { return SwingConstants.RIGHT; }
			@Override public int getAnchor() { return GridBagConstraints.EAST; }
	    };

		protected abstract int getAlignment();
		protected abstract int getAnchor();
	};

	private LabelsAlignment labelsAlignment = LabelsAlignment.LEFT;
	private int gap = 5;
	/**
	 * A value of zero or less lets labels fill column 0. A positive value fixes each label at that
	 * width and 20 pixels high.
	 */
	private int labelsWidth = -1;
	private int editorsWidth = -1;
	private boolean editable = true;
	
	public SideParamValuesEditor(SideParamType.TableId id) {
		super(new BorderLayout());
		tableId = id;
		content = new JPanel(new GridBagLayout());
		controls = new LinkedList<>();
		listeners = new LinkedList<>();
		final JScrollPane scroll = new JScrollPane(content);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		add(scroll);
	}

	public void addChangeListener(final ChangeListener listener) {
		synchronized(listeners) {
			listeners.add(listener);
		}
	}
	
	public void removeChangeListener(final ChangeListener listener) {
		synchronized(listeners) {
			listeners.remove(listener);
		}
	}

	public void setLabelsAlignment(final LabelsAlignment alignment) {
		if (alignment == null) throw new IllegalArgumentException();
		this.labelsAlignment = alignment;
		updateLayout();
	}

	public void setGap(final int gap) {
		this.gap = gap;
		updateLayout();
	}

	public void setLabelsWidth(final int width) {
		this.labelsWidth = width;
		updateLayout();
	}

	public void setEditorsWidth(final int width) {
		this.editorsWidth = width;
		updateLayout();
	}

	/**
	 * Controls whose type is read-only ignore this, so they stay disabled even when the panel
	 * becomes editable.
	 */
	public void setEditable(final boolean editable) {
		if (this.editable == editable) return;
		this.editable = editable;
		for (final Control control: controls) {
			control.setEditable(editable);
		}
	}

	/**
	 * Height is the sum of the editors' preferred heights plus 5 between rows, matching the top
	 * insets set in the layout. For example, three 20-pixel editors give 20+5+20+5+20 = 70. The
	 * width comes from the superclass, and the superclass size is used until the panel has a
	 * parent.
	 */
	@Override public Dimension getPreferredSize() {
		final Container c = getParent();
		if (c == null) return super.getPreferredSize();
		int h = 0;
		final Iterator<Control> i = controls.iterator();
		while(i.hasNext()) {
			h += i.next().getEditor().getPreferredSize().height;
			if (i.hasNext()) h += 5;
		}
		
		return new Dimension(super.getPreferredSize().width, h);
	}

	/**
	 * Controls are rebuilt from scratch on every call. Their listener is attached before any value
	 * is set, but Control.setValue suppresses notifications, so loading fires no change events.
	 */
	public void load(int objId) {
		controls.clear();
		final ArrayList<SideParamType> types = SideParamTypesHolder.get().getParamsInOrder(tableId);
		for (final SideParamType type: types) {
			final Control control = new Control(type);
			control.setChangeListener(listener);
			controls.add(control);
		}

		// A positive objId reads every value through one pooled connection. The counter walks
		// controls in the same order as the types list, so each value lands in its own row.
		if (objId > 0) {
			SqlConnection conn = null;
			try {
				conn = SqlPool.alloc();
				int i = 0;
				for (final SideParamType type: types) {
					controls.get(i++).setValue(SideParamTypesHolder.get().getSideparamValue(conn, tableId, objId, type.getParamIdx()));
				}
			}
			catch (SQLException ex) {
				Common.logException(ex);
				Common.error(this, Common.getStr("Common.errorAccessingDb"));
				// On a database error no controls are kept, so the panel shows nothing and save()
				// writes no values.
				controls.clear();
				updateLayout();
				return;
			}
			finally {
				// Runs on success, on a database error and on the early return alike, so the
				// connection always goes back to the pool.
				SqlPool.release(conn);
				conn = null;
			}
		}
		else {
			// With no record to read, every editor starts undecided, and save skips whatever the
			// user leaves untouched.
			for (final Control control: controls) {
				control.setValue(null);
			}
		}

		// Until this runs, content still holds the previous rows' components.
		updateLayout();
	}

	/**
	 * Does nothing for an objId below 1. The type for row i is fetched by order index rather than
	 * from the list used in load, so both lookups must yield the same order. Read-only types and
	 * null (undecided) values are skipped, while an empty string is stored as a value.
	 */
	public void save(int objId) {
		if (objId < 1) return;
		SqlConnection conn = null;
		try {
			conn = SqlPool.alloc();
			for (int i = 0; i < controls.size(); ++i) {
				final SideParamType type = SideParamTypesHolder.get().getParamByOrderIdx(tableId, i);
				if (type == null) {
					Common.log(getClass().getName() + ". save(). order_idx=" + i + ". type is null");
					continue;
				}
				// With MISC_SP_ISSUETIME set, the personal issue time parameter is not stored from here
				if (Globals.get().getInt("MISC_SP_ISSUETIME") == 1 && type.getName().equals(Common.getStr("PersonalParamEditTab.Misc.IssueTime")) && tableId == SideParamType.TableId.PERSONAL) {
					Common.log(getClass().getName() + ". save(). order_idx=" + i + ". MISC_SP_ISSUETIME magic");
					continue;
				}
				if (type.isReadOnly()) continue;
				
				final String value = controls.get(i).getValue();
				if (value == null) continue;
				SideParamTypesHolder.get().storeSideparamValue(conn, tableId, objId, type.getParamIdx(), value);
			}
		}
		catch (SQLException ex) {
			Common.logException(ex);
			Common.error(this, Common.getStr("Common.errorAccessingDb"));
			return;
		}
		catch (ClassCastException ex) {
			Common.logException(ex);
			return;
		}
		finally {
			SqlPool.release(conn);
			conn = null;
		}
	}

	/**
	 * Checks only editors whose class is exactly TimeEditor and stops at the first invalid one.
	 * All other editors always count as valid.
	 */
	public boolean validateEditor() {
		for (final Control control: controls) {
			if (control.editor.getClass() == TimeEditor.class) {
				if (!((TimeEditor)control.editor).validateValue()) return false;
			}
		}
		return true;
	}

	/**
	 * Reapplies the panel's editable flag to each control, so newly loaded controls follow the
	 * current setting.
	 */
	private void updateLayout() {
		content.removeAll();
		for (int i = 0; i < controls.size(); ++i) {
			final Control control = controls.get(i);
			control.setEditable(editable);
			layoutLabel(control.getLabel(), i);
			layoutEditor(control.getEditor(), i);
		}
	}

	/**
	 * Label for row y in column 0. Rows after the first get a 5-pixel top inset, the same gap that
	 * getPreferredSize adds.
	 */
	private void layoutLabel(final JLabel label, final int y) {
		label.setHorizontalAlignment(labelsAlignment.getAlignment());
		label.setPreferredSize(labelsWidth > 0 ? new Dimension(labelsWidth, 20) : null);
		content.add(
				label,
				new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, labelsWidth > 0 ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL, new Insets(y > 0 ? 5 : 0, 0, 0, 0), 0, 0));
	}

	/**
	 * Editor in column 1 with weightx 1, so it takes any extra width. The gap field sets its left
	 * inset from the label.
	 */
	private void layoutEditor(final JComponent editor, final int y) {
		editor.setPreferredSize(editorsWidth > 0 ? new Dimension(editorsWidth, 20) : null);
		content.add(
				editor,
				new GridBagConstraints(1, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, editorsWidth > 0 ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL, new Insets(y > 0 ? 5 : 0, gap, 0, 0), 0, 0));
	}

	/**
	 * One instance is shared by every control, so any edit in any row reaches all registered
	 * listeners.
	 */
	private final ChangeListener listener = new ChangeListener() {
		@Override
		public void stateChanged(ChangeEvent e) {
			notifyListeners();
		}
	};
	
	/**
	 * Passes a null event, so registered listeners can't read a source from it.
	 */
	private void notifyListeners() {
		synchronized(listeners) {
			for (final ChangeListener listener: listeners) {
				listener.stateChanged(null);
			}
		}
	}

	/**
	 * Implements all four listener kinds so each editor can register the control with the event
	 * type it fires.
	 */
	private static class Control implements DocumentListener, JTristateCheckBoxStateListener, ItemListener, ChangeListener {
		private final JLabel label;
		private final Editor editor;
		private ChangeListener listener;
		/**
		 * Starts false, so events before the first setValue are swallowed too; setValue sets it to
		 * true when it finishes.
		 */
		private boolean notifyListener;
		private boolean readonly;
		
		public Control(final SideParamType type) {
			this.label = new JLabel(type.getName() + ":");
			
			// Picks the editor from the parameter's type. An unknown type throws
			// IllegalArgumentException, which escapes load.
			final com.zennenia.tc.sideparam.SideParamType.Type t = type.getType();
			if (t == SideParamType.Type.STRING) this.editor = new StringEditor(this);
			else if (t == SideParamType.Type.BOOL) this.editor = new BoolEditor(this);
			else if (t == SideParamType.Type.ENUM) this.editor = new EnumEditor(this, type.getParams());
			else if (t == SideParamType.Type.TIME_HHMM) this.editor = new TimeEditor(this);
			else if (t == SideParamType.Type.DATE) this.editor = new DateEditor(this);
			else if (t == SideParamType.Type.DATETIME) this.editor = new DateTimeEditor(this);
			else if (t == SideParamType.Type.REF_TO_DEP) this.editor = new DepRefEditor(this);
			else if (t == SideParamType.Type.REF_TO_EMP) this.editor = new EmpRefEditor(this);
			else throw new IllegalArgumentException();

			this.readonly = type.isReadOnly();
			// Read-only editors are disabled here once. The readonly flag then keeps setEditable
			// from enabling them later.
			this.editor.setEditable(!readonly);
		}
		
		public void setChangeListener(final ChangeListener listener) {
			this.listener = listener;
		}
		
		public JLabel getLabel() {
			return label;
		}
		
		public JComponent getEditor() {
			return (JComponent)editor;
		}

		/**
		 * Any event the editor fires synchronously while taking the value is dropped, so
		 * programmatic changes don't count as user edits.
		 */
		public void setValue(final String value) {
			this.notifyListener = false;
			editor.setValue(value);
			this.notifyListener = true;
		}
		
		public String getValue() {
			return editor.getValue();
		}
		
		public void setEditable(final boolean editable) {
			if (readonly) return;
			editor.setEditable(editable);
		}

		private void notifyListener() {
			if (!notifyListener) {
				return;
			}
			if (listener == null) {
				return;
			}
			listener.stateChanged(null);
		}
		
		@Override
		public void removeUpdate(DocumentEvent e) {
			notifyListener();
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			notifyListener();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
		}

		@Override
		public void onStateChanged(JTristateCheckBox.State eNewState) {
			notifyListener();
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			notifyListener();
		}

		@Override
		public void itemStateChanged(ItemEvent e) {
			notifyListener();
		}
	}

	/**
	 * mult remembers that the last value set was null. An empty or blank field then returns null,
	 * so the stored value stays unchanged. For example, after setValue(null), a field holding only
	 * spaces trims to "" and returns null, while after setValue("") the same field returns "".
	 */
	private static class StringEditor extends JTextField implements Editor {
		private boolean mult = false;
		
		public StringEditor(final DocumentListener listener) {
			getDocument().addDocumentListener(listener);
		}
		
		@Override
		public void setValue(String value) {
			setText(value != null ? value : "");
			mult = value == null;
		}

		@Override
		public void setEditable(boolean editable) {
			super.setEditable(editable);
		}

		@Override
		public boolean validateContent() {
			return true;
		}
		
		@Override
		public String getValue() {
			final String value = getText().trim();
			if (value.isEmpty() && mult) return null;
			return value;
		}
	}
	
	/**
	 * "1" selects the box and any other non-null string clears it. The third state is enabled only
	 * for a null value, and getValue maps it back to null.
	 */
	private static class BoolEditor extends JTristateCheckBox implements Editor {
		public BoolEditor(final JTristateCheckBoxStateListener listener) {
			addStateListener(listener);
		}
		
		@Override
		public void setValue(String value) {
			if (value == null) {
				setThirdStateEnabled(true);
				setThirdState();
			}
			else {
				setThirdStateEnabled(false);
				setSelected("1".equals(value));
			}
		}

		@Override
		public void setEditable(boolean editable) {
			setEnabled(editable);
		}

		@Override
		public boolean validateContent() {
			return true;
		}

		@Override
		public String getValue() {
			if (isThirdState()) return null;
			return isSelected() ? "1" : "0";
		}
	}
	
	/**
	 * A null value inserts a blank item at the top and selects it, and getValue returns null while
	 * that blank is selected. Because the combo box is not editable, a value that is not among the
	 * items leaves the current selection unchanged.
	 */
	private static class EnumEditor extends JComboBox<String> implements Editor {
		public EnumEditor(final ItemListener listener, final List<String> items) {
			super(new Vector<String>(items));
			super.setEditable(false);
			addItemListener(listener);
		}
		
		@Override
		public void setValue(String value) {
			if (value == null) {
				insertItemAt("", 0);
				setSelectedItem("");
			}
			else {
				setSelectedItem(value);
			}
		}

		@Override
		public void setEditable(boolean editable) {
			setEnabled(editable);
		}

		@Override
		public boolean validateContent() {
			return true;
		}
		
		@Override
		public String getValue() {
			final String value = (String)getSelectedItem();
			if (value.isEmpty()) return null;
			return value;
		}
	}
	
	/**
	 * A null value calls setMult. Otherwise the text is set as given, and getValue returns the
	 * text unchanged, so only validateEditor checks its format.
	 */
	private static class TimeEditor extends FlexFieldWithCheckBox implements Editor {
		public TimeEditor(final ChangeListener listener) {
			this.addChangeListener(listener);
		}

		@Override
		public void setValue(String value) {
			if (value == null) {
				setMult();
			}
			else {
				setText(value);
			}
		}

		@Override
		public void setEditable(boolean editable) {
			super.setEditable(editable);
		}

		@Override
		public boolean validateContent() {
			return validateValue();
		}

		@Override
		public String getValue() {
			return getText();
		}
	}

	/**
	 * The tristate checkbox encodes three results: DONT_CARE returns null (skip), NOT_SELECTED
	 * returns "" (store empty), and SELECTED returns the chooser's formatted date. The chooser is
	 * visible only in the SELECTED state.
	 */
	private static class DateEditor extends JPanel implements Editor {
		private final JTristateCheckBox checkbox;
		private final FlexDateChooser chooser;
		
		public DateEditor(final ChangeListener listener) {
			super(new GridBagLayout());
			
			this.checkbox = new JTristateCheckBox();
			this.chooser = new FlexDateChooser();
			// Shows or hides the chooser to match the new state, then reports the change.
			checkbox.addStateListener(state -> {
				chooser.setVisible(state == JTristateCheckBox.State.SELECTED);
				listener.stateChanged(null);
			});
			chooser.addChangeListener(listener);

			chooser.setPreferredSize(new Dimension(90, 20));
			chooser.setMinimumSize(new Dimension(90, 20));
			chooser.setMaximumSize(new Dimension(90, 20));
			
			add(checkbox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			add(chooser, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			// The filler panel takes all the extra width, which keeps the checkbox and chooser
			// packed at the left.
			add(new JPanel(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}

		@Override
		public void setEditable(boolean editable) {
			checkbox.setEnabled(editable);
			chooser.setEditable(editable);
		}

		@Override
		public void setValue(String value) {
			// A non-null string that strToDateNoTime2 can't turn into a date gives NOT_SELECTED.
			// The chooser still gets today's date, so ticking the box starts from today.
			final Date d = value == null ? null : Common.strToDateNoTime2(value);
			final JTristateCheckBox.State s = value == null ? JTristateCheckBox.State.DONT_CARE : d == null ? JTristateCheckBox.State.NOT_SELECTED : JTristateCheckBox.State.SELECTED;
			// The third state is allowed only for a null value. Once a record's value is loaded,
			// the user can only tick or untick.
			checkbox.setThirdStateEnabled(value == null);
			checkbox.setState(s);
			chooser.setDate(d == null ? new Date() : d);
			chooser.setVisible(s == JTristateCheckBox.State.SELECTED);
		}

		@Override
		public boolean validateContent() {
			return true;
		}

		@Override
		public String getValue() {
			final JTristateCheckBox.State s = checkbox.getState();
			if (s == JTristateCheckBox.State.DONT_CARE) {
				return null;
			}
			if (s == JTristateCheckBox.State.NOT_SELECTED) {
				return "";
			}
			if (s == JTristateCheckBox.State.SELECTED) {
				return Common.formatDate(chooser.getDate());
			}
			// Reached only if the checkbox reports a state other than the three handled above.
			throw new IllegalStateException();
		}
	}

	private static class DateTimeEditor extends JPanel implements Editor {
		private final JTristateCheckBox checkbox;
		private final FlexDateChooser chooser;
		private final FlexibleTextField field;

		/**
		 * One static formatter is shared by every instance: a ##:##:## mask with '0' as the
		 * placeholder. A ParseException from setMask goes to Common.fatalError.
		 */
		private static final MaskFormatter formatter = new MaskFormatter();
		static {
			try {
				formatter.setMask("##:##:##");
				formatter.setPlaceholderCharacter('0');
			}
			catch (ParseException ex) {
				Common.fatalError(MainWindow.get(), ex.toString());
			}
		}

		public DateTimeEditor(final ChangeListener listener) {
			super(new GridBagLayout());
			
			this.checkbox = new JTristateCheckBox();
			this.chooser = new FlexDateChooser();
			this.field = new FlexibleTextField(formatter);
			
			checkbox.addStateListener(state -> {
				chooser.setVisible(state == JTristateCheckBox.State.SELECTED);
				field.setVisible(state == JTristateCheckBox.State.SELECTED);
				listener.stateChanged(null);
			});
			chooser.addChangeListener(listener);
			// Edits in the time field notify the listener directly, the same as date changes.
			field.addListener(() -> listener.stateChanged(null));
			field.setCycleSelectionMode(true);
			field.setGainedFocusSelectionMode(true);

			chooser.setPreferredSize(new Dimension(90, 20));
			chooser.setMinimumSize(new Dimension(90, 20));
			chooser.setMaximumSize(new Dimension(90, 20));
			
			field.setPreferredSize(new Dimension(60, 20));
			field.setMinimumSize(new Dimension(60, 20));
			field.setMaximumSize(new Dimension(60, 20));

			add(checkbox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			add(chooser, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			add(field, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			add(new JPanel(), new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}

		@Override
		public void setEditable(boolean editable) {
			checkbox.setEnabled(editable);
			chooser.setEditable(editable);
			field.setEditable(editable);
		}

		@Override
		public void setValue(String value) {
			// Same state rules as DateEditor. The time field shows "00:00:00" when there is no
			// parsed date, and it is shown or hidden together with the chooser.
			final Date d = value == null ? null : Common.parseDateTime(value);
			final JTristateCheckBox.State s = value == null ? JTristateCheckBox.State.DONT_CARE : d == null ? JTristateCheckBox.State.NOT_SELECTED : JTristateCheckBox.State.SELECTED;
			checkbox.setThirdStateEnabled(value == null);
			checkbox.setState(s);
			chooser.setDate(d == null ? new Date() : d);
			chooser.setVisible(s == JTristateCheckBox.State.SELECTED);
			field.setText(d == null ? "00:00:00" : Common.timeToStr(d));
			field.setVisible(s == JTristateCheckBox.State.SELECTED);
		}

		@Override
		public boolean validateContent() {
			return true;
		}

		@Override
		public String getValue() {
			final JTristateCheckBox.State s = checkbox.getState();
			if (s == JTristateCheckBox.State.DONT_CARE) {
				return null;
			}
			if (s == JTristateCheckBox.State.NOT_SELECTED) {
				return "";
			}
			if (s == JTristateCheckBox.State.SELECTED) {
				// Combines the chooser's date with the time text from the masked field into a
				// single formatted value.
				return Common.formatDatetime(Common.createDateFull(chooser.getDate(), field.getText()));
			}
			throw new IllegalStateException();
		}
	}

	/**
	 * Values are numeric ids stored as strings. A null value calls setMult, and a non-numeric
	 * string is logged and replaced by -1. getValue returns null when getDep is null, the id text
	 * for a positive id such as 17 giving "17", and "" otherwise.
	 */
	private static class DepRefEditor extends DepChooser implements Editor {
		public DepRefEditor(final ChangeListener listener) {
			addChangeListener(listener);
		}
	
		@Override public void setValue(final String value) {
			if (value == null) {
				setMult();
				return;
			}
			
			try {
				// Number parsing errors are caught here, so one bad stored value doesn't stop load
				// from filling the other rows.
				setDep(Integer.parseInt(value));
			}
			catch (final NumberFormatException ex) {
				Common.logException(ex);
				setDep(-1);
			}
		}

		@Override public void setEditable(final boolean editable) {
			super.setEditable(editable);
		}

		@Override public boolean validateContent() {
			return true;
		}

		@Override public String getValue() {
			final Integer dep = getDep();
			if (dep == null) {
				return null;
			}
			if (dep > 0) {
				return Integer.toString(dep);
			}
			return "";
		}
	}

	/**
	 * Same rules as DepRefEditor, but for employee ids through setEmp and getEmp.
	 */
	private static class EmpRefEditor extends EmpChooser implements Editor {
		public EmpRefEditor(final ChangeListener listener) {
			addChangeListener(listener);
		}
	
		@Override public void setValue(final String value) {
			if (value == null) {
				setMult();
				return;
			}
			
			try {
				setEmp(Integer.parseInt(value));
			}
			catch (final NumberFormatException ex) {
				Common.logException(ex);
				setEmp(-1);
			}
		}

		@Override public void setEditable(final boolean editable) {
			super.setEditable(editable);
		}

		@Override public boolean validateContent() {
			return true;
		}

		@Override public String getValue() {
			final Integer emp = getEmp();
			if (emp == null) {
				return null;
			}
			if (emp > 0) {
				return Integer.toString(emp);
			}
			return "";
		}
	}

	/**
	 * Contract shared by all editors: setValue(null) enters an undecided state that getValue
	 * reports as null. The date, date-time and reference editors return "" for a cleared value.
	 */
	private interface Editor {
		void setEditable(final boolean editable);
		void setValue(final String value);
		boolean validateContent();
		String getValue();
	}
}
