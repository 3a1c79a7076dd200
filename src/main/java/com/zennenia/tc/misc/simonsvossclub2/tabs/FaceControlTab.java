/*
 * Builds an identification tab that looks up an available EMP record in PERSONAL and shows its
 * name, recommendation, access level, optional occupation and photo. A lookup starts from a card
 * read (onTabCardRead), an edit of the card number field or an edit of the PIN field. Each runs
 * the same query with a different key and passes the first row to displayCard, or clears the view
 * through a displayNoCard variant. The suppressChaEvents flag, raised while a display method
 * rewrites fields, keeps those writes from starting further lookups. The divider position is
 * stored in and restored from Session.
 */
package com.zennenia.tc.misc.simonsvossclub2.tabs;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.misc.simonsvossclub2.base.AccessLevel;
import com.zennenia.tc.misc.simonsvossclub2.base.AccessLevelPenalty;
import com.zennenia.tc.monitoring.templateblocks.PhotoPanel;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.ui.ColorHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.sql.ResultSet;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;
import javax.swing.text.MaskFormatter;

/** 
 * Tabelka z interfejsem do identyfikacji po kodzie.
 */
public class FaceControlTab extends MainWindowTab
{
    // nazwa ikony
    public static String ICON_NAME = "icon-people.png";

    // tekst przycisku w zakładkach
    public static String ICON_TEXT = "";

    // tekst podpowiedzi
    public static String TOOLTIP_TEXT = Common.getStr("SimonsVossClubTab.Title");

//--------------------------------------------------------------------------------------------------

    static final boolean eventDebug = false;

    JSplitPane leftRightSplitPane;
    JPanel leftPanel;

    JPanel numberPanel;
    JLabel numberLabel;
    JFormattedTextField numberField;
    JTextField rawNumberField;
    JLabel pinLabel;
    JFormattedTextField pinField;

    JPanel empInfoPanel;
    JTextArea descField;

    PhotoPanel photoPanel;

    Font fontPlain;
    Font monospacedFont;

    /**
     * ID of the record on display, or -1 while the view is empty. Every display method sets it.
     */
    int currentEmp;

    /**
     * True only while a display method is writing field text. Both document listeners test it, so
     * these writes do not start another query.
     */
    boolean suppressChaEvents = false;

//--------------------------------------------------------------------------------------------------

    public FaceControlTab()
    {
        initComponents();
    }

//--------------------------------------------------------------------------------------------------

    private void initComponents()
    {
        this.setLayout(new BorderLayout());

        fontPlain = new Font("SansSerif", Font.PLAIN, 28);
        monospacedFont = new Font("Monospaced", Font.PLAIN, 28);

        leftRightSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
        this.add(leftRightSplitPane, BorderLayout.CENTER);
        // Saves every divider move, including the one made further down when the stored location
        // is restored.
        leftRightSplitPane.addPropertyChangeListener((PropertyChangeEvent e) ->
        {
            if (e.getPropertyName().equals("dividerLocation")) onLeftRightSplitMove();
        });

        leftPanel = new JPanel();
        leftRightSplitPane.setLeftComponent(leftPanel);
        leftPanel.setLayout(new BorderLayout());

        numberPanel = new JPanel();
        leftPanel.add(numberPanel, BorderLayout.NORTH);
        numberPanel.setPreferredSize(new Dimension(600, 210));
        numberPanel.setLayout(null);

        numberLabel = new JLabel(Common.getStr("SimonsVossClubTab.CardNumber"));
        numberPanel.add(numberLabel);
        numberLabel.setFont(fontPlain);
        numberLabel.setBounds(10, 10, 200, 40);
        numberLabel.setHorizontalAlignment(JLabel.RIGHT);

        MaskFormatter xFormatter = null;
        try
        {
            // Three digits, a literal comma and five digits. This matches the '%03d,%05d' text
            // that displayCard writes back.
            xFormatter = new MaskFormatter("###,#####");
        }
        catch (Exception xE)
        {
            Common.fatalErrorNoOwner("During MaskFormatter creation: " + xE);
        }

        numberField = new JFormattedTextField(xFormatter); 
        numberPanel.add(numberField);
        numberField.setFont(monospacedFont);
        numberField.setBounds(210, 10, 200, 40);
        // Fires on every document change, so each typed digit starts a lookup, unless a display
        // method is the one writing the field.
        numberField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e ->
        {
            if (!suppressChaEvents) onNumberFieldChanged();
        }));
        
        rawNumberField = new TextFieldWithContextMenu();
        numberPanel.add(rawNumberField);
        rawNumberField.setFont(monospacedFont);
        rawNumberField.setBorder(new LineBorder(ColorHandler.BorderColor.THEME_DEFAULT.getColor()));
        // Read-only mirror of the key bytes, filled by onNumberFieldChanged and displayCard.
        rawNumberField.setEditable(false);
        rawNumberField.setBounds(210, 60, 200, 40);

        pinLabel = new JLabel(Common.getStr("SimonsVossClubTab.Pin"));
        numberPanel.add(pinLabel);
        pinLabel.setFont(fontPlain);
        pinLabel.setBounds(10, 110, 200, 40);
        pinLabel.setHorizontalAlignment(JLabel.RIGHT);
        
        MaskFormatter xPinFormatter = null;
        try
        {
            // Four digit positions. onPinFieldChanged trims this text and queries TABID with it.
            xPinFormatter = new MaskFormatter("####");
        }
        catch (Exception xE)
        {
            Common.fatalErrorNoOwner("During MaskFormatter creation: " + xE);
        }

        pinField = new JFormattedTextField(xPinFormatter);
        numberPanel.add(pinField);
        pinField.setFont(monospacedFont);
        pinField.setBounds(210, 110, 200, 40);
        // Same guard as the number field: every PIN digit typed starts a lookup.
        pinField.getDocument().addDocumentListener(new Common.DocumentListenerAdapter(e ->
        {
            if (!suppressChaEvents) onPinFieldChanged();
        }));

        empInfoPanel = new JPanel();
        leftPanel.add(empInfoPanel, BorderLayout.CENTER);
        empInfoPanel.setLayout(new BorderLayout());

        descField = new TextAreaWithContextMenu();
        empInfoPanel.add(descField, BorderLayout.CENTER);
        descField.setFont(new Font("Monospaced", Font.PLAIN, 18));
        descField.setEditable(false);
        descField.setLineWrap(true);
        descField.setWrapStyleWord(true);
        descField.setBackground(empInfoPanel.getBackground()); // korzystamy z tego, że nie daje się tego zmienić

        photoPanel = new PhotoPanel();
        leftRightSplitPane.setRightComponent(photoPanel);

        int iValue = Session.getParamI("SimonsVossClubTab.dividerLocation");
        // A negative stored value is ignored, and the split pane keeps its own initial divider.
        if (iValue >= 0) leftRightSplitPane.setDividerLocation(iValue);

        // The tab starts empty and shows no record until a lookup succeeds.
        currentEmp = -1;
        displayNoCard();
    }

//--------------------------------------------------------------------------------------------------

    @Override
    public JPanel getTabPanel()
    {
        return this;
    }

//--------------------------------------------------------------------------------------------------

    @Override
    public void onFocusGet()
    {
        // Each time the tab gains focus, the previous person is cleared and the cursor is placed
        // in the PIN field, ready for entry.
        displayNoCard();
        focusToPinField();
    }

//--------------------------------------------------------------------------------------------------

    @Override
    public void onFocusLost()
    {
    }

//--------------------------------------------------------------------------------------------------

    @Override
    public boolean isTabDataModified()
    {
        // Always false. The tab only displays records, so discardChanges has nothing to undo.
        return false;
    }

//--------------------------------------------------------------------------------------------------

    @Override
    public void discardChanges()
    {
    }
    
//--------------------------------------------------------------------------------------------------

    private void onLeftRightSplitMove()
    {
        // Stored under the same key that initComponents reads, so the next instance of the tab
        // restores it.
        int iValue = leftRightSplitPane.getDividerLocation();
        Session.setParam("SimonsVossClubTab.dividerLocation", iValue);
    }

//--------------------------------------------------------------------------------------------------

    private void displayCard(ResultSet row, boolean dontModifyNF, boolean dontModifyPF)
    {
        // Fills the view from one query row. dontModifyNF and dontModifyPF skip rewriting the
        // number or PIN field when that field's own edit started the lookup. Swing does not allow
        // a document to be changed from inside its own listener notification.
        suppressChaEvents = true;

        // These defaults remain when a column read fails part way. Fields read before the failure
        // keep their values, later ones stay empty, and id stays -1 if the first read fails.
        int id = -1;
        String name = "";
        String surname = "";
        String occupation = "";
        String recommendation = "";
        String key = "";
        String rawKey = "";
        String pin = "";
        String accessLevel = "";

        try
        {
            id = row.getInt("ID");
            name = Common.bytesToStr(row.getBytes("NAME"));
            surname = Common.bytesToStr(row.getBytes("POS"));
            occupation = Common.bytesToStr(row.getBytes("SIDEPARAM2"));
            recommendation = Common.bytesToStr(row.getBytes("SIDEPARAM0"));

            byte keyBytes[] = row.getBytes("CODEKEY");
            // A key rejected by Common.isKeyCorrect is replaced by eight zero bytes, which then
            // display as '000,00000'.
            if (!Common.isKeyCorrect(keyBytes)) keyBytes = new byte[8];

            int field1 = 0;
            int field2 = 0;

            // Only keys whose first byte is 0x18 are split into the two numbers; any other key
            // leaves both at 0. The & 0xff turns signed bytes into 0..255, and field2 is
            // big-endian: bytes 0x01, 0x2C give 1*256 + 44 = 300.
            if (keyBytes[0] == 0x18)
            {
                field1 = keyBytes[1] & 0xff;
                field2 = (keyBytes[2] & 0xff) * 256 + (keyBytes[3] & 0xff);
            }

            // Pads to the number field's mask: field1 12 and field2 300 become '012,00300'.
            key = String.format("%03d,%05d", field1, field2);
            // Shows only the first eight characters of Common.keyToStr's text, the same slice that
            // onNumberFieldChanged writes.
            rawKey = Common.keyToStr(keyBytes).substring(0, 8);

            pin = Common.bytesToStr(row.getBytes("TABID"));

            AccessLevel mainAccessLevel;
            // Any failure reading the level or resolving it with valueOf falls back to
            // AccessLevel.getDefault().
            try { mainAccessLevel = AccessLevel.valueOf(Common.bytesToStr(row.getBytes("SIDEPARAM1"))); } catch (Exception xE) { mainAccessLevel = AccessLevel.getDefault(); };

            AccessLevelPenalty accessLevelPenalty = new AccessLevelPenalty();
            // A penalty value that cannot be parsed is ignored, and the newly constructed penalty
            // is kept.
            try { accessLevelPenalty.setBySqlField(Common.bytesToStr(row.getBytes("SIDEPARAM4"))); } catch (Exception xE) { }

            // An active penalty is shown in place of the main access level.
            if (accessLevelPenalty.isActive())
                accessLevel = accessLevelPenalty.toString();
            else
                accessLevel = mainAccessLevel.toString();
        }
        catch (Exception xE)
        {
        }

        if (dontModifyNF == false)
        { 
            numberField.setText(key); 
            rawNumberField.setText(rawKey); 
        }

        if (dontModifyPF == false)
        {
            pinField.setText(pin);
        }

        // Each label is padded to 20 characters so the values line up in the monospaced text area.
        StringBuilder xText = new StringBuilder();

        // The Surname line shows the value read from the POS column.
        xText.append(String.format("%-20s", Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Name"))); xText.append(name).append("\n");
        xText.append(String.format("%-20s", Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Surname"))); xText.append(surname).append("\n");
        xText.append(String.format("%-20s", Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Recommendation"))); xText.append(recommendation).append("\n");
        xText.append(String.format("%-20s", Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.AccessLevel"))); xText.append(accessLevel).append("\n");

        // Occupation is read from the row in every case, but listed only when this configuration
        // switch is on.
        if (Configuration.get().getValueBoolean("Misc_SimonsVossDisplayOccupation"))
        {
            xText.append(String.format("%-20s", Common.getStr("SimonsVossClub2.CardsTab.ItemEdit.Occupation"))); xText.append(occupation).append("\n");
        }

        descField.setText(xText.toString());
        descField.setVisible(true);

        // Passes the record's ID and the current time to the photo panel; the empty-view methods
        // pass -1 instead.
        photoPanel.setEmp(id, new Date());

        currentEmp = id;

        // Cleared only after the last field write, so none of the writes above starts a lookup.
        suppressChaEvents = false;
    }

//--------------------------------------------------------------------------------------------------

    private void displayNoCard()
    {
        // Clears every field and hides the person. Used after a failed card read, a card read with
        // no match and on focus. The all-zero number text is rejected by onNumberFieldChanged's
        // range check.
        suppressChaEvents = true;

        numberField.setText("000,00000");
        rawNumberField.setText("");
        pinField.setText("");
        descField.setVisible(false);
        photoPanel.setEmp(-1, null); // puste miejsce
        currentEmp = -1;

        suppressChaEvents = false;
    }

//--------------------------------------------------------------------------------------------------

    private void displayNoCardUnchangeNumberField()
    {
        // Clears the view but keeps the number field, because it is called while that field's own
        // change is being handled. rawNumberField is also left alone, so callers clear it
        // themselves when the number is invalid.
        suppressChaEvents = true;

        pinField.setText("");
        descField.setVisible(false);
        photoPanel.setEmp(-1, null); // puste miejsce
        currentEmp = -1;

        suppressChaEvents = false;
    }

//--------------------------------------------------------------------------------------------------

    private void displayNoCardUnchangePinField()
    {
        // Counterpart for PIN edits: clears the number and raw fields but keeps the PIN text the
        // user is typing.
        suppressChaEvents = true;

        numberField.setText("000,00000");
        rawNumberField.setText("");
        descField.setVisible(false);
        photoPanel.setEmp(-1, null); // puste miejsce
        currentEmp = -1;

        suppressChaEvents = false;
    }

//--------------------------------------------------------------------------------------------------

    private void focusToPinField()
    {
        // Moves the caret to the start before focusing, so typing begins at the first PIN digit.
        pinField.getCaret().moveDot(0);
        pinField.requestFocusInWindow();        
    }

//--------------------------------------------------------------------------------------------------

    @Override
    public void onTabCardRead(String sKey, String sUid)
    {
        // Converts the reader's key text to the byte form compared against CODEKEY.
        byte[] key = Common.strToKey(sKey);

        SqlConnection sqlConnection = null;
        try
        {
            // Takes a connection from the pool. The finally block returns it whether the query
            // matches, finds nothing or throws.
            sqlConnection = SqlPool.alloc();

            // Correlated subqueries fetch the person's side parameters 0, 1, 2 and 4 as SIDEPARAM
            // columns. Only AVAILABLE rows of type EMP whose CODEKEY equals the key are
            // considered.
            try (ResultSet row = sqlConnection.query("SELECT ID,NAME,POS," +
                                                            "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=0) AS SIDEPARAM0," + // rekomendacja
                                                            "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=1) AS SIDEPARAM1," + // poziom dostępu
                                                            "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=2) AS SIDEPARAM2," + // okupacja
                                                            "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=4) AS SIDEPARAM4," + // kara na poziom dostępu
                                                            "CODEKEY,TABID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND CODEKEY=?", new Object[]{key}))
            {
                // If several people share the key, only the first row is used.
                if (row.next())
                {
                    displayCard(row, false, false);
                }
                else
                {
                    displayNoCard();
                }
            }
        }
        catch (Exception xE)
        {
            // Any database error is shown the same way as no match.
            displayNoCard();
        }
        finally
        {
            SqlPool.release(sqlConnection); sqlConnection = null;
        }
    }

//--------------------------------------------------------------------------------------------------

    private void onNumberFieldChanged()
    {
        // Runs on every change of the number field.
        String sNumberField = numberField.getText();

        // A full entry '012,00300' yields two parts. With the second half still blank, '01 ,     '
        // trims to '01 ,' and split drops the empty tail, leaving one part.
        String [] sa = sNumberField.trim().split(",");

        if (sa.length != 2)
        {
            rawNumberField.setText("");
            displayNoCardUnchangeNumberField();
            return;
        }

        int f1 = 0;
        int f2 = 0;

        // A half-typed part such as '01 ' fails parseInt and ends up here.
        try
        {
            f1 = Integer.parseInt(sa[0]);
            f2 = Integer.parseInt(sa[1]);
        }
        catch (Exception xE)
        {
            rawNumberField.setText("");
            displayNoCardUnchangeNumberField();
            return;
        }

        // A zero in either part is rejected, so the '000,00000' written by displayNoCard never
        // builds a key.
        if (f1 < 1 || f1 > 255 || 
            f2 < 1 || f2 > 65535)
        {
            rawNumberField.setText("");
            displayNoCardUnchangeNumberField();
            return;
        }

        // Builds the key in the layout displayCard decodes: 0x18, then f1, then f2's high and low
        // bytes, followed by zeros. '012,00300' gives 0x18, 0x0C, 0x01, 0x2C, 0, 0, 0, 0.
        byte key[] = new byte[8];

        key[0] = 0x18;
        key[1] = (byte) f1;
        key[2] = (byte) (f2 >> 8);
        key[3] = (byte) (f2 & 0xff);
        key[4] = 0;
        key[5] = 0;
        key[6] = 0;
        key[7] = 0;
        
        // Set before the query, so the derived bytes appear even when nobody holds the key.
        rawNumberField.setText(Common.keyToStr(key).substring(0, 8));

        SqlConnection sqlConnection = null;
        try
        {
            sqlConnection = SqlPool.alloc();

            try (ResultSet row = sqlConnection.query("SELECT ID,NAME,POS," +
                                                            "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=0) AS SIDEPARAM0," + // rekomendacja
                                                            "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=1) AS SIDEPARAM1," + // poziom dostępu
                                                            "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=2) AS SIDEPARAM2," + // okupacja
                                                            "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=4) AS SIDEPARAM4," + // kara na poziom dostępu
                                                            "CODEKEY,TABID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND CODEKEY=?", new Object[]{key}))
            {
                if (row.next())
                {
                    // Leaves the number field being edited untouched, and overwrites the PIN field
                    // with the person's PIN.
                    displayCard(row, true, false);
                }
                else
                {
                    displayNoCardUnchangeNumberField();
                }
            }
        }
        catch (Exception xE)
        {
            // A failed query keeps the typed number and clears the rest, the same as for a key
            // nobody holds.
            displayNoCardUnchangeNumberField();
        }
        finally
        {
            SqlPool.release(sqlConnection); sqlConnection = null;
        }
    }

//--------------------------------------------------------------------------------------------------

    private void onPinFieldChanged()
    {
        // trim removes the mask's blank positions, so the query runs with the digits typed so far
        // and needs an exact TABID match.
        String pin = pinField.getText().trim();

        SqlConnection sqlConnection = null;
        try
        {
            sqlConnection = SqlPool.alloc();

            try (ResultSet row = sqlConnection.query("SELECT ID,NAME,POS," +
                                                            "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=0) AS SIDEPARAM0," + // rekomendacja
                                                            "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=1) AS SIDEPARAM1," + // poziom dostępu
                                                            "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=2) AS SIDEPARAM2," + // okupacja
                                                            "(SELECT VALUE FROM SIDEPARAMVALUES WHERE TABLE_ID=0 AND OBJ_ID=ID AND PARAM_IDX=4) AS SIDEPARAM4," + // kara na poziom dostępu
                                                            "CODEKEY,TABID FROM PERSONAL WHERE STATUS='AVAILABLE' AND TYPE='EMP' AND TABID=?", pin))
            {
                if (row.next())
                {
                    // Keeps the PIN as typed and fills the number and raw fields from the found
                    // card.
                    displayCard(row, false, true);
                }
                else
                {
                    // A PIN with no match clears the number and the person view but keeps the
                    // typed digits.
                    displayNoCardUnchangePinField();
                }
            }
        }
        catch (Exception xE)
        {
            displayNoCardUnchangePinField();
        }
        finally
        {
            SqlPool.release(sqlConnection); sqlConnection = null;
        }

    }

//--------------------------------------------------------------------------------------------------

}
