/*
 * Lets the user edit an Anviz attendance-mode code packed into one int. The code is either the
 * fixed value 6, meaning the device default, or a custom code in which bits 0xc0 hold the
 * fingerprint mode, bits 0x07 the ID mode and bits 0x38 the card mode. init lays out three columns
 * of radio buttons, gives each column its own ButtonGroup plus one group for default versus
 * custom, and decodes the incoming value into selections. updateButtonsEnabled greys out the three
 * columns while default is chosen. The static execute methods show the dialog and return the value
 * field, which onOkClicked re-encodes from the selections and Cancel leaves as it was passed in.
 */
package com.zennenia.tc.Integration.Anviz;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * Anviz考勤模式设置窗口
 */
public class AnvizAttModeDialog extends TCDialog {
    // 控件
    // 模式选择
    private JRadioButton useDefaultButton;
    private JRadioButton useCustomButton;
    // 指纹模式
    private JRadioButton fpOffButton;
    private JRadioButton fpButton;
    private JRadioButton fpPwButton;
    private JRadioButton fpPwCardButton;
    // ID模式
    private JRadioButton idOffButton;
    private JRadioButton idPwButton;
    private JRadioButton idFpButton;
    private JRadioButton idPwFpButton;
    private JRadioButton idPwOrIdFpButton;
    // 卡模式
    private JRadioButton cardOffButton;
    private JRadioButton cardButton;
    private JRadioButton cardPwButton;
    private JRadioButton cardFpButton;
    private JRadioButton cardPwOrCardFpButton;
    // 按钮
    private JButton okButton;
    private JButton cancelButton;

    // 数据
    private int value;

    //#region 构造
    private AnvizAttModeDialog(JFrame owner, int value) {
        super(owner, Common.getStr("AnvizAttModeDialog.Title"));
        init(value);
    }

    private AnvizAttModeDialog(JDialog owner, int value) {
        super(owner, Common.getStr("AnvizAttModeDialog.Title"));
        init(value);
    }

    /**
     * Runs in a fixed order: absolute layout, then button groups, then initial selection, then
     * updateButtonsEnabled, then listeners. Selection must come before updateButtonsEnabled so
     * that the enabled state matches the starting mode.
     */
    private void init(int value) {
        // 生成控件
        setLayout(null);
        int x, y;

        // 模式选择
        x = 10; y = 10;
        useDefaultButton= new JRadioButton(Common.getStr("AnvizAttModeDialog.UseDefault"));
        add(useDefaultButton);
        useDefaultButton.setBounds(x, y, 600, 20);
        y += 25;
        useCustomButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.UseCustom"));
        add(useCustomButton);
        useCustomButton.setBounds(x, y, 600, 20);
        y += 25;
        x += 20;
        // 指纹模式
        int y0 = y;
        int dx = 350;
        JLabel fpTitleLabel = new JLabel(Common.getStr("AnvizAttModeDialog.FpTitle"));
        add(fpTitleLabel);
        fpTitleLabel.setBounds(x, y, dx, 20);
        y += 20;
        fpOffButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.FpOff"));
        add(fpOffButton);
        fpOffButton.setBounds(x, y, dx, 20);
        y += 20;
        fpButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.Fp"));
        add(fpButton);
        fpButton.setBounds(x, y, dx, 20);
        y += 20;
        fpPwButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.FpPw"));
        add(fpPwButton);
        fpPwButton.setBounds(x, y, dx, 20);
        y += 20;
        fpPwCardButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.FpPwCard"));
        add(fpPwCardButton);
        fpPwCardButton.setBounds(x, y, dx, 20);
        y += 20;
        // ID模式
        x += dx; y = y0;
        JLabel idTitleLabel = new JLabel(Common.getStr("AnvizAttModeDialog.IdTitle"));
        add(idTitleLabel);
        idTitleLabel.setBounds(x, y, dx, 20);
        y += 20;
        idOffButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.IdOff"));
        add(idOffButton);
        idOffButton.setBounds(x, y, dx, 20);
        y += 20;
        idPwButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.IdPw"));
        add(idPwButton);
        idPwButton.setBounds(x, y, dx, 20);
        y += 20;
        idFpButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.IdFp"));
        add(idFpButton);
        idFpButton.setBounds(x, y, dx, 20);
        y += 20;
        idPwFpButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.IdPwFp"));
        add(idPwFpButton);
        idPwFpButton.setBounds(x, y, dx, 20);
        y += 20;
        idPwOrIdFpButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.IdPwOrIdFp"));
        add(idPwOrIdFpButton);
        idPwOrIdFpButton.setBounds(x, y, dx, 20);
        y += 20;
        // 卡模式
        x += dx; y = y0;
        JLabel cardTitleLabel = new JLabel(Common.getStr("AnvizAttModeDialog.CardTitle"));
        add(cardTitleLabel);
        cardTitleLabel.setBounds(x, y, dx, 20);
        y += 20;
        cardOffButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.CardOff"));
        add(cardOffButton);
        cardOffButton.setBounds(x, y, dx, 20);
        y += 20;
        cardButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.Card"));
        add(cardButton);
        cardButton.setBounds(x, y, dx, 20);
        y += 20;
        cardPwButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.CardPw"));
        add(cardPwButton);
        cardPwButton.setBounds(x, y, dx, 20);
        y += 20;
        cardFpButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.CardFp"));
        add(cardFpButton);
        cardFpButton.setBounds(x, y, dx, 20);
        y += 20;
        cardPwOrCardFpButton = new JRadioButton(Common.getStr("AnvizAttModeDialog.CardPwOrCardFp"));
        add(cardPwOrCardFpButton);
        cardPwOrCardFpButton.setBounds(x, y, dx, 20);
        y += 20;
        // x ends at 1080 (30 + 3 × 350). The card column has six rows, so it leaves y at 180 and
        // the buttons land at y 200.
        x += dx;
        // 按钮
        y += 20;
        okButton = new JButton(Common.getStr("Common.ok"));
        add(okButton);
        // OK sits at 630 and Cancel at 855. Both are 200 wide, so the pair ends at 1055, 25 pixels
        // short of the last column's right edge.
        okButton.setBounds(x - 450, y, 200, 30);
        cancelButton = new JButton(Common.getStr("Common.cancel"));
        add(cancelButton);
        cancelButton.setBounds(x -225, y, 200, 30);
        y += 50;

        // The window ends up 1100 × 270: 20 pixels past the last column, and 20 pixels below y
        // 250, the point after the 50-pixel button row.
        setSize(x + 20, y + 20);
        center();

        // 生成ButtonGroup，设置单选功能
        ButtonGroup bg1 = new ButtonGroup();
        // onOkClicked relies on these groups being exclusive. With exactly one button selected per
        // group, ORing the selected codes yields one valid value per field.
        bg1.add(useDefaultButton);
        bg1.add(useCustomButton);
        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(fpOffButton);
        bg2.add(fpButton);
        bg2.add(fpPwButton);
        bg2.add(fpPwCardButton);
        ButtonGroup bg3 = new ButtonGroup();
        bg3.add(idOffButton);
        bg3.add(idPwButton);
        bg3.add(idFpButton);
        bg3.add(idPwFpButton);
        bg3.add(idPwOrIdFpButton);
        ButtonGroup bg4 = new ButtonGroup();
        bg4.add(cardOffButton);
        bg4.add(cardButton);
        bg4.add(cardPwButton);
        bg4.add(cardFpButton);
        bg4.add(cardPwOrCardFpButton);
        // 根据初始数值设置各控件状态
        this.value = value;
        // The value 6 can mark default without clashing, because a custom code never equals 6: the
        // ID field only ever receives 0 to 4. The mode columns still get Off selected, so
        // switching to custom starts from a defined state.
        if (value == 6) {  // 默认
            useDefaultButton.setSelected(true);
            fpOffButton.setSelected(true);
            idOffButton.setSelected(true);
            cardOffButton.setSelected(true);
        } else  {  // 自定义
            useCustomButton.setSelected(true);

            // Any field that does not match a known pattern falls back to Off. For example, 0xC5
            // gives fingerprint (0xC0), an ID field of 5 which becomes ID Off, and a card field of
            // 0 which becomes card Off.
            int m = value & 0xc0;
            if (m == 0xc0) {
                fpButton.setSelected(true);
            } else if (m == 0x40){
                fpPwButton.setSelected(true);
            } else if (m == 0x80) {
                fpPwCardButton.setSelected(true);
            } else {
                fpOffButton.setSelected(true);
            }

            m = value & 7;
            if (m == 1) {
                idPwButton.setSelected(true);
            } else if (m == 2) {
                idFpButton.setSelected(true);
            } else if (m == 3) {
                idPwFpButton.setSelected(true);
            } else if (m == 4) {
                idPwOrIdFpButton.setSelected(true);
            } else {
                idOffButton.setSelected(true);
            }

            // The card field spans bits 3 to 5. The values 0x08, 0x10 and 0x20 each pick one mode,
            // and all three bits set (0x38) means card alone. A field value such as 0x18 matches
            // none of these and shows card Off.
            m = value & 0x38;
            if (m == 0x38) {
                cardButton.setSelected(true);
            } else if (m == 8) {
                cardPwButton.setSelected(true);
            } else if (m == 0x10) {
                cardFpButton.setSelected(true);
            } else if (m == 0x20){
                cardPwOrCardFpButton.setSelected(true);
            } else {
                cardOffButton.setSelected(true);
            }
        }
        updateButtonsEnabled();
        // 设置事件处理
        useDefaultButton.addActionListener((e) -> {
            updateButtonsEnabled();
        });
        // An ActionListener fires on a user click but not on setSelected, which is why init calls
        // updateButtonsEnabled itself after setting the initial selection.
        useCustomButton.addActionListener((e) -> {
            updateButtonsEnabled();
        });
        okButton.addActionListener((e) -> onOkClicked());
        cancelButton.addActionListener((e) -> onCancelClicked());
    }
    //#endregion

    //#region 实例化
    public static int execute(JFrame owner, int value) {
        // Reads value once setVisible returns. By then onOkClicked has replaced it with the
        // encoded selection, while Cancel leaves the code that was passed in, so callers can
        // compare the two to detect no change.
        AnvizAttModeDialog instance = new AnvizAttModeDialog(owner, value);
        instance.setVisible(true);
        return instance.value;
    }

    public static int execute(JDialog owner, int value) {
        AnvizAttModeDialog instance = new AnvizAttModeDialog(owner, value);
        instance.setVisible(true);
        return instance.value;
    }
    //#endregion

    /**
     * 更新每个按钮的可用状态
     */
    private void updateButtonsEnabled() {
        // Selections inside disabled groups are kept, so switching to default and back to custom
        // restores the earlier custom choice. onOkClicked ignores these selections while default
        // is selected.
        boolean useCustom = useCustomButton.isSelected();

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

    /**
     * OK按钮被点击
     */
    private void onOkClicked() {
        if (useDefaultButton.isSelected()) {
            value = 0x06;
        } else {
            // Starts from 0 and ORs in the code of the selected button in each group. Off buttons
            // add nothing, so all Off gives 0. For example, FpPw, IdPwFp and CardFp give 0x40 | 3
            // | 0x10 = 0x53.
            value = 0;
            // 选中部分才向value加数据
            if (fpButton.isSelected()) value |= 0xc0;
            if (fpPwButton.isSelected()) value |= 0x40;
            if (fpPwCardButton.isSelected()) value |= 0x80;

            if (idPwButton.isSelected()) value |= 1;
            if (idFpButton.isSelected()) value |= 2;
            if (idPwFpButton.isSelected()) value |= 3;
            if (idPwOrIdFpButton.isSelected()) value |= 4;

            if (cardButton.isSelected()) value |= 0x38;
            if (cardPwButton.isSelected()) value |= 8;
            if (cardFpButton.isSelected()) value |= 0x10;
            if (cardPwOrCardFpButton.isSelected()) value |= 0x20;
        }

        // Called only after value has been written, so execute returns the newly encoded code.
        dispose();
    }
    
    /**
     * Cancel按钮被点击
     */
    private void onCancelClicked() {
        // Leaves value untouched, so execute hands back the original code and the editor sees no
        // change.
        dispose();
    }
}
