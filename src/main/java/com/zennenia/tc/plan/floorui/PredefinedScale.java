/*
 * Holds a scale ratio a : b with a ready-made display label, plus one shared list of fifteen
 * preset ratios running from 1 : 1000 to 50 : 1.
 */
package com.zennenia.tc.plan.floorui;

import java.util.ArrayList;
import java.util.Locale;

class PredefinedScale {

    /**
     * Whole numbers print with no decimals and others with one, formatted with a null Locale so no
     * localization applies and the separator is a dot: (1, 2.5) gives "1 : 2.5" and (1, 1000)
     * gives "1 : 1000".
     */
    public PredefinedScale(double a, double b) {
        this.first = a;
        this.second = b;

        StringBuffer sb = new StringBuffer();
        if (Math.ceil(a) == a) {
            sb.append(String.format((Locale) null, "%.0f", a));
        } else {
            sb.append(String.format((Locale) null, "%.1f", a));
        }

        sb.append(" : ");

        if (Math.ceil(b) == b) {
            sb.append(String.format((Locale) null, "%.0f", b));
        } else {
            sb.append(String.format((Locale) null, "%.1f", b));
        }

        text = sb.toString();
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * Sums and truncates, so equal pairs always hash alike; (1, 2.5) and (2.5, 1) both give 3.
     */
    @Override
    public int hashCode() {
        return (int) (this.first + this.second);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof PredefinedScale)) {
            return false;
        }

        PredefinedScale objImpl = (PredefinedScale)obj;

        // Exact double comparison: both parts must be identical values.
        return (this.first == objImpl.first && this.second == objImpl.second);
    }

    public double getA() {
        return this.first;
    }

    public double getB() {
        return this.second;
    }

    /**
     * Returns the shared static list itself, so a change made by one caller is seen by every later
     * caller.
     */
    public static ArrayList<PredefinedScale> getPredefinedScales() {
        return PredefinedScale.predefinedScales;
    }

    /**
     * Ordered by increasing a/b, from 0.001 up to 50.
     */
    private static ArrayList<PredefinedScale> predefinedScales = new ArrayList<PredefinedScale>();

    static {
        predefinedScales.add(new PredefinedScale(1, 1000));
        predefinedScales.add(new PredefinedScale(1, 500));
        predefinedScales.add(new PredefinedScale(1, 200));
        predefinedScales.add(new PredefinedScale(1, 100));
        predefinedScales.add(new PredefinedScale(1, 50));
        predefinedScales.add(new PredefinedScale(1, 25));
        predefinedScales.add(new PredefinedScale(1, 20));
        predefinedScales.add(new PredefinedScale(1, 10));
        predefinedScales.add(new PredefinedScale(1, 5));
        predefinedScales.add(new PredefinedScale(1, 2.5));
        predefinedScales.add(new PredefinedScale(1, 2));
        predefinedScales.add(new PredefinedScale(1, 1));
        predefinedScales.add(new PredefinedScale(10, 1));
        predefinedScales.add(new PredefinedScale(20, 1));
        predefinedScales.add(new PredefinedScale(50, 1));
    }

    private double first;
    private double second;
    private String text;
}
