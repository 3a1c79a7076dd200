/*
 * Edits a tree cell as a checkbox next to a label styled with the fonts and icons of
 * PersonalFilterTreeCellRenderer. Editing starts only on a mouse click inside the checkbox-wide
 * strip at the left of a row. Building the editor component calls changeSelectionMode on the
 * shared model for that node, and a checkbox action stops editing. The editor value is the edited
 * node.
 */
package com.zennenia.tc.personal.filtertree;

import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.filtertree.icon.PartSelectedIcon;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.tree.LinkedTreeNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Optional;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public class PersonalFilterTreeCellEditor extends AbstractCellEditor implements TreeCellEditor
{
	private final PersonalFilterTreeSelectionDataModel selectionDataModel;
	private final JPanel panelComponent = new JPanel( new BorderLayout() );


	/**
	 * Gives the base label text and colours. It is asked to paint as focused (last argument true).
	 */
	private final DefaultTreeCellRenderer defaultTreeCellRenderer = new DefaultTreeCellRenderer();

	/**
	 * updateUI runs again on look-and-feel changes, so the stop-editing handler is removed before
	 * it is added back, which keeps a single handler. The box is transparent and never takes
	 * focus.
	 */
	private final JCheckBox checkBox = new JCheckBox()
	{
		private transient ActionListener handler;

		@Override
		public void updateUI()
		{
			removeActionListener( handler );
			super.updateUI();
			setOpaque( false );
			setFocusable( false );
			handler = e -> stopCellEditing();
			addActionListener( handler );
		}
	};

	/**
	 * The node being edited, returned as the editor value.
	 */
	private LinkedTreeNode<PersonalTreeItemDescriptor> node;

	public PersonalFilterTreeCellEditor(PersonalFilterTreeSelectionDataModel selectionDataModel)
	{
		this.selectionDataModel = selectionDataModel;
	}

	@Override
	public Component getTreeCellEditorComponent(JTree jTree, Object value, boolean selected, boolean expanded, boolean leaf, int row)
	{
		// DefaultTreeCellRenderer returns itself as the component, so the same label instance is
		// reused on every call.
		Component component = defaultTreeCellRenderer.getTreeCellRendererComponent(jTree, value, selected, expanded, leaf, row, true);

		TreeCellRenderer cellRenderer = jTree.getCellRenderer();
		// Only tree nodes drawn by PersonalFilterTreeCellRenderer get the checkbox panel. Other
		// cells get the plain label.
		if (value instanceof LinkedTreeNode && component instanceof JLabel && cellRenderer instanceof PersonalFilterTreeCellRenderer)
		{
			panelComponent.setFocusable( false );
			panelComponent.setRequestFocusEnabled( false );
			panelComponent.setOpaque( false );

			LinkedTreeNode<PersonalTreeItemDescriptor> personalItemNode = (LinkedTreeNode<PersonalTreeItemDescriptor>) value;
			PersonalDataItem personalItem = personalItemNode.getData().getDataItem();

			JLabel label = (JLabel) component;

			PersonalFilterTreeCellRenderer filterTreeCellRenderer = (PersonalFilterTreeCellRenderer) cellRenderer;
			// Root items are bold, leaves plain, and inner nodes italic bold.
			label.setFont( personalItem.isRoot()? filterTreeCellRenderer.fontBold :
						leaf ?  filterTreeCellRenderer.fontPlain :  filterTreeCellRenderer.fontItalicBold);

			// set icon according to item type

			switch( personalItem.getEmpType() )
			{
				case AUTO_PERSONAL:
				case AUTO_OFFICIAL:
					label.setIcon( filterTreeCellRenderer.iconCarNormal );
					break;

				case GUEST:
					label.setIcon( filterTreeCellRenderer.iconDepGuest );
					break;

				default:
					label.setIcon( leaf ?
							personalItem.isPhotoAvailable() ? filterTreeCellRenderer.iconEmpWithPhotoNormal : filterTreeCellRenderer.iconEmpNoPhotoNormal :
							filterTreeCellRenderer.iconDepNormal );

					// Fired employees are drawn in the theme gray.
					if( personalItem.isFired() )
					{
						label.setForeground( ColorHandler.ForegroundColor.THEME_GRAY.getColor() );
					}
					break;
			}

			checkBox.setEnabled(jTree.isEnabled());
			SelectionMode selectionMode = selectionDataModel.getSelectionMode(personalItemNode);
			// Both partial states use PartSelectedIcon, flagged for the with-auto variant. Other
			// states use the standard checkbox icon, ticked only for SELECTED.
			if (selectionMode == SelectionMode.PART_SELECTED || selectionMode == SelectionMode.PART_SELECTED_WITH_AUTO)
			{
				checkBox.setIcon(new PartSelectedIcon(selectionMode == SelectionMode.PART_SELECTED_WITH_AUTO));
			} else
			{
				checkBox.setIcon(null);
			}
			checkBox.setSelected(selectionMode == SelectionMode.SELECTED);

			// The same checkbox and label are added on every call. BorderLayout keeps one
			// component per region, so the reused panel keeps one of each.
			panelComponent.add(checkBox, "West");
			panelComponent.add(label, "Center");
			this.node = personalItemNode;
			// The mode is changed only after the checkbox was set, so the box shows the state from
			// before this change.
			selectionDataModel.changeSelectionMode(node);
			return panelComponent;
		}
		return component;
	}

	@Override
	public Object getCellEditorValue()
	{
		return node;
	}

	@Override
	public boolean isCellEditable(EventObject e)
	{
		// Only mouse events coming from a JTree can start editing.
		if (e instanceof MouseEvent && e.getSource() instanceof JTree)
		{
			Point p = ((MouseEvent) e).getPoint();
			JTree tree = (JTree) e.getSource();
			TreePath path = tree.getPathForLocation(p.x, p.y);
			// only clicks on the checkbox area start editing
			return Optional.ofNullable(tree.getPathBounds(path))
					.map(r ->
					{
						// The row bounds are narrowed to the checkbox width. A click beyond it, or
						// outside any row where getPathBounds yields null, gives false.
						r.width = checkBox.getPreferredSize().width;
						return r.contains(p);
					})
					.orElse( false );
		}
		return false;
	}
}
