/*
 * Null-layout panel that shows one button for each reason the holder has at construction time. The
 * buttons are placed on a grid sized from Globals settings. A click is mapped back to its reason
 * ID and passed to the single ReasonSelectListener, if one is set. Reloading the holder later does
 * not change the buttons.
 */
package com.zennenia.tc.misc.ptsexitreasonstab;

import com.zennenia.tc.db.Globals;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

public class PtsExitReasonsPanel extends JPanel
{
    /**
     * Pairs each button with the reason ID it reports, so a click can be mapped back to a reason.
     */
    class ReasonButton
    {
        public int reasonId;
        public JButton button;
    }

    interface ReasonSelectListener
    {
        void onReasonSelected(int iReasonId);
    }

    public PtsExitReasonsPanel()
    {
        setLayout(null);

        int iFontSize = Globals.get().getInt("SP_PTS_FONTSIZE");
        // A missing or non-positive SP_PTS_FONTSIZE falls back to 12 points.
        if(iFontSize <= 0){ iFontSize = 12; }
        Font xFont = this.getFont().deriveFont((float)iFontSize);

        ActionListener xButtonListener = new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent xEvent){
                onButtonClick(xEvent);
            }
        };

        // Sized once from the holder's count; the loop reads reasons by position, so button i is
        // reason i in ID order.
        buttons = new ReasonButton[PtsExitReasonsHolder.get().getCount()];

        for(int i=0;i<PtsExitReasonsHolder.get().getCount();i++)
        {
            buttons[i] = new ReasonButton();
            buttons[i].reasonId = PtsExitReasonsHolder.get().get(i).getId();
            buttons[i].button = new JButton(PtsExitReasonsHolder.get().get(i).getName());

            add(buttons[i].button);
            buttons[i].button.setFocusPainted(false);
            buttons[i].button.setFont(xFont);
            buttons[i].button.addActionListener(xButtonListener);
        }

        // With a null layout nothing moves on its own, so the grid is recomputed on every resize.
        // The call at the end uses the current size, which may still be zero.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateLayout();
            }
        });
        updateLayout();
    }

    public void setReasonSelectListener(ReasonSelectListener value)
    {
        reasonSelectListener = value;
    }

    // Lays the buttons out on a grid of SP_PTS_XCOUNT x SP_PTS_YCOUNT cells
    private void updateLayout()
    {
        int iPanelWidth = this.getWidth();
        int iPanelHeight = this.getHeight();

        int iHCount = Globals.get().getInt("SP_PTS_XCOUNT");
        // Both counts are clamped to at least 1, so the divisions below never divide by zero; the
        // border is clamped to at least 0.
        if (iHCount < 1){ iHCount = 1; }

        int iVCount = Globals.get().getInt("SP_PTS_YCOUNT");
        if (iVCount < 1){ iVCount = 1; }

        int iBorderSize = Globals.get().getInt("SP_PTS_BORDERSIZE");
        if (iBorderSize < 0){ iBorderSize = 0; }

        // Example: an 800x600 panel with XCOUNT 4, YCOUNT 3 and border 5 gives 200x200 cells.
        // Button 5 then has xn=1 and yn=1, so it sits at (205,205) with size 190x190.
        int iGridWidth = iPanelWidth / iHCount;
        int iGridHeight = iPanelHeight / iVCount;

        for (int i=0;i<buttons.length;i++)
        {
            int xn = i%iHCount;
            int yn = i/iHCount;
            buttons[i].button.setBounds(
                    xn*iGridWidth+iBorderSize,
                    yn*iGridHeight+iBorderSize,
                    iGridWidth-2*iBorderSize,
                    iGridHeight-2*iBorderSize
            );
        }

        this.revalidate();
        this.repaint();
    }

    private void onButtonClick(ActionEvent xEvent)
    {
        // The button is found by comparing references against each pair; a source that is not one
        // of these buttons is ignored.
        if(!(xEvent.getSource() instanceof JButton)){
            return;
        }
        JButton xButton = (JButton)xEvent.getSource();

        for(ReasonButton x : buttons)
        {
            if(x.button == xButton){
                onButtonClick(x.reasonId);
                return;
            }
        }
    }

    private void onButtonClick(int iReasonId)
    {
        // If no listener is set, the click is dropped.
        if(reasonSelectListener != null) reasonSelectListener.onReasonSelected(iReasonId);
    }

    private ReasonSelectListener reasonSelectListener = null;

    private ReasonButton[] buttons;
}
