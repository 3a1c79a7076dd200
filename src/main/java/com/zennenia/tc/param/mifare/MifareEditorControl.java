/*
 * Declares validation and config-to-control and control-to-config hooks for concrete editor
 * panels.
 */
package com.zennenia.tc.param.mifare;

public abstract class MifareEditorControl

extends MifareModifiableParamPanel
{
	public abstract boolean validateControl();
	public abstract void    cfgToControl() ;
	public abstract void    controlToCfg() ;
}
