package com.zennenia.tc.param.operatorrights.ui.active;

/**
 * Интерфейс для слушанья события модификации контента в UI компоненте
 */
public interface ModifiedListener {

    /**
     * Called after a role is added, archived or changed.
     */
    void modifiedPanel();

}
