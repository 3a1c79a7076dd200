package com.zennenia.tc.ui.progresstracker;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog with one main track summarising any number of sub tracks. The main track's state decides
 * whether the dialog may be closed, and the OK button is enabled only when no sub track is still
 * in PROGRESS.
 */
public final class ProgressTracker extends TCDialog {
    private static final int DEFAULT_WIDTH = 600;
    private static final int DEFAULT_HEIGHT = 80;
    private static final int DEFAULT_HEIGHT_COLLAPSED = 100;
    private static final int DEFAULT_HEIGHT_EXPANDED = 400;
    private static final int DEFAULT_SCROLL_SPEED = 16;

    private static final String EXPAND_ICON_NAME = "progresstracker/toolicon-expand.svg";
    private static final String COLLAPSE_ICON_NAME = "progresstracker/toolicon-collapse.svg";

    private static final int EXPAND_ICON_SIZE = 12;

    private static final boolean DEFAULT_IS_EXPANDED = false;

    private final JPanel mainTrackPanel;
    private final Track mainTrack;
    private final JButton okButton;
    private final JButton expandButton;
    private final JScrollPane centerPanel;
    private final JPanel scrollablePanel;
    private final List<Track> subTracks;
    private final TrackController mainTrackController;
    private boolean isExpanded;

    /**
     * A progress track.
     * <p>
     * Contains a progress bar, a completion label and an error area. Only one of these components is visible by time.
     * On completion, the progress bar is changed with the completion label.
     * <p>
     * It is also represented with its {@code Card} and {@code State} properties, which indicates the currently visible indicator and the health.
     */
    private static final class Track extends JPanel {
        public static final String VALUE_CHANGE_EVENT = "value";
        public static final String COMPLETION_MESSAGE_CHANGE_EVENT = "completionMessage";
        public static final String ERROR_MESSAGE_CHANGE_EVENT = "errorMessage";
        public static final String STATE_CHANGE_EVENT = "state";
        public static final String CARD_CHANGE_EVENT = "card";

        public enum State {
            PROGRESS, COMPLETE, ERROR
        }

        public enum Card {
            PROGRESS, COMPLETE, ERROR
        }

        private static final Color DEFAULT_ERROR_FOREGROUND = ColorHandler.ForegroundColor.ERROR.getColor();
        private static final Color DEFAULT_COMPLETION_FOREGROUND = ColorHandler.ForegroundColor.SUCCESS.getColor();
        private static final boolean DEFAULT_STRING_PAINTED = true;

        private final CardLayout cardLayout;
        private final JProgressBar progressBar;
        private final JLabel completionLabel;
        private final JTextArea errorArea;
        private State state;
        private Card card;

        /**
         * Creates a progress track with default configuration.
         */
        public Track() {
            this.cardLayout = new CardLayout();

            this.progressBar = new JProgressBar();
            this.completionLabel = new JLabel();
            this.errorArea = new JTextArea();

            applyDefaults();
            layoutComponents();
        }

        /**
         * @return The current value of Progress Bar.
         */
        public int getValue() {
            return progressBar.getValue();
        }

        /**
         * Sets the the current value of Progress Bar, if the new value does not equal the current value.
         *
         * @param value The new value.
         */
        public void setValue(int value) {
            // Equal values fire no event, which keeps the sub track listeners from recomputing
            // needlessly.
            int oldValue = getValue();
            if (oldValue == value) {
                return;
            }

            progressBar.setValue(value);
            firePropertyChange(VALUE_CHANGE_EVENT, oldValue, value);
        }

        /**
         * @return The current text of completion label.
         */
        public String getCompletionMessage() {
            return completionLabel.getText();
        }

        /**
         * Sets the the current text of completion label, if the new text does not equal the current text.
         *
         * @param message The new message.
         */
        public void setCompletionMessage(String message) {
            // A null message throws here. Through TrackController this happens inside the queued
            // task, not in the caller.
            Objects.requireNonNull(message);

            String oldValue = getCompletionMessage();
            if (oldValue.equals(message)) {
                return;
            }

            completionLabel.setText(message);
            firePropertyChange(COMPLETION_MESSAGE_CHANGE_EVENT, oldValue, message);
        }

        /**
         * @return The current text of error area.
         */
        public String getErrorMessage() {
            return errorArea.getText();
        }

        /**
         * Sets the the current text of error area, if the new text does not equal the current text.
         *
         * @param message The new message.
         */
        public void setErrorMessage(String message) {
            Objects.requireNonNull(message);

            String oldValue = getErrorMessage();
            if (oldValue.equals(message)) {
                return;
            }

            errorArea.setText(message);
            firePropertyChange(ERROR_MESSAGE_CHANGE_EVENT, oldValue, message);
        }

        /**
         * @return The current state.
         */
        public State getState() {
            return state;
        }

        /**
         * Sets the current state, if the new state does not equal the current state.
         *
         * @param state The new state.
         */
        public void setState(State state) {
            Objects.requireNonNull(state);

            State oldValue = getState();
            if (oldValue == state) {
                return;
            }

            this.state = state;
            firePropertyChange(STATE_CHANGE_EVENT, oldValue, state);
        }

        /**
         * @return The currently visible indicator of the Track.
         */
        public Card getCard() {
            return card;
        }

        /**
         * Shows the new indicator of the Track, if it does not equal the current indicator.
         *
         * @param card The new indicator.
         */
        public void setCard(Card card) {
            Objects.requireNonNull(card);

            Card oldValue = getCard();
            if (oldValue == card) {
                return;
            }

            // Card names must match the constraint names used when the components were added.
            cardLayout.show(this, card.name());
            this.card = card;
            firePropertyChange(CARD_CHANGE_EVENT, oldValue, card);
        }

        /**
         * @return The maximum of Progress Bar.
         */
        public int getMaxValue() {
            return progressBar.getMaximum();
        }

        /**
         * Reports the baseline of the visible card so the layout can align the track with its
         * label. Returns -1 when no card is visible.
         */
        @Override
        public int getBaseline(int width, int height) {
            for (Component component : getComponents()) {
                if (component.isVisible()) {
                    return component.getBaseline(width, height);
                }
            }
            return -1;
        }

        private  void applyDefaults() {
            errorArea.setForeground(DEFAULT_ERROR_FOREGROUND);
            errorArea.setLineWrap(true);
            errorArea.setWrapStyleWord(true);
            errorArea.setBackground(null);
            errorArea.setBorder(null);
            errorArea.setEditable(false);

            completionLabel.setForeground(DEFAULT_COMPLETION_FOREGROUND);

            progressBar.setStringPainted(DEFAULT_STRING_PAINTED);

            state = State.PROGRESS;
            card = Card.PROGRESS;
        }

        private void layoutComponents() {
            setLayout(cardLayout);

            add(progressBar, Card.PROGRESS.name());
            add(completionLabel, Card.COMPLETE.name());
            add(errorArea, Card.ERROR.name());
        }
    }

    private static final class TrackController implements ProgressController {
        private final Track track;

        public TrackController(Track trackBar) {
            this.track = trackBar;
        }

        @Override
        public void onProgress(int value) {
            // Every update is queued to the event thread, so controllers may be called from any
            // thread. A PROGRESS call also brings a completed or failed track back to the progress
            // bar.
            SwingUtilities.invokeLater(() -> {
                track.setValue(value);
                track.setState(Track.State.PROGRESS);
                track.setCard(Track.Card.PROGRESS);
            });
        }

        @Override
        public void onComplete(String message) {
            SwingUtilities.invokeLater(() -> {
                track.setCompletionMessage(message);
                track.setState(Track.State.COMPLETE);
                track.setCard(Track.Card.COMPLETE);
            });
        }

        @Override
        public void onComplete() {
            // Changes only the state. The progress bar stays visible and no completion message is
            // shown.
            SwingUtilities.invokeLater(() -> track.setState(Track.State.COMPLETE));
        }

        @Override
        public void onError(String message) {
            SwingUtilities.invokeLater(() -> {
                track.setErrorMessage(message);
                track.setState(Track.State.ERROR);
                track.setCard(Track.Card.ERROR);
            });
        }

        @Override
        public void onError() {
            SwingUtilities.invokeLater(() -> {
                track.setState(Track.State.ERROR);
            });
        }
    }

    /**
     * Creates a tracker dialog with default configuration. Defaults:
     * height - 100, width - 600.
     *
     * @param owner The dialog owner.
     * @param title The dialog title.
     */
    public ProgressTracker(Window owner, String title) {
        super(owner, title);
        setResizable(true);

        mainTrackPanel = new JPanel();
        mainTrack = createMainTrack();
        okButton = new JButton(Common.getStr("Common.ok"));
        expandButton = new JButton();
        scrollablePanel = new JPanel();
        centerPanel = new JScrollPane(scrollablePanel);
        subTracks = new ArrayList<>();
        isExpanded = DEFAULT_IS_EXPANDED;
        mainTrackController = new TrackController(mainTrack);

        okButton.addActionListener(e -> dispose());

        expandButton.setContentAreaFilled(false);
        expandButton.setBorderPainted(false);
        expandButton.setFocusPainted(false);
        expandButton.setRolloverEnabled(true);
        expandButton.setIcon(getExpandIcon());
        expandButton.setRolloverIcon(getExpandRolloverIcon());;
        expandButton.addActionListener((e) -> setExpanded(!isExpanded));

        centerPanel.setVisible(isExpanded);
        centerPanel.getVerticalScrollBar().setUnitIncrement(DEFAULT_SCROLL_SPEED);
        centerPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        centerPanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // Relies on windowAdapter already being initialised as a field.
        addWindowListener(windowAdapter);

        // Must run after mainTrackController is created, because it drives the main track through
        // it.
        updateControlsState();
        layoutComponents();

        // Centering comes after layoutComponents, which sets the final size.
        center();
    }

    /**
     * Defines the ability to expand the dialog window. Setting it to {@code false} allows to narrow the window. To expand again, set it back to {@code true}.
     *
     * @param canExpand Whether the expansion is possible.
     */
    public void setCanExpand(boolean canExpand) {
        // Turning expansion off fixes the minimum height at DEFAULT_HEIGHT but does not hide an
        // already expanded centre panel. Turning it back on keeps the current height as the
        // minimum.
        expandButton.setVisible(canExpand);
        final Dimension size = new Dimension(getWidth(), canExpand ? getHeight() : DEFAULT_HEIGHT);
        setMinimumSize(size);
        setSize(size);
    }

    /**
     * Creates a sub track with empty name and adds it to the dialog.
     *
     * @return A {@code ProgressController} instance to control the created track.
     */
    public ProgressController addTrack() {
        return addTrack("");
    }

    /**
     * Creates a sub track with given name and adds it to the dialog.
     *
     * @param name The name of the track.
     *
     * @return A {@code ProgressController} instance to control the created track.
     */
    public ProgressController addTrack(String name) {
        Track track = createSubTrack(name);
        layoutTrack(track);
        // The track is added to the list before the recompute so that it is counted. A new track
        // at 0 lowers the average and disables OK.
        subTracks.add(track);
        updateControlsState();

        return new TrackController(track);
    }

    private Track createMainTrack() {
        return new Track();
    }

    /**
     * Sub track listeners fire from setters that TrackController runs on the event thread, so
     * recomputation happens there.
     */
    private Track createSubTrack(String name) {
        Track track = new Track();
        track.setName(name);
        // Only value and state feed the summary. Message changes do not trigger a recompute.
        track.addPropertyChangeListener(Track.VALUE_CHANGE_EVENT, e -> this.updateControlsState());
        track.addPropertyChangeListener(Track.STATE_CHANGE_EVENT, e -> this.updateControlsState());

        return track;
    }

    /**
     * Recomputes the main track from the sub tracks. A sub track not in PROGRESS counts as full,
     * whether it completed or failed. For example, one track at 40 and one completed track with
     * maximum 100 give (40 + 100) / 2 = 70.
     */
    private void updateControlsState() {
        boolean hasUncompleted = false;
        int percent = 0;

        // With no sub tracks the percent stays 0 and nothing is uncompleted. The constructor's
        // call therefore completes the main track and enables OK until the first track is added.
        if (!subTracks.isEmpty()) {
            for (Track track : subTracks) {
                if (track.getState() == Track.State.PROGRESS) {
                    hasUncompleted = true;
                    percent += track.getValue();
                } else {
                    percent += track.getMaxValue();
                }
            }

            // Integer division truncates, so the main value can lag behind by less than one unit.
            percent /= subTracks.size();
        }

        // Both controller calls queue work on the event thread in order, so the PROGRESS state set
        // here is replaced by COMPLETE below rather than the other way round.
        mainTrackController.onProgress(percent);

        if (hasUncompleted) {
            okButton.setEnabled(false);
        } else {
            okButton.setEnabled(true);
            // Only the state changes here. The main track keeps showing its progress bar, now at
            // its maximum.
            mainTrackController.onComplete();
        }
    }

    private void layoutTrack(Track track) {
        String trackName = track.getName();

        JLabel trackLabel = new JLabel(trackName);
        trackLabel.setToolTipText(trackName);

        scrollablePanel.add(trackLabel, "right, width 25%:25%");
        // A zero minimum and preferred width lets the track take only the grown column. Long error
        // text then wraps instead of widening the dialog.
        scrollablePanel.add(track, "growx, width 0:0");

        // Tracks can be added after the dialog is shown, so the panel has to be laid out and
        // painted again.
        scrollablePanel.revalidate();
        scrollablePanel.repaint();
    }

    private void layoutComponents() {
        // "wrap 2" puts each label and its track on one row, and only the track column grows.
        MigLayout scrollablePanelLayout = new MigLayout("fillx, wrap 2", "[][grow]");
        MigLayout mainPanelLayout = new MigLayout("fill");
        MigLayout mainTrackPanelLayout = new MigLayout("fill, flowy");

        mainTrackPanel.setLayout(mainTrackPanelLayout);
        scrollablePanel.setLayout(scrollablePanelLayout);
        setLayout(mainPanelLayout);

        mainTrackPanel.add(mainTrack, "flowx, split 2, growx, aligny center, wmin 0");
        mainTrackPanel.add(okButton, "width 100:100, height 20:20");
        mainTrackPanel.add(expandButton, "center");

        add(mainTrackPanel, "north, grow");
        add(centerPanel, "center, grow");

        Dimension size = new Dimension(DEFAULT_WIDTH, isExpanded ? DEFAULT_HEIGHT_EXPANDED : DEFAULT_HEIGHT_COLLAPSED);
        setMinimumSize(size);
        setSize(size);
    }

    /**
     * The height is reset to the default for the new mode, so a height the user set is discarded
     * while the width is kept.
     */
    private void setExpanded(boolean isExpanded) {
        if (this.isExpanded == isExpanded) {
            return;
        }

        this.isExpanded = isExpanded;

        // The icon getters read the isExpanded field, so they must run after the field is updated.
        expandButton.setIcon(getExpandIcon());
        expandButton.setRolloverIcon(getExpandRolloverIcon());
        centerPanel.setVisible(isExpanded);

        Dimension minSize = new Dimension(DEFAULT_WIDTH, isExpanded ? DEFAULT_HEIGHT_EXPANDED : DEFAULT_HEIGHT_COLLAPSED);
        setMinimumSize(minSize);

        Dimension curSize = new Dimension(getSize().width, isExpanded ? DEFAULT_HEIGHT_EXPANDED : DEFAULT_HEIGHT_COLLAPSED);
        setSize(curSize);
    }

    /**
     * The icon is chosen from the current expansion state.
     */
    private ImageIcon getExpandIcon() {
        String iconName = isExpanded ? EXPAND_ICON_NAME : COLLAPSE_ICON_NAME;
        return Common.createFlatSVGIcon(iconName, Common.IconType.NORMAL).derive(EXPAND_ICON_SIZE, EXPAND_ICON_SIZE);
    }

    private ImageIcon getExpandRolloverIcon() {
        String iconName = isExpanded ? EXPAND_ICON_NAME : COLLAPSE_ICON_NAME;
        return Common.createFlatSVGIcon(iconName, Common.IconType.HOVER).derive(EXPAND_ICON_SIZE, EXPAND_ICON_SIZE);
    }

    /**
     * Field initializers run before the constructor body, so this listener exists when the
     * constructor registers it.
     */
    private final WindowAdapter windowAdapter = new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
            // Closing is refused while the main track is in PROGRESS. This works together with
            // DO_NOTHING_ON_CLOSE, which keeps the window open until dispose is called.
            if (mainTrack.getState() == Track.State.PROGRESS) {
                Common.info(ProgressTracker.this, Common.getStr("ProgressTracker.WaitForCompletion"));
            } else {
                dispose();
            }
        }
    };
}
