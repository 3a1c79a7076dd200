package com.zennenia.tc.param.utils;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.KeyEditor;
import com.zennenia.tc.personaltab.KeySet;
import com.zennenia.tc.personaltab.KeyType;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 *
 * Isolated util that processes personal items and re-writes KeyTypes for
 * CARDs according to their names, if a certain keyword exist.
 * Each keyword is TargetKeyType-specific,
 * i.e. the same keyword always identifies the same KeyType
 *
 * It does not change VISITs
 *
 * Also it requires a certain CodeKeyDispFormat from
 * supportedKeyFormats to validate the keyword
 *
 */
public class CardTypeReWriter extends ProgressDialog {

	/** The list of KeyTypes that are possible targets for re-writing this Util */
	private static final List<KeyType> supportedTargetKeyTypes = List.of(
			KeyType.MOBILE_ID,
			KeyType.QR,
			KeyType.PIN
	);

	/** The list of CodeKeyDispFormats that signify that we would try to re-write Key Type */
	private static final Set<CodeKeyDispFormat> supportedKeyFormats = Set.of(
			CodeKeyDispFormat.W26,
			CodeKeyDispFormat.W34,
			CodeKeyDispFormat.W42,
			CodeKeyDispFormat.W58,
			CodeKeyDispFormat.W58DEC
	);

	/** The list of all possible keywords for target KeyType */
	private final Map<String, KeyType> keywordToKeyType;

	public CardTypeReWriter() {
		super(Objects.requireNonNull(MainWindow.get()).getParamEditDialog(), Common.getStr("UtilsEditTab.CardTypeRewriter.Dialog.Title"));
		keywordToKeyType = new LinkedHashMap<>();
		for (KeyType keyType : supportedTargetKeyTypes) {
			// If one keyword is listed under several types, the later type in
			// supportedTargetKeyTypes wins, because put overwrites the earlier entry.
			for (String keyword : getKeywordsForKeyType(keyType)) {
				keywordToKeyType.put(keyword, keyType);
			}
		}

		setCancelable(true, null);
		setTextFieldVisible(true);
	}

	/**
	 * Returns the set of keywords that correspond to the Key Type
	 */
	private static Set<String> getKeywordsForKeyType(KeyType keyType) {
		// The key prefix has its dots escaped, so only keys under this type's namespace that end
		// in digits match, e.g. "UtilsEditTab.CardTypeReWriter.QR.Keyword1"; the localized value
		// of each key becomes a keyword.
		Pattern stringKeyPattern = Pattern.compile(
				"^" +
				"UtilsEditTab.CardTypeReWriter.".replaceAll("\\.", "\\\\.") +
				keyType.name() + "\\..*\\d+$"
		);
		return Common.getStringKeys()
				.stream()
				.filter(stringKey -> stringKeyPattern.matcher(stringKey).matches())
				.map(key -> Common.getStr(key))
				.collect(Collectors.toSet());
	}

	/**
	 * Returns a map from keywords to KeyTypes
	 * Should be used in GUI
	 * @return map from keywords to KeyTypes
	 */
	public Map<String, KeyType> getKeywordToKeyTypeMap() {
		return keywordToKeyType;
	}

	/**
	 * @param codekeyDescription description
	 * @return a set of target KeyTypes that this descript could tell about
	 */
	private Set<KeyType> codekeyDescriptionToKeyTypes(String codekeyDescription) {
		Set<KeyType> detectedKeyTypes = new HashSet<>();
		// Splits on runs of non-letters, so "QR-code 2" gives "QR" and "code"; a keyword holding a
		// digit, space or punctuation can never match a word.
		String[] codekeyDescriptionWords = codekeyDescription.split("\\P{L}+");
		// Collects every type whose keyword appears, so the caller can reject descriptions that
		// name more than one target type.
		for (Map.Entry<String, KeyType> keyTypeEntry : keywordToKeyType.entrySet()) {
			String keyword = keyTypeEntry.getKey();
			KeyType keyType = keyTypeEntry.getValue();
			for (String codekeyDescriptionWord : codekeyDescriptionWords) {
				if (codekeyDescriptionWord.equalsIgnoreCase(keyword)) {
					detectedKeyTypes.add(keyType);
				}
			}
		}

		return detectedKeyTypes;
	}

	/**
	 * Goes through all the associated keysets and try to re-write the Key Types
	 */
	@Override
	public void progressProcess() {
		AtomicInteger personalProcessedCount = new AtomicInteger();
		// If the holder is empty, the loop body never runs, so the division by zero below cannot
		// happen.
		int totalPersonalSize = Database.getPersonalDataHolder().getAll().size();
		try {
			Database.getPersonalDataHolder().doActionForAll(item -> {
				if (toBeTerminated()) {
					// Throwing is the only way out of doActionForAll; the catch below treats this
					// exception as a normal cancel.
					throw new IllegalStateException(); // so that forEach will be interrupted
				}
				if (item.isAccessObject()) {
					rewriteKeyTypesForAccessObject(item);
				}
				// The division is done as double after the multiplication, e.g. 3 of 8 items gives
				// 37.5.
				setProgressValue(100 * personalProcessedCount.incrementAndGet() / (double) totalPersonalSize);
			});
		} catch (IllegalStateException ignored) {
			/* It's OK, termination is intentional */
		} catch (Exception e) {
			Common.logException(e);
		}
	}

	/**
	 * Goes through all the keysets of an access object
	 * and tries to re-write KeyTypes where it finds any kind of CARD
	 */
	private void rewriteKeyTypesForAccessObject(PersonalDataItem accessObject) {
		assert accessObject.isAccessObject();
		try {
			// The key set is loaded fresh for each access object; changes are made to its items in
			// place and saved once at the end.
			KeySet keySet = new KeySet();
			keySet.load(accessObject.id);

			boolean keySetChanged = false;

			for (KeySet.Item key : keySet.items) {
				/* If its not a card or we do not support keys with this format, skip it */
				if (key.type != KeyType.CARD || !supportedKeyFormats.contains(key.dispFormat)) {
					continue;
				}

				if (key.codekeyDesc.isEmpty()) {
					continue;
				}

				Set<KeyType> detectedTargetKeyTypes = codekeyDescriptionToKeyTypes(key.codekeyDesc);
				if (detectedTargetKeyTypes.isEmpty()) {
					continue;
				}

				// Ambiguous descriptions are logged and left unchanged, never guessed.
				if (detectedTargetKeyTypes.size() > 1) {
					addLogLine(String.format(Common.getStr("UtilsEditTab.CardTypeReWriter.Error.MoreThanOneTargetKeyType"), accessObject.name, key.codekeyDesc));
					continue;
				}

				// The set holds exactly one element here, so orElse(null) is never reached.
				KeyType detectedTargetKeyType = detectedTargetKeyTypes.stream().findFirst().orElse(null);

				/* Additional checks */
				if (detectedTargetKeyType == KeyType.MOBILE_ID) {
					/* If it's not a properly formatted Mobile ID, then skip */
					Set<CodeKeyDispFormat> formatsForMobileID = Set.of(
							CodeKeyDispFormat.W26,
							CodeKeyDispFormat.W34,
							CodeKeyDispFormat.W58
					);
					// Mobile ID accepts a narrower set than supportedKeyFormats: W42 and W58DEC
					// cards stay as CARD.
					if (!formatsForMobileID.contains(key.dispFormat)) {
						continue;
					}
				}

				/* If PIN is not a valid PIN, then skip */
				if (detectedTargetKeyType == KeyType.PIN) {
					String pinString = CodeKeyDispFormat.PIN.keyToString(key.codekey);
					byte[] pinKey = KeyEditor.convertKey(key.codekey, CodeKeyDispFormat.PIN);
					// The key must both render and convert as a PIN; if either fails, the card is
					// left unchanged.
					if (pinString.isEmpty() || pinKey == null) {
						continue;
					}
				}

				// The type is only set after all checks pass, so a skipped key keeps CARD.
				key.type = detectedTargetKeyType;

				/* Need to change W58DEC to W58, other formats should already match*/
				if (key.dispFormat == CodeKeyDispFormat.W58DEC) {
					key.dispFormat = CodeKeyDispFormat.W58;
				}

				keySetChanged = true;
			}

			if (keySetChanged) {
				// The save runs only when at least one key changed, so untouched access objects
				// cause no writes.
				keySet.saveDiff();
			}
		} catch (SQLException e) {
			// An SQL failure affects only this access object; the outer loop goes on with the next
			// one.
			Common.logException(e);
		}
	}

}
