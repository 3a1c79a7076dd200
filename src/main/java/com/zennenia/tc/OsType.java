/*
 * Four operating system kinds, each overriding toString so it shows a readable display name
 * instead of the constant's identifier.
 */
package com.zennenia.tc;

public enum OsType {

    WINDOWS {
        @Override
        public final String toString() { return "MS Windows"; }
    },
    LINUX {
        @Override
        public final String toString() { return "Linux"; }
    },
    MACINTOSH {
        @Override
        public final String toString() { return "Mac OS"; }
    },
    UNKNOWN {
        @Override
        public final String toString() { return "Unknown O/S"; }
    }
}
