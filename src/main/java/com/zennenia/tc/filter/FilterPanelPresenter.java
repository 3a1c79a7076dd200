package com.zennenia.tc.filter;

import com.zennenia.tc.ThreadAssertions;
import com.zennenia.tc.filter.actions.personal.PersonalAdditionalFilterAction;
import com.zennenia.tc.filter.config.HistoryConfig;
import com.zennenia.tc.filter.config.MatchCaseConfig;
import com.zennenia.tc.filter.config.WholeWordsConfig;
import com.zennenia.tc.filter.filtermodel.FilterModel;
import com.zennenia.tc.filter.filtermodel.MatchCaseFilterModel;
import com.zennenia.tc.filter.filtermodel.WholeWordsFilterModel;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jspecify.annotations.Nullable;

/**
 * Builds the parts of a FilterPanel that its FilterPanelState asks for and joins them to the
 * filter models, the stored toggles and history, and the additional filter. Text edits reach the
 * FilterModel once typing pauses. All calls on the AWT thread.
 */
public final class FilterPanelPresenter {
    private static final int TYPING_PAUSE_MS = 400;
    /** The panel's history menu keeps as many entries. */
    private static final int HISTORY_SIZE = 5;

    private final FilterPanel panel;
    private final FilterPanelState state;
    private final FilterModel filterModel;
    private final @Nullable HistoryConfig historyConfig;
    private final List<String> history = new ArrayList<>();
    private final Timer typingTimer;

    private FilterPanelPresenter(FilterPanel panel, FilterPanelState state, FilterModel filterModel,
                                 @Nullable HistoryConfig historyConfig) {
        this.panel = panel;
        this.state = state;
        this.filterModel = filterModel;
        this.historyConfig = historyConfig;
        // The timer is one-shot and every edit restarts it, so only a 400 ms pause fires it.
        // Typing "abc" with 100 ms gaps filters once, 400 ms after "c".
        typingTimer = new Timer(TYPING_PAUSE_MS, e -> applyFilter());
        typingTimer.setRepeats(false);
    }

    public static FilterPanelPresenter of(FilterPanel panel,
                                          FilterPanelState state,
                                          FilterModel filterModel,
                                          @Nullable MatchCaseFilterModel matchCaseModel,
                                          @Nullable WholeWordsFilterModel wholeWordsModel,
                                          @Nullable WholeWordsConfig wholeWordsConfig,
                                          @Nullable MatchCaseConfig matchCaseConfig,
                                          @Nullable HistoryConfig historyConfig,
                                          @Nullable PersonalAdditionalFilterAction additionalFilterAction) {
        ThreadAssertions.requireAWTThread();
        // historyConfig is dropped when the state does not ask for search history, so no history
        // is restored or saved.
        FilterPanelPresenter presenter = new FilterPanelPresenter(panel, state, filterModel,
                state.searchHistory() ? historyConfig : null);

        panel.initPlaceHolder(state.placeholder());
        if (presenter.historyConfig != null) {
            panel.initLayoutSearchHistory();
            // Restored entries are taken as stored: they are neither trimmed to HISTORY_SIZE nor
            // de-duplicated here, and trimming happens only on the next add.
            for (String text : presenter.historyConfig.restoreHistoryState()) {
                presenter.history.add(text);
                panel.addHistoryText(text);
            }
        } else {
            panel.initLayoutSearchIcon();
        }

        // A toggle is built only when the state asks for it and its model exists; a config alone
        // is not enough.
        boolean matchCase = state.matchCase() && matchCaseModel != null;
        boolean wholeWords = state.wholeWords() && wholeWordsModel != null;
        if (matchCase || wholeWords) {
            panel.initToolBar();
        }
        if (matchCase) {
            panel.initMatchCase();
            if (matchCaseConfig != null) {
                panel.setMatchCaseSelected(matchCaseConfig.restoreMatchCaseState());
            }
            // The model follows the button after any restore. Without a config it takes the
            // button's initial state.
            matchCaseModel.setMatchCaseSelected(panel.matchCaseButtonSelected());
            panel.addActionListenerToMatchCaseButton(e -> {
                boolean selected = panel.matchCaseButtonSelected();
                matchCaseModel.setMatchCaseSelected(selected);
                if (matchCaseConfig != null) {
                    matchCaseConfig.saveMatchCaseState(selected);
                }
                // A toggle click filters at once, without waiting for the typing timer.
                presenter.applyFilter();
            });
        }
        if (wholeWords) {
            panel.initWholeWords();
            if (wholeWordsConfig != null) {
                panel.setWholeWordsButtonSelected(wholeWordsConfig.restoreWholeWordsState());
            }
            wholeWordsModel.setWholeWordsSelected(panel.wholeWordsButtonSelected());
            panel.addActionListenerToWholeWordsButton(e -> {
                boolean selected = panel.wholeWordsButtonSelected();
                wholeWordsModel.setWholeWordsSelected(selected);
                if (wholeWordsConfig != null) {
                    wholeWordsConfig.saveWholeWordsState(selected);
                }
                presenter.applyFilter();
            });
        }
        if (state.clearButton()) {
            panel.initClearButton();
        }
        if (state.countShowCount()) {
            panel.initCountShowCount();
        }
        // The additional filter needs both the state flag and an action. The reset listener is
        // added only when a reset button was requested.
        if (state.additionalFilter() && additionalFilterAction != null) {
            panel.addAdditionalFilter(state.additionalFilterReset());
            panel.addActionListenerToAdditionalFilterButton(e -> additionalFilterAction.openAdditionalFilter());
            if (state.additionalFilterReset()) {
                panel.addActionListenerToResetAdditionalFilterButton(e -> additionalFilterAction.resetAdditionalFilter());
            }
        }

        // All three document events restart the timer, so any text change, including clearing,
        // filters after the pause.
        panel.addDocumentListenerToFilterField(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                presenter.typingTimer.restart();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                presenter.typingTimer.restart();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                presenter.typingTimer.restart();
            }
        });
        return presenter;
    }

    private void applyFilter() {
        // Stopping the timer keeps a pending tick from filtering again after a toggle has already
        // applied the text.
        typingTimer.stop();
        String text = panel.getFilterText();
        filterModel.filter(text);
        // A text that was searched for goes to the history once, newest last.
        if (historyConfig != null && text != null && !text.isBlank() && !history.contains(text)) {
            history.add(text);
            if (history.size() > HISTORY_SIZE) {
                // The oldest entry is dropped: with five stored, adding a sixth removes the first.
                history.remove(0);
            }
            panel.addHistoryText(text);
            // A copy is saved, so later changes to history do not reach what the config holds.
            historyConfig.saveHistoryState(List.copyOf(history));
        }
    }

    public @Nullable String getFilterText() {
        return panel.getFilterText();
    }

    public void clearFilterText() {
        panel.clearFilterText();
    }

    public void setFilterControlsEnabled(boolean enabled) {
        panel.setSearchControlsEnabled(enabled);
    }

    public void setAdditionalFilterControlsEnabled(boolean enabled) {
        panel.setAdditionalFilterControlsEnabled(enabled);
    }

    public void setActiveAdditionalFiltersCount(int count) {
        panel.setActiveFilterCount(count);
    }

    public int getActiveFiltersCount() {
        return panel.getActiveFilterCount();
    }

    public void addCount(String message) {
        // The count label exists only when the state enabled it at build time, so calls are
        // ignored otherwise.
        if (state.countShowCount()) {
            panel.addCountLabel(message);
        }
    }

    public void removeCount() {
        if (state.countShowCount()) {
            panel.removeCountLabel();
        }
    }
}
