/*
 * Column keys for an access point row; the presenter's table listener acts only on MODE and
 * METHOD.
 */
package com.zennenia.tc.apmodemanagement;

enum AccessPointField {
	NAME, CATALOG, MODE, METHOD;
}
