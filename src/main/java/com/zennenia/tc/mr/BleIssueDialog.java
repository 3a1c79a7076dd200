/*
 * Sends a BLE registration token to one or more email addresses for a cardholder and records the
 * send. The constructor prefills the recipient field from a per-type configuration template or
 * from the person's stored email. The ellipsis button lets the user pick a variable, which becomes
 * the new stored template. On OK, the address text is checked, then sendProcess asks the server
 * for token bytes, mails an HTML message built from the "blereg" template, writes one audit record
 * per recipient and inserts the token into BLE_REGTOKENS, passing its outcome text back through
 * sendResult. The static areParamsValid checks BLE and mail settings and shows a message for the
 * first one that is missing.
 */
package com.zennenia.tc.mr;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.audit.entity.AuditAction;
import com.zennenia.tc.audit.entity.AuditDescription;
import com.zennenia.tc.audit.entity.AuditLog;
import com.zennenia.tc.audit.entity.AuditObject;
import com.zennenia.tc.audit.entity.AuditPoint;
import com.zennenia.tc.audit.entity.AuditPointType;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.transaction.SyncTransaction;
import com.zennenia.tc.event.vars.CondVarDialog;
import com.zennenia.tc.personal.PersonalDataHolder;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.ServerRequestor;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.StringVarDataSource;
import com.zennenia.tc.tools.StringVarResolver;
import com.zennenia.tc.tools.WaitDialogWithPicture;
import com.zennenia.tc.tools.editor.TextFieldWithContextMenu;
import com.zennenia.tc.tools.email.EMailSender;
import com.dralevel.reader.pcsc.mobile.Mobile;

import java.sql.SQLException;
import java.util.Date;
import java.util.Objects;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

public class BleIssueDialog extends TCDialog {
	public static final String LOCALE_TITLE = "BleIssueDialog.Title";

	private JLabel toLabel;
	private JTextField toField;
	private JButton varButton;

	private JButton okButton;
	private JButton cancelButton;

	private BleCardholderType type;
	private int id;
	/**
	 * Outcome text written by sendProcess (success, or failure plus the exception) and shown by
	 * onOkClicked when non-empty; it is cleared before each send.
	 */
	private String sendResult = "";

	/**
	 * Modal audit point created under the button's point in the constructor; every audit record
	 * written by saveAudit is attached to it.
	 */
	private final @NonNull AuditPoint auditPoint;

	public BleIssueDialog(final JFrame owner, 
			final @NonNull AuditPoint dialogButtonAuditPoint, 
			final BleCardholderType type, final int id) {
		super(owner, Common.getStr(LOCALE_TITLE));
		Objects.requireNonNull(dialogButtonAuditPoint);
		this.auditPoint = AuditPoint.createNullable(AuditPointType.MODAL, LOCALE_TITLE, dialogButtonAuditPoint);

		this.type = type;
		this.id = id;

		this.setLayout(null);
		setSize(660, 130);
		center();

		toLabel = new JLabel(Common.getStr("BleIssueDialog.To"));
		add(toLabel);
		toLabel.setBounds(10, 20, 150, 20);

		toField = new TextFieldWithContextMenu();
		add(toField);
		toField.setBounds(120, 20, 490, 20);

		varButton = new JButton("...");
		add(varButton);
		varButton.setBounds(610, 20, 30, 20);
		varButton.addActionListener(e -> onVarClicked());

		okButton = new JButton(Common.getStr("Common.ok"));
		add(okButton);
		okButton.setBounds(300, 50, 150, 20);
		okButton.addActionListener(e -> onOkClicked());
		getRootPane().setDefaultButton(okButton);

		cancelButton = new JButton(Common.getStr("Common.cancel"));
		add(cancelButton);
		cancelButton.setBounds(460, 50, 150, 20);
		cancelButton.addActionListener(e -> onCancelClicked());

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Prefill order: a stored template for this cardholder type wins; only when it is missing
		// or empty is the person's email used, after that record is refreshed from the database.
		final String s = Configuration.get().getValue(this.getConfParamName());
		if (s != null && s.length() > 0) {
			toField.setText(this.resolve(s));
		} else {
			PersonalDataHolder.getInstance().updateFromDb(id);
			final String email = PersonalDataHolder.getInstance().getById(id).email;
			if (email != null && !email.isEmpty()) {
				toField.setText(email);
			}
		}
	}

	/**
	 * The key is per cardholder type, e.g. EMP gives BleIssueDialog.DefaultEmail.EMP, so each type
	 * keeps its own template.
	 */
	private String getConfParamName() {
		return "BleIssueDialog.DefaultEmail." + this.type.name();
	}

	/**
	 * Expands variables against the employee with this id; only EMP is handled, and any other type
	 * yields an empty string, which leaves the field blank.
	 */
	private String resolve(final String templateString) {
		if (this.type == BleCardholderType.EMP) {
			final EmpVarsSet vs = new EmpVarsSet();
			vs.setEmp(this.id);
			return StringVarResolver.resolve(templateString, vs);
		}
		return "";
	}

	private void onVarClicked() {
		final String var = CondVarDialog.execute(this, EmpVarsSet.getVars());
		if (var == null) {
			return;
		}

		// Wraps the chosen name as a template, e.g. X becomes %X%; the field shows the resolved
		// value, while the template itself is saved so the next dialog for this type resolves it
		// again.
		final String templateString = '%' + var + '%';
		toField.setText(this.resolve(templateString));
		Configuration.get().setValue(this.getConfParamName(), templateString);
	}

	private void onCancelClicked() {
		this.dispose();
	}

	private void onOkClicked() {
		final String emails = toField.getText().trim();
		if (emails.length() < 1 || emails.indexOf('@') < 0 || emails.indexOf('.') < 0) {
			Common.info(this, Common.getStr("BleIssueDialog.EnterEmail"));
			return;
		}

		final WaitDialogWithPicture d = new WaitDialogWithPicture(this, Common.getStr("BleIssueDialog.SendDialogTitle")) {
			@Override
			protected void progressProcess() {
				sendProcess();
			}			
		};

		// Cleared first so a result from an earlier run is not shown; after start, a non-empty
		// value is shown, and the dialog closes either way.
		sendResult = "";
		d.start();

		if (sendResult.length() > 0) {
			Common.info(this, sendResult);
		}
		this.dispose();
	}

	/**
	 * An exception at any step lands in the catch, which logs it and puts the failure text plus
	 * the exception into sendResult; steps after the failing one do not run.
	 */
	private void sendProcess() {
		SqlConnection sqlConnection = null;
		try {
			final Message request = new Message();
			// The request carries the header, the int 1, the cardholder type code and the id, in
			// that order.
			request.putRequestHeader(ServerProtocol.GATE_MR_REQUEST);
			request.putInt(1);
			request.putInt(this.type.getCode());
			request.putInt(this.id);

			// A null reply is reported with the timeout message; a non-zero first int is reported
			// as a server error code.
			final Message reply = ServerRequestor.request(request, 2000);
			if (reply == null) {
				throw new RuntimeException(Common.getStr("ServerResult.REPLY_TIMEDOUT"));
			}
			final int replyCode = reply.extractInt();
			if (replyCode != 0) {
				throw new RuntimeException(String.format(
					Common.getStr("BleIssueDialog.ServerReplyErrorCode"), replyCode));
			}

			// The reply payload is a length followed by that many bytes; the bytes become the
			// token stored below, and their hex text is offered to the template as MRID_DATA.
			final int dataLen = reply.extractInt();
			final byte[] data = reply.extractBin(dataLen);
			final String mrid = Common.binToHexRaw(data);
			
			// Supplies only MRID_DATA; any other name yields null.
			final StringVarDataSource vs = new StringVarDataSource() {
				@Override
				public String getVarValue(final String varName) {
					if ("MRID_DATA".equals(varName)) {
						return mrid;
					}
					return null;
				}
			};


			final HtmlEmail htmlEmail = new HtmlEmail();
			final MimeMultipart multipart = htmlEmail.createMimeMultipart("blereg", vs);


			final String[] toStrArr = toField.getText().trim().split(",");
			final InternetAddress[] toArr = new InternetAddress[toStrArr.length];
			for (int i = 0; i < toStrArr.length; ++i) {
				final String recipient = EMailSender.processIDN(toStrArr[i].trim());
				toArr[i] = new InternetAddress(recipient);
			}

			final String subject = Common.getStr("BleIssueDialog.EmailSubject");

			final Session session = EMailSender.getSession();
			final MimeMessage message = new MimeMessage(session);
			message.setContent(multipart);

			final String emailSender = EMailSender.processIDN(Globals.get().getString("EMAIL_SENDER"));

			message.setFrom(new InternetAddress(emailSender));
			message.setRecipients(javax.mail.Message.RecipientType.TO, toArr);
			// The subject is encoded as UTF-8 in base64 form so non-ASCII text survives in the
			// header.
			message.setSubject(MimeUtility.encodeText(subject, "utf-8", "B"));
			message.saveChanges();

			Transport.send(message);

			// Set right after sending; an exception in the audit or token insert below replaces it
			// with the failure text.
			sendResult = Common.getStr("BleIssueDialog.SendResult.Ok");

			// One audit record per comma-separated entry, all committed together in one
			// transaction.
			try (final SyncTransaction transaction = new SyncTransaction()) {
				for (final String email : toStrArr) {
					this.saveAudit(transaction, auditPoint, email);
				}

				transaction.commit();
			}

			// insert into BLE_REGTOKENS
			sqlConnection = SqlPool.alloc();

			// Time, type code and id are placed in the SQL text; the raw token bytes are bound as
			// the single parameter.
			sqlConnection.update(
				String.format(
					"INSERT INTO BLE_REGTOKENS (CREATEDTIME,OBJTYPE,OBJID,TOKEN) VALUES ('%s',%d,%d,?)", 
					Common.formatDatetime(new Date()), this.type.getCode(), this.id), 
				new Object[] {data});

		} catch (Exception e) {
			e.printStackTrace();
			Common.logException(e);
			sendResult = Common.getStr("BleIssueDialog.SendResult.Failed") + e.toString();
		} finally {
			// Runs on both success and failure; the connection is still null if the failure came
			// before allocation.
			SqlPool.release(sqlConnection);
		}
	}

	/**
	 * Looks up the person by this dialog's id and adds an EMP_MOBILE_KEY_SEND record that names
	 * them and the recipient, linked to the id; the caller commits.
	 */
	@NullMarked
	private void saveAudit(final SyncTransaction transaction, final AuditPoint saveAuditPoint, final String email) throws SQLException {
		final PersonalDataItem item = Database.getPersonalDataHolder().getById(id);
		final AuditDescription description = AuditDescription.of(AuditAction.EMP_MOBILE_KEY_SEND, item.name, email);
		final AuditObject object = AuditObject.of(item);
		final AuditLog auditLog = AuditLog.builder(saveAuditPoint, description).firstObject(object).objLink(id).build();
		transaction.audit(auditLog);
	}

	/**
	 * Checks settings in a fixed order and stops at the first problem, showing its message: BLE
	 * mode not disabled, then tag key, then outgoing mail, then incoming mail.
	 */
	public static boolean areParamsValid(final JFrame owner) {
		if (Mobile.Mode.DISABLED.name().equals(Globals.get().getString("MF_BLE_TAG_MODE"))) {
			Common.info(owner, Common.getStr("BleIssueDialog.ParamValidation.BleNotEnabled"));
			return false;
		}

		final String keyStr = Globals.get().getString("MF_BLE_TAG_KEY");
		// The key must parse as exactly 16 bytes; anything else counts as unset.
		final byte[] key = Common.hexStringToBytes(keyStr);
		if (key == null || key.length != 16) {
			Common.info(owner, Common.getStr("BleIssueDialog.ParamValidation.BleKeyNotSet"));
			return false;
		}

		// A 16-byte key whose bytes are all zero also counts as unset.
		boolean keySet = false;
		for (int i = 0; i < key.length; ++i) {
			if (key[i] != 0) {
				keySet = true;
			}
		}
		if (!keySet) {
			Common.info(owner, Common.getStr("BleIssueDialog.ParamValidation.BleKeyNotSet"));
			return false;
		}

		if (Globals.get().getString("EMAIL_SMTP_HOST").length() < 1 ||
			Globals.get().getString("EMAIL_SENDER").length() < 1) {
			Common.info(owner, Common.getStr("BleIssueDialog.ParamValidation.OutgoingEmailNotSet"));
			return false;
		}

		// Every incoming mail setting must be filled, and the port must be at least 1.
		if (Globals.get().getInt("EMAILRCV_PORT") < 1 || 
			Globals.get().getString("EMAILRCV_HOST").length() < 1 ||
			Globals.get().getString("EMAILRCV_PROTOCOL").length() < 1 ||
			Globals.get().getString("EMAILRCV_LOGIN").length() < 1 ||
			Globals.get().getString("EMAILRCV_PASSWORD").length() < 1 ||
			Globals.get().getString("EMAILRCV_EMAIL").length() < 1) {

			Common.info(owner, Common.getStr("BleIssueDialog.ParamValidation.IncomingEmailNotSet"));
			return false;
		}

		return true;
	}
}
