/*
 * Declares an empty public class with no fields or methods of its own.
 */
package com.zennenia.tc.ServerStatus;

public class ServerModuleExtendedInfo {
}
