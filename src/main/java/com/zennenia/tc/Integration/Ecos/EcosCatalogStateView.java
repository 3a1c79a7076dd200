/*
 * Draws one chooser entry on a JLabel: the icon comes from the access state, and the font is bold
 * when the injected predicate marks the object as a catalog and plain otherwise.
 */
package com.zennenia.tc.Integration.Ecos;

import com.zennenia.tc.Common;
import com.zennenia.tc.param.operatorrights.chooser.StateView;
import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Font;
import java.util.function.Predicate;

import javax.swing.JLabel;

public class EcosCatalogStateView<T> implements StateView<T, EcosCatalogAccess>
{
  private static final int ICON_SIZE = 18;
  private final Predicate<? super T> isCatalog;

  public EcosCatalogStateView( Predicate<? super T> isCatalog )
  {
    this.isCatalog = isCatalog;
  }

  @Override
  public void draw( JLabel label, T object, EcosCatalogAccess state )
  {
    drawIcon(label, state);
    // Both branches set the style, so a bold style from an earlier draw on the same label does not
    // carry over to a non-catalog entry.
    if (isCatalog.test(object))
      label.setFont(label.getFont().deriveFont(Font.BOLD));
    else
      label.setFont(label.getFont().deriveFont(Font.PLAIN));
  }

  private void drawIcon( JLabel label, EcosCatalogAccess state )
  {
    // The icon name uses the state's toString in lower case, so a state that prints as FULL loads
    // "entity-access-full.svg".
    FlatSVGIcon icon = Common.createFlatSVGIcon("entity-access-" + state.toString().toLowerCase() + ".svg", Common.IconType.ORIGINAL);
    label.setIcon(icon.derive(ICON_SIZE, ICON_SIZE));
  }
}
