/*
 * A developer dialog for trying out the Intellect IIDK connection by hand. Two text fields send
 * their contents as a raw event or as a reaction through the shared IidkConnection. A toggle
 * button registers this dialog as an IidkSubscriber so that incoming events are appended to the
 * text area. Another button asks IidkGetConfig for camera objects and lists each one's name and
 * id. Send and subscribe errors are shown with Common.error, while asynchronous results and
 * timeouts go to the same text area. The subscribed flag is shared by the toggle, the event
 * callback and execute.
 */
package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.Intellect.IidkConnection;
import com.zennenia.tc.Integration.Intellect.IidkGetConfig;
import com.zennenia.tc.Integration.Intellect.IidkGetConfigListener;
import com.zennenia.tc.Integration.Intellect.IidkSubscriber;
import com.zennenia.tc.TCDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class IidkDialog extends TCDialog implements IidkSubscriber  {	
	JTextArea list;
	JTextField m_xSendMsgField;
	JTextField m_xSendReactField;
	JButton xCheckButton;
	/**
	 * Tracks whether this dialog is registered with the connection; the toggle flips it before the
	 * subscribe or unsubscribe call, so onEventReceive accepts or refuses events to match the
	 * button label.
	 */
	boolean subscribed;
	
	protected IidkDialog(JDialog xOwner) {
        super(xOwner, "IIDK");
        
        this.setSize(840, 600);
        this.setResizable(true);
        
        this.center();
        
        // With a null layout every component is placed with setBounds: the left column steps y by
        // 25 from a field to its button and by 35 between groups, giving rows at 20, 45, 80, 105,
        // 140 and 175, while the text area sits to the right at x 420.
        this.setLayout(null);
        
        list = new JTextArea();
        this.add(list);
        list.setBounds(420, 20, 400, 200);
        
        int y = 20;
        m_xSendMsgField = new JTextField();
        this.add(m_xSendMsgField);
        m_xSendMsgField.setBounds(10, y, 400, 20);
        m_xSendMsgField.setText("CORE||GET_CONFIG|objtype<CAM>");
        
        y += 25;
        JButton sendMsgButton = new JButton("Послать сообщение соединению с Intellect");
        sendMsgButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				sendIidkSendMsgRequest();
			}
		});
        
        this.add(sendMsgButton);
        sendMsgButton.setBounds(10, y, 400, 20);
        
        y += 35;
        m_xSendReactField = new JTextField();
        this.add(m_xSendReactField);
        m_xSendReactField.setBounds(10, y, 400, 20);
        m_xSendReactField.setText("react for IIDK");

        y += 25;
        JButton sendReactButton = new JButton("Послать команду соединению с Intellect");
        sendReactButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				sendIidkSendReactRequest();
			}
		});
        
        this.add(sendReactButton);
        sendReactButton.setBounds(10, y, 400, 20);
        
        y += 35;
        xCheckButton = new JButton("Подписаться на события iidk");
        xCheckButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) {
				subscribed = !subscribed;
				xCheckButton.setText(subscribed ? "Отписаться от событий iidk" : "Подписаться на события iidk");
				subscribeIidkRequest(subscribed);
			}
		});
        
        this.add(xCheckButton);
        xCheckButton.setBounds(10, y, 400, 20);
        
        y += 35;
        
        JButton getCamButton = new JButton("Получить каналы");
        getCamButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent xEvent) { getChannels(); }
		});
        getCamButton.setBounds(10, y, 400, 20);
        this.add(getCamButton);
        
        subscribed = false;
    }
	
    private void getChannels() {
    	// Results arrive through the listener: a null result ends silently, otherwise each row is
    	// appended with its name and objid properties; a timeout appends the reason's error text
    	// instead.
    	IidkGetConfig.get().request("CAM", -1, null, new IidkGetConfigListener() {
			@Override
			public void onRequestComplete(IidkGetConfig.IidkGetConfigResult result) {
				if (result == null) return;
				
				while (result.next()) {
					list.append("Камера \"" + result.getProperty("name") + "\", id = " + result.getProperty("objid") + "\n");
				}
			}
			
			@Override
			public void onRequestTimeout(IidkConnection.IidkException reason) {
				list.append("Невозможно получить список камер, возможная причина: " + reason.getErrorText() + "\n");
			}
		});
    }
    
    public static void execute(JDialog xOwner) {
    	IidkDialog xInstance = new IidkDialog(xOwner);
    	xInstance.setVisible(true);
    	
    	// Checked once setVisible returns, this drops a subscription the user left switched on, so
    	// the connection stops calling back into this dialog.
    	if (xInstance.subscribed) {
    		xInstance.subscribeIidkRequest(false);
    	}
    }
    
    private void sendIidkSendMsgRequest() {
    	try {
    		IidkConnection.get().sendEvent(m_xSendMsgField.getText());
    	} catch (IidkConnection.IidkException xE) {
    		Common.error(this, xE.getErrorText());
		}
    }
    
    private void sendIidkSendReactRequest() {
    	try {
    		IidkConnection.get().sendReact(m_xSendReactField.getText());
    	} catch (IidkConnection.IidkException xE) {
    		Common.error(this, xE.getErrorText());
		}
    }
    
    private void subscribeIidkRequest(boolean subscribe) {
    	try {
    		if (subscribe) IidkConnection.get().subscribe(-1L, this);
    		else IidkConnection.get().unsubscribe(this);
    	} catch (IidkConnection.IidkException xE) {
    		Common.error(this, xE.getErrorText());
		}
    }
    
    // iidksubscriber interface
    public boolean onEventReceive(String event) {
    	// Events that arrive after the toggle was switched off are refused with false and not
    	// appended.
    	if (!subscribed) return false;
    	list.append(event + "\n");
    	return true;
    }
    
    public String[] getFilter() { return null; }
    
    /**
     * Timeouts the connection reports for this subscriber are written to the text area rather than
     * shown through Common.error.
     */
    public void onTimeout(IidkConnection.IidkException reason) {
    	list.append("Невозможно выполнить запрос, возможная причина:" + reason.getErrorText() + "\n");
    }
}
