/*
 * Draws an access point on a floor plan and handles its editing and control. The device picture
 * depends on the hardware configuration and the live state word from TurnStateData, both looked up
 * by apId. A mode icon goes in the bottom-right third and a holding icon in the top-right third.
 * It also does hit testing, chooses move and resize cursors, and starts XOR-mark moves or resizes
 * on mouse press. It builds property editors and the control actions the active user may run.
 * Static SVG caches keyed by rendering style are shared by all instances, and the
 * SALTO_SHIP_ENABLED global together with the device link type switches several behaviours.
 */
package com.zennenia.tc.plan.objects;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.hw.DeviceLinkDataHolder;
import com.zennenia.tc.hw.HwConf;
import com.zennenia.tc.hw.MngState;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.plan.actions.DoorOpenAction;
import com.zennenia.tc.plan.actions.PlanAction;
import com.zennenia.tc.plan.actions.SetDevModePlanAction;
import com.zennenia.tc.plan.actions.SinglePassPlanAction;
import com.zennenia.tc.plan.objparamui.ApIdObjPropEditor;
import com.zennenia.tc.plan.objparamui.AutoTextObjPropEditor;
import com.zennenia.tc.plan.objparamui.ColorObjPropEditor;
import com.zennenia.tc.plan.objparamui.DimObjPropEditor;
import com.zennenia.tc.plan.objparamui.FontSizeObjPropEditor;
import com.zennenia.tc.plan.objparamui.ObjPropEditors;
import com.zennenia.tc.plan.objparamui.RenderingStylePropEditor;
import com.zennenia.tc.plan.ui.RenderingContext;
import com.zennenia.tc.tools.image.AnyImage;
import com.zennenia.tc.tools.image.RasterImage;
import com.zennenia.tc.tools.image.SvgImage;
import com.zennenia.tc.users.ActiveUser;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.HashMap;

/**
 * Position and size (xPos, yPos, width, height) are in plan units and are converted to screen
 * pixels through the RenderingContext for every paint and hit test.
 */
public class AccessPointPlanObject extends PlanObject {
    /**
     * These fractions split the object into a 3x3 grid, and each overlay icon fills one cell. For
     * ws = 90 the state icon starts 60 px from the left edge and is 30 px wide.
     */
    private static final double STATEICON_XPOS = (double) 2 / (double) 3;
    private static final double STATEICON_YPOS = (double) 2 / (double) 3;
    private static final double STATEICON_W = (double) 1 / (double) 3;
    private static final double STATEICON_H = (double) 1 / (double) 3;
    /**
     * Device pictures are loaded lazily, one entry per rendering style. The maps are static, so
     * every access point drawn in the same style reuses the same loaded image.
     */
    private static HashMap<RenderingStyle, AnyImage> mapTurnDeviceIcons = new HashMap<>();
    private static HashMap<RenderingStyle, AnyImage> mapTurnOpenedDeviceIcons = new HashMap<>();
    private static HashMap<RenderingStyle, AnyImage> mapDoorDeviceIcon = new HashMap<>();
    private static HashMap<RenderingStyle, AnyImage> mapDoorOpenedDeviceIcon = new HashMap<>();
    private static HashMap<RenderingStyle, AnyImage> mapGateDeviceIcon = new HashMap<>();
    private static HashMap<RenderingStyle, AnyImage> mapGateOpenedDeviceIcon = new HashMap<>();
    /**
     * Mode and holding icons do not depend on rendering style, so they are loaded once for the
     * whole class.
     */
    private static AnyImage normalModeIcon,
            lockedModeIcon,
            unlockedModeIcon,
            offlineModeIcon,
            holdingWarningModeIcon,
            holdingNoInfoModeIcon;

    // init images
    static {
        // If any icon fails to load, a fatal error is raised with the localized generic message;
        // the exception is not rethrown.
        try {
            lockedModeIcon = RasterImage.load(AccessPointPlanObject.class.
                    getResource("/resources/images/icon-tab-hwtab-mode-lock.gif"));
            normalModeIcon = RasterImage.load(AccessPointPlanObject.class.
                    getResource("/resources/images/icon-tab-hwtab-mode-normal.gif"));
            unlockedModeIcon = RasterImage.load(AccessPointPlanObject.class.
                    getResource("/resources/images/icon-tab-hwtab-mode-unlock.gif"));
            offlineModeIcon = RasterImage.load(AccessPointPlanObject.class.
                    getResource("/resources/images/icon-no.gif"));
            holdingWarningModeIcon = RasterImage.load(AccessPointPlanObject.class.
                    getResource("/resources/images/icon-tab-plan-ap-warning.gif"));
            holdingNoInfoModeIcon = RasterImage.load(AccessPointPlanObject.class.
                    getResource("/resources/images/icon-tab-plan-ap-question.gif"));
        } catch (Exception e) {
            Common.fatalErrorNoOwner(Common.
                    getStr("Common.genericInternalError"));
        }
    }

    /**
     * Returns true for every instance, so access points always ask to keep their aspect ratio.
     */
    public boolean isForceAspectRatio() {
        return true;
    }

    @Override
    public PlanObjectType getType() {
        return PlanObjectType.ACCESS_POINT;
    }

    /**
     * Picks the device picture for the current hardware configuration, state and rendering style,
     * loading it into the matching cache on first use.
     */
    private AnyImage getDeviceImage() {
        HwConf hwConf = TurnStateData.get().getApHwConf(apId);
        int iApState = TurnStateData.get().getApState(apId);

        // A missing style is written back to the field as BLACK_WHITE, so later calls and the
        // style editor see that value too.
        if (this.renderingStyle == null) {
            this.renderingStyle = RenderingStyle.BLACK_WHITE;
        }

        try {
            // With the global flag equal to 1 and a SALTO_DOOR link, the closed door picture is
            // always used, whatever the state word says.
            if ((Globals.get().getInt("SALTO_SHIP_ENABLED") == 1)
                    && (Database.getDeviceLinkDataHolder().getLinkType(this.apId) == DeviceLinkDataHolder.LinkType.SALTO_DOOR)) {
                if (mapDoorDeviceIcon.get(this.renderingStyle) == null) {
                    // The style's enum name is put into the path. For BLACK_WHITE this gives
                    // "/resources/images/plan-door(BLACK_WHITE).svg".
                    String s = "/resources/images/plan-door(%s).svg";
                    mapDoorDeviceIcon.put(this.renderingStyle, (AnyImage) SvgImage.load(PlanDataHolder.class.
                            getResource(String.format(s, this.renderingStyle.name()))));
                }
                return mapDoorDeviceIcon.get(this.renderingStyle);
            } else {
                if (hwConf == HwConf.TURNSTILE) {
                    // The explicit -1 check is needed because (byte) -1 & 0x01 is 1. Without it,
                    // an access point with no state would be shown as opened. State 4 masks to 0
                    // (closed), and state 5 masks to 1 (opened).
                    if ((iApState == -1)
                            || ((byte) iApState & 0x01) == 0) {
                        if (mapTurnDeviceIcons.get(this.renderingStyle) == null) {
                            String s = "/resources/images/plan-turn(%s).svg";
                            mapTurnDeviceIcons.put(this.renderingStyle, (AnyImage) SvgImage.load(PlanDataHolder.class.
                                    getResource(String.format(s, this.renderingStyle.name()))));
                        }
                        return mapTurnDeviceIcons.get(this.renderingStyle);
                    } else if (((byte) iApState & 0x01) == 1) {
                        if (mapTurnOpenedDeviceIcons.get(this.renderingStyle) == null) {
                            String s = "/resources/images/plan-turn-opened(%s).svg";
                            mapTurnOpenedDeviceIcons.put(this.renderingStyle, (AnyImage) SvgImage.load(PlanDataHolder.class.
                                    getResource(String.format(s, this.renderingStyle.name()))));
                        }
                        return mapTurnOpenedDeviceIcons.get(this.renderingStyle);
                    }
                } else if (hwConf == HwConf.GATE) {
                    if ((iApState == -1)
                            || ((byte) iApState & 0x01) == 0) {
                        if (mapGateDeviceIcon.get(this.renderingStyle) == null) {
                            String s = "/resources/images/plan-gate(%s).svg";
                            mapGateDeviceIcon.put(this.renderingStyle, (AnyImage) SvgImage.load(PlanDataHolder.class.
                                    getResource(String.format(s, this.renderingStyle.name()))));
                        }
                        return mapGateDeviceIcon.get(this.renderingStyle);
                    } else if (((byte) iApState & 0x01) == 1) {
                        if (mapGateOpenedDeviceIcon.get(this.renderingStyle) == null) {
                            String s = "/resources/images/plan-gate-opened(%s).svg";
                            mapGateOpenedDeviceIcon.put(this.renderingStyle, (AnyImage) SvgImage.load(PlanDataHolder.class.
                                    getResource(String.format(s, this.renderingStyle.name()))));
                        }
                        return mapGateOpenedDeviceIcon.get(this.renderingStyle);
                    }
                } else if (hwConf == HwConf.DOOR) {
                    if ((iApState == -1)
                            || ((byte) iApState & 0x01) == 0) {
                        if (mapDoorDeviceIcon.get(this.renderingStyle) == null) {
                            String s = "/resources/images/plan-door(%s).svg";
                            mapDoorDeviceIcon.put(this.renderingStyle, (AnyImage) SvgImage.load(PlanDataHolder.class.
                                    getResource(String.format(s, this.renderingStyle.name()))));
                        }
                        return mapDoorDeviceIcon.get(this.renderingStyle);
                    } else if (((byte) iApState & 0x01) == 1) {
                        if (mapDoorOpenedDeviceIcon.get(this.renderingStyle) == null) {
                            String s = "/resources/images/plan-door-opened(%s).svg";
                            mapDoorOpenedDeviceIcon.put(this.renderingStyle, (AnyImage) SvgImage.load(PlanDataHolder.class.
                                    getResource(String.format(s, this.renderingStyle.name()))));
                        }
                        return mapDoorOpenedDeviceIcon.get(this.renderingStyle);
                    }
                }

                // A configuration other than turnstile, gate or door falls through to the
                // turnstile pictures, using the same bit-0 rule.
                if ((iApState == -1)
                        || ((byte) iApState & 0x01) == 0) {
                    if (mapTurnDeviceIcons.get(this.renderingStyle) == null) {
                        String s = "/resources/images/plan-turn(%s).svg";
                        mapTurnDeviceIcons.put(this.renderingStyle, (AnyImage) SvgImage.load(PlanDataHolder.class.
                                getResource(String.format(s, this.renderingStyle.name()))));
                    }
                    return mapTurnDeviceIcons.get(this.renderingStyle);
                } else if (((byte) iApState & 0x01) == 1) {
                    if (mapTurnOpenedDeviceIcons.get(this.renderingStyle) == null) {
                        String s = "/resources/images/plan-turn-opened(%s).svg";
                        mapTurnOpenedDeviceIcons.put(this.renderingStyle, (AnyImage) SvgImage.load(PlanDataHolder.class.
                                getResource(String.format(s, this.renderingStyle.name()))));
                    }
                    return mapTurnOpenedDeviceIcons.get(this.renderingStyle);
                }
            }

        } catch (Exception xE) {
            // Failures in the lookups or in SVG loading are printed and reported as fatal. Only in
            // that case does the method reach the null return.
            xE.printStackTrace();
            Common.fatalErrorNoOwner(Common.
                    getStr("Common.genericInternalError"));
        }
        return null;
    }

    /**
     * Chooses the mode icon drawn in the bottom-right cell. Any mode other than NORMAL, LOCKED or
     * UNLOCKED shows the offline icon.
     */
    private AnyImage getStateIcon() {
        AnyImage r = null;
        TurnStateData xData = TurnStateData.get();
        // SALTO door links are mapped straight from the management state. Online status and data
        // availability are not checked on this path.
        if ((Globals.get().getInt("SALTO_SHIP_ENABLED") == 1)
                && (Database.getDeviceLinkDataHolder().getLinkType(apId) == DeviceLinkDataHolder.LinkType.SALTO_DOOR)) {
            MngState eMngState = xData.getApMngState(this.apId);
            if (Database.getDeviceLinkDataHolder().getLinkType(this.apId) == DeviceLinkDataHolder.LinkType.SALTO_DOOR) {
                if (eMngState == MngState.NORMAL) {
                    r = normalModeIcon;
                } else if (eMngState == MngState.LOCKED) {
                    r = lockedModeIcon;
                } else if (eMngState == MngState.UNLOCKED) {
                    r = unlockedModeIcon;
                } else {
                    r = offlineModeIcon;
                }
            } else {
                r = offlineModeIcon;
            }
        } else if (xData.isDataAvailable(this.apId)) {
            if (xData.isApOnline(this.apId)) {
                MngState eMngState = xData.getApMngState(this.apId);
                if (eMngState == MngState.NORMAL) {
                    r = normalModeIcon;
                } else if (eMngState == MngState.LOCKED) {
                    r = lockedModeIcon;
                } else if (eMngState == MngState.UNLOCKED) {
                    r = unlockedModeIcon;
                } else {
                    r = offlineModeIcon;
                }
            } else {
                r = offlineModeIcon;
            }
        } else {
            r = offlineModeIcon;
        }
        return r;
    }

    /**
     * Chooses the icon for the top-right cell. A null result means that nothing is drawn there.
     */
    private AnyImage getHoldingIcon() {
        AnyImage r = null;
        if ((Globals.get().getInt("SALTO_SHIP_ENABLED") == 1)
                && (Database.getDeviceLinkDataHolder().getLinkType(this.apId) == DeviceLinkDataHolder.LinkType.SALTO_DOOR)) {
            r = null;
        } else {
            int iApState = TurnStateData.get().getApState(this.apId);
            // A state of NO_VALUE gets the question icon. Otherwise, bit 1 of the low byte selects
            // the warning icon: states 2 and 3 give the warning, and state 1 gives null.
            if (iApState == TurnStateData.NO_VALUE) {
                r = holdingNoInfoModeIcon;
            } else if (((byte) iApState & 0x02) == 2) {
                r = holdingWarningModeIcon;
            } else {
                r = null;
            }
        }
        return r;
    }

    @Override
    public void paint(RenderingContext rc) {
        // Screen position is the scaled plan coordinate plus the page rectangle offset. Width and
        // height are only scaled.
        Graphics2D g = rc.getGraphics();
        int xs = (int) (rc.realToScreen(xPos) + rc.getPageRectX());
        int ys = (int) (rc.realToScreen(yPos) + rc.getPageRectY());
        int ws = (int) rc.realToScreen(width);
        int hs = (int) rc.realToScreen(height);
        double ixs, iys, iws, ihs;

        // The highlight fill is drawn first so the device picture appears on top of it. It is red
        // when the attention flag is set and green otherwise.
        if (rc.getHighlightedAp() == apId) {
            Color bAtt = rc.getHighlightedApAttFlag() ? Color.RED : Color.GREEN;
            g.setColor(bAtt);
            g.fillRect(xs, ys, ws, hs);
        }

        // The caller's hints are saved here and restored after the images are drawn.
        Object savedRhAntialiasing = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        Object savedRhInterpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        // A null interpolation hint is replaced by nearest neighbour so that the restore below has
        // a concrete value to put back.
        if (savedRhInterpolation == null) {
            savedRhInterpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
        }

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // Antialiasing and bilinear interpolation apply only to the scaled images drawn between
        // here and the restore.
        getDeviceImage().render(g, xs, ys, ws, hs);

        // state icon
        ixs = (xs + STATEICON_XPOS * ws);
        iys = (ys + STATEICON_YPOS * hs);
        iws = STATEICON_W * ws;
        ihs = STATEICON_H * hs;
        getStateIcon().render(g, (int) ixs, (int) iys, (int) iws, (int) ihs);

        // holding icon
        ixs = (xs + ((double) 2 / (double) 3) * ws);
        iys = (ys);
        iws = STATEICON_W * ws;
        ihs = STATEICON_H * hs;
        if (getHoldingIcon() != null) {
            getHoldingIcon().render(g, (int) ixs, (int) iys, (int) iws, (int) ihs);
        }

        // Hints are restored before the selection frame, so the outline and handles use the
        // caller's settings.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedRhAntialiasing);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, savedRhInterpolation);

        if (this.getSelected()) {
            PlanObjectTools.setSelectionStrokeAndColor(g);
            g.drawRect(xs, ys, ws, hs);

            // draw selection points
            PlanObjectTools.paintSelectionPoint(g, xs, ys);
            PlanObjectTools.paintSelectionPoint(g, xs + ws, ys);
            PlanObjectTools.paintSelectionPoint(g, xs, ys + hs);
            PlanObjectTools.paintSelectionPoint(g, xs + ws, ys + hs);
        }

        // print text if present
        if ((autoText) && (apId > 0)) {
            String sName = TurnStateData.get().getApName(apId);
            paintName(rc, sName);
        }
    }

    @Override
    public String getToolTipText() {
        // Ids below 1 give no tooltip text; any other id shows the name from TurnStateData.
        if (apId < 1) {
            return null;
        } else {
            return TurnStateData.get().getApName(this.apId);
        }
    }

    @Override
    public boolean isSelectedByRect(double x, double y, double w, double h) {
        // The object is selected only when the rectangle fully contains it. A rectangle at (0,0)
        // sized 10x10 selects an object at (2,2) sized 5x5, but not one sized 9x9.
        return ((x <= xPos) && (y <= yPos) && (x + w >= xPos + width) && (y + h >= yPos + height));
    }

    @Override
    public boolean isSelectedByPoint(RenderingContext rc, double x, double y) {
        // Four screen pixels are converted to plan units, so the hit tolerance stays 4 px at any
        // zoom.
        double nearPxM = rc.screenToReal(4);
        if ((x >= xPos - nearPxM) && (y >= yPos - nearPxM) && (x <= xPos + width + nearPxM) && (y <= yPos + height + nearPxM)
        ) {
            return true;
        }

        // A click on the name label counts as a hit on the object as well.
        if ((autoText) && (apId > 0)) {
            String sName = TurnStateData.get().getApName(apId);
            if (isNameSelectedByPoint(rc, sName, x, y)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public ObjPropEditors createPropEditors() {
        // Editors are chosen from the current field values. The font editors appear only when an
        // access point id is set and automatic text is already on.
        ObjPropEditors r = new ObjPropEditors();

        r.add(new DimObjPropEditor(this, "xPos"));
        r.add(new DimObjPropEditor(this, "yPos"));
        r.add(new DimObjPropEditor(this, "width"));
        r.add(new DimObjPropEditor(this, "height"));
        r.add(new ApIdObjPropEditor(this, "apId"));
        r.add(new RenderingStylePropEditor(this, "renderingStyle"));

        if (this.apId != 0) {
            r.add(new AutoTextObjPropEditor(this, "autoText"));
        }

        if ((this.apId != 0) && (this.autoText)) {
            r.add(new FontSizeObjPropEditor(this, "fontSize"));
            r.add(new ColorObjPropEditor(this, "fontColor", false));
        }

        return (r);
    }

    @Override
    public PlanAction[] createActions() {
        // Each permission flag enables one group of actions. canAct also requires that a
        // restricted user's access point mask contains this id. A restricted user with no mask
        // gets no actions.
        boolean canCntl = ActiveUser.getFlag("USER_T_MON_CNTLAP");
        boolean canAnonPass = ActiveUser.getFlag("USER_T_MON_ALLOWANONPASS");
        boolean canPass = ActiveUser.getFlag("USER_T_MON_ALLOWPASS");
        boolean canAct = true;
        if (ActiveUser.getUser().isApRestriction()) {
            if (ActiveUser.getUser().getApMask() != null) {
                canAct = ActiveUser.getUser().getApMask().get(getApId());
            } else {
                canAct = false;
            }
        }

        if (Globals.get().getInt("SALTO_SHIP_ENABLED") == 1) {
            // SALTO_DOOR links offer no actions and return null rather than an empty array.
            if (Database.getDeviceLinkDataHolder().getLinkType(this.apId) == DeviceLinkDataHolder.LinkType.SALTO_DOOR) {
                return null;
            }

            if (Database.getDeviceLinkDataHolder().getLinkType(this.apId) == DeviceLinkDataHolder.LinkType.SALTO_ONLINE_DOOR) {
                // The array size must match the fill conditions below, or the fill overruns the
                // array or leaves null slots. With control and pass rights the size is 3 + 1 = 4.
                // The anonymous pass flag is not used for this link type.
                PlanAction[] r = new PlanAction[(canAct && (getApId() != 0)) ? (canCntl ? 3 : 0) + (canPass ? 1 : 0) : (0)];

                int pos = 0;
                if (canCntl && canAct && (getApId() != 0)) {
                    r[pos++] = new SetDevModePlanAction(MngState.NORMAL);
                    r[pos++] = new SetDevModePlanAction(MngState.LOCKED);
                    r[pos++] = new SetDevModePlanAction(MngState.UNLOCKED);
                }

                if (canPass && canAct && (getApId() != 0)) {
                    r[pos++] = new DoorOpenAction();
                }
                return (r);
            }
        }

        // APERIOHUB and SV links offer only the door open action, and return null when it is not
        // allowed.
        if ((Database.getDeviceLinkDataHolder().getLinkType(this.apId) == DeviceLinkDataHolder.LinkType.APERIOHUB)
                || (Database.getDeviceLinkDataHolder().getLinkType(this.apId) == DeviceLinkDataHolder.LinkType.SV)) {
            if (canPass && canAct && (getApId() != 0)) {
                PlanAction[] r = new PlanAction[1];
                r[0] = new DoorOpenAction();
                return r;
            } else {
                return (null);
            }
        }

        // Three mode actions, two anonymous passes and two named passes are counted under the same
        // conditions used to fill them. With control and anonymous rights the size is 3 + 2 = 5.
        // Without canAct, or with id 0, the result is an empty array, not null.
        PlanAction[] r = new PlanAction[(canAct && (getApId() != 0)) ? (canCntl ? 3 : 0) + (canAnonPass ? 2 : 0) + (canPass ? 2 : 0) : (0)];

        int pos = 0;
        if (canCntl && canAct && (getApId() != 0)) {
            r[pos++] = new SetDevModePlanAction(MngState.NORMAL);
            r[pos++] = new SetDevModePlanAction(MngState.LOCKED);
            r[pos++] = new SetDevModePlanAction(MngState.UNLOCKED);
        }

        if (canAnonPass && canAct && (getApId() != 0)) {
            r[pos++] = new SinglePassPlanAction(SinglePassPlanAction.PassType.ANONYMOUS_ENTRY, getApId());
            r[pos++] = new SinglePassPlanAction(SinglePassPlanAction.PassType.ANONYMOUS_EXIT, getApId());
        }

        if (canPass && canAct && (getApId() != 0)) {
            r[pos++] = new SinglePassPlanAction(SinglePassPlanAction.PassType.ENTRY, getApId());
            r[pos++] = new SinglePassPlanAction(SinglePassPlanAction.PassType.EXIT, getApId());
        }

        return (r);
    }

    @Override
    public Cursor getMoveOverCursor(RenderingContext rc, double x, double y, boolean isGroupSelected) {
        // Resize cursors are offered only when this object alone is selected. Otherwise only a
        // move cursor over the exact bounds or the name is possible.
        if (isSelected && !isGroupSelected) { // does not work for group move
            // first: detect resize cursor
            double nearPxM = rc.screenToReal(4);
            if (((x >= xPos - nearPxM) && (y >= yPos - nearPxM) && (x < xPos + width + nearPxM) && (y < yPos + height + nearPxM))
                    || ((autoText) && (apId > 0)
                    && isNameSelectedByPoint(rc, TurnStateData.get().getApName(apId), x, y))) {
                // point is inside this object or on its name, determine cursor type
                if ((x < xPos + nearPxM) && (y < yPos + nearPxM)) {
                    return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
                } else if ((x > xPos + width - nearPxM) && (y < yPos + nearPxM)) {
                    return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
                } else if ((x < xPos + nearPxM) && (x > xPos - nearPxM) && (y > yPos + height - nearPxM) && (y < yPos + height + nearPxM)) {
                    return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
                } else if ((x > xPos + width - nearPxM) && (x < xPos + width + nearPxM) && (y > yPos + height - nearPxM) && (y < yPos + height + nearPxM)) {
                    return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
                } else if ((x < xPos + nearPxM) && (x > xPos - nearPxM) && (y > yPos - nearPxM) && (y < yPos + height + nearPxM)) {
                    return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
                } else if (y < yPos + nearPxM) {
                    return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
                } else if ((x > xPos + width - nearPxM) && (x < xPos + width + nearPxM) && (y > yPos - nearPxM) && (y < yPos + height + nearPxM)) {
                    return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
                } else if ((y > yPos + height - nearPxM) && (y < yPos + height + nearPxM) && (x > xPos - nearPxM) && (x < xPos + width + nearPxM)) {
                    return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
                } else {
                    return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
                }
            } else {
                // mouse does not hover anything
                return null;
            }
        } else if (((x >= xPos)
                && (y >= yPos)
                && (x < xPos + width)
                && (y < yPos + height))
                ||
                ((autoText)
                && (apId > 0)
                && (isNameSelectedByPoint(rc, TurnStateData.get().getApName(apId), x, y)))
        ) {
            return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
        }
        return (null);
    }

    @Override
    public boolean onMousePressed(RenderingContext rc, double x, double y, int modifiers, boolean isGroupMove, InputHandlerActions actions) {
        // The press position is turned into screen pixels, because the XOR marks work in screen
        // space.
        int xs = (int) (rc.getPageRectX() + rc.realToScreen(x));
        int ys = (int) (rc.getPageRectY() + rc.realToScreen(y));
        // During a group move, a selected object only adds its own move mark and returns false,
        // without running the hit test.
        if (isGroupMove && isSelected) {
            // group move/resize is currently in progress.
            RectMoveXorMark xorMark = new RectMoveXorMark(rc, this, xs, ys);
            actions.addXorMark(xorMark);
            return false;
        }
        if (!isSelectedByPoint(rc, x, y)) {
            // object was not hit
            return false;
        }

        // The cursor is asked from the data holder for the whole floor, and its type decides
        // between resizing and moving.
        Cursor cursor = rc.getDataHolder().getMoveOverCursor(rc, rc.getFloor().getId(), x, y, isGroupMove);

        // object has been clicked
        if (!this.isSelected) {
            this.isSelected = true;
            actions.requestRepaint();
        }

        // Any of the eight resize cursor types means the press landed on a border or corner, so a
        // resize mark is started instead of a move.
        if ((cursor.getType() == Cursor.E_RESIZE_CURSOR)
                || (cursor.getType() == Cursor.SE_RESIZE_CURSOR)
                || (cursor.getType() == Cursor.S_RESIZE_CURSOR)
                || (cursor.getType() == Cursor.SW_RESIZE_CURSOR)
                || (cursor.getType() == Cursor.W_RESIZE_CURSOR)
                || (cursor.getType() == Cursor.NW_RESIZE_CURSOR)
                || (cursor.getType() == Cursor.N_RESIZE_CURSOR)
                || (cursor.getType() == Cursor.NE_RESIZE_CURSOR)) {
            // user clicked on the borders or on a corner
            RectResizeXorMark xorMarkResize = new RectResizeXorMark(rc, this, xs, ys, cursor, true);
            actions.addXorMark(xorMarkResize);
            return (true);
        } else {
            // user clicked inside the object or on its name
            RectMoveXorMark xorMark = new RectMoveXorMark(rc, this, xs, ys);

            // add the object name to the move operation
            if ((autoText) && (apId > 0)) {
                String sName = TurnStateData.get().getApName(apId);
                Rectangle xRect = getNameRectangle(rc, sName);

                // rectangle of this object
                int objXs = (int) (rc.realToScreen(xPos) + rc.getPageRectX());
                int objYs = (int) (rc.realToScreen(yPos) + rc.getPageRectY());

                // The name rectangle is stored relative to the object's top-left screen corner, so
                // the label moves with the object. A name at x = 120 with the object at 100 gets
                // offset 20.
                xorMark.addSlaveRect(new Rectangle(xRect.x - objXs, xRect.y - objYs, xRect.width, xRect.height));
            }

            actions.addXorMark(xorMark);
            return true;
        }
    }
}
