/*
 * Builds the panel for the card-type rewrite tool: a description label, a wrapped read-only
 * limitations text, a read-only table of every keyword and the KeyType it maps to, and a button
 * that starts the rewrite. One CardTypeReWriter is created in the constructor and shared, so the
 * keywords shown in the table are the same ones the button's run will match against.
 */
package com.zennenia.tc.param.utils;

import com.zennenia.tc.Common;
import com.zennenia.tc.personaltab.KeyType;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

public class CardTypeReWriterPanel extends JPanel {

	/**
	 * Localization prefix for this panel
	 */
	protected static final String LOCALIZATION_PREFIX = "UtilsEditTab.CardTypeReWriter.";

	public CardTypeReWriterPanel() {
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(Common.getStr(LOCALIZATION_PREFIX + "Title")));

		JLabel descriptionText = new JLabel(Common.getStr(LOCALIZATION_PREFIX + "Description"));
		// A wrapping JTextArea is used for the longer limitations text, and it takes the label's
		// font so both texts look alike.
		JTextArea limitationsText = new JTextArea(Common.getStr(LOCALIZATION_PREFIX + "Description.Limitations"));
		limitationsText.setFont(descriptionText.getFont());
		limitationsText.setLineWrap(true);
		limitationsText.setEditable(false);

		/* Init here, because its keyword->keytype map is shown in the table below */
		CardTypeReWriter cardTypeReWriter = new CardTypeReWriter();

		// Rows follow the map's insertion order, grouped by target type as MOBILE_ID, QR, PIN; a
		// keyword given for two types appears once, at its first position, but with the later
		// type.
		Map<String, KeyType> keywordToKeyTypes = cardTypeReWriter.getKeywordToKeyTypeMap();

		/* Fill up table data with keywords and their key types */
		String[][] keyTypesKeywordsData = new String[keywordToKeyTypes.size()][2];
		// The array was sized to the map, so rowIdx ends equal to the map size and no row is left
		// null.
		int rowIdx = 0;
		for (Map.Entry<String, KeyType> keywordToKeyType : keywordToKeyTypes.entrySet()) {
			String keyword = keywordToKeyType.getKey();
			String keyTypeString = keywordToKeyType.getValue().toString();

			keyTypesKeywordsData[rowIdx][0] = keyword;
			keyTypesKeywordsData[rowIdx][1] = keyTypeString;
			rowIdx++;
		}

		/* Add table of key types and keywords */
		JTable keyTypesKeywordsTable = new JTable(
				keyTypesKeywordsData,
				new String[]{
						Common.getStr(LOCALIZATION_PREFIX + "Description.Table.Column.Keywords"),
						Common.getStr(LOCALIZATION_PREFIX + "Description.Table.Column.TargetKeyType")
		}
		) {
			/* Need to prevent cells from being editable */
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		/* Disable resizing and reordering of columns */
		keyTypesKeywordsTable.getTableHeader().setResizingAllowed(false);
		keyTypesKeywordsTable.getTableHeader().setReorderingAllowed(false);

		JButton rewriteButton = new JButton(Common.getStr(LOCALIZATION_PREFIX + "RewriteButton"));
		rewriteButton.setPreferredSize(new Dimension(150, 40));
		// Every click starts the same CardTypeReWriter instance built above.
		rewriteButton.addActionListener(e -> cardTypeReWriter.start());

		JScrollPane tableScroll = new JScrollPane(keyTypesKeywordsTable);

		add(
				descriptionText,
				new GridBagConstraints(
						0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets(5, 5, 0, 5), 0, 0)
		);

		add(
				limitationsText,
				new GridBagConstraints(
						0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets(0, 0, 0, 5), 0, 0)
		);

		add(tableScroll,
				new GridBagConstraints(
						0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
						new Insets(5, 5, 0, 5), 0, 0)
		);

		// Only this last row has weighty 1.0, so it takes any extra height; anchor NORTH keeps the
		// button just under the table, and fill NONE keeps its 150x40 preferred size.
		add(
				rewriteButton,
				new GridBagConstraints(
						0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.NONE,
						new Insets(5, 5, 5, 5), 0, 0)
		);
	}
}
