package com.zennenia.tc.misc.algont.operatortab;

import com.zennenia.tc.Common;
import com.zennenia.tc.guestmngtab.GuestData;
import com.zennenia.tc.tools.Base64;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One vehicle pass of the MISC_ALGONT_PASSES table: its state history, images, the person bound
 * to it and the operator comments.
 */
public class MiscAlgontPass {

    /**
     * Pass states; S_* belong to the staff checkpoint (1), G_* to the guest checkpoint (2). Each
     * state has a &lt;NAME&gt;_TIME column holding the moment it was reached.
     */
    public enum PASS_STATE {
        S_BEFORE_INSPECTION_AREA,
        S_BEFORE_UNDERSIDE_SCANNER,
        S_ON_UNDERSIDE_SCANNER,
        S_EXIT_UNDERSIDE_SCANNER,
        S_CHECK_GOOD,
        S_CHECK_BAD,
        S_EXIT_INSPECTION_AREA,
        S_ENTERED_MAIN_AREA,
        S_EXITING_MAIN_AREA,
        S_FINISHED,
        G_ON_UNDERSIDE_SCANNER,
        G_EXIT_UNDERSIDE_SCANNER,
        G_ENTERED_MAIN_AREA,
        G_FINISHED;

        /**
         * True for the main-area states and the finished states of both checkpoints.
         * S_EXIT_INSPECTION_AREA and every earlier state return false. The related-employees table
         * uses this to decide whether the manual row may still be rebuilt.
         */
        public boolean hasEnteredMainArea() {
            return this == S_ENTERED_MAIN_AREA || this == S_EXITING_MAIN_AREA || this == S_FINISHED
                    || this == G_ENTERED_MAIN_AREA || this == G_FINISHED;
        }

        /**
         * The column name is the constant name plus "_TIME", so S_CHECK_GOOD maps to
         * S_CHECK_GOOD_TIME. Renaming a constant therefore renames the column it reads, and the
         * hand-written column lists in the overview queries must follow.
         */
        public String toTimeColumnName() {
            return name() + "_TIME";
        }

        @Override
        public String toString() {
            // Returns localized display text, not the constant name. Code that builds SQL or
            // compares stored values must use name() instead.
            return Common.getStr("MiscAlgontPass.PASS_STATE." + name());
        }
    }

    /** A reduced etalon image of a car underside with the id of its full-size original. */
    public static class EtalonIcon {
        /**
         * The byte array is stored as given and later handed to ImageIcon as encoded image data.
         */
        public final byte[] iconData;
        public final String carUndersideId;

        public EtalonIcon(byte[] iconData, String carUndersideId) {
            this.iconData = iconData;
            this.carUndersideId = carUndersideId;
        }
    }

    private final int passID;
    private String lpr;
    private PASS_STATE state;
    /**
     * Insertion order is kept, and load inserts in enum declaration order. The states table
     * therefore lists reached states in that order, not sorted by time.
     */
    private final Map<PASS_STATE, Date> states = new LinkedHashMap<>();
    private byte[] undersideImage;
    private byte[] anpr1Image;
    private int emp;
    private int usedGuestId;
    private GuestData guestData;
    private ArrayList<SuspectArea> suspectAreas;
    private ArrayList<EtalonIcon> etalonsIconsList;
    private String commentary;
    private String manualFinishCommentary;
    private int commentaryOpId;
    private int manualFinishOpId;
    private int checkGoodOpId;
    private int checkBadOpId;
    private int enteredMainAreaOpId;

    public MiscAlgontPass(int passID) {
        this.passID = passID;
    }

    /** Fills the pass from a full row of MISC_ALGONT_PASSES. */
    public void load(ResultSet rs) throws SQLException {
        lpr = rs.getString("LICENSE_PLATE");
        String st = rs.getString("CURRENT_STATE");
        // A null or empty stored state gives a null state. Any other text must be an exact
        // constant name, or valueOf throws IllegalArgumentException and the load stops.
        state = (st == null || st.isEmpty()) ? null : PASS_STATE.valueOf(st);
        states.clear();
        // Every constant's time column is read, so the row must contain all fourteen of them. A
        // query that omits one makes getTimestamp throw SQLException, which is why callers select
        // the full row.
        for (PASS_STATE s : PASS_STATE.values()) {
            Timestamp t = rs.getTimestamp(s.toTimeColumnName());
            if (t != null) {
                states.put(s, t);
            }
        }
        String underside = rs.getString("UNDERSIDE_IMAGE");
        // Null and empty text both become a null array, so later code only has to test for null.
        undersideImage = (underside == null || underside.isEmpty()) ? null : Base64.decode(underside);
        String anpr1 = rs.getString("ANPR1_IMAGE");
        anpr1Image = (anpr1 == null || anpr1.isEmpty()) ? null : Base64.decode(anpr1);
        // getInt returns 0 for SQL NULL. A value of 0 therefore means no employee, no guest, or no
        // operator in the id fields read here.
        emp = rs.getInt("OBJ_ID");
        usedGuestId = rs.getInt("USED_GUEST_ID");
        guestData = new GuestData(rs);
        parseAndSetSuspectAreas(rs.getString("SUSPICIOUS_AREAS"));
        commentary = rs.getString("COMMENTARY");
        manualFinishCommentary = rs.getString("MANUAL_FINISH_COMMENTARY");
        commentaryOpId = rs.getInt("COMMENTARY_OP_ID");
        manualFinishOpId = rs.getInt("MANUAL_FINISH_OP_ID");
        checkGoodOpId = rs.getInt("S_CHECK_GOOD_OP_ID");
        checkBadOpId = rs.getInt("S_CHECK_BAD_OP_ID");
        enteredMainAreaOpId = rs.getInt("G_ENTERED_MAIN_AREA_OP_ID");
    }

    /**
     * Reads areas written as "x,y,w,h;x,y,w,h;...". Null or empty text gives no areas (null); an
     * entry that is not four integers is skipped.
     */
    public void parseAndSetSuspectAreas(String text) {
        suspectAreas = null;
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        ArrayList<SuspectArea> areas = new ArrayList<>();
        for (String entry : text.split(";")) {
            // Entries without exactly four comma-separated parts are skipped. For example, "1,2,3"
            // has three parts and is ignored. A trailing ";" adds no empty entry, because split
            // drops trailing empty strings.
            String[] v = entry.trim().split(",");
            if (v.length != 4) {
                continue;
            }
            try {
                areas.add(new SuspectArea(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
                        Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim())));
            } catch (NumberFormatException e) {
                Common.log("MiscAlgontPass: bad suspect area '" + entry + "'");
            }
        }
        // Blank text leaves null, but text whose entries are all invalid gives an empty, non-null
        // list. Callers drawing areas treat the two alike.
        suspectAreas = areas;
    }

    public int getPassID() { return passID; }
    public String getLpr() { return lpr; }
    public void setLpr(String lpr) { this.lpr = lpr; }
    public PASS_STATE getState() { return state; }
    public void setState(PASS_STATE state) { this.state = state; }
    /**
     * Returns the live map, not a copy, so changes made by the caller alter the pass.
     */
    public Map<PASS_STATE, Date> getStates() { return states; }
    public byte[] getUndersideImage() { return undersideImage; }
    public void setUndersideImage(byte[] undersideImage) { this.undersideImage = undersideImage; }
    public byte[] getAnpr1Image() { return anpr1Image; }
    public int getEmp() { return emp; }
    public void setEmp(int emp) { this.emp = emp; }
    public int getUsedGuestId() { return usedGuestId; }
    public GuestData getGuestData() { return guestData; }
    public void setGuestData(GuestData guestData) { this.guestData = guestData; }
    public ArrayList<SuspectArea> getSuspectAreas() { return suspectAreas; }
    public ArrayList<EtalonIcon> getEtalonsIconsList() { return etalonsIconsList; }
    public void setEtalonsIconsList(ArrayList<EtalonIcon> etalonsIconsList) { this.etalonsIconsList = etalonsIconsList; }
    public String getCommentary() { return commentary; }
    public String getManualFinishCommentary() { return manualFinishCommentary; }
    public int getCommentaryOpId() { return commentaryOpId; }
    public int getManualFinishOpId() { return manualFinishOpId; }
    public int getCheckGoodOpId() { return checkGoodOpId; }
    public int getCheckBadOpId() { return checkBadOpId; }
    public int getEnteredMainAreaOpId() { return enteredMainAreaOpId; }
}
