package com.zennenia.tc.devel;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Window whose buttons each call one send method; all sends go through the same lazily opened
 * connection.
 */
public class OifDialog extends TCDialog {
    private JTextArea area;
    /**
     * Stays null until a connection attempt succeeds; close() sets it back to null together with
     * both streams.
     */
    private Socket socket = null;
    private DataOutputStream outputToServer;
    private BufferedReader inputFromServer;
    /**
     * Appended by every command builder; the server's answer is read back with readLine, which
     * accepts either CRLF or LF.
     */
    private String end = "\r\n";

    /**
     * Read by the key commands; ruleIdField is read only by the two rule-specific commands.
     */
    JTextField keyField;
    JTextField ruleIdField;

    
    protected OifDialog(JFrame xOwner) {
        super(xOwner, "Oif");
        
        setSize(700, 600);
        setResizable(true);
        center();
        
        // With no layout manager, every child needs explicit pixel bounds, which is why each
        // component below calls setBounds.
        setLayout(null);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // dispose() releases the window, and the windowClosed event that follows is what
                // closes the connection.
                OifDialog.this.dispose();
            }
            @Override
            public void windowClosed(WindowEvent e) {
                // Runs after dispose, so the socket is released only once the dialog is gone.
                OifDialog.this.close();
            }
        });

        JPanel xTextPanel = new JPanel();
        xTextPanel.setLayout(new BorderLayout());
        xTextPanel.setBounds(10, 10, 300, 200 );
        add(xTextPanel);

        area = new TextAreaWithContextMenu();
        JScrollPane xScrollPane = new JScrollPane(area);
        xScrollPane.getVerticalScrollBar().setUnitIncrement(16);
        xScrollPane.getHorizontalScrollBar().setUnitIncrement(16);
        xTextPanel.add(xScrollPane, BorderLayout.CENTER);

        JLabel xKeyLabel = new JLabel("Key:");
        xKeyLabel.setBounds(320, 10, 100, 20);
        add(xKeyLabel);

        keyField = new TextFieldWithContextMenu("W34 A00862CE");
        keyField.setBounds(420, 10, 100, 20);
        add(keyField);

        JTextField xKeyField = new TextFieldWithContextMenu("205 20501");
        xKeyField.setBounds(420, 40, 100, 20);
        add(xKeyField);
        
        JLabel xRuleIdLabel = new JLabel("Rule id:");
        xRuleIdLabel.setBounds(320, 70, 100, 20);
        add(xRuleIdLabel);

        ruleIdField = new TextFieldWithContextMenu("2117");
        ruleIdField.setBounds(420, 70, 100, 20);
        add(ruleIdField);

        JButton xLoginButton = new JButton("Login");
        xLoginButton.setBounds(10, 220, 100, 30);
        add(xLoginButton);
        
        xLoginButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendLogin();
            }
        });

        JButton xObjInfoButton = new JButton("Obj. info.");
        xObjInfoButton.setBounds(120, 220, 100, 30);
        add(xObjInfoButton);
        
        xObjInfoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendMsg();
            }
        });

        JButton xKeyAddButton = new JButton("Key add");
        xKeyAddButton.setBounds(230, 220, 100, 30);
        add(xKeyAddButton);
        
        xKeyAddButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendKeyAdd();
            }
        });

        JButton xKeyDelButton = new JButton("Key del");
        xKeyDelButton.setBounds(340, 220, 100, 30);
        add(xKeyDelButton);
        
        xKeyDelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendKeyDel();
            }
        });

        JButton xKeyApAddButton = new JButton("Key Ap add");
        xKeyApAddButton.setBounds(450, 220, 100, 30);
        add(xKeyApAddButton);
        
        xKeyApAddButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendKeyApAdd();
            }
        });

        JButton xKeyApDelButton = new JButton("Key Ap del");
        xKeyApDelButton.setBounds(560, 220, 100, 30);
        add(xKeyApDelButton);
        
        xKeyApDelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendKeyApDel();
            }
        });

        JButton xKeyRuleAddButton = new JButton("Key Rule add");
        xKeyRuleAddButton.setBounds(10, 260, 100, 30);
        add(xKeyRuleAddButton);
        // Zero margins give the longer caption the button's full 100-pixel width.
        xKeyRuleAddButton.setMargin(new Insets(0,0,0,0));
        
        xKeyRuleAddButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendKeyRuleAdd();
            }
        });

        JButton xKeyRuleDelButton = new JButton("Key Rule del");
        xKeyRuleDelButton.setBounds(120, 260, 100, 30);
        add(xKeyRuleDelButton);
        xKeyRuleDelButton.setMargin(new Insets(0,0,0,0));

        xKeyRuleDelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendKeyRuleDel();
            }
        });

        JButton xKeyApListButton = new JButton("Key Ap List");
        xKeyApListButton.setBounds(230, 260, 100, 30);
        add(xKeyApListButton);

        xKeyApListButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendKeyApList();
            }
        });

        JButton xRuleListButton = new JButton("Rule List");
        xRuleListButton.setBounds(340, 260, 100, 30);
        add(xRuleListButton);

        xRuleListButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendRuleList();
            }
        });

        JButton xGetRuleInfoButton = new JButton("Get Rule Info");
        xGetRuleInfoButton.setBounds(450, 260, 100, 30);
        add(xGetRuleInfoButton);
        xGetRuleInfoButton.setMargin(new Insets(0,0,0,0));

        xGetRuleInfoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendGetRuleInfo();
            }
        });

        JButton xRuleGetApListButton = new JButton("Rule Get Ap List");
        xRuleGetApListButton.setBounds(560, 260, 100, 30);
        add(xRuleGetApListButton);
        xRuleGetApListButton.setMargin(new Insets(0,0,0,0));

        xRuleGetApListButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                sendRuleGetApList();
            }
        });
    }
    
    public static void execute() {
        // Each call builds a new dialog, so each open window has its own connection.
        OifDialog xInstance = new OifDialog(MainWindow.get());
    	xInstance.setVisible(true);
    }

    /**
     * Connects on first use; if connecting throws, the trace is printed, the field stays null and
     * the next call tries again.
     */
    private Socket getClientSocket() {
        if(socket == null) {
            try {
                socket = new Socket("127.0.0.1", 3312);
            } catch (Exception xE) {
                xE.printStackTrace();
            }
        }
        return socket;
    }

    private DataOutputStream getOutputToServer() {
        if(outputToServer == null) {
            try {
                // The stream is built only when a socket exists, so a failed connect leaves it
                // null, which send() checks for.
                if(getClientSocket() != null)
                    outputToServer = new DataOutputStream(getClientSocket().getOutputStream());
            } catch(IOException xIOE) {
                xIOE.printStackTrace();
            }
        }
        return outputToServer;
    }

    private BufferedReader getInputFromServer() {
        if(inputFromServer == null) {
            try {
                if(getClientSocket() != null)
                    inputFromServer = new BufferedReader(new InputStreamReader(getClientSocket().getInputStream(), "UTF-8"));
            } catch(IOException xIOE) {
                xIOE.printStackTrace();
            }
        }
        return inputFromServer;
    }

    /**
     * Writes one request and then waits for exactly one reply line, so requests and replies stay
     * paired only if the server answers each command with a single line.
     */
    private void send(String sRequest) {
        if(getOutputToServer() == null) {
            System.out.println("No socket, not sending");
            return;
        }

        try {
            // The byte conversion is left to Common.strToBytes.
            getOutputToServer().write(Common.strToBytes(sRequest));
            // Blocks the Swing event thread until a full line arrives. At end of stream readLine
            // returns null, and the resulting exception falls to the last catch, so nothing is
            // appended.
            String sResponse = new String(getInputFromServer().readLine());
            area.append(sResponse + "\n");
        } catch (UnknownHostException xUHE) {
            xUHE.printStackTrace();
        } catch (IOException xIOE) {
            xIOE.printStackTrace();
        } catch (Exception xE) {
            xE.printStackTrace();
        }
    }

    /**
     * Clears the streams together with the socket so the next send reconnects and rebuilds them on
     * the new socket.
     */
    private void close() {
        try {
            if(socket != null) {
                socket.close();
                socket = null;
                outputToServer = null;
                inputFromServer = null;
            }
        } catch (IOException xIOE) {
            xIOE.printStackTrace();
        }
    }

    private void sendLogin() {
        String sRequest = "LOGIN 1.8 \"Administrator\" \"\"" + end;
        send(sRequest);
    }

    private void sendMsg() {
        String sRequest = "GETOBJECTINFO OBJECTID 1828" + end;
        send(sRequest);
    }

    private void sendKeyAdd() {
        String userName = "user\u0449\u0451\u04465040";
        // The key text is inserted unquoted while the name is wrapped in double quotes; with the
        // default key, the request reads DB_KEY_ADD W34 A00862CE NAME "…" followed by CRLF.
        String sRequest = "DB_KEY_ADD " + keyField.getText() + " NAME \"" + userName + "\"" + end;
        send(sRequest);
    }

    private void sendKeyDel() {
        // Because the field text is inserted as is, any spaces in it become separate tokens, e.g.
        // DB_KEY_DEL W34 A00862CE.
        String sRequest = "DB_KEY_DEL " + keyField.getText() + end;
        send(sRequest);
    }

    private void sendKeyApAdd() {
        // The trailing numbers are fixed; only the key part comes from the dialog.
        send("DB_KEY_AP_ADD " + keyField.getText()+" 1 4 2"+end);
    }

    private void sendKeyApDel() {
        send("DB_KEY_AP_DEL " + keyField.getText()+" 4 2" + end);
    }

    private void sendKeyRuleAdd() {
        send("DB_KEY_RULE_ADD " + keyField.getText()+" 2125 1 2117"+end);
    }

    private void sendKeyRuleDel() {
        send("DB_KEY_RULE_DEL " + keyField.getText()+" 1 2125"+end);
    }

    private void sendKeyApList() {
        send("DB_KEY_AP_LIST " + keyField.getText() + end);
    }

    private void sendRuleList() {
        // This is the only DB_ command that takes no field value.
        send("DB_RULE_LIST" + end);
    }

    private void sendGetRuleInfo() {
        // Uses the Rule id field, whose default text is 2117.
        send("DB_GET_RULE_INFO " + ruleIdField.getText() + end);
    }

    private void sendRuleGetApList() {
        send("DB_RULE_AP_LIST " + ruleIdField.getText() + end);
    }
}
