/*
 * Maps each CondActionType to a new model object and to a matching Swing editor, using one if
 * chain per kind. Both chains list the same 17 types in the same order, so a new type has to be
 * added to both to be usable. Any type that is not listed, null included, falls through to null.
 */
package com.zennenia.tc.event.action;

public class CondActionFactory
{
    /**
     * The private constructor allows no instances; the class is used only through its static
     * methods.
     */
    private CondActionFactory()
    {
    }

    /**
     * Each call builds a fresh model with the defaults from its constructor. Some class names
     * differ from the type name: SET_APMODE maps to CondActionAPsState, ALLOWPASS to
     * CondActionSinglePass, INSIGHT_SET_PRESET to CondActionInsightPtz and CHANGE_EMP_LOCATION to
     * CondActionChangeEmpsLocation.
     */
    public static CondAction createCondAction(CondActionType type)
    {
        if (type == CondActionType.DO_NOTHING)
            return new CondActionDoNothing();
        if (type == CondActionType.HTTP_REQUEST)
            return new CondActionHttpRequest();
        if (type == CondActionType.GSM_SMS)
            return new CondActionGsmSms();
        if (type == CondActionType.GUEST_CLOSE)
            return new CondActionGuestClose();
        if (type == CondActionType.NOTIFY_EXTSYS)
            return new CondActionNotifyExtSys();
        if (type == CondActionType.SET_APMODE)
            return new CondActionAPsState();
        if (type == CondActionType.SET_EXPTIME)
            return new CondActionExpTime();
        if (type == CondActionType.EMAIL)
            return new CondActionEmail();
        if (type == CondActionType.ALM_CMD)
            return new CondActionAlmCmd();
        if (type == CondActionType.ALLOWPASS)
            return new CondActionSinglePass();
        if (type == CondActionType.SET_PAYACCVALUE)
            return new CondActionSetPayAccValue();
        if (type == CondActionType.INSIGHT_EXEC_ACTION)
            return new CondActionInsightAction();
        if (type == CondActionType.INSIGHT_SET_PRESET)
            return new CondActionInsightPtz();
        if (type == CondActionType.EXEC)
            return new CondActionExec();
        if (type == CondActionType.NOTIFY_USER)
            return new CondActionNotifyUser();
        if (type == CondActionType.CHANGE_EMP_LOCATION)
            return new CondActionChangeEmpsLocation();
        if (type == CondActionType.NOTIFY_DELAYS)
            return new CondActionNotifyDelays();
        // Callers must handle this null for a type that has no model.
        return null;
    }

    /**
     * This is the editor counterpart of createCondAction and pairs each type with the editor class
     * for the same model. The editor is returned raw and empty; it has no model until its setData
     * is called.
     */
    public static CondActionEditor createCondActionEditor(CondActionType type)
    {
        if (type == CondActionType.DO_NOTHING)
            return new CondActionDoNothingEditor();
        if (type == CondActionType.HTTP_REQUEST)
            return new CondActionHttpRequestEditor();
        if (type == CondActionType.GSM_SMS)
            return new CondActionGsmSmsEditor();
        if (type == CondActionType.GUEST_CLOSE)
            return new CondActionGuestCloseEditor();
        if (type == CondActionType.NOTIFY_EXTSYS)
            return new CondActionNotifyExtSysEditor();
        if (type == CondActionType.SET_APMODE)
            return new CondActionAPsStateEditor();
        if (type == CondActionType.SET_EXPTIME)
            return new CondActionExpTimeEditor();
        if (type == CondActionType.EMAIL)
            return new CondActionEmailEditor();
        if (type == CondActionType.ALM_CMD)
            return new CondActionAlmCmdEditor();
        if (type == CondActionType.ALLOWPASS)
            return new CondActionSinglePassEditor();
        if (type == CondActionType.SET_PAYACCVALUE)
            return new CondActionSetPayAccValueEditor();
        if (type == CondActionType.INSIGHT_EXEC_ACTION)
            return new CondActionInsightActionEditor();
        if (type == CondActionType.INSIGHT_SET_PRESET)
            return new CondActionInsightPtzEditor();
        if (type == CondActionType.EXEC)
            return new CondActionExecEditor();
        if (type == CondActionType.NOTIFY_USER)
            return new CondActionNotifyUserEditor();
        if (type == CondActionType.CHANGE_EMP_LOCATION)
            return new CondActionChangeEmpsLocationEditor();
        if (type == CondActionType.NOTIFY_DELAYS)
            return new CondActionNotifyDelaysEditor();
        // Callers must handle this null for a type that has no editor.
        return null;
    }
}
