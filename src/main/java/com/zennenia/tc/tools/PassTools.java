/*
 * Static helpers for stored passwords. ec and dc make a salted byte-wise XOR encoding and decode
 * it again. encryptPasswordWithAES and decryptPasswordWithAES wrap AES-CBC, storing key bytes, a
 * mask byte and padding inside the same hex string. genPass builds random passwords from
 * PASS_CHARS, and the escape methods prepare passwords for quoted text.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PassTools {
	/** длина генерируемого пароля */
	public final static int DEFAULT_PASS_LENGTH = 8;
	/**
	 * ec writes this many random salt bytes first and dc reads them back from the same place, so
	 * the minimum encoded length is 1 + 2 * 4 = 9 characters.
	 */
	private final static int SALT_LENGTH = 4; 
	private final static byte[] VC = { }; // промежуточный вектор
	/** список разрешенных символов, в пароле */
	private final static String PASS_CHARS = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
	/**
	 * Caps how many key bytes are interleaved into the AES output, which also keeps the padding
	 * tail (BLOCK_SIZE - blocksNumber bytes) at least 8 bytes long.
	 */
	public static final int MAX_HIDDEN_KEYS = 8;
	public static final int BLOCK_SIZE = 16;
	
	/**
	 * A null input is encoded like an empty one. Each call draws a fresh salt, so the same input
	 * gives different outputs.
	 */
	public static String ec(String s) {
		if(s == null)
			s = "";

		byte[] salt = new byte[SALT_LENGTH];

		for(int i=0; i<salt.length; i++) {
			// Math.random() * 256 lies in [0, 256), and the byte cast wraps 128..255 to negative
			// values.
			salt[i] = (byte)(Math.random() * 256);
		}

		byte[] md5input = new byte[salt.length+VC.length];

		System.arraycopy(salt, 0, md5input, 0, salt.length);
		System.arraycopy(VC,   0, md5input, salt.length, VC.length);

		byte[] key = null;

		try {
			MessageDigest md 	= MessageDigest.getInstance("");
			key 				= md.digest(md5input);

		}catch (Exception e) {
			Common.logException(e);
			Common.fatalErrorNoOwner(Common.getStr("Common.genericInternalError"));
		}

		byte[] password = Common.strToBytes(s);
		byte[] encPassBin = new byte[salt.length + password.length];

		System.arraycopy(salt, 0, encPassBin, 0, salt.length);

		for(int i=0; i<password.length; i++) {
			// The digest is reused cyclically; with a 16-byte digest, password byte 17 is XORed
			// with key[1].
			encPassBin[salt.length+i] = (byte)(password[i]^key[i%key.length]);
		}

		// The capacity is one prefix character plus two characters per byte.
		StringBuffer sb = new StringBuffer(1 + 2 * encPassBin.length);
		sb.append('$');

		for(int i=0; i<encPassBin.length; i++) {
			sb.append(String.format("", encPassBin[i]&0xFF));
		}

		return sb.toString();
	}
	/**
	 * Reverses ec. Null, too-short or wrongly prefixed input gives null, and input of exactly the
	 * salt length decodes to an empty string.
	 */
	public static String dc(String s) {
		if(s==null)
			return null;

		if(s.length() < (SALT_LENGTH*2+1))
			return null;

		if(!s.startsWith("")) 
			return null;

		if(s.length()==(SALT_LENGTH*2+1))
			return "";

		// The prefix character is skipped, so 13 characters give 6 bytes: 4 of salt and 2 of
		// password.
		byte[] encPassBin = new byte[(s.length()-1)/2];

		for(int i=0; i<encPassBin.length; i++) {
			try {
				// Pair i sits at offset 1 + 2i, after the prefix. A non-hex pair returns null
				// instead of throwing.
				encPassBin[i] = (byte)Integer.parseInt(s.substring(1+2*i, 1+2*i+2), 16);
			}catch (Exception e) {
				return null;
			}
		}

		byte[] salt = new byte[SALT_LENGTH];

		System.arraycopy(encPassBin, 0, salt, 0, salt.length);

		byte[] md5input = new byte[salt.length+VC.length];

		System.arraycopy(salt, 0, md5input, 0, salt.length);
		System.arraycopy(VC,   0, md5input, salt.length, VC.length);

		byte[] key  = null;

		try {
			MessageDigest md = MessageDigest.getInstance("");

			key = md.digest(md5input);

		}catch (Exception e) {
			Common.logException(e);
			Common.fatalErrorNoOwner(Common.getStr("Common.genericInternalError"));
		}

		byte[] password = new byte[encPassBin.length-salt.length];

		int i;
		for(i=0; i<password.length; i++) {
			password[i] = (byte)(encPassBin[salt.length + i]^key[i%key.length]);

			// Decoding stops at the first zero byte, and copyOf trims to i, so any bytes after a
			// zero are dropped.
			if(password[i]==0)
				break;
		}
		password = Arrays.copyOf(password, i);

		return Common.bytesToStr(password);
	}

	/**
	 * Round-trips each sample through ec and dc and prints PASS/FAIL counts, then calls genPass
	 * 1000 times, printing an exception if one is thrown.
	 */
	public static void test() {
		String[] passwords = new String[] { "hello", "world", "Preved120_2", "", "" };

		int pass = 0, fail = 0;

		for(String p: passwords) {
			String ep = ec(p);
			String dp = dc(ep);

			System.out.print("["+p+""+ep+""+dp+"] -> ");

			if(p.equals(dp)) {
				System.out.println("PASS");
				pass++;
			} else {
				System.out.println("FAIL");
				fail++;
			}
		}

		System.out.println("");
		System.out.println("PASS: "+pass);
		System.out.println("FAIL: "+fail);

		System.out.println("gen pass:");
		try {
			for (int i = 0; i < 1000 ; i++) {
				genPass();
			}
		} catch (Exception e) {
			System.out.println(e);
		}

	}

	public static String genPass() {
		StringBuffer sb = new StringBuffer(DEFAULT_PASS_LENGTH);

		// x holds the low 16 bits of the millisecond clock.
		int x = (int)((System.nanoTime()/1000000)&0xFFFF);

		SecureRandom random = new SecureRandom();

		for(int i = 0; i< DEFAULT_PASS_LENGTH; i++) {
			double y = random.nextInt(65536);

			// XOR of two 16-bit values stays within 0..65535, so y / 65536 stays in [0, 1) and pos
			// is always a valid index; y = 32768 picks the middle of PASS_CHARS.
			y = ((int)y)^x;

			int pos = (int)((y/65536)*PASS_CHARS.length());

			sb.append(PASS_CHARS.charAt(pos));
		}

		return sb.toString();
	}

	public static String encryptPasswordWithAES(String s) {
		if(s == null)
			s = "";

		try {
			byte[] IV = new byte[BLOCK_SIZE];

			// length / 16 + 1 equals the number of PKCS5-padded cipher blocks, since a full block
			// of padding is added on an exact multiple; a 20-byte or a 16-byte password gives 2.
			int blocksNumber = s.getBytes(StandardCharsets.UTF_8).length / BLOCK_SIZE + 1;
			blocksNumber = Math.min(blocksNumber, MAX_HIDDEN_KEYS);

			SecureRandom random = new SecureRandom();
			byte[] keyGeneratedPart = new byte[blocksNumber];

			random.nextBytes(keyGeneratedPart);

			byte[] key = {};
			System.arraycopy(keyGeneratedPart, 1, key, 1, blocksNumber - 1);

			byte[] encPassBin;
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(IV);

			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
			encPassBin = cipher.doFinal(s.getBytes(StandardCharsets.UTF_8));

			// A random mask applied to each stored key byte; it is written once into the padding
			// tail so decryption can unmask them.
			byte keyXorValue = (byte) (random.nextInt() & 0xFF);

			StringBuffer sb = new StringBuffer(2 * (encPassBin.length + BLOCK_SIZE));

			int keyElement = 0;
			for (int i = 0; i < encPassBin.length; i++) {
				// Key byte k goes before ciphertext byte 17k, so it lands at output byte 18k (k =
				// 1 gives byte 18), the position decryptPasswordWithAES reads.
				if (i == keyElement * BLOCK_SIZE + keyElement && keyElement < blocksNumber)
					sb.append(String.format("", (key[keyElement++] ^ keyXorValue) & 0xFF));
				sb.append(String.format("", (encPassBin[i] & 0xFF)));
			}

			// The modulus keeps the mask slot inside the padding tail; with blocksNumber 2 it
			// falls in 0..12 of the 14 padding bytes.
			int xorPosition = ((key[0] ^ keyXorValue) & 0xFF) % (BLOCK_SIZE - blocksNumber - 1);

			// extend "encPassBin" to BLOCK_SIZE ranges (one of bytes is keyXorValue, other is random)
			while ((sb.length() % (2 * BLOCK_SIZE)) != 0) {
				// The mask byte is written when the countdown reaches its slot, and every other
				// padding byte is random.
				if (Integer.compareUnsigned(xorPosition, 0) == 0)
					sb.append(String.format("", keyXorValue & 0xFF));
				else
					sb.append(String.format("", ((byte) random.nextInt()) & 0xFF)); // negative number here doesn't matter
				xorPosition--;
			}

			return sb.toString();
		} catch (Exception e) {
			Common.logException(e);
			Common.fatalErrorNoOwner(Common.getStr("Common.genericInternalError"));
		}
		return "";
	}

	/**
	 * Reverses encryptPasswordWithAES. Null or empty input gives null, as does a non-hex pair.
	 */
	public static String decryptPasswordWithAES(String s) {
		if(s==null)
			return null;

		if(s.isEmpty())
			return null;

		try {
			byte[] encPassBin = new byte[s.length()/2];

			for(int i=0; i<encPassBin.length; i++) {
				try {
					encPassBin[i] = (byte)Integer.parseInt(s.substring(2*i, 2*i+2), 16);
				}
				catch(Exception e) {
					return null;
				}
			}

			// Total length is 16b + 16, so 48 bytes give b = 2.
			int blocksNumber = (encPassBin.length - BLOCK_SIZE) / BLOCK_SIZE;
			blocksNumber = Math.min(blocksNumber, MAX_HIDDEN_KEYS);

			// the first stored byte is the masked first key element, it also selects the mask position
			int xorPosition = encPassBin[0] & 0xFF;

			// The tail starts at length - (16 - b), and the mask offset uses the same modulus as
			// encryption, e.g. tail start 34 with offset 0..12 for 48 bytes.
			byte keyXorValue = encPassBin[(encPassBin.length - (BLOCK_SIZE - blocksNumber)) + (xorPosition % (BLOCK_SIZE - blocksNumber - 1))];
			byte[] hiddenKeyElements = new byte[MAX_HIDDEN_KEYS];

			Vector<Integer> keyPosition = new Vector<>();
			int keyElement;
			for (keyElement = 0; keyElement < blocksNumber; keyElement++) {
				// Key bytes sit at 18k, matching the insertion in encryption.
				hiddenKeyElements[keyElement] = (byte) (encPassBin[keyElement * BLOCK_SIZE + 2 * keyElement] ^ keyXorValue);
				keyPosition.add(keyElement * BLOCK_SIZE + 2 * keyElement);
			}

			byte[] key = {};
			if (blocksNumber - 1 >= 0)
				System.arraycopy(hiddenKeyElements, 1, key, 1, blocksNumber - 1);

			// What remains is the ciphertext, e.g. 48 - 14 - 2 = 32 bytes.
			byte[] input = new byte[encPassBin.length - (BLOCK_SIZE - blocksNumber) - blocksNumber];
			int inputPosition = 0;
			keyElement = 0;
			for (int j = 0; j < encPassBin.length - (BLOCK_SIZE - blocksNumber); j++) {
				if (keyElement < blocksNumber && keyPosition.contains(j))
					keyElement++;
				else
					input[inputPosition++] = encPassBin[j];
			}

			byte[] IV = new byte[BLOCK_SIZE];
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
			IvParameterSpec ivSpec = new IvParameterSpec(IV);

			byte[] result;
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			result = cipher.doFinal(input);

			return Common.bytesToStr(result);
		} catch (Exception e) {
			Common.logException(e);
		}
		// Any failure after parsing is logged and null is returned; unlike encryption, no fatal
		// error is raised.
		return null;
	}

	/**
	 * Returns true only if every character is in PASS_CHARS; an empty string passes.
	 */
	public static boolean checkPassChars(String s) {
		for(int i=0; i<s.length(); i++) {
			if(PASS_CHARS.indexOf(s.charAt(i))==-1)
				return false;
		}

		return true;
	}

	public static String getPassChars() {
		return PASS_CHARS;
	}

	public static String escapePassBackSlash(String s)
	{
		return s.replace("\\", "\\\\");
	}

	public static String escapeBackSlashBeforeDoubleQuote(String s)
	{
		// Only a backslash directly before a double quote is doubled, so \" becomes \\".
		return s.replace("\\\"", "\\\\\"");
	}
	
	public static String escapePassDoubleQuote(String s)
	{
		return s.replace("\"", "\\\"");
	}

	public static String escapePassSingleQuote(String s)
	{
		return s.replace("'", "\\'");
	}
}
