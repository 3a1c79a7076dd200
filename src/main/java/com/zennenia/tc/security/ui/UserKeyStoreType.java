/*
 * Enumerates the user key store kinds offered by the dialog. Each kind can be restricted to
 * certain OS types, lists its file extensions and gives a localized label.
 */
package com.zennenia.tc.security.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.OsType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public enum UserKeyStoreType {
    /**
     * Only WINDOWS_MY is restricted, to Windows. NOT_USED and both file types are offered
     * everywhere.
     */
    NOT_USED, WINDOWS_MY(OsType.WINDOWS),
    JKS {
        @Override
        public String[] getSupportedFileExtensions() {
            return new String[]{"jks"};
        }
    },
    /**
     * Unlike the trust store PKCS12, this one has no OS restriction, so Windows lists all four
     * types and other systems list three.
     */
    PKCS12 {
        @Override
        public String[] getSupportedFileExtensions() {
            return new String[]{"p12", "pfx"};
        }
    };

    /**
     * Null means the type is offered on every OS.
     */
    private final Set<OsType> osTypes;

    UserKeyStoreType() {
        this.osTypes = null;
    }

    UserKeyStoreType(OsType... osTypes) {
        this.osTypes = new HashSet<>(Arrays.asList(osTypes));
    }

    /**
     * Types that do not override this return an empty array.
     */
    public String[] getSupportedFileExtensions() {
        return new String[0];
    }

    /**
     * The resource key is built from the constant name, so renaming a constant needs a matching
     * resource entry.
     */
    @Override
    public String toString() {
        return Common.getStr("SecurityParametersDialog.UserKeyStoreType." + name());
    }

    /**
     * Results keep declaration order.
     */
    public static UserKeyStoreType[] getSupportedTypes() {
        OsType currentOsType = Common.getOsType();
        return Arrays
                .stream(values())
                .filter(it -> it.osTypes == null || it.osTypes.contains(currentOsType))
                .toArray(UserKeyStoreType[]::new);
    }
}
