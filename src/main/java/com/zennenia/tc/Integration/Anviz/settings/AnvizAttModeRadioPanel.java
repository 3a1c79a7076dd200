/*
 * Shows Anviz attendance-mode choices as radio buttons and converts them to and from one integer
 * code. A top pair picks the default mode or a custom mode. Three further groups each pick one
 * fingerprint, ID or card option, and they are enabled only while custom is chosen. getValue packs
 * the selected options into bit fields, and setValue unpacks a code back into selections, falling
 * back to a group's off button for patterns it does not know. Every change of a sub-option
 * button's state is forwarded to the Notifier listeners.
 */
package com.zennenia.tc.Integration.Anviz.settings;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.editor.Notifier;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class AnvizAttModeRadioPanel extends JPanel implements Notifier {
    private final JRadioButton useDefaultButton;
    private final JRadioButton useCustomButton;

    private final JRadioButton fpOffButton;
    private final JRadioButton fpButton;
    private final JRadioButton fpPwButton;
    private final JRadioButton fpPwCardButton;

    private final JRadioButton idOffButton;
    private final JRadioButton idPwButton;
    private final JRadioButton idFpButton;
    private final JRadioButton idPwFpButton;
    private final JRadioButton idPwOrIdFpButton;

    private final JRadioButton cardOffButton;
    private final JRadioButton cardButton;
    private final JRadioButton cardPwButton;
    private final JRadioButton cardFpButton;
    private final JRadioButton cardPwOrCardFpButton;

    /**
     * Holds the code last set or computed; getValue rebuilds it from the buttons on every call, so
     * the buttons, not this field, decide what getValue reports.
     */
    private Integer value;

    public AnvizAttModeRadioPanel() {
        setLayout(new GridBagLayout());

        // The default/custom pair sits in its own sub-panel, stacked above the three option
        // groups.
        var baseButtonsGroup = new JPanel(new GridBagLayout());
        useDefaultButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.UseDefault"));
        baseButtonsGroup.add(useDefaultButton,
                new GridBagConstraints(0, 0, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        useCustomButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.UseCustom"));
        baseButtonsGroup.add(useCustomButton,
                new GridBagConstraints(0, 1, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Each option group is a sub-panel with a title row, and its buttons are indented 15
        // pixels below the title.
        var firstButtonsGroup = new JPanel(new GridBagLayout());
        var fpTitleLabel = new JLabel(Common.getStr("AnvizAttModeDialog.FpTitle"));
        firstButtonsGroup.add(fpTitleLabel,
                new GridBagConstraints(0, 0, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        fpOffButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.FpOff"));
        firstButtonsGroup.add(fpOffButton,
                new GridBagConstraints(0, 1, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0));
        fpButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.Fp"));
        firstButtonsGroup.add(fpButton,
                new GridBagConstraints(0, 2, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0));
        fpPwButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.FpPw"));
        firstButtonsGroup.add(fpPwButton,
                new GridBagConstraints(0, 3, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0));
        fpPwCardButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.FpPwCard"));
        firstButtonsGroup.add(fpPwCardButton,
                new GridBagConstraints(0, 4, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0));

        var secondButtonsGroup = new JPanel(new GridBagLayout());
        var idTitleLabel = new JLabel(Common.getStr("AnvizAttModeDialog.IdTitle"));
        secondButtonsGroup.add(idTitleLabel,
                new GridBagConstraints(0, 0, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        idOffButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.IdOff"));
        secondButtonsGroup.add(idOffButton,
                new GridBagConstraints(0, 1, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0));
        idPwButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.IdPw"));
        secondButtonsGroup.add(idPwButton,
                new GridBagConstraints(0, 2, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0));
        idFpButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.IdFp"));
        secondButtonsGroup.add(idFpButton,
                new GridBagConstraints(0, 3, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0));
        idPwFpButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.IdPwFp"));
        secondButtonsGroup.add(idPwFpButton,
                new GridBagConstraints(0, 4, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0));
        idPwOrIdFpButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.IdPwOrIdFp"));
        secondButtonsGroup.add(idPwOrIdFpButton,
                new GridBagConstraints(0, 5, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0));

        var thirdButtonsGroup = new JPanel(new GridBagLayout());
        var cardTitleLabel = new JLabel(Common.getStr("AnvizAttModeDialog.CardTitle"));
        thirdButtonsGroup.add(cardTitleLabel,
                new GridBagConstraints(0, 0, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 0), 0, 0));
        cardOffButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.CardOff"));
        thirdButtonsGroup.add(cardOffButton,
                new GridBagConstraints(0, 1, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0));
        cardButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.Card"));
        thirdButtonsGroup.add(cardButton,
                new GridBagConstraints(0, 2, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0));
        cardPwButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.CardPw"));
        thirdButtonsGroup.add(cardPwButton,
                new GridBagConstraints(0, 3, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0));
        cardFpButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.CardFp"));
        thirdButtonsGroup.add(cardFpButton,
                new GridBagConstraints(0, 4, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0));
        cardPwOrCardFpButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.CardPwOrCardFp"));
        thirdButtonsGroup.add(cardPwOrCardFpButton,
                new GridBagConstraints(0, 5, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 15, 0, 0), 0, 0));

        add(baseButtonsGroup,
                new GridBagConstraints(0, 0, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        add(firstButtonsGroup,
                new GridBagConstraints(0, 1, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        add(secondButtonsGroup,
                new GridBagConstraints(0, 2, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        add(thirdButtonsGroup,
                new GridBagConstraints(0, 3, 1, 1, 0, 0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        // The empty filler in row 4 takes all spare space through its weights of 1.0, so the
        // groups stay packed at the top left when the panel grows.
        add(new JPanel(),
                new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        // Each ButtonGroup makes its buttons mutually exclusive, and the four groups are
        // independent, so one fingerprint, one ID and one card option can be chosen at once. No
        // button starts selected, so until setValue runs, getValue takes the custom branch and
        // returns 0.
        var mainBG = new ButtonGroup();
        mainBG.add(useDefaultButton);
        mainBG.add(useCustomButton);
        var bg1 = new ButtonGroup();
        bg1.add(fpOffButton);
        bg1.add(fpButton);
        bg1.add(fpPwButton);
        bg1.add(fpPwCardButton);
        var bg2 = new ButtonGroup();
        bg2.add(idOffButton);
        bg2.add(idPwButton);
        bg2.add(idFpButton);
        bg2.add(idPwFpButton);
        bg2.add(idPwOrIdFpButton);
        var bg3 = new ButtonGroup();
        bg3.add(cardOffButton);
        bg3.add(cardButton);
        bg3.add(cardPwButton);
        bg3.add(cardFpButton);
        bg3.add(cardPwOrCardFpButton);

        // Runs before any selection exists, so every sub-option starts disabled.
        updateButtonsEnabled();
        addRadioButtonsListeners();
    }

    /**
     * The default/custom pair only toggles enabling and sends no notification of its own. The
     * sub-options use ChangeListeners, which Swing fires on any button-model change such as press
     * and arm. Listeners may therefore hear several events per click, and they also hear
     * selections made by setValue.
     */
    private void addRadioButtonsListeners() {
        useDefaultButton.addActionListener(e -> updateButtonsEnabled());
        useCustomButton.addActionListener(e -> updateButtonsEnabled());
        fpOffButton.addChangeListener(e -> notifyNotifierListeners());
        fpButton.addChangeListener(e -> notifyNotifierListeners());
        fpPwButton.addChangeListener(e -> notifyNotifierListeners());
        fpPwCardButton.addChangeListener(e -> notifyNotifierListeners());
        idOffButton.addChangeListener(e -> notifyNotifierListeners());
        idPwButton.addChangeListener(e -> notifyNotifierListeners());
        idFpButton.addChangeListener(e -> notifyNotifierListeners());
        idPwFpButton.addChangeListener(e -> notifyNotifierListeners());
        idPwOrIdFpButton.addChangeListener(e -> notifyNotifierListeners());
        cardOffButton.addChangeListener(e -> notifyNotifierListeners());
        cardButton.addChangeListener(e -> notifyNotifierListeners());
        cardPwButton.addChangeListener(e -> notifyNotifierListeners());
        cardFpButton.addChangeListener(e -> notifyNotifierListeners());
        cardPwOrCardFpButton.addChangeListener(e -> notifyNotifierListeners());
    }

    /**
     * Enabling follows only the custom button, so choosing default greys out all fourteen option
     * buttons but keeps their selections.
     */
    private void updateButtonsEnabled() {
        var useCustom = useCustomButton.isSelected();
        fpOffButton.setEnabled(useCustom);
        fpButton.setEnabled(useCustom);
        fpPwButton.setEnabled(useCustom);
        fpPwCardButton.setEnabled(useCustom);
        idOffButton.setEnabled(useCustom);
        idPwButton.setEnabled(useCustom);
        idFpButton.setEnabled(useCustom);
        idPwFpButton.setEnabled(useCustom);
        idPwOrIdFpButton.setEnabled(useCustom);
        cardOffButton.setEnabled(useCustom);
        cardButton.setEnabled(useCustom);
        cardPwButton.setEnabled(useCustom);
        cardFpButton.setEnabled(useCustom);
        cardPwOrCardFpButton.setEnabled(useCustom);
    }

    // Mode bits: fingerprint in bits 6-7, ID in bits 0-2, card in bits 3-5; 6 stands for the default mode
    public Integer getValue() {
        if(useDefaultButton.isSelected()) {
            value = 6;
        } else {
            // Custom mode starts from 0 and ORs in one field per group; an off button adds
            // nothing, so three off choices give 0.
            value = 0;

            if(fpButton.isSelected()) {
                // 192 fills both fingerprint bits, while 64 and 128 below set one each, so the
                // three fingerprint choices stay distinct.
                value |= 192;
            }
            if(fpPwButton.isSelected()) {
                value |= 64;
            }
            if(fpPwCardButton.isSelected()) {
                value |= 128;
            }

            // ID codes 1 to 4 occupy the low three bits. Since at most one of them is set, a
            // custom code never has 5, 6 or 7 there and so never equals the default code 6.
            if(idPwButton.isSelected()) {
                value |= 1;
            }
            if(idFpButton.isSelected()) {
                value |= 2;
            }
            if(idPwFpButton.isSelected()) {
                value |= 3;
            }
            if(idPwOrIdFpButton.isSelected()) {
                value |= 4;
            }

            // 56 sets all three card bits, while 8, 16 and 32 set one each. For example, fpButton,
            // idPwButton and cardPwButton together give 192 | 1 | 8 = 201.
            if(cardButton.isSelected()) {
                value |= 56;
            }
            if(cardPwButton.isSelected()) {
                value |= 8;
            }
            if(cardFpButton.isSelected()) {
                value |= 16;
            }
            if(cardPwOrCardFpButton.isSelected()) {
                value |= 32;
            }
        }

        return value;
    }

    public void setValue(Integer value) {
        // Stored as given; the comparison below unboxes it, so a null value throws
        // NullPointerException.
        this.value = value;

        // The default choice also resets each group to its off button, so switching to custom
        // afterwards starts from code 0.
        if(value == 6) {
            useDefaultButton.setSelected(true);
            fpOffButton.setSelected(true);
            idOffButton.setSelected(true);
            cardOffButton.setSelected(true);
        } else {
            useCustomButton.setSelected(true);

            // Each group is decoded by masking its bits and matching the codes getValue writes.
            // Tracing 201: 201 & 192 = 192 selects fpButton, 201 & 7 = 1 selects idPwButton, and
            // 201 & 56 = 8 selects cardPwButton, so getValue returns 201 again.
            int m = value & 192;
            if(m == 192) {
                fpButton.setSelected(true);
            } else if(m == 64) {
                fpPwButton.setSelected(true);
            } else if(m == 128) {
                fpPwCardButton.setSelected(true);
            } else {
                // The fingerprint mask leaves only 0, 64, 128 or 192, so only 0 lands here.
                fpOffButton.setSelected(true);
            }

            m = value & 7;
            if(m == 1) {
                idPwButton.setSelected(true);
            } else if(m == 2) {
                idFpButton.setSelected(true);
            } else if(m == 3) {
                idPwFpButton.setSelected(true);
            } else if(m == 4) {
                idPwOrIdFpButton.setSelected(true);
            } else {
                // ID patterns 5, 6 and 7 have no button and fall back to off, so a later getValue
                // returns 0 in this field.
                idOffButton.setSelected(true);
            }

            m = value & 56;
            if(m == 56) {
                cardButton.setSelected(true);
            } else if(m == 8) {
                cardPwButton.setSelected(true);
            } else if(m == 16) {
                cardFpButton.setSelected(true);
            } else if(m == 32) {
                cardPwOrCardFpButton.setSelected(true);
            } else {
                // Card patterns that mix bits, such as 24, also fall back to off. Bits above 7 are
                // ignored by all three masks and dropped on the next getValue.
                cardOffButton.setSelected(true);
            }
        }

        // setSelected does not fire the ActionListeners on the default/custom pair, so the
        // enabling has to be refreshed here explicitly.
        updateButtonsEnabled();
    }
}
