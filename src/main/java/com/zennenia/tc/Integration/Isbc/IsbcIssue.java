/*
 * Decides how an employee gets an ISBC identifier and returns the matching code key. execute loads
 * the ids already issued to the employee and the employee's KeySet, then checks whether one of the
 * employee's keys still equals a code key derived from an issued user id. Depending on that check
 * and the user's answer, it shows the issue dialog again for a held item, reissues the first
 * stored item, or asks IsbcIdStorage for a fresh one. Each path that yields a key converts the
 * item's hex user id with userIdToCodekey.
 */
package com.zennenia.tc.Integration.Isbc;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.KeySet;

import java.util.ArrayList;

import javax.swing.JFrame;

public class IsbcIssue
{
    /**
     * Builds an 8-byte code key: byte 0 holds the Wiegand bit count and the next bytes hold the
     * tail of the hex user id. The format is W26 unless the ISBC_WIEGAND global names a valid
     * constant; any failure there keeps W26. Returns null when the hex string yields no bytes.
     */
    private static byte[] userIdToCodekey(String userId)
    {
        CodeKeyDispFormat kt = CodeKeyDispFormat.W26;
        try
        {
            kt = CodeKeyDispFormat.valueOf(Globals.get().getString("ISBC_WIEGAND"));
        }
        catch (Exception e)
        {}
        int bitCount = kt.getBitCount();
        // Rounds bits up to whole bytes, e.g. 26 bits gives (26 + 7) / 8 = 4.
        int byteCount = (bitCount + (8 -1)) / 8;
        byte[] userIdBin = Common.hexStringToBytes(userId);
        if ((userIdBin == null) || (userIdBin.length < 1)) return null;
        int l = Math.min(byteCount, userIdBin.length);
        byte[] codekey = new byte[8];
        codekey[0] = (byte)bitCount;
        // Copies the low-order end of the id: a 6-byte id with a 4-byte format puts bytes 2..5
        // into codekey[1..4]. A shorter id fills only the first positions, and the rest stay zero.
        for (int i = 0; i < l; ++i)
            codekey[1+i] = userIdBin[userIdBin.length - l + i];
        return codekey;
    }
    
    /**
     * Returns null on database failure, cancel, no free id, or when a still-held item is only
     * shown again.
     */
    public static byte[] execute(JFrame parent, int empId)
    {
        ArrayList<IsbcIdStorage.Item> alreadyIssued = IsbcIdStorage.loadIssuedToEmp(empId);
        KeySet keySet = new KeySet();
        try
        {
            keySet.load(empId);
        }
        catch (Exception e)
        {
            Common.error(parent, Common.getStr("Common.errorAccessingDb"));
            Common.logException(e);
            return null;
        }
        if (alreadyIssued.size() > 0)
        {
            boolean stillHas = false;
            IsbcIdStorage.Item stillHasItem = null;
            for (int i = 0; i < keySet.items.size(); ++i)
            {
                byte[] codekey = keySet.items.get(i).codekey;
                // Keys failing isKeyCorrect never take part in matching.
                if (!Common.isKeyCorrect(codekey)) continue;
                for (int j = 0; j < alreadyIssued.size(); ++j)
                {
                    byte[] codekey2 = userIdToCodekey(alreadyIssued.get(j).userId);
                    // Only the first match is kept; later matches do not replace stillHasItem.
                    if (Common.areKeysEqual(codekey, codekey2) && !stillHas)
                    {
                        stillHas = true;
                        stillHasItem = alreadyIssued.get(j);
                    }
                }
            }
            if (stillHas)
            {
                int r = Common.askConfimTwoVariant(parent,
                    Common.getStr("IsbcIssue.AlreadyIssuedAndStillHas"),
                    Common.getStr("IsbcIssue.AlreadyIssuedAndStillHas.1"),
                    Common.getStr("IsbcIssue.AlreadyIssuedAndStillHas.2"));
                // Choice 0 shows the held item's activation data without returning a key, choice 1
                // issues a new id, and any other answer cancels.
                if (r == 0)
                {
                    displayIssueDialog(parent, empId, stillHasItem);
                    return null;
                }
                else if (r == 1)
                {
                    return issueNew(parent, empId);
                }
                else
                    return null;
            }
            else
            {
                int r = Common.askConfimTwoVariant(parent,
                    Common.getStr("IsbcIssue.AlreadyIssuedNotHas"),
                    Common.getStr("IsbcIssue.AlreadyIssuedNotHas.1"),
                    Common.getStr("IsbcIssue.AlreadyIssuedNotHas.2"));
                if (r == 0)
                {
                    // Only the first stored item is offered for reissue.
                    return reissueOld(parent, empId, alreadyIssued.get(0));
                }
                else if (r == 1)
                {
                    return issueNew(parent, empId);
                }
                else
                    return null;
            }
        }
        else
        {
            return issueNew(parent, empId);
        }
    }
    
    private static byte[] reissueOld(JFrame parent, int empId,
                                     IsbcIdStorage.Item item)
    {
        displayIssueDialog(parent, empId, item);
        return userIdToCodekey(item.userId);
    }

    private static byte[] issueNew(JFrame parent, int empId)
    {
        // A null item means storage has no free id left.
        IsbcIdStorage.Item item = IsbcIdStorage.issue(empId);
        if (item == null)
        {
            Common.error(parent, Common.getStr("IsbcIssue.NoFreeIds"));
            return null;
        }
        displayIssueDialog(parent, empId, item);
        return userIdToCodekey(item.userId);
    }

    private static void displayIssueDialog(JFrame parent, int empId,
                                           IsbcIdStorage.Item item)
    {
        IsbcIssueDialog d = new IsbcIssueDialog(parent, empId, item);
        d.setVisible(true);
    }

}
