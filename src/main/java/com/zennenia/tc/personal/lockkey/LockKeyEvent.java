/*
 * Carries one named event plus a bag of named values that describe it, such as the ids or old
 * settings tied to that change. A producer builds the event with a code, attaches values with
 * setParameter, and a consumer reads getCode to learn the kind and getParameter to fetch each
 * value by its key. The public constants supply both the codes and the keys, and each key repeats
 * its event's code as a prefix. toString renders the whole event as one line of text.
 */
package com.zennenia.tc.personal.lockkey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LockKeyEvent {

	/**
	 * Set only by the constructor and never changed afterwards, since there is no setter.
	 */
	private String code;
	/**
	 * Starts empty and is never null, so toString and the accessors need no null check on the map
	 * itself.
	 */
	private Map<String, Object> parameters;
	
	public static final String PERSONAL_KEY_STATUS_CHANGE_EVENT_CODE = "personal_key_status_change_event";
	public static final String PERSONAL_KEY_STATUS_CHANGE_EVENT_EMP_IDS = "personal_key_status_change_event_emp_ids";
	
	public static final String DEVICES_CHANGE_EVENT_CODE = "devices_change_event";
	public static final String DEVICES_CHANGE_EVENT_DEV_ID = "devices_change_event_dev_id";
	public static final String DEVICES_CHANGE_EVENT_OLD_LINK_TYPE = "devices_change_event_old_link_type";
	public static final String DEVICES_CHANGE_EVENT_OLD_LINK_PARAM_1 = "devices_change_event_old_link_param_1";
	public static final String DEVICES_CHANGE_EVENT_OLD_LINK_PARAM_2 = "devices_change_event_old_link_param_2";
	
	public static final String DEVBINDINGS_CHANGE_EVENT_CODE = "devbindings_change_event";
	public static final String DEVBINDINGS_CHANGE_EVENT_EMP_ID = "devbindings_change_event_emp_id";
	public static final String DEVBINDINGS_CHANGE_EVENT_OLD_DEV_IDS = "devbindings_change_event_old_dev_ids";
	
	public static final String EMP_DEV_ACCESS_LIST_CHANGE_EVENT_CODE = "emp_dev_access_list_change_event";
	public static final String EMP_DEV_ACCESS_LIST_CHANGE_EVENT_EMP_ID = "emp_dev_access_list_change_event_emp_id";
	public static final String EMP_DEV_ACCESS_LIST_CHANGE_EVENT_ADDED_DEV_IDS = "emp_dev_access_list_change_event_added_dev_ids";
	public static final String EMP_DEV_ACCESS_LIST_CHANGE_EVENT_REMOVED_DEV_IDS = "emp_dev_access_list_change_event_removed_dev_ids";
	
	public static final String EMP_KEY_UPDATE_EVENT_CODE = "emp_key_update_event";
	public static final String EMP_KEY_UPDATE_EVENT_EMP_ID = "emp_key_update_event_emp_id";
	public static final String EMP_KEY_UPDATE_EVENT_UID = "emp_key_update_event_uid";
	
	public static final String UPDATE_TASK_REGULAR_MESSAGE_EVENT_CODE = "update_task_regular_message_event";
	public static final String UPDATE_TASK_REGULAR_MESSAGE_EVENT_MESSAGE = "update_task_regular_message_event_message";
	
	public static final String UPDATE_TASK_ERROR_MESSAGE_EVENT_CODE = "update_task_error_message_event";
	public static final String UPDATE_TASK_ERROR_MESSAGE_EVENT_MESSAGE = "update_task_error_message_event_message";
	
	/**
	 * These two codes have no key constants, so these events carry only their code.
	 */
	public static final String UPDATE_PROCESS_DONE_EVENT_CODE = "update_process_done_event";	
	public static final String UPDATE_PROCESS_INTERRUPTED_EVENT_CODE = "update_process_interrupted_event";

	public static final String SOAA_GLOBALS_CHANGE_EVENT_CODE = "soaa_globals_change_event";
	public static final String SOAA_GLOBALS_CHANGE_EVENT_OLD_ENABLED = "soaa_globals_change_event_old_enabled";
	public static final String SOAA_GLOBALS_CHANGE_EVENT_OLD_FIRST_BLOCK = "soaa_globals_change_event_old_first_block";
	public static final String SOAA_GLOBALS_CHANGE_EVENT_OLD_LAST_BLOCK = "soaa_globals_change_event_old_last_block";
	public static final String SOAA_GLOBALS_CHANGE_EVENT_OLD_KEY = "soaa_globals_change_event_old_key";
	public static final String SOAA_GLOBALS_CHANGE_EVENT_OLD_SITE_ID = "soaa_globals_change_event_old_site_id";
	
	public LockKeyEvent(String code) {		
		this.code = code;
		this.parameters = new HashMap<String, Object>();
	}
	
	public String getCode() {
		return this.code;
	}
	
	/**
	 * Putting an existing key again replaces its earlier value, and a null value is stored as
	 * given.
	 */
	public void setParameter(String key, Object value) {
		parameters.put(key, value);
	}
	
	/**
	 * Returns null both for a key never set and for a key set to null, so callers cannot tell
	 * those cases apart.
	 */
	public Object getParameter(String key) {
		return parameters.get(key);
	}
	
	@Override
	public String toString() {		
		StringBuffer sb = new StringBuffer();
		sb.append("code=[" + code + "]");
		// With no parameters the result is just "code=[x]", with no trailing dot.
		if (!parameters.isEmpty()) {
			sb.append(".");
			Iterator<Map.Entry<String, Object>> iterator = parameters.entrySet().iterator();
			// Entries come out in HashMap order, not insertion order, so two parameters may print
			// in either order.
			while (iterator.hasNext()) {
				Map.Entry<String, Object> parameter = iterator.next();
				sb.append("parameter=(key=[" + parameter.getKey() + "],value=["+String.valueOf(parameter.getValue()) + "])");
				// The dot goes between entries only, so one entry k=1 gives
				// "code=[x].parameter=(key=[k],value=[1])".
				if (iterator.hasNext()) {
					sb.append(".");
				}
			}
		}
		return sb.toString();
	}
	
}
