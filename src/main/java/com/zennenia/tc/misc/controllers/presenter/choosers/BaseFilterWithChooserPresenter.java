/*
 * Drives one filter panel that pairs an on/off toggle with a select button that opens a chooser
 * dialog. The constructor wires the toggle to enable or disable the select button and starts the
 * panel switched off. Clicking select asks the subclass for a new selection via getChooserResult
 * and stores it in setItems.
 */
package com.zennenia.tc.misc.controllers.presenter.choosers;

import com.zennenia.tc.Common;
import com.zennenia.tc.misc.controllers.exceptions.ObjectChooserException;
import com.zennenia.tc.misc.controllers.view.chooserfilter.ChooserFilterPanelView;

import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.swing.SwingUtilities;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

abstract public class BaseFilterWithChooserPresenter<T> {

    private final ChooserFilterPanelView view;
    /**
     * Live selection returned by getSetItems; this class only refills it in place, so a reference
     * handed out earlier sees later picks.
     */
    @Getter
    protected Set<T> setItems = new HashSet<>();

    public BaseFilterWithChooserPresenter(ChooserFilterPanelView view) {
        Objects.requireNonNull(view);
        this.view = view;
        initialize();
    }

    private void initialize() {
        addListeners();
        initView();
    }

    private void addListeners() {
        view.setOffButtonItemListener(offButtonItemEvent());
        view.setOnButtonItemListener(onButtonItemEvent());
        view.setSelectButtonActionListener(selectButtonActionListener());
    }

    private void initView() {
        view.setOffButtonSelected(true);
        view.setSelectButtonEnabled(false);
    }

    private ActionListener offButtonItemEvent() {
        return e -> {
            view.setSelectButtonEnabled(false);
        };
    }

    private ActionListener onButtonItemEvent() {
        return e -> {
            view.setSelectButtonEnabled(true);
        };
    }

    private ActionListener selectButtonActionListener() {
        return e -> {
            onSelectButtonClick();
        };
    }

    private void onSelectButtonClick() {
        Set<T> result;
        try {
            result = getChooserResult();
        } catch (ObjectChooserException e) {
            Common.error(SwingUtilities.getWindowAncestor(view), e.getMessage());
            Common.logException(e);
            return;
        }
        // Null means the chooser was dismissed without OK, so the old selection is kept; an empty
        // result clears it.
        if (result != null) {
            setItems.clear();
            setItems.addAll(result);
        }
    }

    protected abstract @Nullable Set<T> getChooserResult() throws ObjectChooserException;
}
