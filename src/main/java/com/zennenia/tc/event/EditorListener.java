package com.zennenia.tc.event;

import com.zennenia.tc.tools.editor.Notifier;

/**
 * Told by an event condition/action editor (or one of its helper editors) that the user changed
 * the edited data. It is also a Notifier callback, so it can listen to the newer helper editors
 * (DirSetEditor, OnScheduleSetEditor) as well.
 */
public interface EditorListener extends Notifier.Callback {
	void onDataChanged();

	/**
	 * Lets a Notifier reach onDataChanged directly, so implementers write only onDataChanged.
	 */
	@Override
	default void call() {
		onDataChanged();
	}
}
