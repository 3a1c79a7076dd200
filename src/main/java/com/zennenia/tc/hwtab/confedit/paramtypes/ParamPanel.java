package com.zennenia.tc.hwtab.confedit.paramtypes;

import com.zennenia.tc.hwtab.confedit.DeviceConf;
import com.zennenia.tc.reports.fw.ReportingException;
import com.zennenia.tc.reports.xl.XlReportWriter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * This class represents abstraction of one ready to use visual device configuration parameter.
 * It defines set of method to work with exact value of specific parameter
 */
public abstract class ParamPanel extends JPanel {
    /**
     * Utility class for description access point filter
     */
    public static class AccessPointsFilter {
        /**
         * One bit per access point, so access point n has mask 1<<n (n from 0 to 3).
         */
        public static final int    AP1     = 1;
        public static final int    AP2     = 2;
        public static final int    AP3     = 4;
        public static final int    AP4     = 8;
        public static final int    ALLAP   = AP1 | AP2 | AP3 | AP4;

        /**
         * Constant which allows to not select any access point, but to inculde somthing
         * special common to all access points
         */
        public static final int    COMMON  = 16;

        /**
         * Returns bit flag for passed access point
         * @param ap access point number (0-3 inclusive)
         * @return bit flag for access point filter
         */
        public static int getAPFilter(int ap) {
            // No range check is made. An ap of 4 yields COMMON, not an access point.
            return (1<<ap);
        }

        /**
         * Returns access point number for passed filter
         * @param apFilter access point filter
         * @return access point number (0-3 inclusive) or -1 if no any access point in apFilter
         */
        public static int getAP(int apFilter) {
            // Returns the lowest access point set in the filter. Example: a filter of 0b0110 gives
            // 1.
            for( int i=0; i<4; i++) {
                if( (apFilter & 1) == 1) {
                    return i;
                }
                apFilter = apFilter >> 1;
            }
            return -1;
        }

        /**
         * The same as getAP, but return AP=0 if no access point filter has been set
         * @param apFilter filter
         * @return access point (0-3 inclusive)
         */
        public static int getAPorZero(int apFilter) {
            int r = getAP(apFilter);
            if( r < 0 ) {
                r = 0;
            }
            return r;
        }

        /**
         * Tests, whether apFilter contains common setting or not
         * @param apFilter access point filter
         * @return true if apFilter contains COMMON
         */
        public static boolean isCommon(int apFilter) {
            return (apFilter & COMMON) != 0;
        }

        /**
         * Tests, whether apFilter contains any access point setting
         * @param apFilter access point filter
         * @return true if any access point is set
         */
        public static boolean isAnyAp(int apFilter) {
            return (apFilter & ALLAP) != 0;
        }
    }

    /**
     * These flags and apFilter are only set through the chaining setters below. Nothing in this
     * class clears them.
     */
    boolean                             common         = false; // true the parameter is common or access point specific
    boolean                             door           = false;
    boolean                             turn           = false;
    boolean                             gate           = false;
    boolean                             basic          = false;
    boolean                             reg            = false;
    int                                 apFilter       = AccessPointsFilter.ALLAP; // set of access points

    private Vector<ActionListener>      changeListeners;

    protected DeviceConf                  deviceConf      = null;
    protected ActionListener             onValueChangeListener;

    public ParamPanel(DeviceConf xDeviceConf) {
        this.deviceConf         = xDeviceConf;
        changeListeners  = new Vector<ActionListener>();
        // Subclasses attach this one listener to their widgets. Each event writes the value to
        // deviceConf first and then notifies the outside listeners.
        onValueChangeListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                valueChanged();
            }
        };
    }

    /**
     * Replaces the configuration and reloads the widgets. Whether that also writes back depends on
     * each subclass's listeners; for example, GateSmParamPanel may write its fallback value.
     */
    public void setData(DeviceConf xDeviceConf) {
        this.deviceConf = xDeviceConf;
        updateValueByData();
    }

    public boolean isCommon() {
        return common;
    }


    public boolean isDoor() {
        return door;
    }

    public boolean isTurn() {
        return turn;
    }

    public boolean isGate() {
        return gate;
    }

    public boolean isReg() {
        return reg;
    }

    public boolean isBasic() {
        return basic;
    }

    public boolean isAPInFilter(int ap) {
        // True only when every bit of the passed mask is in the filter. Pass a mask such as AP2,
        // not an index; an argument of 0 always returns true.
        return (apFilter & ap) == ap;
    }

    public ParamPanel setCommon() {
        common = true;
        return this;
    }


    public ParamPanel setDoor() {
        door = true;
        return this;
    }

    public ParamPanel setTurn() {
        turn = true;
        return this;
    }

    public ParamPanel setGate() {
        gate = true;
        return this;
    }

    public ParamPanel setReg() {
        reg = true;
        return this;
    }

    public ParamPanel setBasic() {
        basic = true;
        return this;
    }

    public ParamPanel setAPFilter(int filter) {
        apFilter = filter;
        return this;
    }

    public int getAPFilter() {
        return apFilter;
    }

    public int getAccessPoint() {
        return AccessPointsFilter.getAP(apFilter);
    }

    /**
     * User should call this method in any action listener,
     * which is used for synchronize panel and physical param
     */
    protected void valueChanged() {
        // The configuration is updated before the listeners are called, so listeners see the new
        // value. The listeners receive a null event.
        onValueChange();
        for( ActionListener l : changeListeners ) {
            l.actionPerformed(null);
        }
    }

    public void addChangeListener(ActionListener l) {
        changeListeners.add(l);
    }
    public void removeChangeListener(ActionListener l) {
        changeListeners.remove(l);
    }

    public abstract void updateValueByData();

    /**
     * Called at moment when user changes value inside ParamPanel
     * here any ParamPanel can get new value and put it physically into deviceConf
     *
     * This will not be called automatically, users must call it themselves through param listeners!
     */
    public abstract void onValueChange();

    /**
     * Writes parameter rows to excel, for example:
     * writer.beginRow("ROW-PARAMVALUE");
     * writer.setValue("PARAM", Common.getStr("propname"));
     * writer.setValue("VALUE", "value");
     * writer.endRow();
     * @param writer report writer
     * @throws ReportingException
     * @throws XlReportWriter.EndRequest
     */
    public abstract void exportToExcel(XlReportWriter writer) throws ReportingException, XlReportWriter.EndRequest;
}
