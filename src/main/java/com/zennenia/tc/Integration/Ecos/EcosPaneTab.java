/*
 * Base for panels shown as Ecos sub-tabs: subclasses load database data into the panel, apply or
 * discard edits and report unsaved changes, and they share two button sizes.
 */
package com.zennenia.tc.Integration.Ecos;

import java.awt.Dimension;

import javax.swing.JPanel;

public abstract class EcosPaneTab extends JPanel
{
  protected static final Dimension toolButtonSize = new Dimension(20, 20);
  protected static final Dimension confirmButtonSize = new Dimension(120, 25);

  public abstract void dbToPanel();

  public abstract void onApplyButtonClicked();

  public abstract void onDiscardButtonClicked();

  protected abstract boolean isModified();
}
