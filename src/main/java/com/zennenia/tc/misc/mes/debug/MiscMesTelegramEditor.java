/*
 * Provides Swing form panels for composing MiscMesMsg messages by hand, one private subclass per
 * message kind, each obtained only through a static factory method. Each editor lays out labelled
 * text fields at fixed pixel positions, and three of them add an editable materials table with +
 * and - buttons; the widgets hold all of the editor's state. When getMesMsg is called, the editor
 * creates a fresh message, writes a literal tag, the current time and the integer 0, then appends
 * its field values in a fixed order, parsing integer and date fields along the way. A field that
 * fails to parse aborts the build with a MiscMesMsgException, so a caller gets either a finished
 * message or none.
 */
package com.zennenia.tc.misc.mes.debug;

import com.zennenia.tc.Common;
import com.zennenia.tc.misc.mes.MiscMesTypeLoad;
import com.zennenia.tc.misc.mes.MiscMesTypeLoadTableModel;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Base type for every editor: a JPanel that a caller can place in a window and later ask for a
 * message. Subclasses create their widgets in their constructors but build the message only on
 * demand, so whatever the widgets hold at call time decides what is written.
 */
public abstract class MiscMesTelegramEditor extends JPanel {
    /**
     * Builds a new message from the editor's current field values on every call. Throws
     * MiscMesMsgException when a field that must hold an integer or a date cannot be parsed.
     */
    public abstract MiscMesMsg getMesMsg() throws MiscMesMsg.MiscMesMsgException;

    /**
     * Each factory method below returns a new, independent editor; because every subclass is
     * private, these methods are the only way for code outside this class to obtain one.
     */
    public static MiscMesTelegramEditor createWatchDogEditor() {
        return new WatchDogEditor();
    }

    public static MiscMesTelegramEditor createTruckData1Editor() {
        return new TruckData1Editor();
    }

    public static MiscMesTelegramEditor createTruckData2Editor() {
        return new TruckData2Editor();
    }

    public static MiscMesTelegramEditor createTruckAcceptanceEditor() {
        return new TruckAcceptanceEditor();
    }

    public static MiscMesTelegramEditor createTransportExitEditor() {
        return new TransportExitEditor();
    }

    public static MiscMesTelegramEditor createTransportTareWeighingEditor() {
        return new TransportTareWeighingEditor();
    }

    public static MiscMesTelegramEditor createTransportLoadEditor() {
        return new TransportLoadEditor();
    }

    public static MiscMesTelegramEditor createWagonDataEditor() {
        return new WagonDataEditor();
    }

    public static MiscMesTelegramEditor createWagonNextActionEditor() {
        return new WagonNextActionEditor();
    }

    public static MiscMesTelegramEditor createMaterialDataEditor() {
        return new MaterialDataEditor();
    }

    /**
     * Has no widgets at all, so the only input it can send is the three leading values every
     * editor writes; successive messages differ only in their timestamp.
     */
    private static class WatchDogEditor extends MiscMesTelegramEditor {
        public MiscMesMsg getMesMsg() throws MiscMesMsg.MiscMesMsgException {
            MiscMesMsg msg = new MiscMesMsg();
            msg.putString(6, "WDOG");
            // new Date() stamps the message with the moment getMesMsg runs, not the moment the
            // editor was built.
            msg.putDatetime(new Date());
            msg.putInt(1, 0);
            return msg;
        }
    }

    /**
     * Edits a truck message made of three free-text fields, a material count and a variable list
     * of materials. The form sits in a top panel with absolute positions, and a bottom panel holds
     * the materials table, sized to fill whatever height the form leaves.
     */
    private static class TruckData1Editor extends MiscMesTelegramEditor {
        private JPanel topPanel;
        private JPanel bottomPanel;
        private JLabel transportIdLabel;
        private JTextField transportIdField;
        private JLabel contractNoLabel;
        private JTextField contractNoField;
        private JLabel specificationLabel;
        private JTextField specificationField;
        private JLabel materialCountLabel;
        private JTextField materialCountField;
        private JLabel materialsLabel;
        private JButton addMaterialButton;
        private JButton removeMaterialButton;
        private JScrollPane materialsTableScrollPane;
        private JTable materialsTable;
        private MiscMesTypeMaterialTableModel materialsTableModel;
        /**
         * Backing list for the table. The + and - buttons change it directly, and getMesMsg
         * iterates it to write one group of values per row.
         */
        private ArrayList<MiscMesTypeMaterial> materials;

        public TruckData1Editor() {
            // BorderLayout splits the editor in two: the form goes NORTH and the table panel
            // SOUTH, each at its preferred height.
            setLayout(new BorderLayout());
            topPanel = new JPanel();
            // With a null layout, each child must be given explicit bounds through setBounds; a
            // child without bounds has zero size and does not show.
            topPanel.setLayout(null);
            // y is the top of the current row. Each row is 20 px tall and y advances by 25,
            // leaving a 5 px gap, so the fields sit at 5, 30, 55 and 80, the MATERIALS label at
            // 105 and the buttons at 130.
            int y = 5;
            transportIdLabel = new JLabel("TRANSPORT_ID");
            transportIdLabel.setBounds(5, y, 120, 20);
            transportIdField = new TextFieldWithContextMenu();
            // Labels span x 5 to 125 and fields x 130 to 495, which fits inside the 500 px
            // preferred width set further down.
            transportIdField.setBounds(130, y, 365, 20);
            topPanel.add(transportIdLabel);
            topPanel.add(transportIdField);
            y += 25;
            contractNoLabel = new JLabel("CONTRACT_NO");
            contractNoLabel.setBounds(5, y, 120, 20);
            contractNoField = new TextFieldWithContextMenu();
            contractNoField.setBounds(130, y, 365, 20);
            topPanel.add(contractNoLabel);
            topPanel.add(contractNoField);
            y += 25;
            specificationLabel = new JLabel("SPECIFICATION");
            specificationLabel.setBounds(5, y, 120, 20);
            specificationField = new TextFieldWithContextMenu();
            specificationField.setBounds(130, y, 365, 20);
            topPanel.add(specificationLabel);
            topPanel.add(specificationField);
            y += 25;
            materialCountLabel = new JLabel("MATERIAL_COUNT");
            materialCountLabel.setBounds(5, y, 120, 20);
            materialCountField = new TextFieldWithContextMenu();
            materialCountField.setBounds(130, y, 365, 20);
            topPanel.add(materialCountLabel);
            topPanel.add(materialCountField);
            y += 25;
            materialsLabel = new JLabel("MATERIALS");
            materialsLabel.setBounds(5, y, 120, 20);
            topPanel.add(materialsLabel);
            y += 25;
            addMaterialButton = new JButton("+");
            addMaterialButton.setFocusPainted(false);
            addMaterialButton.setBounds(5, y, 50, 15);
            // The listener reads materials and materialsTableModel, which are assigned later in
            // this constructor. This works because the listener runs only on a click, after
            // construction has finished.
            addMaterialButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Appends a row built from an empty string and two zeros, for the user to fill
                    // in through the table.
                    materials.add(new MiscMesTypeMaterial("", 0, 0));
                    // Rewrites the count field with the new list size, so adding a third row makes
                    // it read 3; any value typed there earlier is overwritten.
                    materialCountField.setText(String.valueOf(materials.size()));
                    // fireTableDataChanged makes the JTable reread all rows from its model, so the
                    // new row appears.
                    materialsTableModel.fireTableDataChanged();
                }
            });
            removeMaterialButton = new JButton("-");
            removeMaterialButton.setFocusPainted(false);
            removeMaterialButton.setBounds(60, y, 50, 15);
            removeMaterialButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // With no rows shown there is nothing to remove. Without this return, an empty
                    // list would reach the else branch and call remove(-1), which throws
                    // IndexOutOfBoundsException.
                    if (materialsTable.getRowCount() == 0)
                        return;
                    // getSelectedRow returns -1 when nothing is selected, otherwise the lowest
                    // selected row. Example: with rows 0 to 2 and row 1 selected, row 1 is
                    // removed; with no selection, row 2 is removed.
                    int selectedRow = materialsTable.getSelectedRow();
                    if (selectedRow != -1)
                        materials.remove(selectedRow);
                    else
                        materials.remove(materials.size() - 1);
                    // Keeps the count field equal to the list size after a removal, just as the +
                    // button does after an addition.
                    materialCountField.setText(String.valueOf(materials.size()));
                    materialsTableModel.fireTableDataChanged();
                }
            });
            topPanel.add(addMaterialButton);
            topPanel.add(removeMaterialButton);
            y += 25;
            // The final y is 155 (buttons at 130 plus 25), which gives the form a fixed preferred
            // height of 155 that the NORTH slot honours.
            topPanel.setPreferredSize(new Dimension(500, y));
            add(topPanel, BorderLayout.NORTH);
            // Asks for the space below the form: the parent's width, and the parent's height minus
            // the form's actual height. Example: a 600x400 editor with a 155 px form yields
            // 600x245. With no parent yet, it asks for 0x0.
            bottomPanel = new JPanel() {
                public Dimension getPreferredSize() {
                    Container parent = getParent();
                    if (parent == null) return new Dimension(0, 0);
                    int w = parent.getWidth();
                    int h = parent.getHeight() - topPanel.getHeight();
                    return new Dimension(w, h);
                }
            };
            bottomPanel.setLayout(new BorderLayout());
            // This list instance is handed to the table model on the next line and is also used by
            // the buttons and by getMesMsg.
            materials = new ArrayList<MiscMesTypeMaterial>();
            materialsTableModel = new MiscMesTypeMaterialTableModel(materials);
            materialsTable = new JTable(materialsTableModel);
            // Asks for its parent's full size, or 0x0 with no parent, so the scroll pane fills
            // bottomPanel and the table scrolls inside it once its rows exceed that height.
            materialsTableScrollPane = new JScrollPane(materialsTable) {
                public Dimension getPreferredSize() {
                    Container parent = getParent();
                    if (parent == null) return new Dimension(0, 0);
                    int w = parent.getWidth();
                    int h = parent.getHeight();
                    return new Dimension(w, h);
                }
            };
            bottomPanel.add(materialsTableScrollPane, BorderLayout.CENTER);
            add(bottomPanel, BorderLayout.SOUTH);
        }

        /**
         * Writes, in order, the tag, the current time, 0, the transport id, the contract number,
         * the specification and the parsed count, then type, weight and pieces for each material
         * row. The three text fields are passed through unparsed, so only the count can fail.
         */
        public MiscMesMsg getMesMsg() throws MiscMesMsg.MiscMesMsgException {
            MiscMesMsg msg = new MiscMesMsg();
            msg.putString(6, "TRDT1");
            msg.putDatetime(new Date());
            msg.putInt(1, 0);
            msg.putString(20, transportIdField.getText());
            msg.putString(40, contractNoField.getText());
            msg.putString(30, specificationField.getText());
            int materialsCount;
            try {
                // The count comes from the text field, not from materials.size(). The buttons keep
                // the two equal, but a hand edit is written as typed while the loop still writes
                // every list row. Example: count text 5 with two rows gives 5 followed by two
                // groups.
                materialsCount = Integer.parseInt(materialCountField.getText());
            } catch (NumberFormatException ex) {
                // MiscMesMsgException is an inner class of MiscMesMsg, so it has to be created
                // through the msg instance. Empty text, spaces or a value outside the int range
                // all end here, and the text is looked up through Common.getStr with the offending
                // input. Values already put into msg are lost with it, because msg is never
                // returned.
                throw msg.new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Put.Int.Parse", materialCountField.getText()));
            }
            msg.putInt(2, materialsCount);
            // Writes one group of three values per list entry, in list order.
            for (MiscMesTypeMaterial m : materials) {
                msg.putString(18, m.getType());
                msg.putInt(6, m.getWeight());
                msg.putInt(6, m.getPieces());
            }
            return msg;
        }
    }

    /**
     * Three-field form with no table. The editor itself uses a null layout, so its components are
     * placed directly on it.
     */
    private static class TruckAcceptanceEditor extends MiscMesTelegramEditor {
        private JLabel transportIdLabel;
        private JTextField transportIdField;
        private JLabel resultLabel;
        private JTextField resultField;
        private JLabel commentLabel;
        private JTextField commentField;

        public TruckAcceptanceEditor() {
            setLayout(null);
            int y = 5;
            transportIdLabel = new JLabel("TRANSPORT_ID");
            transportIdLabel.setBounds(5, y, 120, 20);
            transportIdField = new TextFieldWithContextMenu();
            transportIdField.setBounds(130, y, 365, 20);
            add(transportIdLabel);add(transportIdField);
            y += 25;
            resultLabel = new JLabel("RESULT");
            resultLabel.setBounds(5, y, 120, 20);
            resultField = new TextFieldWithContextMenu();
            resultField.setBounds(130, y, 365, 20);
            add(resultLabel); add(resultField);
            y += 25;
            commentLabel = new JLabel("COMMENT");
            commentLabel.setBounds(5, y, 120, 20);
            commentField = new TextFieldWithContextMenu();
            commentField.setBounds(130, y, 365, 20);
            add(commentLabel); add(commentField);
        }

        /**
         * Appends the transport id, the parsed result and then the comment. A bad result aborts
         * the build before the comment field is read.
         */
        public MiscMesMsg getMesMsg() throws MiscMesMsg.MiscMesMsgException {
            MiscMesMsg msg = new MiscMesMsg();
            msg.putString(6, "TRACC");
            msg.putDatetime(new Date());
            msg.putInt(1, 0);
            msg.putString(20, transportIdField.getText());
            int result;
            try {
                // Integer.parseInt accepts an optional sign followed by digits only, so an empty
                // field or one with surrounding spaces throws NumberFormatException and is
                // reported below.
                result = Integer.parseInt(resultField.getText());
            } catch (NumberFormatException ex) {
                throw msg.new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Put.Int.Parse", resultField.getText()));
            }
            msg.putInt(1,result);
            msg.putString(200, commentField.getText());
            return msg;
        }
    }

    /**
     * Seven-field form for a second truck message: four text fields, two date-time fields and a
     * tare weight, all placed at fixed positions on the editor itself.
     */
    private static class TruckData2Editor extends MiscMesTelegramEditor {
        private JLabel transportIdLabel;
        private JTextField  transportIdField;
        private JLabel modelLabel;
        private JTextField modelField;
        private JLabel trailerNoLabel;
        private JTextField trailerNoField;
        private JLabel deliveryNoteNoLabel;
        private JTextField deliveryNoteNoField;
        private JLabel shipmentDateLabel;
        private JTextField shipmentDateField;
        private JLabel arrivalDateLabel;
        private JTextField arrivalDateField;
        private JLabel tareWeightLabel;
        private JTextField tareWeightField;

        public TruckData2Editor() {
           setLayout(null);
           // The seven rows fall at y 5, 30, 55, 80, 105, 130 and 155, each 20 px high.
           int y = 5;
           transportIdLabel = new JLabel("TRANSPORT_ID");
           transportIdLabel.setBounds(5, y, 120, 20);
           transportIdField = new TextFieldWithContextMenu();
           transportIdField.setBounds(130, y, 365, 20);
           add(transportIdLabel);add(transportIdField);
           y += 25;
           modelLabel = new JLabel("MODEL");
           modelLabel.setBounds(5, y, 120, 20);
           modelField = new TextFieldWithContextMenu();
           modelField.setBounds(130, y, 365, 20);
           add(modelLabel);add(modelField);
           y += 25;
           trailerNoLabel = new JLabel("TRAILER_NO");
           trailerNoLabel.setBounds(5, y, 120, 20);
           trailerNoField = new TextFieldWithContextMenu();
           trailerNoField.setBounds(130, y, 365, 20);
           add(trailerNoLabel);add(trailerNoField);
           y += 25;
           deliveryNoteNoLabel = new JLabel("DELIVERY_NOTE_NO");
           deliveryNoteNoLabel.setBounds(5, y, 120, 20);
           deliveryNoteNoField = new TextFieldWithContextMenu();
           deliveryNoteNoField.setBounds(130, y, 365, 20);
           add(deliveryNoteNoLabel);add(deliveryNoteNoField);
           y += 25;
           shipmentDateLabel = new JLabel("SHIPMENT_DATE");
           shipmentDateLabel.setBounds(5, y, 120, 20);
           shipmentDateField = new TextFieldWithContextMenu();
           shipmentDateField.setBounds(130, y, 365, 20);
           add(shipmentDateLabel);add(shipmentDateField);
           y += 25;
           arrivalDateLabel = new JLabel("ARRIVAL_DATE");
           arrivalDateLabel.setBounds(5, y, 120, 20);
           arrivalDateField = new TextFieldWithContextMenu();
           arrivalDateField.setBounds(130, y, 365, 20);
           add(arrivalDateLabel);add(arrivalDateField);
           y += 25;
           tareWeightLabel = new JLabel("TARE_WEIGHT");
           tareWeightLabel.setBounds(5, y, 120, 20);
           tareWeightField = new TextFieldWithContextMenu();
           tareWeightField.setBounds(130, y, 365, 20);
           add(tareWeightLabel);add(tareWeightField);
        }

        /**
         * Writes four strings, two parsed date-times and an integer weight, in that order. The
         * dates are checked before the weight, so when several fields are bad the first one
         * reported is the shipment date.
         */
        public MiscMesMsg getMesMsg() throws MiscMesMsg.MiscMesMsgException {
            MiscMesMsg msg = new MiscMesMsg();
            msg.putString(6, "TRDT2");
            msg.putDatetime(new Date());
            msg.putInt(1, 0);
            msg.putString(20, transportIdField.getText());
            msg.putString(20, modelField.getText());
            msg.putString(20, trailerNoField.getText());
            msg.putString(20, deliveryNoteNoField.getText());
            // The pattern expects year-month-day, a space, then 24-hour time to the second.
            // SimpleDateFormat is lenient by default, so out-of-range parts roll over instead of
            // failing, and parse(String) ignores any text left after the pattern is matched. A new
            // formatter is created on each call, so no instance is shared between calls.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // A parse failure here throws, so no message is built without this field.
                Date shipmentDate = sdf.parse(shipmentDateField.getText());
                msg.putDatetime(shipmentDate);
            } catch (ParseException e) {
                // Unlike the integer fields, the date errors use fixed text rather than a
                // Common.getStr lookup.
                throw msg.new MiscMesMsgException("Wrong shipment date");
            }
            try {
                // Uses the same formatter. A failure here comes after the shipment date has been
                // put, but the throw discards the whole message.
                Date arrivalDate = sdf.parse(arrivalDateField.getText());
                msg.putDatetime(arrivalDate);
            } catch (ParseException e) {
                throw msg.new MiscMesMsgException("Wrong arrival date");
            }
            int weight;
            try {
                // An unparsable tare weight throws, like the dates above.
                weight = Integer.parseInt(tareWeightField.getText());
            } catch (NumberFormatException ex) {
                throw msg.new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Put.Int.Parse", tareWeightField.getText()));
            }
            msg.putInt(6, weight);
            return msg;
        }
    }

    /**
     * Two-field form: the transport id as text and the transport type as an integer.
     */
    private static class TransportExitEditor extends MiscMesTelegramEditor {
        private JLabel transportIdLabel;
        private JTextField transportIdField;
        private JLabel transportTypeLabel;
        private JTextField transportTypeField;

        public TransportExitEditor() {
            setLayout(null);
            int y = 5;
            transportIdLabel = new JLabel("TRANSPORT_ID");
            transportIdLabel.setBounds(5, y, 120, 20);
            transportIdField = new TextFieldWithContextMenu();
            transportIdField.setBounds(130, y, 365, 20);
            add(transportIdLabel);add(transportIdField);
            y += 25;
            transportTypeLabel = new JLabel("TRANSPORT_TYPE");
            transportTypeLabel.setBounds(5, y, 120, 20);
            transportTypeField = new TextFieldWithContextMenu();
            transportTypeField.setBounds(130, y, 365, 20);
            add(transportTypeLabel);add(transportTypeField);
        }

        /**
         * Appends the transport id and then the parsed type; the type is the only field that can
         * fail.
         */
        public MiscMesMsg getMesMsg() throws MiscMesMsg.MiscMesMsgException {
            MiscMesMsg msg = new MiscMesMsg();
            msg.putString(6, "TEXIT");
            msg.putDatetime(new Date());
            msg.putInt(1, 0);
            msg.putString(20, transportIdField.getText());
            int transportType;
            try {
                transportType = Integer.parseInt(transportTypeField.getText());
            } catch (NumberFormatException ex) {
                throw msg.new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Put.Int.Parse", transportTypeField.getText()));
            }
            msg.putInt(1, transportType);
            return msg;
        }
    }

    /**
     * Same id and type fields as TransportExitEditor, plus an integer weight on a third row at y
     * 55.
     */
    private static class TransportTareWeighingEditor extends MiscMesTelegramEditor {
        private JLabel transportIdLabel;
        private JTextField transportIdField;
        private JLabel transportTypeLabel;
        private JTextField transportTypeField;
        private JLabel weightLabel;
        private JTextField weightField;

        public TransportTareWeighingEditor() {
            setLayout(null);
            int y = 5;
            transportIdLabel = new JLabel("TRANSPORT_ID");
            transportIdLabel.setBounds(5, y, 120, 20);
            transportIdField = new TextFieldWithContextMenu();
            transportIdField.setBounds(130, y, 365, 20);
            add(transportIdLabel);add(transportIdField);
            y += 25;
            transportTypeLabel = new JLabel("TRANSPORT_TYPE");
            transportTypeLabel.setBounds(5, y, 120, 20);
            transportTypeField = new TextFieldWithContextMenu();
            transportTypeField.setBounds(130, y, 365, 20);
            add(transportTypeLabel);add(transportTypeField);
            y += 25;
            weightLabel = new JLabel("WEIGHT");
            weightLabel.setBounds(5, y, 120, 20);
            weightField = new TextFieldWithContextMenu();
            weightField.setBounds(130, y, 365, 20);
            add(weightLabel); add(weightField);
        }

        /**
         * The type is parsed before the weight, so if both are bad the exception carries the type
         * text. Example: type x and weight y reports x.
         */
        public MiscMesMsg getMesMsg() throws MiscMesMsg.MiscMesMsgException {
            MiscMesMsg msg = new MiscMesMsg();
            msg.putString(6, "TTARE");
            msg.putDatetime(new Date());
            msg.putInt(1, 0);
            msg.putString(20, transportIdField.getText());
            int transportType;
            try {
                transportType = Integer.parseInt(transportTypeField.getText());
            } catch (NumberFormatException ex) {
                throw msg.new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Put.Int.Parse", transportTypeField.getText()));
            }
            msg.putInt(1, transportType);
            int weight;
            try {
                weight = Integer.parseInt(weightField.getText());
            } catch (NumberFormatException ex) {
                throw msg.new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Put.Int.Parse", weightField.getText()));
            }
            msg.putInt(6, weight);
            return msg;
        }
    }

    /**
     * Shares TruckData1Editor's layout and table handling, but its rows are MiscMesTypeLoad
     * entries, and the form has integer type and weight fields in place of the contract and
     * specification text.
     */
    private static class TransportLoadEditor extends MiscMesTelegramEditor {
        private JPanel topPanel;
        private JLabel transportIdLabel;
        private JTextField transportIdField;
        private JLabel transportTypeLabel;
        private JTextField transportTypeField;
        private JLabel weightLabel;
        private JTextField weightField;
        private JLabel materialCountLabel;
        private JTextField materialCountField;
        private JLabel materialsLabel;
        private JButton addMaterialButton;
        private JButton removeMaterialButton;
        private JPanel bottomPanel;
        private JScrollPane materialsTableScrollPane;
        private JTable materialsTable;
        private MiscMesTypeLoadTableModel materialsTableModel;
        /**
         * Backing list for the load table, changed by the + and - buttons and written row by row
         * in getMesMsg.
         */
        private ArrayList<MiscMesTypeLoad> materials;

        public TransportLoadEditor() {
            setLayout(new BorderLayout());
            topPanel = new JPanel();
            topPanel.setLayout(null);
            // Four field rows at 5, 30, 55 and 80, the label at 105 and the buttons at 130; the
            // final y of 155 sets the form's preferred height.
            int y = 5;
            transportIdLabel = new JLabel("TRANSPORT_ID");
            transportIdLabel.setBounds(5, y, 120, 20);
            transportIdField = new TextFieldWithContextMenu();
            transportIdField.setBounds(130, y, 365, 20);
            topPanel.add(transportIdLabel);
            topPanel.add(transportIdField);
            y += 25;
            transportTypeLabel = new JLabel("TRANSPORT_TYPE");
            transportTypeLabel.setBounds(5, y, 120, 20);
            transportTypeField = new TextFieldWithContextMenu();
            transportTypeField.setBounds(130, y, 365, 20);
            topPanel.add(transportTypeLabel);
            topPanel.add(transportTypeField);
            y += 25;
            weightLabel = new JLabel("WEIGHT");
            weightLabel.setBounds(5, y, 120, 20);
            weightField = new TextFieldWithContextMenu();
            weightField.setBounds(130, y, 365, 20);
            topPanel.add(weightLabel);
            topPanel.add(weightField);
            y += 25;
            materialCountLabel = new JLabel("MATERIAL_COUNT");
            materialCountLabel.setBounds(5, y, 120, 20);
            materialCountField = new TextFieldWithContextMenu();
            materialCountField.setBounds(130, y, 365, 20);
            topPanel.add(materialCountLabel);
            topPanel.add(materialCountField);
            y += 25;
            materialsLabel = new JLabel("MATERIALS");
            materialsLabel.setBounds(5, y, 120, 20);
            topPanel.add(materialsLabel);
            y += 25;
            addMaterialButton = new JButton("+");
            addMaterialButton.setFocusPainted(false);
            addMaterialButton.setBounds(5, y, 50, 15);
            // Like the other table editors, the listener reads fields assigned later in the
            // constructor; it runs only on a click, after they are set.
            addMaterialButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // New rows start from two empty strings and a zero.
                    materials.add(new MiscMesTypeLoad("", "", 0));
                    materialCountField.setText(String.valueOf(materials.size()));
                    materialsTableModel.fireTableDataChanged();
                }
            });
            removeMaterialButton = new JButton("-");
            removeMaterialButton.setFocusPainted(false);
            removeMaterialButton.setBounds(60, y, 50, 15);
            removeMaterialButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Stops an empty table from reaching remove(-1) in the else branch.
                    if (materialsTable.getRowCount() == 0)
                        return;
                    int selectedRow = materialsTable.getSelectedRow();
                    if (selectedRow != -1)
                        materials.remove(selectedRow);
                    else
                        materials.remove(materials.size() - 1);
                    materialCountField.setText(String.valueOf(materials.size()));
                    materialsTableModel.fireTableDataChanged();
                }
            });
            topPanel.add(addMaterialButton);
            topPanel.add(removeMaterialButton);
            y += 25;
            topPanel.setPreferredSize(new Dimension(500, y));
            add(topPanel, BorderLayout.NORTH);
            // Fills the height left below the form. Example: a 400 px editor with a 155 px form
            // gives the table panel 245 px.
            bottomPanel = new JPanel() {
                public Dimension getPreferredSize() {
                    Container parent = getParent();
                    if (parent == null) return new Dimension(0, 0);
                    int w = parent.getWidth();
                    int h = parent.getHeight() - topPanel.getHeight();
                    return new Dimension(w, h);
                }
            };
            bottomPanel.setLayout(new BorderLayout());
            materials = new ArrayList<MiscMesTypeLoad>();
            materialsTableModel = new MiscMesTypeLoadTableModel(materials);
            materialsTable = new JTable(materialsTableModel);
            materialsTableScrollPane = new JScrollPane(materialsTable) {
                public Dimension getPreferredSize() {
                    Container parent = getParent();
                    if (parent == null) return new Dimension(0, 0);
                    int w = parent.getWidth();
                    int h = parent.getHeight();
                    return new Dimension(w, h);
                }
            };
            bottomPanel.add(materialsTableScrollPane, BorderLayout.CENTER);
            add(bottomPanel, BorderLayout.SOUTH);
        }

        /**
         * Writes the id, type, weight and the count typed in the field, then material name, order
         * number and weight for each row. Parsing follows field order (type, weight, count), so
         * the first bad field is the one reported.
         */
        public MiscMesMsg getMesMsg() throws MiscMesMsg.MiscMesMsgException {
            MiscMesMsg msg = new MiscMesMsg();
            msg.putString(6, "TLOAD");
            msg.putDatetime(new Date());
            msg.putInt(1, 0);
            msg.putString(20, transportIdField.getText());
            int transportType;
            try {
                transportType = Integer.parseInt(transportTypeField.getText());
            } catch (NumberFormatException ex) {
                throw msg.new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Put.Int.Parse", transportTypeField.getText()));
            }
            msg.putInt(1, transportType);
            int weight;
            try {
                weight = Integer.parseInt(weightField.getText());
            } catch (NumberFormatException ex) {
                throw msg.new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Put.Int.Parse", weightField.getText()));
            }
            msg.putInt(6, weight);
            int materialsCount;
            try {
                materialsCount = Integer.parseInt(materialCountField.getText());
            } catch (NumberFormatException ex) {
                throw msg.new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Put.Int.Parse", materialCountField.getText()));
            }
            // As in TruckData1Editor, the count written is the field's text, while the loop writes
            // every row in the list regardless of that number.
            msg.putInt(2, materialsCount);
            for (MiscMesTypeLoad m : materials) {
                msg.putString(50, m.getMaterialName());
                msg.putString(20, m.getOrderNo());
                msg.putInt(6, m.getWeight());
            }
            return msg;
        }
    }

    /**
     * Combines TruckData2Editor's date fields with TruckData1Editor's material table; its five
     * form rows push the table area lower than in the other table editors.
     */
    private static class WagonDataEditor extends MiscMesTelegramEditor {
        private JPanel topPanel;
        private JLabel transportIdLabel;
        private JTextField transportIdField;
        private JLabel deliveryNoteNoLabel;
        private JTextField deliveryNoteNoField;
        private JLabel shipmentDateLabel;
        private JTextField shipmentDateField;
        private JLabel arrivalDateLabel;
        private JTextField arrivalDateField;
        private JLabel materialCountLabel;
        private JTextField materialCountField;
        private JLabel materialsLabel;
        private JButton addMaterialButton;
        private JButton removeMaterialButton;
        private JPanel bottomPanel;
        private JScrollPane materialsTableScrollPane;
        private JTable materialsTable;
        private MiscMesTypeMaterialTableModel materialsTableModel;
        private ArrayList<MiscMesTypeMaterial> materials;

        public WagonDataEditor() {
            setLayout(new BorderLayout());
            topPanel = new JPanel();
            topPanel.setLayout(null);
            // Five rows at 5 to 105, the label at 130 and the buttons at 155; the final y is 180,
            // so this form's preferred height is 180 rather than 155.
            int y = 5;
            transportIdLabel = new JLabel("TRANSPORT_ID");
            transportIdLabel.setBounds(5, y, 120, 20);
            transportIdField = new TextFieldWithContextMenu();
            transportIdField.setBounds(130, y, 365, 20);
            topPanel.add(transportIdLabel);
            topPanel.add(transportIdField);
            y += 25;
            deliveryNoteNoLabel = new JLabel("DELIVERY_NOTE_NO");
            deliveryNoteNoLabel.setBounds(5, y, 120, 20);
            deliveryNoteNoField = new TextFieldWithContextMenu();
            deliveryNoteNoField.setBounds(130, y, 365, 20);
            topPanel.add(deliveryNoteNoLabel);
            topPanel.add(deliveryNoteNoField);
            y += 25;
            shipmentDateLabel = new JLabel("SHIPMENT_DATE");
            shipmentDateLabel.setBounds(5, y, 120, 20);
            shipmentDateField = new TextFieldWithContextMenu();
            shipmentDateField.setBounds(130, y, 365, 20);
            topPanel.add(shipmentDateLabel);
            topPanel.add(shipmentDateField);
            y += 25;
            arrivalDateLabel = new JLabel("ARRIVAL_DATE");
            arrivalDateLabel.setBounds(5, y, 120, 20);
            arrivalDateField = new TextFieldWithContextMenu();
            arrivalDateField.setBounds(130, y, 365, 20);
            topPanel.add(arrivalDateLabel);
            topPanel.add(arrivalDateField);
            y += 25;
            materialCountLabel = new JLabel("MATERIAL_COUNT");
            materialCountLabel.setBounds(5, y, 120, 20);
            materialCountField = new TextFieldWithContextMenu();
            materialCountField.setBounds(130, y, 365, 20);
            topPanel.add(materialCountLabel);
            topPanel.add(materialCountField);
            y += 25;
            materialsLabel = new JLabel("MATERIALS");
            materialsLabel.setBounds(5, y, 120, 20);
            topPanel.add(materialsLabel);
            y += 25;
            addMaterialButton = new JButton("+");
            addMaterialButton.setFocusPainted(false);
            addMaterialButton.setBounds(5, y, 50, 15);
            addMaterialButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    materials.add(new MiscMesTypeMaterial("", 0, 0));
                    materialCountField.setText(String.valueOf(materials.size()));
                    materialsTableModel.fireTableDataChanged();
                }
            });
            removeMaterialButton = new JButton("-");
            removeMaterialButton.setFocusPainted(false);
            removeMaterialButton.setBounds(60, y, 50, 15);
            removeMaterialButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Stops an empty table from reaching remove(-1) in the else branch.
                    if (materialsTable.getRowCount() == 0)
                        return;
                    int selectedRow = materialsTable.getSelectedRow();
                    if (selectedRow != -1)
                        materials.remove(selectedRow);
                    else
                        materials.remove(materials.size() - 1);
                    materialCountField.setText(String.valueOf(materials.size()));
                    materialsTableModel.fireTableDataChanged();
                }
            });
            topPanel.add(addMaterialButton);
            topPanel.add(removeMaterialButton);
            y += 25;
            topPanel.setPreferredSize(new Dimension(500, y));
            add(topPanel, BorderLayout.NORTH);
            // Example with the taller form: a 400 px editor minus the 180 px form leaves 220 px
            // for the table panel.
            bottomPanel = new JPanel() {
                public Dimension getPreferredSize() {
                    Container parent = getParent();
                    if (parent == null) return new Dimension(0, 0);
                    int w = parent.getWidth();
                    int h = parent.getHeight() - topPanel.getHeight();
                    return new Dimension(w, h);
                }
            };
            bottomPanel.setLayout(new BorderLayout());
            materials = new ArrayList<MiscMesTypeMaterial>();
            materialsTableModel = new MiscMesTypeMaterialTableModel(materials);
            materialsTable = new JTable(materialsTableModel);
            materialsTableScrollPane = new JScrollPane(materialsTable) {
                public Dimension getPreferredSize() {
                    Container parent = getParent();
                    if (parent == null) return new Dimension(0, 0);
                    int w = parent.getWidth();
                    int h = parent.getHeight();
                    return new Dimension(w, h);
                }
            };
            bottomPanel.add(materialsTableScrollPane, BorderLayout.CENTER);
            add(bottomPanel, BorderLayout.SOUTH);
        }

        /**
         * Writes the id, the delivery note number, the shipment and arrival date-times and the
         * count, then type, weight and pieces for each row. The dates are validated before the
         * count, so a bad date is reported first.
         */
        public MiscMesMsg getMesMsg() throws MiscMesMsg.MiscMesMsgException {
            MiscMesMsg msg = new MiscMesMsg();
            msg.putString(6, "WGDT");
            msg.putDatetime(new Date());
            msg.putInt(1, 0);
            msg.putString(20, transportIdField.getText());
            msg.putString(20, deliveryNoteNoField.getText());
            // Same date pattern and failure handling as TruckData2Editor: a bad date throws.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date shipmentDate = sdf.parse(shipmentDateField.getText());
                msg.putDatetime(shipmentDate);
            } catch (ParseException e) {
                throw msg.new MiscMesMsgException("Wrong shipment date");
            }
            try {
                Date arrivalDate = sdf.parse(arrivalDateField.getText());
                msg.putDatetime(arrivalDate);
            } catch (ParseException e) {
                throw msg.new MiscMesMsgException("Wrong arrival date");
            }
            int materialsCount;
            try {
                materialsCount = Integer.parseInt(materialCountField.getText());
            } catch (NumberFormatException ex) {
                throw msg.new MiscMesMsgException(Common.getStr("MiscMes.Msg.Exception.Put.Int.Parse", materialCountField.getText()));
            }
            // The count comes from the field text, as in the other table editors, not from the
            // list size.
            msg.putInt(2, materialsCount);
            for (MiscMesTypeMaterial m : materials) {
                msg.putString(18, m.getType());
                msg.putInt(6, m.getWeight());
                msg.putInt(6, m.getPieces());
            }
            return msg;
        }
    }

    /**
     * Two free-text fields. Nothing is parsed, so getMesMsg never throws because of user input
     * even though it declares the exception.
     */
    private static class WagonNextActionEditor extends MiscMesTelegramEditor {
        private JLabel transportIdLabel;
        private JTextField transportIdField;
        private JLabel operationNameLabel;
        private JTextField operationNameField;

        public WagonNextActionEditor() {
            setLayout(null);
            int y = 5;
            transportIdLabel = new JLabel("TRANSPORT_ID");
            transportIdLabel.setBounds(5, y, 120, 20);
            transportIdField = new TextFieldWithContextMenu();
            transportIdField.setBounds(130, y, 365, 20);
            add(transportIdLabel); add(transportIdField);
            y += 25;
            operationNameLabel = new JLabel("OPERATION_NAME");
            operationNameLabel.setBounds(5, y, 120, 20);
            operationNameField = new TextFieldWithContextMenu();
            operationNameField.setBounds(130, y, 365, 20);
            add(operationNameLabel); add(operationNameField);
        }

        public MiscMesMsg getMesMsg() throws MiscMesMsg.MiscMesMsgException {
            MiscMesMsg msg = new MiscMesMsg();
            msg.putString(6, "WGNA");
            msg.putDatetime(new Date());
            msg.putInt(1, 0);
            // Both fields are passed to putString as typed, with no trimming or checks here.
            msg.putString(20, transportIdField.getText());
            msg.putString(50, operationNameField.getText());
            return msg;
        }
    }

    /**
     * Three text fields on a null-layout panel, all written to the message as typed.
     */
    private static class MaterialDataEditor extends MiscMesTelegramEditor {
        private JLabel actionLabel;
        private JTextField actionField;
        private JLabel materialCodeLabel;
        private JTextField materialCodeField;
        private JLabel materialNameLabel;
        private JTextField materialNameField;

        public MaterialDataEditor() {
            setLayout(null);
            int y = 5;
            actionLabel = new JLabel("ACTION");
            actionLabel.setBounds(5, y, 120, 20);
            actionField = new TextFieldWithContextMenu();
            actionField.setBounds(130, y, 365, 20);
            add(actionLabel); add(actionField);
            y += 25;
            materialCodeLabel = new JLabel("MATERIAL_CODE");
            materialCodeLabel.setBounds(5, y, 120, 20);
            materialCodeField = new TextFieldWithContextMenu();
            materialCodeField.setBounds(130, y, 365, 20);
            add(materialCodeLabel); add(materialCodeField);
            y += 25;
            materialNameLabel = new JLabel("MATERAIL_NAME");
            materialNameLabel.setBounds(5, y, 120, 20);
            materialNameField = new TextFieldWithContextMenu();
            materialNameField.setBounds(130, y, 365, 20);
            add(materialNameLabel); add(materialNameField);
            y+= 25;
        }

        /**
         * Writes the leading three values, then action, material code and name, with no parsing,
         * so no field can make this method fail.
         */
        public MiscMesMsg getMesMsg() throws MiscMesMsg.MiscMesMsgException {
            MiscMesMsg msg = new MiscMesMsg();
            msg.putString(6, "MATDT");
            msg.putDatetime(new Date());
            msg.putInt(1, 0);
            // The action field is written as text, not parsed as a number, so any string typed
            // there reaches putString.
            msg.putString(1, actionField.getText());
            msg.putString(18, materialCodeField.getText());
            msg.putString(50, materialNameField.getText());
            return msg;
        }
    }
}
