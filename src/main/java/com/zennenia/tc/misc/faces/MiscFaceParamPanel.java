/*
 * Provides a settings panel for the face demo: three 0 to 100 sliders (threshold, minimum face,
 * maximum face) and two pairs of radio buttons (detection and recognition algorithm), laid out one
 * row per setting. The constructor loads each control from Globals and only then attaches
 * listeners. Every later change flows through onChanged, which writes the new value back to
 * Globals under the same key. Threshold changes also update the optional score painter, and face
 * size changes draw a temporary centered square on the optional rectangle painter; each painter is
 * used only once its setter has been called.
 */
package com.zennenia.tc.misc.faces;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.framesgrabber.FramesGrabberRectMetadataPainter;
import com.zennenia.tc.framesgrabber.FramesGrabberTopScoreMetadataPainter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class MiscFaceParamPanel extends JPanel {
    private JLabel thrLabel;
    private JSlider thrSlider;
    private JLabel minFaceLabel;
    private JSlider minFaceSlider;
    private JLabel maxFaceLabel;
    private JSlider maxFaceSlider;
    private JLabel detAlgLabel;
    private JRadioButton detAlg1Button;
    private JRadioButton detAlg2Button;
    private JLabel recAlgLabel;
    private JRadioButton recAlg1Button;
    private JRadioButton recAlg2Button;
    
    /**
     * Both painters stay null until setMtPainter or setRectPainter is called; until then changes
     * are still saved to Globals but nothing is drawn.
     */
    private FramesGrabberTopScoreMetadataPainter mtPainter = null;
    private FramesGrabberRectMetadataPainter rectPainter = null;

    /**
     * Grid is five rows by three columns: the label sits in column 0 and either a slider spanning
     * columns 1 to 2 or two radio buttons in columns 1 and 2; the one constraints object is
     * reused, so every add sets all four position fields again.
     */
    public MiscFaceParamPanel() {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        c.insets.left = 2;
        c.insets.bottom = 2;
        c.insets.right = 2;

        thrLabel = new JLabel(Common.getStr("MiscFaceTab.Param.Thr"));
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        add(thrLabel, c);

        // The 0 to 100 range is read elsewhere as a percentage: divided by 100 for the threshold
        // and used as a percent of the frame for the face square.
        thrSlider = new JSlider(0, 100);
        c.gridx = 1;
        c.gridy = 0;
        c.gridwidth = 2;
        c.gridheight = 1;
        add(thrSlider, c);
        
        minFaceLabel = new JLabel(Common.getStr("MiscFaceTab.Param.MinFace"));
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = 1;
        c.gridheight = 1;
        add(minFaceLabel, c);

        minFaceSlider = new JSlider(0, 100);
        c.gridx = 1;
        c.gridy = 1;
        c.gridwidth = 2;
        c.gridheight = 1;
        add(minFaceSlider, c);

        maxFaceLabel = new JLabel(Common.getStr("MiscFaceTab.Param.MaxFace"));
        c.gridx = 0;
        c.gridy = 2;
        c.gridwidth = 1;
        c.gridheight = 1;
        add(maxFaceLabel, c);

        maxFaceSlider = new JSlider(0, 100);
        c.gridx = 1;
        c.gridy = 2;
        c.gridwidth = 2;
        c.gridheight = 1;
        add(maxFaceSlider, c);

        detAlgLabel = new JLabel(Common.getStr("MiscFaceTab.Param.AlgDet"));
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 1;
        c.gridheight = 1;
        add(detAlgLabel, c);
        detAlg1Button = new JRadioButton(Common.getStr("MiscFaceTab.Param.AlgDet.1"));
        c.gridx = 1;
        c.gridy = 3;
        c.gridwidth = 1;
        c.gridheight = 1;
        add(detAlg1Button, c);
        detAlg2Button = new JRadioButton(Common.getStr("MiscFaceTab.Param.AlgDet.2"));
        c.gridx = 2;
        c.gridy = 3;
        c.gridwidth = 1;
        c.gridheight = 1;
        add(detAlg2Button, c);

        recAlgLabel = new JLabel(Common.getStr("MiscFaceTab.Param.AlgRec"));
        c.gridx = 0;
        c.gridy = 4;
        c.gridwidth = 1;
        c.gridheight = 1;
        add(recAlgLabel, c);
        recAlg1Button = new JRadioButton(Common.getStr("MiscFaceTab.Param.AlgRec.1"));
        c.gridx = 1;
        c.gridy = 4;
        c.gridwidth = 1;
        c.gridheight = 1;
        add(recAlg1Button, c);
        recAlg2Button = new JRadioButton(Common.getStr("MiscFaceTab.Param.AlgRec.2"));
        c.gridx = 2;
        c.gridy = 4;
        c.gridwidth = 1;
        c.gridheight = 1;
        add(recAlg2Button, c);

        // Groups make each algorithm pair mutually exclusive; they are local because only the
        // buttons need to keep them.
        ButtonGroup detButtonGroup = new ButtonGroup();
        detButtonGroup.add(detAlg1Button);
        detButtonGroup.add(detAlg2Button);

        ButtonGroup recButtonGroup = new ButtonGroup();
        recButtonGroup.add(recAlg1Button);
        recButtonGroup.add(recAlg2Button);

        // Stored values are restored before any listener is attached, so loading them neither
        // writes back to Globals nor triggers a painter.
        thrSlider.setValue(Globals.get().getInt("MISC_FACEDEMO_THR"));
        minFaceSlider.setValue(Globals.get().getInt("MISC_FACEDEMO_MINFACE"));
        maxFaceSlider.setValue(Globals.get().getInt("MISC_FACEDEMO_MAXFACE"));
        
        int detAlg = Globals.get().getInt("MISC_FACEDEMO_DETALG");
        // A stored value other than 1 or 2 leaves both buttons of the pair unselected.
        detAlg1Button.setSelected(detAlg == 1);
        detAlg2Button.setSelected(detAlg == 2);
        
        int recAlg = Globals.get().getInt("MISC_FACEDEMO_RECALG");
        recAlg1Button.setSelected(recAlg == 1);
        recAlg2Button.setSelected(recAlg == 2);
        
        // Both listeners just forward the event source, so all saving and painting logic lives in
        // onChanged.
        ChangeListener changeListener = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                onChanged(e.getSource());
            }
        };
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onChanged(e.getSource());
            }
        };
        
        thrSlider.addChangeListener(changeListener);
        minFaceSlider.addChangeListener(changeListener);
        maxFaceSlider.addChangeListener(changeListener);
        
        detAlg1Button.addActionListener(actionListener);
        detAlg2Button.addActionListener(actionListener);
        recAlg1Button.addActionListener(actionListener);
        recAlg2Button.addActionListener(actionListener);
    }
    
    /**
     * Dispatches by identity of the source component; a source that matches none of the branches
     * is ignored. A slider being dragged fires change events repeatedly, so every intermediate
     * value is saved and painted.
     */
    private void onChanged(Object source){
        if (source == thrSlider) {
            int value = thrSlider.getValue();
            Globals.get().setInt("MISC_FACEDEMO_THR", value);
            updateThrInPainter(value);
        } else if (source == minFaceSlider) {
            int value = minFaceSlider.getValue();
            Globals.get().setInt("MISC_FACEDEMO_MINFACE", value);
            paintRect(value);
        } else if (source == maxFaceSlider) {
            int value = maxFaceSlider.getValue();
            Globals.get().setInt("MISC_FACEDEMO_MAXFACE", value);
            paintRect(value);
        } else if (source == detAlg1Button || source == detAlg2Button) {
            // The value is taken from the state of button 1 rather than from the source, so any
            // state where button 1 is not selected is saved as 2.
            int value = detAlg1Button.isSelected() ? 1 : 2;
            Globals.get().setInt("MISC_FACEDEMO_DETALG", value);
        } else if (source == recAlg1Button || source == recAlg2Button) {
            int value = recAlg1Button.isSelected() ? 1 : 2;
            Globals.get().setInt("MISC_FACEDEMO_RECALG", value);
        }
    }
    
    public void setMtPainter(FramesGrabberTopScoreMetadataPainter value) {
        this.mtPainter = value;
    }
    
    public void setRectPainter( FramesGrabberRectMetadataPainter value) {
        this.rectPainter = value;
    }
    
    /**
     * Maps the slider's 0 to 100 onto 0.0 to 1.0, for example 75 becomes 0.75; does nothing while
     * no score painter is set.
     */
    private void updateThrInPainter(int value) {
        if (mtPainter == null) return;
        mtPainter.setThr(value / 100.0);
    }
    
    /**
     * Example: value 60 gives off 20, so the square spans 20% to 80% on both axes; an odd value
     * such as 75 gives off 12 by integer division, so the square spans 12% to 87%; value 0 gives a
     * zero-size square at 50%.
     */
    private void paintRect(int value) {
        if (rectPainter == null) return;
        // centered square, sized in percent of the frame
        int off = (100 - value) / 2;
        rectPainter.setBounds(off, off, value, value, FramesGrabberRectMetadataPainter.Metric.PERCENT);
        rectPainter.setVisible(true);
        // The rectangle is made visible and then autohide is passed 1000, so the square shows only
        // briefly after each slider change.
        rectPainter.autohide(1000);
    }
}
