/*
 * Three-state status with a display colour, a cached square swatch icon and a localized name.
 * fromCode maps 1 to OK, 2 to ERROR and every other code, including 0 and negatives, to UNKNOWN.
 */
package com.zennenia.tc.StatusManager;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public enum SmStatus {
  UNKNOWN, OK, ERROR;

  static SmStatus fromCode(int code) {
    if (code==1) return OK;
    else if (code==2) return ERROR;
    else return UNKNOWN;
  }

  public Color getColor() {
    if (this==OK) return ColorHandler.ForegroundColor.SUCCESS.getColor();
    else if (this==ERROR) return ColorHandler.ForegroundColor.ERROR.getColor();
    else return ColorHandler.ForegroundColor.THEME_GRAY.getColor();
  }

  static final int ICON_WIDTH = 16;
  static final int ICON_HEIGHT = 16;
  static Icon unknownIcon=null;
  static Icon okIcon=null;
  static Icon errorIcon=null;

  /**
   * Builds each constant's icon on first request and keeps it in that constant's static field for
   * later calls.
   */
  public Icon getIcon() {
    Icon icon;
    if (this==UNKNOWN && unknownIcon!=null) return unknownIcon;
    if (this==OK && okIcon!=null) return okIcon;
    if (this==ERROR && errorIcon!=null) return errorIcon;

    // A new image starts with all-zero pixels, which is black.
    BufferedImage bufferedImage = new BufferedImage(ICON_WIDTH,ICON_HEIGHT,BufferedImage.TYPE_3BYTE_BGR);
    Graphics g = bufferedImage.getGraphics();
    g.setColor(Color.BLACK);
    // Fills pixels 0 to 14 black, then the colour covers 1 to 14. Row and column 0 stay black from
    // this fill, and row and column 15 stay black from the initial image, giving a one-pixel black
    // border on all sides.
    g.fillRect(0,0,ICON_WIDTH-1,ICON_HEIGHT-1);
    g.setColor(getColor());
    g.fillRect(1,1,ICON_WIDTH-2,ICON_HEIGHT-2);
    icon = new ImageIcon(bufferedImage);
    if (this==UNKNOWN) unknownIcon=icon;
    if (this==OK) okIcon=icon;
    if (this==ERROR) errorIcon=icon;
    return icon;
  }

  @Override
  public String toString() {
    // Looks up the display name under the key "SmStatus." plus the constant name, for example
    // "SmStatus.OK".
    return Common.getStr("SmStatus."+name());
  }
}
