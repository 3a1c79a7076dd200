/*
 * Compact field that shows an Anviz attendance-mode code as localized text, with a "..." button
 * beside it. Clicking the button opens AnvizAttModeDialog with the current code. If the returned
 * code differs, the label is refreshed and every registered ChangeListener is told. setValue
 * updates only the code and the text and notifies nobody.
 */
package com.zennenia.tc.Integration.Anviz;

import com.zennenia.tc.Common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AnvizAttModeEditor extends JPanel {
    // 控件
    private JLabel field;
    private JButton button;

    // 数据
    private int value = 0x06;
    /**
     * Access is guarded by synchronizing on the set itself. Adding the same listener twice keeps
     * one entry, and the set gives no call order.
     */
    private HashSet<ChangeListener> listeners = new HashSet<>();

    //#region 构造
    public AnvizAttModeEditor() {
        setLayout(new BorderLayout());
        
        field = new JLabel();
        field.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1, false));
        add(field, BorderLayout.CENTER);
        button = new JButton("...");
        add(button, BorderLayout.EAST);
        // 设置初始显示
        valueToField();

        // 注册事件处理
        button.addActionListener((e) -> onButtonClicked());
    }
    //#endregion

    /**
     * 设置数值
     * @param value 新的数值
     */
    public void setValue(int value) {
        // Does not fire listeners; only a change made through the dialog does.
        this.value = value;
        valueToField();
    }

    /**
     * 返回数值
     * @return 当前的数值
     */
    public int getValue() {
        return value;
    }

    //#region 监听器
    /**
     * 添加一个监听器
     * @param l 要添加的监听器
     */
    public void addListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    /**
     * 移除一个监听器
     * @param l 要移除的监听器
     */
    public void delListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }
    //#endregion

    /**
     * 设置面板上显示的数值
     */
    private void valueToField() {
        // Decodes with the same masks as the dialog and leaves out fields with unknown patterns,
        // putting ", " only between parts. For example, 0x4A gives FpPw, IdFp, CardPw (0x40, 2,
        // 0x08). A custom code with every field Off, such as 0, shows None.
        String s;
        if (value == 0x06) {
            s = Common.getStr("AnvizAttMode.Default");
        } else {
            StringBuilder sb = new StringBuilder();
            int m = value & 0xc0;
            if (m == 0xc0) {
                sb.append(Common.getStr("AnvizAttMode.Fp"));
            } else if (m == 0x40) {
                sb.append(Common.getStr("AnvizAttMode.FpPw"));
            } else if (m == 0x80) {
                sb.append(Common.getStr("AnvizAttMode.FpPwCard"));
            }

            m = value & 0x7;
            if (m == 1) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(Common.getStr("AnvizAttMode.IdPw"));
            } else if (m == 2) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(Common.getStr("AnvizAttMode.IdFp"));
            } else if (m == 3) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(Common.getStr("AnvizAttMode.IdPwFp"));
            } else if (m == 4) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(Common.getStr("AnvizAttMode.IdPwOrIdFp"));
            }

            m = value & 0x38;
            if (m == 0x38) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(Common.getStr("AnvizAttMode.Card"));
            } else if (m == 0x08) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(Common.getStr("AnvizAttMode.CardPw"));
            } else if (m == 0x10) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(Common.getStr("AnvizAttMode.CardFp"));
            } else if (m == 0x20) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(Common.getStr("AnvizAttMode.CardPwOrCardFp"));
            }

            if (sb.length() < 1) {
                sb.append(Common.getStr("AnvizAttMode.None"));
            }

            s = sb.toString();
        }
        
        field.setText(s);
    }

    /**
     * 按钮被点击
     */
    private void onButtonClicked() {
        // 显示对话框
        int newValue;
        // The dialog accepts only a JFrame or JDialog owner, so this panel is expected to sit
        // inside one of those windows.
        Window owner = SwingUtilities.getWindowAncestor(this);
        if (owner instanceof JFrame) {
            newValue = AnvizAttModeDialog.execute((JFrame) owner, value);
        } else {
            newValue = AnvizAttModeDialog.execute((JDialog) owner, value);
        }

        // 查看值是否有变化
        if (value == newValue) {
            return;
        }

        // 数据有变化。更新显示
        value = newValue;
        valueToField();
        // 并发送事件通知
        HashSet<ChangeListener> listenersCopy = new HashSet<>();
        // Listeners are copied under the lock and called outside it. A listener may therefore add
        // or remove listeners during its call without disturbing this loop, and no callback runs
        // while the lock is held.
        synchronized (listeners) {
            listenersCopy.addAll(listeners);
        }
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listenersCopy) {
            l.stateChanged(e);
        }
    }
}
