/*
 * Creates guest QR access codes, stores them as PERSONAL rows and renders them as QR images. A
 * code is generated in the configured Wiegand format, then either inserted as a new row or written
 * over an existing one, optionally mirrored as a hex side parameter, and drawn on demand. Every
 * method reads configuration from the shared static fields. Those fields are filled only by
 * getGlobalParameters, which runs through generateCodeForQr or generateQrCodeImage. So addCodeToDB
 * and insertBarcodeSideParam use whatever those calls loaded last.
 */
package com.zennenia.tc.guestmngtab.qrcode;

import com.zennenia.tc.Common;
import com.zennenia.tc.badges.base.BadgeType;
import com.zennenia.tc.badges.base.BadgesOverviewData;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.personal.PersonalKeys;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.KeyType;
import com.zennenia.tc.tools.SyncDb;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class QrCodeGenerator {
	/**
	 * Display format name, passed to CodeKeyDispFormat.valueOf and stored in CODEKEY_DISP_FORMAT.
	 */
	private static String wiegandFormat;
	/**
	 * "HEX" encodes the hex key as is; any other value encodes it as a decimal number.
	 */
	private static String radix;
	/**
	 * PARENT_ID given to every inserted QR row.
	 */
	private static int parentId;
	/**
	 * Together with miscMoxaEnabled, must equal 1 for the side parameter to be written.
	 */
	private static int guestQrCodesPutToMoxa;
	private static int miscMoxaEnabled;
	private static String miscMoxaSideparamName;
	
	/**
	 * Reloads every field on each call, so changed settings take effect on the next generation or
	 * render.
	 */
	private static void getGlobalParameters() {
		wiegandFormat = Globals.get().getString("GUEST_QR_CODES_WG_FORMAT");
		radix = Globals.get().getString("GUEST_QR_CODES_NUMBER_SYSTEM");
		parentId = Globals.get().getInt("QR_CODE_PERSONAL_ID");
		guestQrCodesPutToMoxa = Globals.get().getInt("GUEST_QR_CODES_PUT_TO_MOXA_SIDEPARAMS");
		miscMoxaEnabled = Globals.get().getInt("MISC_MOXA_ENABLED");
		miscMoxaSideparamName = Globals.get().getString("MISC_MOXA_SIDEPARAM_NAME");
	}
	
	public static byte[] generateCodeForQr() {
		getGlobalParameters();
		// Loading the globals first is needed because valueOf fails if wiegandFormat is still
		// null.
		return PersonalKeys.generateAutoCodekey(CodeKeyDispFormat.valueOf(wiegandFormat));
	}
	
	/**
	 * Uses parentId and wiegandFormat as last loaded, so generateCodeForQr is expected to run
	 * first. Returns the new row id, or -1 after logging an SQLException.
	 */
	public static int addCodeToDB(byte[] code, String name) {
		SqlConnection xSqlConnection = SqlPool.alloc();
		// The timestamp and key type are formatted into the SQL text, while the other five values
		// are bound in placeholder order.
		final String sQuery = String.format(
			"INSERT INTO PERSONAL (PARENT_ID, TYPE, EMP_TYPE, NAME, STATUS, CODEKEY, CREATEDTIME, CODEKEY_DISP_FORMAT, KEY_TYPE, BADGE) " + 
			"VALUES (?,'EMP','QR_CODE', ?, 'AVAILABLE', ?, '%s', ?, '%s', ?)", Common.formatDatetime(new Date()), KeyType.QR.name()
		);
		BadgesOverviewData badgeDataHolder = Database.getBadgeDataHolder();
		// The badge column always gets the system default QR badge.
		int qrId = badgeDataHolder.getSystemDefaultBadgeByType(BadgeType.QR).getId();
		try {
			xSqlConnection.update(sQuery, parentId, name, code, wiegandFormat, qrId);
			// The new id is read as the last id inserted on this same connection, so inserts from
			// other connections between the two statements do not affect it.
			final int id = xSqlConnection.queryLastAutoId("PERSONAL");
			insertBarcodeSideParam(id, generateCodeHexString(code));
			return id;
		} catch(SQLException e) {
			Common.logException(e);
			return -1;
		} finally {
			SqlPool.release(xSqlConnection);
		}
	}
	
	/**
	 * Returns null when the key length byte is not one of the handled sizes. For example, hex
	 * "0a0102" becomes the text "655618" when the radix is not HEX.
	 */
	public static BufferedImage generateQrCodeImage(byte[] code) {
		getGlobalParameters();
		String key = generateCodeHexString(code);
		if(key == null) {
			return null;
		}
		if(radix.equals("HEX")) {
			return generateImage(key);
		} else {
			return generateImage(String.valueOf(Long.parseLong(key, 16)));
		}
	}
	
	// The first byte holds the key's bit length
	private static String generateCodeHexString(byte[] code) {
		String result = null;
		switch (code[0]) {
			case 24: {
				String facilityHex = Integer.toHexString((code[1] & 0xFF));
				while (facilityHex.length() < 2) {
					facilityHex = "0" + facilityHex;
				}
				// Bytes are masked with 0xFF so that values above 127 are not taken as negative.
				StringBuilder employeeNumberHex = new StringBuilder(Integer.toHexString((code[2] & 0xFF) * 256 + (code[3] & 0xFF)));
				while (employeeNumberHex.length() < 4) {
					employeeNumberHex.insert(0, "0");
				}
				result = facilityHex + employeeNumberHex;
				break;
			}
			case 32:
				result = CodeKeyDispFormat.W34.keyToString(code);
				break;
			case 40:
				result = CodeKeyDispFormat.W42.keyToString(code);
				break;
			case 56:
				result = CodeKeyDispFormat.W58.keyToString(code);
				break;
		}
		return result;
	}
	
	/**
	 * Returns the new code, or null if the update fails. generateCodeForQr runs before
	 * insertBarcodeSideParam, so the Moxa flags are loaded before they are checked.
	 */
	public static byte[] regenerateCodeForQr(int xId) {
		SqlConnection xSqlConnection = SqlPool.alloc();
		String updateQuery = "UPDATE PERSONAL SET CODEKEY=?, CODEKEY_DISP_FORMAT=? WHERE ID=?";
		byte[] code = generateCodeForQr();
		// The side parameter is written on its own connection before the UPDATE, so it stays in
		// place even if the update then fails.
		insertBarcodeSideParam(xId, generateCodeHexString(code));
		try {
			xSqlConnection.update(updateQuery, code, wiegandFormat, xId);
			// Sync is requested only after a successful update.
			SyncDb.get().requestSync();
		} catch (SQLException e) {
			Common.logException(e);
			return null;
		} finally {
			SqlPool.release(xSqlConnection);
		}
		
		return code;
	}
	
	/**
	 * Returns null after logging if encoding fails.
	 */
	private static BufferedImage generateImage(String code) {
		Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<>();
		hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		
		BitMatrix bitMatrix = null;
		try {
			// Error correction level H lets the code survive the most damage; the 300 is a
			// minimum, and the matrix may come back larger.
			bitMatrix = qrCodeWriter.encode(code, BarcodeFormat.QR_CODE, 300, 300, hintMap);
		} catch (WriterException e) {
			Common.logException(e);
			return null;
		}
		int matrixWidth = bitMatrix.getWidth();
		// The matrix width is used for both sides because the requested size is square.
		BufferedImage image = new BufferedImage(matrixWidth, matrixWidth, BufferedImage.TYPE_INT_RGB);
		image.createGraphics();
		
		Graphics2D graphics = (Graphics2D) image.getGraphics();
		graphics.setColor(Color.white);
		// The image is painted white first, so only dark modules need drawing, one pixel each.
		graphics.fillRect(0,0, matrixWidth, matrixWidth);
		Color mainColor = new Color(0, 0, 0);
		for(int i = 0; i < matrixWidth; i++) {
			for(int j = 0; j < matrixWidth; j++) {
				if(bitMatrix.get(i, j)) {
					graphics.setColor(mainColor);
					graphics.fillRect(i, j, 1, 1);
				}
			}
		}
		return image;
	}
	
	private static BufferedImage generateImageWithLogo(String code) {
		Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<>();
		hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		QRCodeWriter qrCodeWriter = new QRCodeWriter();
		
		BitMatrix bitMatrix = null;
		try {
			bitMatrix = qrCodeWriter.encode(code, BarcodeFormat.QR_CODE, 300, 300, hintMap);
		} catch (WriterException e) {
			throw new RuntimeException(e);
		}
		int matrixWidth = bitMatrix.getWidth();
		BufferedImage image = new BufferedImage(matrixWidth, matrixWidth, BufferedImage.TYPE_INT_RGB);
		image.createGraphics();
		
		Graphics2D graphics = (Graphics2D) image.getGraphics();
		graphics.setColor(Color.white);
		graphics.fillRect(0,0, matrixWidth, matrixWidth);
		Color mainColor = new Color(0, 0, 0);
		Color secondColor = new Color(255, 178, 102);
		graphics.setColor(mainColor);
		for(int i = 0; i < matrixWidth; i++) {
			for(int j = 0; j < matrixWidth; j++) {
				if(bitMatrix.get(i, j)) {
					graphics.setColor(mainColor);
					graphics.fillRect(i, j, 1, 1);
				}
				else {
					graphics.setColor(secondColor);
					graphics.fillRect(i, j, 1, 1);
				}
			}
		}
		
		BufferedImage logo = null;
		double scale;
		try {
			String imageName = "icon-main.gif";
			logo = ImageIO.read(Common.class.getResource("/resources/images/" + imageName));
			scale = 2;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		try {
			logo = getScaledImage(logo, (int) (logo.getWidth() * scale), (int) (logo.getHeight() * scale));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		graphics.drawImage(
			logo,
			image.getWidth() / 2 - logo.getWidth() / 2,
			image.getHeight() / 2 - logo.getHeight() / 2,
			image.getWidth() / 2 + logo.getWidth() / 2,
			image.getHeight() / 2 + logo.getHeight() / 2,
			0, 0, logo.getWidth(), logo.getHeight(), null);
		
		return image;
	}
	
	private static double calcScaleRate(BufferedImage image, BufferedImage logo) {
		return 0;
	}
	
	/**
	 * Stretches the logo to width by height with bilinear filtering, into a new image of the same
	 * pixel type.
	 */
	private static BufferedImage getScaledImage(BufferedImage logo, int width, int height) throws IOException {
		int imageWidth  = logo.getWidth();
		int imageHeight = logo.getHeight();
		
		double scaleX = (double) width / imageWidth;
		double scaleY = (double) height / imageHeight;
		AffineTransform scaleTransform = AffineTransform.getScaleInstance(scaleX, scaleY);
		AffineTransformOp bilinearScaleOp = new AffineTransformOp(scaleTransform, AffineTransformOp.TYPE_BILINEAR);
		
		return bilinearScaleOp.filter(
			logo,
			new BufferedImage(width, height, logo.getType()));
	}
	
	private static boolean isQRCodeCorrect(String content, BufferedImage image) {
		boolean result = false;
		Result qrResult = decode(image);
		if (qrResult != null && content != null && content.equals(qrResult.getText())) {
			result = true;
		}
		
		return result;
	}
	
	private static Result decode(BufferedImage image) {
		if (image == null) {
			return null;
		}
		try {
			LuminanceSource source = new BufferedImageLuminanceSource(image);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			return new MultiFormatReader().decode(bitmap, Collections.EMPTY_MAP);
		} catch (NotFoundException nfe) {
			return null;
		}
	}
	
	private static void insertBarcodeSideParam(int id, String hex) {
		// Does nothing unless both flags equal 1 and the key was recognised. For a given row and
		// index, the upsert replaces the value rather than adding a second one.
		if (miscMoxaEnabled == 1 && guestQrCodesPutToMoxa == 1 && hex != null) {
			SqlConnection xSqlConnection = SqlPool.alloc();
			String query = "SELECT TABLE_ID, PARAM_IDX FROM SIDEPARAMTYPES WHERE name=?";
			try {
				// The side parameter's table and index are looked up by the configured name on
				// every call.
				ResultSet rs = xSqlConnection.query(query, miscMoxaSideparamName);
				rs.next();
				int tableId = rs.getInt("TABLE_ID");
				int index = rs.getInt("PARAM_IDX");
				String sQuery = "INSERT INTO SIDEPARAMVALUES (TABLE_ID, OBJ_ID, PARAM_IDX, VALUE) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE VALUE=?";
				xSqlConnection.update(sQuery, tableId, id, index, hex, hex);
			} catch (SQLException e) {
				// Errors are only logged, so the caller goes on and still returns its id or code.
				Common.logException(e);
			} finally {
				SqlPool.release(xSqlConnection);
			}
		}
	}
	
}
