/*
 * Shows the details of one device's certificate in a read-only, resizable Swing dialog. The
 * constructor stacks seven sections in a scroll pane, then starts getDataFuture. getDataFuture
 * fetches, by serial number, a Controller row and an X509Certificate on the I/O executor and pairs
 * them. FutureBuilder shows a progress card until that future completes, then hands the pair to
 * onResult or the failure to onError on the UI executor. onResult fills issuer, serial and
 * validity from the stored Controller, and subject, key, signature and DNS names from the parsed
 * certificate; Principal turns distinguished-name strings into one attribute per line.
 */
package com.zennenia.tc.hwtab;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.orm.repository.ControllerInfoRepository;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.hwtab.controllerInfo.dto.Controller;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.execution.ExecutorProvider;
import com.zennenia.tc.tools.ui.ColorHandler;
import com.zennenia.tc.ui_tools.FutureBuilder;

import java.awt.Dimension;
import java.awt.Insets;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.math3.util.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public class DeviceCertificateInfoDialog extends TCDialog {

	/**
	 * Every field is a component that onResult or onError writes to or hides after loading; labels
	 * that never change stay local to the constructor.
	 */
	private final TextAreaWithContextMenu subjectArea;
	private final TextAreaWithContextMenu issuerArea;
	private final TextFieldWithContextMenu serialNumberField;
	private final TextFieldWithContextMenu validStartField;
	private final TextFieldWithContextMenu validEndField;
	private final TextFieldWithContextMenu publicKeyAlgorithmField;
	private final JLabel publicKeyLengthLabel;
	private final TextFieldWithContextMenu publicKeyLengthField;
	private final JLabel publicKeyModulusLabel;
	private final TextAreaWithContextMenu publicKeyModulusArea;
	private final TextFieldWithContextMenu signatureAlgorithmField;
	private final TextAreaWithContextMenu signatureValueArea;
	private final JLabel sanTitle;
	private final JLabel dnsLabel;
	private final TextAreaWithContextMenu dnsArea;
	private final JLabel errorLabel;
	private final JScrollPane mainScrollPane;

	public DeviceCertificateInfoDialog(@NonNull JFrame ownerFrame, @NonNull String deviceSerialNumber) {
		super(ownerFrame, Common.getStr("HwTab.ParamPanel.SecurityProfile.DeviceCertificateInfoDialog.Title"));
		// The dialog cannot be shrunk below 650 by 650 px.
		this.setMinimumSize(new Dimension(650, 650));
		this.setResizable(true);
		// A single growing cell, so the card panel that FutureBuilder returns fills the whole
		// dialog.
		this.setLayout(new MigLayout("insets 0", "[grow,fill]", "[grow,fill]"));

		// Seven rows separated by 15 px, one per section; each section panel spans both columns.
		JPanel contentPanel = new JPanel(new MigLayout("insets 10, gap 15 15, fillx, hidemode 3",
		  "[left][grow,fill]", "[]15[]15[]15[]15[]15[]15[]"));
		String baseLabelStr = "HwTab.ParamPanel.SecurityProfile.DeviceCertificateInfoDialog.Label.";
		// MigLayout min:pref:max syntax with only a 180 px minimum. Each section panel is laid out
		// on its own, so this shared minimum keeps the value column aligned across sections.
		String firstColumnWidth = "180::";

		JPanel subjectPanel = new JPanel(
		  new MigLayout("insets 0, gap 5 5", "[" + firstColumnWidth + "][grow,fill]", "[]"));
		JLabel subjectLabel = new JLabel(Common.getStr(baseLabelStr + "Subject"));
		subjectArea = new TextAreaWithContextMenu();
		subjectArea.setEditable(false);
		subjectArea.setLineWrap(true);
		subjectArea.setWrapStyleWord(true);
		subjectArea.setRows(3); // Фиксируем 3 строки
		subjectArea.setMargin(new Insets(0, 0, 0, 0));
		subjectPanel.add(subjectLabel, "cell 0 0");
		// A zero minimum and preferred width with a 100% maximum keeps long wrapped text from
		// widening the panel. The grow column sets the width, and line wrapping fills it.
		subjectPanel.add(subjectArea, "cell 1 0, w 0:0:100%");
		contentPanel.add(subjectPanel, "cell 0 0 2 1, growx");

		JPanel issuerPanel = new JPanel(
		  new MigLayout("insets 0, gap 5 5", "[" + firstColumnWidth + "][grow,fill]", "[]"));
		JLabel issuerLabel = new JLabel(Common.getStr(baseLabelStr + "Issuer"));
		issuerArea = new TextAreaWithContextMenu();
		issuerArea.setEditable(false);
		issuerArea.setLineWrap(true);
		issuerArea.setWrapStyleWord(true);
		issuerArea.setRows(3); // Фиксируем 3 строки
		issuerArea.setMargin(new Insets(0, 0, 0, 0));
		issuerPanel.add(issuerLabel, "cell 0 0");
		issuerPanel.add(issuerArea, "cell 1 0, w 0:0:100%");
		contentPanel.add(issuerPanel, "cell 0 1 2 1, growx");

		// Блок 3: Серийный номер (без заголовка)
		JPanel serialNumberPanel = new JPanel(new MigLayout("insets 0, gap 5 5", "[" + firstColumnWidth + "][grow,fill]", "[]"));
		JLabel serialNumberLabel = new JLabel(Common.getStr(baseLabelStr + "SerialNumber"));
		serialNumberField = new TextFieldWithContextMenu();
		serialNumberField.setEditable(false);
		// Removing the border makes the read-only field look like plain text while its content can
		// still be selected.
		serialNumberField.setBorder(null);
		serialNumberPanel.add(serialNumberLabel, "cell 0 0");
		serialNumberPanel.add(serialNumberField, "cell 1 0");
		contentPanel.add(serialNumberPanel, "cell 0 2 2 1, growx");

		// Блок 4: Срок действия (с заголовками)
		JPanel validityPeriodPanel = new JPanel(
		  new MigLayout("insets 0, gap 5 5", "[" + firstColumnWidth + "][grow,fill]", "[]5[]5[]"));
		JLabel validityPeriodTitle = new JLabel(
		  Common.getStr(baseLabelStr + "ValidityPeriod.Title"));
		JLabel validityPeriodPeriodStart = new JLabel(
		  Common.getStr(baseLabelStr + "ValidityPeriod.PeriodStart"));
		validStartField = new TextFieldWithContextMenu();
		validStartField.setEditable(false);
		validStartField.setBorder(null);
		JLabel validityPeriodPeriodEnd = new JLabel(
		  Common.getStr(baseLabelStr + "ValidityPeriod.PeriodEnd"));
		validEndField = new TextFieldWithContextMenu();
		validEndField.setEditable(false);
		validEndField.setBorder(null);
		validityPeriodPanel.add(validityPeriodTitle, "cell 0 0 2 1");
		// gapleft indents the sub-labels under the section title in row 0.
		validityPeriodPanel.add(validityPeriodPeriodStart, "cell 0 1, gapleft 10");
		validityPeriodPanel.add(validStartField, "cell 1 1");
		validityPeriodPanel.add(validityPeriodPeriodEnd, "cell 0 2, gapleft 10");
		validityPeriodPanel.add(validEndField, "cell 1 2");
		contentPanel.add(validityPeriodPanel, "cell 0 3 2 1, growx");

		JPanel publicKeyPanel = new JPanel(
		  new MigLayout("insets 0, gap 5 5", "[" + firstColumnWidth + "][grow,fill]",
			"[]5[]5[]5[]"));
		JLabel publicKeyTitle = new JLabel(Common.getStr(baseLabelStr + "PublicKey.Title"));
		JLabel publicKeyAlgorithmLabel = new JLabel(
		  Common.getStr(baseLabelStr + "PublicKey.Algorithm"));
		publicKeyAlgorithmField = new TextFieldWithContextMenu();
		publicKeyAlgorithmField.setEditable(false);
		publicKeyAlgorithmField.setBorder(null);
		publicKeyLengthLabel = new JLabel(Common.getStr(baseLabelStr + "PublicKey.Length"));
		publicKeyLengthField = new TextFieldWithContextMenu();
		publicKeyLengthField.setEditable(false);
		publicKeyLengthField.setBorder(null);
		publicKeyModulusLabel = new JLabel(Common.getStr(baseLabelStr + "PublicKey.Modulus"));
		publicKeyModulusArea = new TextAreaWithContextMenu();
		publicKeyModulusArea.setEditable(false);
		publicKeyModulusArea.setLineWrap(true);
		publicKeyModulusArea.setWrapStyleWord(true);
		publicKeyModulusArea.setRows(3); // Фиксируем 3 строки
		publicKeyModulusArea.setMargin(new Insets(0, 0, 0, 0));
		publicKeyPanel.add(publicKeyTitle, "cell 0 0 2 1");
		publicKeyPanel.add(publicKeyAlgorithmLabel, "cell 0 1, gapleft 10");
		publicKeyPanel.add(publicKeyAlgorithmField, "cell 1 1");
		publicKeyPanel.add(publicKeyLengthLabel, "cell 0 2, gapleft 10");
		publicKeyPanel.add(publicKeyLengthField, "cell 1 2");
		publicKeyPanel.add(publicKeyModulusLabel, "cell 0 3, gapleft 10");
		publicKeyPanel.add(publicKeyModulusArea, "cell 1 3, w 0:0:100%");
		contentPanel.add(publicKeyPanel, "cell 0 4 2 1, growx");

		JPanel signaturePanel = new JPanel(
		  new MigLayout("insets 0, gap 5 5", "[" + firstColumnWidth + "][grow,fill]", "[]5[]5[]"));
		JLabel signatureTitle = new JLabel(Common.getStr(baseLabelStr + "Signature.Title"));
		JLabel signatureAlgorithmLabel = new JLabel(
		  Common.getStr(baseLabelStr + "Signature.Algorithm"));
		signatureAlgorithmField = new TextFieldWithContextMenu();
		signatureAlgorithmField.setEditable(false);
		signatureAlgorithmField.setBorder(null);
		JLabel signatureValueLabel = new JLabel(Common.getStr(baseLabelStr + "Signature.Value"));
		signatureValueArea = new TextAreaWithContextMenu();
		signatureValueArea.setEditable(false);
		signatureValueArea.setLineWrap(true);
		signatureValueArea.setWrapStyleWord(true);
		signatureValueArea.setRows(3); // Фиксируем 3 строки
		signatureValueArea.setMargin(new Insets(0, 0, 0, 0));
		signaturePanel.add(signatureTitle, "cell 0 0 2 1");
		signaturePanel.add(signatureAlgorithmLabel, "cell 0 1, gapleft 10");
		signaturePanel.add(signatureAlgorithmField, "cell 1 1");
		signaturePanel.add(signatureValueLabel, "cell 0 2, gapleft 10");
		signaturePanel.add(signatureValueArea, "cell 1 2, w 0:0:100%");
		contentPanel.add(signaturePanel, "cell 0 5 2 1, growx");

		JPanel sanPanel = new JPanel(
		  new MigLayout("insets 0, gap 5 5", "[" + firstColumnWidth + "][grow,fill]", "[]5[]"));
		sanTitle = new JLabel(Common.getStr(baseLabelStr + "SAN.Title"));
		dnsLabel = new JLabel(Common.getStr(baseLabelStr + "SAN.DNS"));
		dnsArea = new TextAreaWithContextMenu();
		dnsArea.setEditable(false);
		dnsArea.setLineWrap(true);
		dnsArea.setWrapStyleWord(true);
		dnsArea.setRows(1); // Фиксируем одну строку
		dnsArea.setMargin(new Insets(0, 0, 0, 0));
		sanPanel.add(sanTitle, "cell 0 0 2 1");
		sanPanel.add(dnsLabel, "cell 0 1, gapleft 10");
		sanPanel.add(dnsArea, "cell 1 1, w 0:0:100%");
		contentPanel.add(sanPanel, "cell 0 6 2 1, growx");

		mainScrollPane = new JScrollPane(contentPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		mainScrollPane.setBorder(BorderFactory.createEmptyBorder());
		// Each arrow click or wheel notch scrolls 16 px in either direction.
		mainScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		mainScrollPane.getHorizontalScrollBar().setUnitIncrement(16);

		JPanel progressPanel = new JPanel(new MigLayout("fill"));
		// Adding a Swing component takes it out of any previous parent, so the shared static
		// progress bar moves into this dialog.
		progressPanel.add(FutureBuilder.CIRCLE_PROGRESS_BAR, "center");
		JPanel errorPanel = new JPanel(new MigLayout("fill"));
		errorLabel = new JLabel();
		errorLabel.setForeground(ColorHandler.ForegroundColor.ERROR.getColor());
		errorPanel.add(errorLabel, "top left");

		// The database lookups start here, during construction, before the dialog is shown.
		CompletableFuture<Pair<Controller, X509Certificate>> future = getDataFuture(deviceSerialNumber);
		JPanel centerPanel = FutureBuilder.of(future)
		  .onProgressCard(progressPanel)
		  .onResultCall(this::onResult, ExecutorProvider.uiAsync()).onResultCard(mainScrollPane)
		  .onErrorCall(this::onError, ExecutorProvider.uiAsync()).onErrorCard(errorPanel)
		  .build();

		this.add(centerPanel, "grow");

		this.center();
	}

	/**
	 * Runs both lookups at once on the ioBound executor. thenCombineAsync waits for both and
	 * builds Pair(controller, certificate); with no executor argument, that step runs on the
	 * default async pool. If either lookup fails, the combined future fails too.
	 */
	private CompletableFuture<Pair<Controller, X509Certificate>> getDataFuture(
	  String deviceSerialNumber) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return RepositoryProvider.getInstance()
				  .getRepository(ControllerInfoRepository.class)
				  .getBySerialNumber(deviceSerialNumber)
				  .orElseThrow(() -> new SQLException("Controller is null"));
			} catch (SQLException e) {
				// supplyAsync lambdas cannot throw checked exceptions. The SQLException is
				// wrapped, including the one made for an empty Optional, and onError later unwraps
				// it with getCause.
				throw new CompletionException(e);
			}
		}, ExecutorProvider.ioBound()).thenCombineAsync(
		  CompletableFuture.supplyAsync(() -> {
			  try {
				  return RepositoryProvider.getInstance()
					.getRepository(ControllerInfoRepository.class)
					.getCertificateBySerialNumber(deviceSerialNumber)
					.orElseThrow(() -> new CertificateException("Certificate is null"));
			  } catch (CertificateException | SQLException e) {
				  // A missing certificate becomes a CertificateException, so both "not found"
				  // cases reach onError the same way as real database or parsing errors.
				  throw new CompletionException(e);
			  }
		  }, ExecutorProvider.ioBound()), Pair::new);
	}

	/**
	 * Issuer, serial number and validity come from the stored Controller record, not from the
	 * certificate object. A literal " UTC+0" is appended to each formatted date.
	 */
	private void dbToPanelController(Controller controller) {
		// Principal.parse keeps only C, ST, O, OU and CN. For example, "CN=dev1,O=Lab,C=RU"
		// becomes "C=RU", "O=Lab" and "CN=dev1" on three lines.
		String issuerFormattedText = Principal.parse(controller.certIssuer()).joinToString();
		issuerArea.setText(issuerFormattedText);
		serialNumberField.setText(controller.certSerialNumber());
		validStartField.setText(Common.dateToStr(controller.certValidFrom()) + " UTC+0");
		validEndField.setText(Common.dateToStr(controller.certValidUntil()) + " UTC+0");
	}

	private void dbToPanelCertificate(X509Certificate certificate)
	  throws CertificateParsingException {
		// X500Principal.getName() with no argument returns the RFC 2253 form: comma-separated, no
		// spaces around "=", special characters backslash-escaped. This is the form
		// Principal.parse splits.
		String subjectFormattedText = Principal.parse(certificate.getSubjectX500Principal()
		  .getName()).joinToString();
		subjectArea.setText(subjectFormattedText);

		PublicKey publicKey = certificate.getPublicKey();
		if (publicKey instanceof RSAPublicKey rsaPublicKey) {
			publicKeyAlgorithmField.setText("RSA");
			// bitLength of the modulus gives the key size; a 2048-bit RSA key shows "2048 bit".
			int keyLength = rsaPublicKey.getModulus().bitLength();
			publicKeyLengthField.setText(keyLength + " bit");
			// BigInteger.toString(16) gives plain hex with no separators and no leading zeros,
			// upper-cased here.
			String modulusHex = rsaPublicKey.getModulus().toString(16).toUpperCase();
			publicKeyModulusArea.setText(modulusHex);
		} else if (publicKey instanceof ECPublicKey) {
			publicKeyAlgorithmField.setText("EC");
		} else {
			// Any other key type shows the name its provider reports.
			publicKeyAlgorithmField.setText(publicKey.getAlgorithm());
		}

		// Length and modulus rows are visible only for RSA. This is decided after the texts are
		// set, so EC and other keys never show stale labels.
		boolean isRSA = publicKey instanceof RSAPublicKey;
		publicKeyLengthLabel.setVisible(isRSA);
		publicKeyLengthField.setVisible(isRSA);
		publicKeyModulusLabel.setVisible(isRSA);
		publicKeyModulusArea.setVisible(isRSA);

		signatureAlgorithmField.setText(certificate.getSigAlgName());
		byte[] signatureBytes = certificate.getSignature();
		// Two upper-case hex digits per byte with no delimiter; a 256-byte signature becomes 512
		// characters in the three-row area.
		String hexSignature = HexFormat.of()
		  .withUpperCase()
		  .formatHex(signatureBytes);
		signatureValueArea.setText(hexSignature);

		List<String> dnsNames = extractDnsNames(certificate);
		// Only the first two DNS names are appended, each followed by a newline. The section is
		// still shown whenever the full list is non-empty.
		dnsNames.stream()
		  .limit(2)
		  .forEach(name -> dnsArea.append(name + "\n"));

		boolean hasSANs = !dnsNames.isEmpty();
		sanTitle.setVisible(hasSANs);
		dnsLabel.setVisible(hasSANs);
		dnsArea.setVisible(hasSANs);
	}

	private List<String> extractDnsNames(X509Certificate certificate)
	  throws CertificateParsingException {
		List<String> dnsNames = new ArrayList<>();
		// Each entry is a two-element list: an Integer GeneralName type, then the value.
		Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
		if (alternativeNames == null) {
			return dnsNames;  // Возвращаем пустой список, если отсутствует блок SAN
		}

		// Entries of any other type, such as email or IP address, are skipped, so a SAN block
		// without DNS entries yields an empty list.
		for (List<?> entry : alternativeNames) {
			Integer type = (Integer) entry.get(0);
			Object value = entry.get(1);
			if (type == 2 && value instanceof String) {  // Тип 2 соответствует DNS-имени
				dnsNames.add((String) value);
			}
		}
		return dnsNames;
	}

	/**
	 * Runs on the UI executor with data from the completed future.
	 */
	private void onResult(Pair<Controller, X509Certificate> data) {
		Controller controller = data.getFirst();
		X509Certificate certificate = data.getSecond();

		// The Controller fields are set first, so they are already filled if certificate parsing
		// then throws.
		dbToPanelController(controller);
		try {
			dbToPanelCertificate(certificate);
		} catch (CertificateParsingException e) {
			// The checked parsing exception is rethrown unchecked, since onResult declares no
			// throws.
			throw new CompletionException(e);
		}

		// invokeLater runs the reset after events already queued by the text updates, so the view
		// starts at the top.
		SwingUtilities.invokeLater(() -> this.mainScrollPane.getVerticalScrollBar().setValue(0));
	}

	private void onError(Throwable exception) {
		// Unwraps one level: a CompletionException from getDataFuture carries the original
		// SQLException or CertificateException. An exception without a cause is logged as it is.
		Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
		Common.logException(cause);
		// The user always sees the same localized message, whatever the cause; the details go only
		// to the log.
		this.errorLabel.setText(Common.getStr(
		  "HwTab.ParamPanel.SecurityProfile.DeviceCertificateInfoDialog.CertificateException"));
	}

	/**
	 * Holds only five distinguished-name attributes; any other attribute in the source string is
	 * dropped.
	 */
	private record Principal(
	  @Nullable String c,
	  @Nullable String s,
	  @Nullable String o,
	  @Nullable String ou,
	  @Nullable String cn) {

		/**
		 * Splits on every comma not preceded by a backslash and then on the first "=", so escaped
		 * commas and "=" inside a value are kept. A repeated attribute key (two OU entries, say)
		 * has its values joined with ", " in source order. An RDN without "=" makes rdn[1] throw
		 * ArrayIndexOutOfBoundsException, which reaches onResult and turns the dialog into the
		 * error card.
		 */
		public static Principal parse(String source) {
			// Keys are matched exactly as written, so lookups succeed only for upper-case names
			// with no space before "=".
			Map<String, String> rdnMap = Arrays.stream(source.split("(?<!\\\\),"))
			  .map(String::trim)
			  .map(rdn -> rdn.split("=", 2))
			  .collect(Collectors.toMap(rdn -> rdn[0], rdn -> rdn[1], (a, b) -> a + ", " + b));
			// Escaped characters stay escaped in the stored value; "O=A\, B" is shown as "A\, B".
			String c = rdnMap.get("C");
			// The ST attribute is stored in s and printed by joinToString under the label "S=".
			String s = rdnMap.get("ST");
			String o = rdnMap.get("O");
			String ou = rdnMap.get("OU");
			String cn = rdnMap.get("CN");

			return new Principal(c, s, o, ou, cn);
		}

		/**
		 * Prints one attribute per line in the fixed order C, S, O, OU, CN, whatever the source
		 * order, skipping nulls. If all five are null, the result is an empty string.
		 */
		public String joinToString() {
			List<String> rdnList = new ArrayList<>();
			if (c != null) {
				rdnList.add("C=" + c);
			}
			if (s != null) {
				rdnList.add("S=" + s);
			}
			if (o != null) {
				rdnList.add("O=" + o);
			}
			if (ou != null) {
				rdnList.add("OU=" + ou);
			}
			if (cn != null) {
				rdnList.add("CN=" + cn);
			}

			return String.join("\n", rdnList);
		}

	}

}
