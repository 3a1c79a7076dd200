/*
 * Shared base type for application settings sub-tabs, adding no members.
 */
package com.zennenia.tc.param.appl;

import com.zennenia.tc.param.ParamEditPanel;

public abstract class ApplicationTab extends ParamEditPanel {}
