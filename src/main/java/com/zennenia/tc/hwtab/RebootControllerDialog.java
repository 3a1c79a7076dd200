/*
 * Sends a controller reboot request to the server and shows its outcome in a small dialog. start
 * shows a progress card, registers a listener for reply type 446, sends a type-440 message
 * carrying the device id and arms a timeout. The reply, a send failure, a build error or the
 * timeout each try to complete one shared future with the card to show. The first completion wins,
 * and its card is shown on the Swing event thread, which also removes the listener and lets the
 * window close.
 */
package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.RangeAssertions;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerResult;
import com.zennenia.tc.ui_tools.CircularProgressBar;

import java.awt.CardLayout;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

/**
 * Диалоговое окно для отслеживания процесса перезагрузки контроллера.
 * Показывает индикатор прогресса до отображения результата
 * (успех, ошибка или таймаут).
 */
public final class RebootControllerDialog extends TCDialog {
    private static final int WIDTH = 400;
    private static final int HEIGHT = 150;
    /**
     * Armed only after sendAsync returns OK, so the TIMEOUT card appears ten seconds later unless
     * a reply completes the future first.
     */
    private static final int REPLY_TIMEOUT_MS = 10_000;

    private static final String REBOOT_CONTROLLER_TITLE_KEY = "HwTab.Button.ReloadController.Dialog.Title";
    private static final String SUCCESS_MESSAGE_KEY = "HwTab.Button.ReloadController.Dialog.Success";
    private static final String ERROR_MESSAGE_KEY = "HwTab.Button.ReloadController.Dialog.Error";
    private static final String TIMEOUT_MESSAGE_KEY = "HwTab.Button.ReloadController.Dialog.Timeout";

    private final int devId;

    private final JPanel cardPanel;

    private enum Card {
        PROGRESS,
        SUCCESS,
        ERROR,
        TIMEOUT
    }

    /**
     * Single-assignment outcome: later complete calls return false and change nothing, which is
     * why the listener logs only when its completion was the first.
     */
    private final CompletableFuture<Card> replyFuture = new CompletableFuture<>();

    /**
     * Held in a field so that the same instance is passed to addAsyncListener and to both
     * delAsyncListener calls.
     */
    private final ServerAsyncListener replyListener = this::onAsyncReceived;

    public RebootControllerDialog(Window owner, int devId, String serialNumber, String apIds) {
        super(owner, Common.getStr(REBOOT_CONTROLLER_TITLE_KEY));

        this.devId = devId;

        // Closing is blocked while the request is pending; showResult switches to DISPOSE_ON_CLOSE
        // once a result card is shown.
        setDefaultCloseOperation(TCDialog.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        setLayout(new MigLayout("fill"));

        cardPanel = new JPanel(new CardLayout());
        cardPanel.add(createProgressPanel(), Card.PROGRESS.name());
        // Success and error texts are format strings filled with serialNumber and apIds; the
        // timeout text takes no arguments.
        cardPanel.add(createResultPanel(Common.getStr(SUCCESS_MESSAGE_KEY).formatted(serialNumber, apIds)), Card.SUCCESS.name());
        cardPanel.add(createResultPanel(Common.getStr(ERROR_MESSAGE_KEY).formatted(serialNumber, apIds)), Card.ERROR.name());
        cardPanel.add(createResultPanel(Common.getStr(TIMEOUT_MESSAGE_KEY)), Card.TIMEOUT.name());

        add(cardPanel, "grow");

        setSize(WIDTH, HEIGHT);
        setLocationRelativeTo(owner);
    }

    private JPanel createProgressPanel() {
        var panel = new JPanel(new MigLayout("fill"));

        var progressBar = CircularProgressBar.builder()
                .size(70)
                .strokeWidth(4)
                .build();
        panel.add(progressBar, "center");

        return panel;
    }

    private JPanel createResultPanel(String message) {
        var panel = new JPanel(new MigLayout("fill, wrap 1",
                "[grow, center]",
                "[grow, center]"));

        var textPane = new JTextPane();
        textPane.setText(message);
        textPane.setEditable(false);
        textPane.setFocusable(false);
        textPane.setOpaque(false);

        StyledDocument doc = textPane.getStyledDocument();
        SimpleAttributeSet center = new SimpleAttributeSet();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
        // Centering is applied as paragraph attributes over the whole text already set, from
        // offset 0 to the document length.
        doc.setParagraphAttributes(0, doc.getLength(), center, false);

        panel.add(textPane, "w 0:100%:100%, growx, align center center");

        return panel;
    }

    public void start() {
        // Сначала показать панель прогресса
        showCard(Card.PROGRESS);

        // Установить колбек для обработки результата
        replyFuture.thenAccept(card -> SwingUtilities.invokeLater(() -> showResult(card)));

        // Отправить запрос на перезагрузку
        try {
            RangeAssertions.assertInRangeInclusive(devId, 1, Integer.MAX_VALUE, "controller id reboot");

            var msg = new Message();
            msg.putAsyncHeader(440);
            msg.putInt(devId);

            // Registered before sending, so a reply that arrives quickly is not missed.
            Server.get().addAsyncListener(446, replyListener);
            ServerResult result = Server.get().sendAsync(msg);
            if (result != ServerResult.OK) {
                Common.log("Request has not been sent to restart the controller with the id=" + devId
                        + " with result=" + result);
                // Completing here runs the callback added above, which queues showResult; the
                // timeout is never armed in this branch.
                replyFuture.complete(Card.ERROR);
            } else {
                replyFuture.completeOnTimeout(Card.TIMEOUT, REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
        } catch (Message.EndOfBufferException ex) {
            // If building the message fails, the dialog still opens and shows the error card.
            Common.logException(ex);
            replyFuture.complete(Card.ERROR);
        }

        setVisible(true);
    }

    private void onAsyncReceived(Message msg) {
        try {
            // Первый байт ответа — признак успеха
            byte success = msg.extractByte();
            // Any first byte other than 1, such as 0 or 2, shows the error card.
            Card card = success == 1 ? Card.SUCCESS : Card.ERROR;
            if (replyFuture.complete(card)) {
                if (card == Card.SUCCESS) {
                    Common.log("Request has been sent to restart the controller with the id=" + devId
                            + " with result=" + success);
                } else {
                    Common.log("Request has not been sent to restart the controller with the id=" + devId
                            + " with result=" + success);
                }
            }
        } catch (Message.EndOfBufferException ex) {
            // An empty reply also yields the error card; the exception is logged only if this was
            // the first completion.
            if (replyFuture.complete(Card.ERROR)) {
                Common.logException(ex);
            }
        }
    }

    private void showResult(Card card) {
        if (card == Card.TIMEOUT) {
            Common.log("Timeout waiting for controller restart reply with the id=" + devId);
        }
        // After a result is shown, replies that arrive later, for example after a timeout, no
        // longer reach this dialog.
        Server.get().delAsyncListener(446, replyListener);
        setDefaultCloseOperation(TCDialog.DISPOSE_ON_CLOSE);
        showCard(card);
    }

    private void showCard(Card card) {
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, card.name());
    }

    @Override
    public void dispose() {
        // Cancelling stops a pending timeout or reply from later queuing showResult on a disposed
        // dialog, because thenAccept does not run on a cancelled future.
        replyFuture.cancel(false);
        Server.get().delAsyncListener(446, replyListener);
        super.dispose();
    }
}
