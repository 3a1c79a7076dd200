/*
 * Parses a reply to an object status query into a result code plus lists of region ids and ft ids
 * whose flag value is non-zero. The constructor reads the whole message at once; afterwards the
 * getters only return what was collected. A result code of 0 means a list of id/value pairs
 * follows. Any read failure turns the code into -1, and resultCodeToStr maps -1, 0 and 1 to fixed
 * text keys and any other code to a generic error text with the number appended.
 */
package com.zennenia.tc.server;

import com.zennenia.tc.Common;

import java.util.Vector;

public class QueryObjStatusReplyParser {

    /**
     * Holds the code read from the message, or -1 when reading failed at any point.
     */
    int resultCode;
    /**
     * Region ids collected from pairs whose kind is 0x10000 and whose value is non-zero.
     */
    Vector<Integer> regions;
    /**
     * Ft ids collected from pairs whose kind is 0x20000 and whose value is non-zero.
     */
    Vector<Integer> fts;

    private void addRegion(int iRegion) {
        regions.add(iRegion);
    }

    private void addFt(int iFt) {
        fts.add(iFt);
    }

    public QueryObjStatusReplyParser(Message xMessage) {
        // Both lists are created before any read, so the getters return empty lists rather than
        // null even when parsing fails.
        regions = new Vector<Integer>();
        fts = new Vector<Integer>();
        try {
            resultCode = xMessage.extractInt();
            if (resultCode == 0) // ok
            {
                int iParamId;
                // Pairs are read until an id of 0 ends the list. The value is always read, so
                // pairs of an unknown kind are consumed and then skipped.
                while ((iParamId = xMessage.extractInt()) != 0) {
                    int iParamValue = xMessage.extractInt();
                    // high 16 bits select the parameter kind, low 16 bits hold the id
                    if ((iParamId & ~0xffff) == 0x10000) {
                        // For example, id 0x10005 with value 1 adds region 5, while id 0x10005
                        // with value 0 adds nothing.
                        int iRegion = iParamId & 0xffff;
                        if (iParamValue != 0) {
                            addRegion(iRegion);
                        }
                    } else if ((iParamId & ~0xffff) == 0x20000) {
                        int iFt = iParamId & 0xffff;
                        if (iParamValue != 0) {
                            addFt(iFt);
                        }
                    }
                }
            }
        }
        catch (Exception xE) {
            // Ids added before the failure stay in the lists, so callers should check the code
            // before using them.
            resultCode = -1;
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    public Vector<Integer> getRegions() {
        return regions;
    }

    public Vector<Integer> getFts() {
        return fts;
    }

    public static String resultCodeToStr(int iResultCode) {
        String s;
        if (iResultCode == -1)
            s = Common.getStr("QueryObjStatusReplyParser.Result.CannotParse");
        else if (iResultCode == 0)
            s = Common.getStr("QueryObjStatusReplyParser.Result.Ok");
        else if (iResultCode == 1)
            s = Common.getStr("QueryObjStatusReplyParser.Result.RegionServerUnavailable");
        else
            s = Common.getStr("QueryObjStatusReplyParser.Result.UnknownError") + " " + iResultCode;
        return s;
    }

}
