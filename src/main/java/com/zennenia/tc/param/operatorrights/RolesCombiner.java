/*
 * Merges roles by OR-ing their grants for each flag field defined by Profile. It also contains
 * helpers that union integer JSON arrays and pick the lower-ranked of two monitor-view access
 * rules.
 */
package com.zennenia.tc.param.operatorrights;

import com.zennenia.tc.personal.Profile;
import com.zennenia.tc.tools.JsonArrayParser;
import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class RolesCombiner {
    /**
     * Example: role1 grants A and role2 grants B, so the result has A and B true and every other
     * flag false. The result is a new unnamed role with id -1, which isNew treats as unsaved.
     */
    public static RoleItem combineWith(RoleItem role1, RoleItem role2) {
        Set<Grant> resultGrants = new HashSet<>();
        Profile.getFlagFields().forEach(flagField -> {
            String grantName = flagField.fieldName;
            boolean grantValue = role1.getGrantValue(grantName) || role2.getGrantValue(grantName);
            resultGrants.add(new Grant(grantName, grantValue));
        });
        return new RoleItem(-1, "", resultGrants, RoleItem.Status.ACTIVE);
    }

    /**
     * Builds the union of two integer arrays, so duplicates collapse and the original order is not
     * kept.
     */
    private static JSONArray combineJsonArrays(JSONArray array1, JSONArray array2) throws JSONException {
        Set<Integer> set1 = JsonArrayParser.parse(array1, HashSet::new, (o) -> (Integer)o);
        Set<Integer> set2 = JsonArrayParser.parse(array2, HashSet::new, (o) -> (Integer)o);
        Set<Integer> resultSet = Stream.concat(set1.stream(), set2.stream()).collect(Collectors.toSet());
        return new JSONArray(resultSet);
    }

    /**
     * Returns the name of whichever rule is declared first in the enum. An unknown name makes
     * valueOf throw.
     */
    private static String combineMonViewRestrictionType(String m1Str, String m2Str) {
        Profile.MonViewAccessRules m1 = Profile.MonViewAccessRules.valueOf(m1Str);
        Profile.MonViewAccessRules m2 = Profile.MonViewAccessRules.valueOf(m2Str);
        return Stream.of(m1, m2).sorted().findFirst().orElseThrow().name();
    }
}
