/*
 * Draws each row of the personnel tree as a label whose font, icon and text colour follow the
 * row's PersonalDataItem. Icons and fonts are prepared once in the constructor, and
 * getTreeCellRendererComponent picks among them on each call. Colour is decided in a fixed order:
 * default, then locked, then fired, then selected in a focused tree, with each later rule
 * overriding the earlier.
 */
package com.zennenia.tc.personal;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personal.lock.PersonalLockService;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Отрисовка элементов дерева персонала
 */
public class PersonalCellRenderer extends DefaultTreeCellRenderer{
	/**
	 * Read from the look-and-feel defaults once, when the renderer is built; later theme changes
	 * are not picked up here.
	 */
	private final Color foregroundColor = UIManager.getLookAndFeelDefaults().getColor("Tree.foreground");
	private final Color selectionForegroundColor = UIManager.getLookAndFeelDefaults().getColor("Tree.selectionForeground");
	
	protected FlatSVGIcon icon0;
	protected FlatSVGIcon icon1;
	protected FlatSVGIcon iconDepAuto;
	protected FlatSVGIcon iconDepGuest;
	protected FlatSVGIcon iconDepNormal;
	protected FlatSVGIcon iconDepExpanded;
	protected FlatSVGIcon iconQrNormal;
	
	protected Font plainFont;
	protected Font boldFont;
	protected Font italicBoldFont;
	private final PersonalLockService lockService;	
	/**
	 * lockService may be null, in which case no row is drawn as locked.
	 */
	public PersonalCellRenderer(PersonalLockService lockService){
		this.lockService = lockService;
		icon0 = Common.createFlatSVGIcon("personaltree-emp-nophoto.svg", Common.IconType.NORMAL);
		icon1 = Common.createFlatSVGIcon("personaltree-emp-withphoto.svg", Common.IconType.NORMAL);
		iconDepAuto = Common.createFlatSVGIcon("personaltree-car.svg", Common.IconType.NORMAL);
		iconDepGuest = Common.createFlatSVGIcon("personaltree-guest.svg", Common.IconType.NORMAL);
		
		iconDepNormal = Common.createFlatSVGIcon("tree-folder-closed.svg", Common.IconType.NORMAL);
		iconDepExpanded = Common.createFlatSVGIcon("tree-folder-open.svg", Common.IconType.NORMAL);
		iconQrNormal = Common.createFlatSVGIcon("toolicon-qr-hover-small.svg", Common.IconType.NORMAL);
		
		
		plainFont=UIManager.getFont("Tree.font");
		boldFont=plainFont.deriveFont(Font.BOLD);
		
		// ITALIC+BOLD adds the two style bits, giving a font that is both italic and bold.
		italicBoldFont=plainFont.deriveFont(Font.ITALIC+Font.BOLD);
	}
	

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus){
		// The base renderer hands back the same JLabel for every row, so each attribute below must
		// be set on every call or it carries over from the previous row.
		JLabel xComponent=(JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

		PersonalDataItem xItem;
		
		// Accepts either the item itself or a tree node carrying it as its user object; any other
		// value throws.
		if(value instanceof PersonalDataItem){
			xItem=(PersonalDataItem) value;
		}else if(value instanceof DefaultMutableTreeNode){
			xItem=(PersonalDataItem)((DefaultMutableTreeNode) value).getUserObject();
		}else{
			throw new IllegalStateException("Unexpected value: " + value);
		}
		
		// Установим дефолтный цвет
		xComponent.setForeground(foregroundColor);
		
		// Top-level rows (the root, or parentId -1) are italic bold; below them, branches are bold
		// and leaves plain.
		if(xItem.isRoot() || xItem.parentId==-1){
			xComponent.setFont(italicBoldFont);
		}else{
			if(leaf){
				xComponent.setFont(plainFont);
			}else{
				xComponent.setFont(boldFont);
			}
		}
		
		if(lockService != null && lockService.isPersonLocked(xItem)){
			xComponent.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
		}		
		
		
		PersonalDataItem.EmpType xEmpType = xItem.getEmpType();
		// Cars, guests and QR codes keep their type icon whether leaf or branch; only the other
		// types depend on leaf, photo and expanded state.
		switch(xEmpType){
			case AUTO_PERSONAL:
			case AUTO_OFFICIAL:
				xComponent.setIcon(iconDepAuto);
				break;
				
			case GUEST:
				xComponent.setIcon(iconDepGuest);
				break;
				
			case QR_CODE:
				xComponent.setIcon(iconQrNormal);
				break;
				
			default:
				if(leaf){
					if (xItem.isPhotoAvailable()) {
						xComponent.setIcon(icon1);
					}else{
						xComponent.setIcon(icon0);
					}
				}else{
					xComponent.setIcon(expanded ? iconDepExpanded : iconDepNormal);
				}
				break;
		}
		
		// Поправим цвет для уволенных
		if(xItem.isFired()){
			xComponent.setForeground(ColorHandler.ForegroundColor.THEME_GRAY.getColor());
		}

		// А теперь для выделенного уже
		if (sel && tree.hasFocus()) {
			xComponent.setForeground(selectionForegroundColor);
		}
		
		// Recolours the chosen SVG icon for the selected-and-focused state, the same condition
		// that switches the text colour above.
		Common.changeColorOfFlatSVGIconInTree(xComponent.getIcon(), sel&&tree.hasFocus());
		
		return xComponent;
	}

}
