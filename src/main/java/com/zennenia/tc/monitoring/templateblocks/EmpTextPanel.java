/*
 * Shows text built by filling a template with values from an event or another variable source, in
 * a read-only scrolling editor that starts hidden. setEventItem picks the text color, wraps the
 * event in an EventItemVarDataSource and hands it to setValue. setValue starts an asynchronous
 * resolution and shows the result on the UI thread only if that resolution is still the latest
 * one. showText(true) pins the raw template, after which setValue and the normal setEventItem path
 * do nothing until it is unpinned. The font size can be changed from a popup menu and is written
 * to the session once setSession has set an id.
 */
package com.zennenia.tc.monitoring.templateblocks;

import com.zennenia.tc.Common;
import com.zennenia.tc.Session;
import com.zennenia.tc.misc.leroy.LeroyMonTextBlock;
import com.zennenia.tc.tools.StringVarDataSource;
import com.zennenia.tc.tools.StringVarResolver;
import com.zennenia.tc.tools.execution.ExecutorProvider;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import javax.swing.JEditorPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class EmpTextPanel extends JPanel
{
    /**
     * Static, so these colors are read once when the class loads and are shared by every panel;
     * setEventItem switches between them.
     */
    private static Color standartColor = ColorHandler.ForegroundColor.THEME_FONT.getColor();
    private static Color warningColor = ColorHandler.ForegroundColor.ERROR.getColor();
    private JEditorPane textArea;
    private JScrollPane textAreaScroll;
    private int fontSize = 12;
    private String template = "";
    /**
     * Null until setSession runs; while it is null, font size changes are not stored in the
     * session.
     */
    private String sessionId = null;
    /**
     * When true, an event whose getAtt() is true is drawn in warningColor instead of
     * standartColor.
     */
    private boolean redWarning;
    /**
     * While true, the editor holds the raw template, and setValue and the non-Leroy setEventItem
     * path return at once.
     */
    private boolean alwaysShowText;
    /**
     * Read each time text is put into the editor, to choose the "text/html" content type or the
     * plain one.
     */
    private boolean processHtml = false;

    /**
     * SUPER keeps JEditorPane's own answer, while TRUE or FALSE force the answer for that
     * dimension.
     */
    private TrackViewportSizePolicy trackViewportWidthPolicy = TrackViewportSizePolicy.SUPER;
    private TrackViewportSizePolicy trackViewportHeightPolicy = TrackViewportSizePolicy.SUPER;

    /**
     * The latest pending resolution. setValue replaces it and cancelLoadText clears it, and the UI
     * callback compares against it to drop results that are no longer current.
     */
    private CompletableFuture<String> loadTextFuture;

    /**
     * TRUE makes the editor follow the viewport's size in that dimension, FALSE lets the editor be
     * larger than the viewport so the scroll pane scrolls, and SUPER defers to the editor.
     */
    public enum TrackViewportSizePolicy {
        TRUE,
        FALSE,
        SUPER
    }

    /**
     * Three items that change fontSize through the outer panel's handlers. A new instance is made
     * by the constructor and by each setPopupMenuEnabled(true) call.
     */
    private class PanelPopupMenu extends JPopupMenu
    {
        public PanelPopupMenu()
        {
            JMenuItem menuItem = new JMenuItem(Common.getStr("Monitoring.EmpTextPanel.PopupMenu.IncFontSize"));
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    onIncFontSizeClick();
                }
            });
            add(menuItem);

            menuItem = new JMenuItem(Common.getStr("Monitoring.EmpTextPanel.PopupMenu.DecFontSize"));
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    onDecFontSizeClick();
                }
            });
            add(menuItem);

            menuItem = new JMenuItem(Common.getStr("Monitoring.EmpTextPanel.PopupMenu.SetDefaultFontSize"));
            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent xEvent) {
                    onSetDefaultFontSizeClick();
                }
            });
            add(menuItem);
        }
    }

    public EmpTextPanel()
    {
        // Equivalent to EmpTextPanel(true), which adds the titled border.
        this(true);
    }

    public EmpTextPanel(boolean showBorders)
    {
        if (showBorders) {
            setBorder(new TitledBorder(new EtchedBorder(), Common.getStr("Monitoring.EmpTextPanel.Title")));
        }
        setLayout(new BorderLayout());
        // Stays hidden until some text is shown.
        setVisible(false);

        // The overrides read the policy fields on every call, so a policy change takes effect at
        // the next layout without rebuilding the editor.
        textArea = new JEditorPane() {
            public boolean getScrollableTracksViewportWidth()
            {   
                if (trackViewportWidthPolicy == TrackViewportSizePolicy.TRUE) {
                    return true;
                } else if(trackViewportWidthPolicy == TrackViewportSizePolicy.FALSE) {
                    return false;
                }

                return super.getScrollableTracksViewportWidth();
            }

            public boolean getScrollableTracksViewportHeight()
            {
                if (trackViewportHeightPolicy == TrackViewportSizePolicy.TRUE) {
                    return true;
                } else if(trackViewportHeightPolicy == TrackViewportSizePolicy.FALSE) {
                    return false;
                }

                return super.getScrollableTracksViewportHeight();
            }
        };
        textArea.setBorder(null);
        textArea.setEditable(false);
        // The editor takes the panel's colors; setEventItem later replaces the foreground for each
        // event.
        textArea.setBackground(getBackground());
        textArea.setForeground(getForeground());
        textArea.setComponentPopupMenu(new PanelPopupMenu());
        textAreaScroll = new JScrollPane(textArea);
        add(textAreaScroll);
        // Applies the initial size of 12. sessionId is still null here, so nothing is saved.
        updateTextFont();

        // Placeholder template. showText(true) displays it until setTemplate replaces it.
        template = Common.getStr("Monitoring.EmpTextPanel.DefaultText");
        redWarning = false;
        alwaysShowText = false;
    }

    /**
     * Only used by the next setValue or showText call; text already on screen is not redrawn.
     */
    public void setTemplate(String value)
    {
        template = value;
    }


    public void setEventItem(EventItem eventItem)
    {
        // The Leroy template bypasses variable resolution and alwaysShowText; it is checked first,
        // so it runs even while the text is pinned; a null event takes the normal path instead.
        if ("%MISC_LEROY%".equals(template) && eventItem != null) {
            textArea.setContentType("text/html");
            // Empties the editor before the Leroy block writes into it.
            textArea.setText("");
            setVisible(true);
            LeroyMonTextBlock.get().showText(textArea, eventItem.getEmp(), eventItem.getDate());
            return;
        }

        if (alwaysShowText) {
            return;
        }

        EventItemVarDataSource ds = null;
        if (eventItem != null) {
            // The color changes only when an event is given; a null event keeps the old color and
            // hides the panel through setValue(null).
            if (redWarning && eventItem.getAtt()) {
                textArea.setForeground(warningColor);
            } else {
                textArea.setForeground(standartColor);
            }
            ds = new EventItemVarDataSource(eventItem);
        }

        setValue(ds);
    }

    public void setValue(StringVarDataSource varDataSource)
    {
        if (alwaysShowText) {
            return;
        }

        // Cancelling first stops an older resolution from overwriting this one, and also applies
        // when the panel is only being hidden.
        cancelLoadText();

        if (varDataSource == null) {
            setVisible(false);
            return;
        }

        loadTextFuture = StringVarResolver.resolveFuture(template, varDataSource);
        // A cancellation is the normal result of being superseded, so only other failures are
        // logged.
        loadTextFuture.exceptionally(throwable -> {
            if (throwable instanceof CancellationException) {
                return null;
            }
            Common.logException(throwable);
            return null;
        });
        // Runs on failure too, with result null, so the editor may be cleared; a superseded or
        // cancelled resolution is ignored. setText must happen on the UI thread, hence the hop.
        final CompletableFuture<String> future = loadTextFuture;
        loadTextFuture.whenComplete((result, ex) -> {
            ExecutorProvider.uiAsync().execute(() -> {
                // alwaysShowText is checked again because showText may have pinned the text while
                // the resolution was running.
                if (alwaysShowText || loadTextFuture != future) {
                    return;
                }
                if (processHtml) {
                    textArea.setContentType("text/html");
                } else {
                    textArea.setContentType("");
                }
                textArea.setText(result);
                // Each new text starts scrolled to the top.
                textArea.setCaretPosition(0);
                setVisible(true);
            });
        });
    }

    public void showText(boolean show)
    {
        // A pending resolution is dropped in both cases, so after unpinning the panel stays hidden
        // until the next setValue.
        cancelLoadText();
        alwaysShowText = show;
        if (alwaysShowText) {
            if (processHtml) {
                textArea.setContentType("text/html");
            } else {
                textArea.setContentType("");
            }

            textArea.setText(template);
            textArea.setCaretPosition(0);
            setVisible(true);
        } else {
            setVisible(false);
        }
    }

    /**
     * Cancels a pending template resolution, so its late result is ignored.
     */
    private void cancelLoadText()
    {
        if (loadTextFuture != null) {
            loadTextFuture.cancel(true);
            loadTextFuture = null;
        }
    }

    private void updateTextFont()
    {
        // The float overload of deriveFont changes only the size; the int overload would change
        // the style instead.
        textArea.setFont(textArea.getFont().deriveFont((float)fontSize));
        if (sessionId != null) {
            Session.setParam(sessionId, "FontSize", fontSize);
        }
    }

    private void onIncFontSizeClick()
    {
        fontSize++;
        updateTextFont();
    }

    private void onDecFontSizeClick()
    {
        // A size of 1 is the lower limit. Increasing the size has no upper limit.
        if (fontSize > 1) {
            fontSize--;
            updateTextFont();
        }
    }

    private void onSetDefaultFontSizeClick()
    {
        fontSize = 12;
        updateTextFont();
    }

    /**
     * Not range-checked, unlike the menu handlers; the value is saved to the session if one is
     * set.
     */
    public void setFontSizeOnEmpTextPanel(int size)
    {
        fontSize = size;
        updateTextFont();
    }

    public void setRedWarning(boolean enable)
    {
        redWarning = enable;
    }

    public void setPopupMenuEnabled(boolean enable)
    {
        if (enable) {
            textArea.setComponentPopupMenu(new PanelPopupMenu());
        } else {
            textArea.setComponentPopupMenu(null);
        }
    }

    public void setProcessHtml(boolean processHtml) {
        this.processHtml = processHtml;
    }

    public void setSession(String sSessionId)
    {
        // sessionId is cleared first so updateTextFont does not write the just-loaded value back.
        // It is set afterwards so later changes are saved under the new id. For example, a stored
        // value of 0 or less becomes 12.
        sessionId = null;
        int iValue = Session.getParamI(sSessionId, "FontSize");
        if (iValue <= 0) {
            iValue = 12;
        }
        fontSize = iValue;
        updateTextFont();
        sessionId = sSessionId;
    }

    public void setTrackViewportWidthPolicy(TrackViewportSizePolicy policy) {
        // Skips the relayout when nothing changes.
        if (trackViewportWidthPolicy == policy) {
            return;
        }
        trackViewportWidthPolicy = policy;
        // Lays out the panel's children again so the new policy can be applied.
        doLayout();
    }

    public void setTrackViewportHeightPolicy(TrackViewportSizePolicy policy) {
        if (trackViewportHeightPolicy == policy) {
            return;
        }
        trackViewportHeightPolicy = policy;
        doLayout();
    }

}
