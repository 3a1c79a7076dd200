/*
 * Runs one batch import on a background thread that starts when the progress dialog is shown. The
 * thread loads the local RSA key pair from Globals, or creates and stores one. It then sends a
 * JSON request with the batch id, the password and the public key through Server as an HTTP gate
 * request. The reply callback unpacks the reply, checks the signatures of two JSON sections
 * against an embedded public key, decrypts an AES key with the private RSA key, decrypts CSV data
 * with that key, and records each activation code through IsbcIdStorage. onError and onSucc end
 * the wait; they, run and the reply handler stop early once the dialog is no longer visible.
 */
package com.zennenia.tc.Integration.Isbc;

import com.zennenia.tc.Common;
import com.zennenia.tc.TCDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.tools.Base64;
import com.zennenia.tc.tools.editor.TextAreaWithContextMenu;
import org.json.JSONException;
import org.json.JSONObject;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;

/**
 * The dialog is its own Runnable, so the thread started in componentShown runs run on this
 * instance and reaches the same fields and widgets.
 */
public class IsbcAddingBatchDialog extends TCDialog implements Runnable {
	// ---------------------------------------------------------------------------------------------
	// Constants
	// ---------------------------------------------------------------------------------------------

	// Hardcoded isbc public key
	static final String ISBCPUBLICKEY_BASE64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA6BVgQ77abTiVUg2D0efur7z8/CudRgcgzwA8msgoXvv7i/EUNmyVqxKlqXNE+L8ctzRCKFzBZY5PjwanlnaQ4r+cqFb3Dvoq9r0DW/AGojiQ3lVCrYlUvmfozNBzURigQFXDYvHgPmqzcdB/VnEapCFV85ZM7VeuPzVf2dfGFhSeazAT2oAHsn10Dzku6Blb/Dem6UNhU2cmyRIfxMhkrLNBh6HHEebNZeki7IvJpWxeVUH4rHieGCW9cqRmP/4rnd4xOnefLvDLexx6Ljfy71UmuMQwAtBnkIMJKg/z6ZMV8CnskBQtMc7YEHpE/H4NvKsbRQSU4tHnNHQnc1HoyQIDAQAB";
	
	// Exceptions ----------------------------------------------------------------------------------
	
	static class IsbcAddingBatchDialogException extends Exception {
		/**
		 * Carries text that is already localized; onCurlReplyReceived shows it as is, while other
		 * exceptions get a generic prefix.
		 */
		public IsbcAddingBatchDialogException(String xReason) { super(xReason); }
	}
	
	// ---------------------------------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------------------------------
	
	private JLabel
		m_AnimationLabel;
	private JTextArea
		m_TextArea;
	private JButton
		m_OkButton,
		m_CancelButton;

	/**
	 * Kept from the constructor until run copies them into the request JSON.
	 */
	private String
		m_BatchId;
	private String
		m_Password;
	
	public IsbcAddingBatchDialog(JDialog xParent, String xBatchId, String xPassword) {
		
		// Call superclass constructor -----------------------------------------

		super(xParent, Common.getStr("IsbcAddingBatchDialog.Title"));
		
		m_BatchId = xBatchId;
		m_Password = xPassword;


		// Setup this dialog ---------------------------------------------------

		setLayout(null);

		// Running vertical offset: the text row takes 70 pixels and the button row 40, so y ends
		// at 120 and the window height becomes 170.
		int y = 10;

		
		m_AnimationLabel = new JLabel(Common.createImageIcon("label-waitdialog.gif"));
		add(m_AnimationLabel);
		m_AnimationLabel.setBounds(10,y,50,50);
		m_TextArea = new TextAreaWithContextMenu();
		add(m_TextArea);
		m_TextArea.setBounds(70,y,800,60);
		m_TextArea.setEditable(false);
		m_TextArea.setBackground(getBackground());
		m_TextArea.setLineWrap(true);
		m_TextArea.setWrapStyleWord(true);
		m_TextArea.setText(Common.getStr("IsbcAddingBatchDialog.InProgress"));

		y += 70;

		m_OkButton = new JButton(Common.getStr("Common.ok"));
		add(m_OkButton);
		m_OkButton.setBounds(420,y,200,30);
		m_OkButton.addActionListener(e->dispose());
		// OK stays disabled while waiting, and only onError or onSucc enables it, so until there
		// is an outcome only Cancel or closing the window ends the dialog.
		m_OkButton.setEnabled(false);

		m_CancelButton = new JButton(Common.getStr("Common.cancel"));
		add(m_CancelButton);
		m_CancelButton.setBounds(640,y,200,30);
		m_CancelButton.addActionListener(e->dispose());

		y += 40;


		// Setup this dialog
		
		setSize(880, y + 50);
		center();
		// Closing the window disposes it, which makes isVisible false, so the worker and the reply
		// callback then skip the rest of their work.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		// The worker starts on componentShown rather than in the constructor, so the request only
		// begins once the dialog is on screen.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				Thread th = new Thread(IsbcAddingBatchDialog.this);
				
				th.start();
			}
		});
	}

	public static void execute(JDialog xParent, String xBatchId, String xPassword) {
		
		// Create and show dialog ----------------------------------------------
		
		IsbcAddingBatchDialog xInstance = new IsbcAddingBatchDialog(xParent, xBatchId, xPassword);
		
		// The caller gets no result back; the outcome is shown only in the text area.
		xInstance.setVisible(true);
	}
	
	// ---------------------------------------------------------------------------------------------
	// Adding thread
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public void run() {
		try {
			// Get keys from storage, generate if need
			
			String ourKeyPublicBase64 = Globals.get().getString("ISBC_RSAKEY_PUB");
			String ourKeyPrivateBase64 = Globals.get().getString("ISBC_RSAKEY_PRV");
			
			// Both stored keys must be non-empty. If either is missing, a new 2048-bit pair
			// replaces both, so any public key sent earlier no longer matches the stored private
			// key.
			if (ourKeyPublicBase64.length() < 1 || ourKeyPrivateBase64.length() < 1) {
				// Generate keys and save

				KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");

			    keyGen.initialize(2048);
			    KeyPair keyPair = keyGen.genKeyPair();
			    
			    PublicKey publicKey = keyPair.getPublic();
			    PrivateKey privateKey = keyPair.getPrivate();
	
			    // getEncoded gives the X.509 form for the public key and the PKCS#8 form for the
			    // private key, which is the form onCurlReplyReceived expects when it rebuilds the
			    // private key.
			    byte[] publicKeyValue = publicKey.getEncoded();
			    byte[] privateKeyValue = privateKey.getEncoded();
	
			    ourKeyPublicBase64 = Base64.encodeToString(publicKeyValue, false);
			    ourKeyPrivateBase64 = Base64.encodeToString(privateKeyValue, false);

			    Globals.get().setString("ISBC_RSAKEY_PUB", ourKeyPublicBase64);
			    Globals.get().setString("ISBC_RSAKEY_PRV", ourKeyPrivateBase64);
			}
			
			// Gives up if the user closed the dialog during key loading or generation; keys that
			// were already generated stay saved.
			if (!this.isVisible()) return;
			
			// Prepare request in json 
			
			JsonObject obj = new JsonObject();
			obj.addProperty("server_sce_group", "SIGUR");
			obj.addProperty("server_sce_name", "CONTROLLER");
			obj.addProperty("server_sce_version", "rsa-1.0");
			obj.addProperty("batch_id", m_BatchId);
			obj.addProperty("password", m_Password);
			// The public key is sent so that the reply's AES key can be encrypted for this client;
			// onCurlReplyReceived decrypts it with the matching private key.
			obj.addProperty("public_client_key", ourKeyPublicBase64);
			
			Gson gson = new Gson();
			String requestJson = gson.toJson(obj);
			
			// The body length written below is taken from these bytes, not from the string,
			// because the bytes are what go into the message.
			byte[] requestBytes = Common.strToBytes(requestJson);
			
			// Send request to worker via server
			
			Message message = new Message();
			message.putRequestHeader(ServerProtocol.GATE_HTTPCURL_REQUEST);
			message.putStr("https://erc.isbc-telecom.ru/api/ea/v1/integration/get_batch_data"); // url
			message.putStr("");
			message.putInt(requestBytes.length); // bodyTextLen
			message.putBin(requestBytes); // json packed in bytes
			message.putStr("");
			message.putStr("");
			message.putInt(10);
			message.putStr("Content-Type: application/json"); // header
			message.putStr("");
			
			// The reply arrives later through this listener with a wait value of 10000; a timeout
			// shows its own localized error.
			Server.get().sendRequest(message, 10000, new ServerReplyListener() {
				@Override
				public void onReplyReceived(Message xMessage) {
					IsbcAddingBatchDialog.this.onCurlReplyReceived(xMessage);
				}

				@Override
				public void onReplyTimedout() {
					IsbcAddingBatchDialog.this.onError(Common.getStr("IsbcAddingBatchDialog.Error.CurlReplyTimedOut"));
				}
			});
		}
		catch (Exception xE) {
			// Any failure before the request is sent, such as key generation, Globals access or
			// building the message, is shown with the generic prefix and logged.
			this.onError(Common.getStr("IsbcAddingBatchDialog.Error.Exception") + " " + xE.toString());
			Common.logException(xE);
		}
	}
	
	/**
	 * Puts the dialog in its final state: the animation is hidden, the message is shown, OK is
	 * enabled and Cancel is disabled.
	 */
	private void onError(String xText) {
		if (!this.isVisible()) return;
		
		m_AnimationLabel.setVisible(false);
		m_TextArea.setText(xText);
		m_OkButton.setEnabled(true);
		m_CancelButton.setEnabled(false);
	}

	private void onSucc(int xProcessedCount, int xNewCount) {
		if (!this.isVisible()) return;
		
		// The format gets the processed count first and the new count second; for example, 5 data
		// rows where 2 codes were already stored give 5 and 3.
		String text = String.format(Common.getStr("IsbcAddingBatchDialog.Succ"), xProcessedCount, xNewCount);

		m_AnimationLabel.setVisible(false);
		m_TextArea.setText(text);
		m_OkButton.setEnabled(true);
		m_CancelButton.setEnabled(false);
	}

	/**
	 * The reply is read in a fixed order: the perform flag as an int, the curl code, a header
	 * string, the data length and then that many data bytes. A failure in any read is reported as
	 * a malformed reply.
	 */
	private void onCurlReplyReceived(Message xMessage) {
		if (!this.isVisible()) return;
		
		try {
			// Extract data from reply message
			
			boolean performResult = false;
			int curlCode = -1;
			String replyHeader = "";
			byte [] replyData = null;
			
			try {
				performResult = (xMessage.extractInt() != 0);
				curlCode = xMessage.extractInt();
				replyHeader = xMessage.extractStr();
				int replyDataLen = xMessage.extractInt();
				replyData = xMessage.extractBin(replyDataLen);
			
			} catch (Exception xE) {
				this.onError(Common.getStr("IsbcAddingBatchDialog.Error.BadCurlReply")); // Bad message received
				
				return;
			}
			
			// Validate received data
			
			if (performResult == false ||
					curlCode != 0 ||
					replyData == null ||
					replyData.length < 1) {

				// Requires a successful perform, curl code 0 and a non-empty body. For example, a
				// false flag, code 7 and no data format the message with 0, 7 and 0.
				this.onError(String.format(Common.getStr("IsbcAddingBatchDialog.Error.BadHttpReplyMessage"),
						(performResult ? 1 : 0), curlCode,
						(replyData == null ? 0 : replyData.length) )); // Bad message received

				return;
			}
			
			String replyText = Common.bytesToStr(replyData);

			if (replyText == null || replyText.length() < 1) {
				this.onError(Common.getStr("IsbcAddingBatchDialog.Error.BadJson")); // Bad json received

			    return;
			}
			
			// Load our private key
			
			String ourKeyPrivateBase64 = Globals.get().getString("ISBC_RSAKEY_PRV");

			// The private key is read from Globals again, so it must still belong to the pair
			// whose public part was sent in run; replacing the keys between request and reply
			// would make the RSA decryption fail.
			byte[] ourKeyPrivate = Base64.decode(ourKeyPrivateBase64);
		
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(ourKeyPrivate);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PrivateKey privateKey = keyFactory.generatePrivate(keySpec);

			// Parse reply JSON
			
			JSONObject replyObject = new JSONObject(replyText);
			
			String errorMessage = replyObject.optString("error_message");
			// optString gives an empty string for an absent key, and only a message of two or more
			// characters is treated as a server error.
			if (errorMessage != null && errorMessage.length() > 1) {
				throw new IsbcAddingBatchDialogException(Common.getStr("IsbcAddingBatchDialog.Error.ServerErrorMessage") + " " + errorMessage);
			}

			// Decrypt AES key
			
			JSONObject encKeyObject = replyObject.getJSONObject("enckey");
			
			// The signature is checked before any field of the section is used, so a section that
			// fails the check is never decrypted.
			checkSign(encKeyObject);
			
			String encKeyAlgType = encKeyObject.getString("alg_type");
			
			if (!"RSA2048".equals(encKeyAlgType)) {
				throw new IsbcAddingBatchDialogException(Common.getStr("IsbcAddingBatchDialog.Error.BadAlgo"));
			}
			
			String aesKeyEncryptedBase64 = encKeyObject.getString("encrypted_text_base64");
			
			byte[] aesKeyEncrypted = Base64.decode(aesKeyEncryptedBase64);

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			// The RSA result is a hex text of the AES key, which hexStringToBytes turns into
			// bytes; 64 hex characters give a 32-byte key.
			String aesKeyHex = new String(cipher.doFinal(aesKeyEncrypted));
			byte[] aesKey = Common.hexStringToBytes(aesKeyHex);

			// Decrypt CSV
			
			JSONObject dataObject = replyObject.getJSONObject("data");

			checkSign(dataObject);

			String dataAlgType = dataObject.getString("alg_type");
			
			if (!"AES256".equals(dataAlgType)) {
				throw new IsbcAddingBatchDialogException(Common.getStr("IsbcAddingBatchDialog.Error.BadAlgo"));
			}

			String csvEncryptedBase64 = dataObject.getString("encrypted_text_base64");
			
			byte[] csvEncrypted = Base64.decode(csvEncryptedBase64);
			
			String ivHex = dataObject.getString("init_vector");
			// AES in CFB mode needs a 16-byte IV, that is 32 hex characters; any other length
			// makes cipher.init throw.
			byte[] iv = Common.hexStringToBytes(ivHex);

			IvParameterSpec ivSpec = new IvParameterSpec(iv);

			SecretKeySpec skeySpec = new SecretKeySpec(aesKey, "AES");
			// CFB with NoPadding decrypts input of any length, so the plaintext is exactly as long
			// as the ciphertext.
			cipher = Cipher.getInstance("AES/CFB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

			byte[] csvBytes = cipher.doFinal(csvEncrypted);
			
			String csv = Common.bytesToStr(csvBytes);
			
			// Execute storage logic
			
			IsbcIdStorage idStorage = new IsbcIdStorage();
			
			// The stored codes are loaded before the loop so that addNew can reject codes that are
			// already in the table.
			idStorage.load();
			
			int processedCount = 0;
			int newCount = 0;
			
			// The CSV string is turned back into UTF-8 bytes only so that it can be read line by
			// line through a 128 KiB buffer.
			InputStream csvStream = new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8));
			InputStreamReader csvReader = new InputStreamReader(csvStream, StandardCharsets.UTF_8);
			BufferedReader bufferedCsvReader = new BufferedReader(csvReader, 131072);
			
			String line;
			HashMap<String, Integer> columnNameToIndex = null;
			for (line = bufferedCsvReader.readLine(); line != null; line = bufferedCsvReader.readLine()) {
				// Fields are split on semicolons and all double quotes are removed. String.split
				// drops trailing empty fields, so such a row comes out shorter, and the index
				// checks below catch it.
				String[] fields = line.split(";");
				for (int i = 0; i < fields.length; ++i) fields[i] = fields[i].replace("\"", "");  
				
				// The first line is the header and maps column names to positions, where a
				// repeated name keeps its last position; every later line is a data row.
				if (columnNameToIndex == null) {
					columnNameToIndex = new HashMap<>();
					
					for (int i = 0; i < fields.length; ++i) {
						columnNameToIndex.put(fields[i], i);
					}
				}
				else {
					Integer actCodeIndex = columnNameToIndex.get("activation_code");
					Integer userIdIndex = columnNameToIndex.get("user_id");

					// Each row needs both columns in the header and enough fields. For example,
					// header user_id;activation_code and row u1;A1 give userId u1 and actCode A1.
					// A failure stops the import, but codes added from earlier rows stay stored.
					if (actCodeIndex == null || userIdIndex == null) throw new IsbcAddingBatchDialogException(Common.getStr("IsbcAddingBatchDialog.Error.IncorrectCsv"));
					if (actCodeIndex >= fields.length || userIdIndex >= fields.length) throw new IsbcAddingBatchDialogException(Common.getStr("IsbcAddingBatchDialog.Error.IncorrectCsv"));
					
					String actCode = fields[actCodeIndex];
					String userId = fields[userIdIndex];
					
					// addNew returns false for a code already known, so processedCount counts
					// every data row and newCount counts only inserted codes.
					boolean isNew = idStorage.addNew(actCode, userId);
					
					++processedCount;
					if (isNew) ++newCount;
				}
			}			
			
			this.onSucc(processedCount, newCount);
			
		} catch (IsbcAddingBatchDialogException xE) {
			// These exceptions carry display-ready text, so they are shown without the generic
			// prefix.
			this.onError(xE.getMessage());
			Common.logException(xE);
			
		} catch (Exception xE) {
			this.onError(Common.getStr("IsbcAddingBatchDialog.Error.Exception") + " " + xE.toString());
			Common.logException(xE);
		}
	}
	
	/**
	 * Checks one signed section. Its sign field must name the single supported scheme. The hex
	 * signature is then verified with SHA256withRSA over the base64-decoded encrypted_text_base64
	 * bytes, using the embedded public key constant, which is decoded again on every call. Any
	 * mismatch throws with a localized message, and on success the method returns without changing
	 * the object.
	 */
	public static void checkSign(JSONObject xObject) throws JSONException, IsbcAddingBatchDialogException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException, InvalidKeyException {
		String signAlgo = xObject.getString("sign");
		
		if (!"RSA2048_SHA256_SIGN".equals(signAlgo)) {
			throw new IsbcAddingBatchDialogException(Common.getStr("IsbcAddingBatchDialog.Error.UnsupportedSignAlgo"));
		}
		
		String dataBase64 = xObject.getString("encrypted_text_base64");
		byte[] data = Base64.decode(dataBase64);
		
		String signHex = xObject.getString("signature");
		byte[] sign = Common.hexStringToBytes(signHex);

		byte[] publicKeyBytes = Base64.decode(ISBCPUBLICKEY_BASE64);
		
		X509EncodedKeySpec spec = new X509EncodedKeySpec (publicKeyBytes);

		KeyFactory kf = KeyFactory.getInstance ("RSA");

		PublicKey publicKey = kf.generatePublic(spec);

		Signature publicSignature = Signature.getInstance("SHA256withRSA");
		publicSignature.initVerify(publicKey);

		publicSignature.update(data);

		boolean signOk = publicSignature.verify(sign);
		
		if (!signOk) {
			throw new IsbcAddingBatchDialogException(Common.getStr("IsbcAddingBatchDialog.Error.BadSign"));
		}
	}

}
