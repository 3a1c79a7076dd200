/*
 * Builds the list of common event types once, when the class is loaded, from a UTF-8 classpath
 * resource of "id=value" lines. Each accepted line becomes an immutable id/name pair in one shared
 * static list, which getAll hands out directly. Names are looked up through Common.getStr, and a
 * single '+' joins two looked-up parts. Two entries are gated by a licence count, and equality
 * compares ids only.
 */
package com.zennenia.tc.commonevent;

import com.zennenia.tc.Common;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CommonEventType {
    private int id;
    private String name;

    
    private CommonEventType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        // Only the id is compared, so two instances with different names but the same id are
        // equal.
        if (obj instanceof CommonEventType == false) return false;
        CommonEventType objImpl = (CommonEventType) obj;
        return id == objImpl.id;
    }

    public static ArrayList<CommonEventType> getAll() {
        return allTypes;
    }
    
    /**
     * This must be initialised before the static block below runs, which its position above the
     * block ensures.
     */
    static private ArrayList<CommonEventType> allTypes = new ArrayList<>(256);
    
    static {
        try {
            InputStream stream = CommonEventType.class.getResourceAsStream("/resources/ce_strings_map.txt");        
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(reader, 32768);
            String line = bufferedReader.readLine();
            while(line != null) {
                int eqIndex = line.indexOf('=');
                // A line with no '=' (index -1) or with '=' first (empty id) is skipped.
                if (eqIndex > 0) {
                    String id = line.substring(0, eqIndex);
                    String value = line.substring(eqIndex + 1);
                    // A non-numeric id throws here, which ends the loop in the catch below and
                    // leaves only the entries read so far.
                    int idValue = Integer.parseInt(id);
                    // event types 109 and 110 are only listed with a PalmJet licence
                    if (idValue == 109 || idValue == 110) { 
                        if (ModuleManager.get().getInt(
                                LicenceField.INTEGRATION_BIOSMART_PALMJET_COUNT,
                                LicenceField.INTEGRATION_BIOSMART_PALMJET_EXPTIME) <= 0) {
                            // The next line must be read before continue, or the loop would test
                            // the same line forever.
                            line = bufferedReader.readLine();
                            continue;
                        }
                    }

                    String valueStr;
                    int plusIndex = value.indexOf('+');
                    // For "A+B" the name is getStr("A") + getStr("B"); only the first '+' splits,
                    // and a value starting with '+' is looked up whole.
                    if (plusIndex > 0) {
                        String left = value.substring(0, plusIndex);
                        String right = value.substring(plusIndex + 1);
                        valueStr = Common.getStr(left) + Common.getStr(right);
                    } else
                        valueStr = Common.getStr(value);
                    // Duplicate ids are not checked, and list order follows the file.
                    allTypes.add(new CommonEventType(idValue, valueStr));
                }
                line = bufferedReader.readLine();
            }
        } catch (Exception e) {
            // Any failure, including a missing resource (a null stream makes the reader
            // constructor throw), is reported here without rethrowing.
            Common.fatalErrorNoOwner(e.toString());
        }
    }
}
