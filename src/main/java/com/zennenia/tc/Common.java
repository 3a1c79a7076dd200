/*
 * Static toolkit shared by the whole client. On first use of the class, globalInit finds the
 * installation folder from the place its own version resource was loaded from. It reads
 * locale.ini, vendor.ini and options.ini from the gui folder there, loads the string table, sets
 * up a rolling log in the user's home folder and configures the Swing look and feel. The rest of
 * the class leans on that state: the shared SimpleDateFormat fields back the date-to-text helpers,
 * the vendor id picks images and OEM strings, and the string table titles every dialog. Dialog
 * helpers hide the splash screen and show a modal JOptionPane through invokeAndWait, so the
 * calling thread waits for the user's answer. Other members are helpers for 8-byte card keys, hex
 * text, dates, access-point lists, SVG icon tinting, component trees, and exit, which stops the
 * card reader and the webcam before ending the process.
 */
package com.zennenia.tc;

import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.modules.fw.LicenceField;
import com.zennenia.tc.modules.fw.ModuleManager;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.reader.CardReader;
import com.zennenia.tc.server.ApMask;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;

import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InputMapUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import java.awt.Color;
import java.awt.Container;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Common 
{
	public final static double PIX_PER_METER = 2834.6456692913384;

	public static enum AppType {NOT_KNOWN, ADMIN_UI, CLIENT}

	/**
	 * Holds the loaded string table. It is created empty here, filled by globalInit, and replaced
	 * as a whole by reloadStrings only after a new table loads successfully.
	 */
	private static Strings strings = new Strings();
	
	public static boolean isStrAvailable(String sId) {
		return strings.isStrAvailable(sId);
	}
	
	public static String getStr(String sId, Object ...aParams) {
		return strings.getStr(sId,aParams);
	}
	
	public static Set<String> getStringKeys() {
		return strings.getStringKeys();
	}
		
	/**
	 * Stays NOT_KNOWN until setAppType is called; nothing in this class sets it.
	 */
	private static AppType appType = AppType.NOT_KNOWN;
	
	/**
	 * Installation root without a trailing slash and without the "/gui" part, as worked out in
	 * globalInit; getRootPath returns it.
	 */
	protected static String m_sRootPath;
	protected final static String	LOG4J_CONFIG_FILE	 	= "resources/log4j.properties";
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000), used by daysBetweenDates for integer day
	 * division.
	 */
	public final static long DAY = 86400000l;
	protected final static long DAYS_DELTA = 25600l;
	
	/**
	 * These formats are created once in globalInit and shared by all threads; each formatting
	 * method locks the format it uses while calling it, because SimpleDateFormat keeps parse and
	 * format state inside the object.
	 */
	protected static SimpleDateFormat m_xDateFormat;
	protected static SimpleDateFormat m_xDateFormatNoTime;
	protected static SimpleDateFormat m_xDate2FormatNoTime;
	protected static SimpleDateFormat m_xTimeFormat;
	protected static SimpleDateFormat m_xTimeShortFormat;
	protected static SimpleDateFormat m_xDateFormatNoSec;
	
	/**
	 * One shared java.util.Timer, created last in globalInit and handed out by getTimer.
	 */
	protected static Timer			m_xTimer;
	protected static Logger         m_xLogger;
	protected static OsType         m_xOsType;
    protected static String			m_sLanguage;
    protected static String			m_sVendorId;	// Identifies the vendor build of the program
    										// (read from vendor.ini, "s" by default).
    
    protected static String			m_sSwType;
    								
    protected static boolean		m_bLubovAnatolevnaMode;
    /**
     * Every key of vendor.ini, kept for getVendorProperty; stays empty when the file is missing.
     */
    protected static Properties		m_xVendorProperties = new Properties();	// all of vendor.ini
    protected static String			m_sDefaultLanguage;	// fallback language of the strings
	
	static {
		// Runs on first use of the class, so every static helper below finds the logger, formats,
		// strings and OS type already set.
		globalInit();
	}
    
	public static void globalInit()
	{
        // Must come first: getUserHomePath, used just below for the home folder and the log file,
        // picks its source by this OS type.
        m_xOsType = determiteOsType();
 
        Runtime.getRuntime();
        // Runtime.runFinalizersOnExit(true) was removed from the JDK; exit() runs finalization itself.
        
        ensureHomeDirAvail();
                
		// Log4j is configured in code: everything at debug level and above goes to a rolling file
		// of up to 1024 KB with one backup kept.
		Properties props = new Properties();
		props.setProperty("log4j.rootLogger", "debug,rootAppender");
		props.setProperty("log4j.appender.rootAppender", "org.apache.log4j.RollingFileAppender");
		props.setProperty("log4j.appender.rootAppender.File", getUserHomePath() + "/.sphinxclient/tc-client.log");
		props.setProperty("log4j.appender.rootAppender.MaxFileSize", "1024KB");//1MB
		props.setProperty("log4j.appender.rootAppender.MaxBackupIndex", "1");
		props.setProperty("log4j.appender.rootAppender.layout", "org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.rootAppender.layout.ConversionPattern", "%d [%t] %-5p %c - %m%n");
		PropertyConfigurator.configure(props);
 
		m_xLogger = Logger.getLogger("Common");

        //--------------------------------------------------------
        // Determ root path of application
        //--------------------------------------------------------
        URL xURL = Common.class.getResource("/resources/version.number");
        // Finds the installation from the URL of its own resource. For example,
        // jar:file:/opt/app/gui/gui.jar!/resources/version.number loses "jar:" and "/gui.jar!",
        // then the "/gui/resources/version.number" tail, which leaves file:/opt/app. The whole URL
        // is lowercased first, so the later comparisons ignore case.
        String s = xURL.toString().toLowerCase();
        if (s.substring(0,4).equals("jar:")) s = s.substring(4);
        s = s.replaceFirst("/gui.jar!", "");
        String s1 = "/gui/resources/version.number";
        // Any layout other than a gui folder holding the resources ends the process here with a
        // message box, before anything else is read.
        if (!s.endsWith(s1)) {
        	System.out.println("Bad installation path.1: " + s);
        	JOptionPane.showMessageDialog(
    				null,
                    "Failed to parse program installation path",
                    "Fatal error",
                    JOptionPane.ERROR_MESSAGE
                    );
        	System.exit(1);
        }
        s = s.substring(0, s.length() - s1.length());
        s1 = "file:/";
        if (!s.startsWith(s1)) {
        	System.out.println("Bad installation path.2: " + s);
        	JOptionPane.showMessageDialog(
    				null,
                    "Failed to parse program installation path",
                    "Fatal error",
                    JOptionPane.ERROR_MESSAGE
                    );
        	System.exit(1);
        }
        // On Windows all of "file:/" is cut, so file:/c:/app becomes c:/app; elsewhere the slash
        // is kept, so file:/opt/app becomes /opt/app.
        int offset = (m_xOsType == OsType.WINDOWS ? 
        			  s1.length() :
        			  s1.length() - 1);
        s = s.substring(offset);
        // Percent escapes in the URL, such as %20 for a space, are turned back into the characters
        // of the real path.
        s = decodeUrlStr(s);
        m_sRootPath = s;
        
        // Needs m_sRootPath, so it has to run after the root path is set.
        patchJavaLibraryPath();
        
        //--------------------------------------------------------
        // read language on which app should be started
        //--------------------------------------------------------
        {
        	Properties xLocaleProperties = new Properties();
        	FileInputStream is;
        	try {
        		is = new FileInputStream(m_sRootPath + "/gui/locale.ini");
        		xLocaleProperties.load(is);
        		is.close();
        	}
        	catch (IOException e) {}
            m_sLanguage = (String) xLocaleProperties.get("language");
            if (m_sLanguage == null) m_sLanguage = "ru";
            
            // The language actually used for the strings' fallback and the default locale: "bg"
            // falls back to Russian strings and "az" to English ones, while m_sLanguage keeps the
            // configured value.
            String defaultStrLanguage = m_sLanguage;
            
            if ("bg".equals(m_sLanguage)) defaultStrLanguage = "ru";
            if ("az".equals(m_sLanguage)) defaultStrLanguage = "en";
            
            // set clendar
            Locale.setDefault(new Locale(defaultStrLanguage));
            
            //
            // read vendor from file
            //
            Properties xVendorProperties = new Properties();
            try {
            	is = new FileInputStream(m_sRootPath + "/gui/vendor.ini");
        		xVendorProperties.load(is);
        		is.close();
        	}
        	catch (IOException e) {}
            // Without vendor.ini, or without a "vendor" key in it, the id is "s" and the type is
            // "".
            m_sVendorId = (String) xVendorProperties.get("vendor");
            if (m_sVendorId == null) m_sVendorId = "s";
            m_xVendorProperties = xVendorProperties;
            m_sDefaultLanguage = defaultStrLanguage;
            m_sSwType = (String) xVendorProperties.get("type");
            if (m_sSwType == null) m_sSwType = "";
            
            Properties xOptionsProperties = new Properties();
            try {
            	is = new FileInputStream(m_sRootPath + "/gui/options.ini");
        		xOptionsProperties.load(is);
        		is.close();
        	}
        	catch (IOException e) {}
            
            String laModeVal = (String)xOptionsProperties.get("LubovAnatolevnaMode");
            // The options.ini flag is on only when its value is exactly "1"; a missing file or key
            // leaves it off.
            m_bLubovAnatolevnaMode = (laModeVal != null) && ("1".equals(laModeVal));
            
            // The string table depends on the configured language, its fallback, the vendor id and
            // the program version; without it no dialog title can be shown, so a failure ends the
            // process.
            boolean stringsLoaded = strings.load(m_sRootPath,m_sLanguage,defaultStrLanguage,m_sVendorId,Main.getVersionStr());
            if (!stringsLoaded) {
            	JOptionPane.showMessageDialog(
        				null,
                        "Failed to load resource strings",
                        "Error",
                        JOptionPane.ERROR_MESSAGE
                        );
            	
            	System.exit(1);
            }
        }
        
        //-------------------------------------------------------------
        // Init timestamps
        // All data/time views/printings should use this formats
        //-------------------------------------------------------------
        
		m_xDateFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance();
		// These patterns set the one shared text form for dates and times shown in the UI, such as
		// day.month.year with a 24-hour clock.
		m_xDateFormat.applyPattern("dd.MM.yyyy HH:mm:ss");
		m_xDateFormatNoSec = (SimpleDateFormat)DateFormat.getDateTimeInstance();
        m_xDateFormatNoSec.applyPattern("dd.MM.yyyy HH:mm");
		m_xDateFormatNoTime = (SimpleDateFormat)DateFormat.getDateTimeInstance();
		m_xDateFormatNoTime.applyPattern("dd.MM.yyyy");
		// The date-only formats are not lenient, so an impossible day such as 31.02 fails to parse
		// instead of rolling into the next month.
		m_xDateFormatNoTime.setLenient(false);
		m_xDate2FormatNoTime = (SimpleDateFormat)DateFormat.getDateTimeInstance();
		m_xDate2FormatNoTime.applyPattern("yyyy-MM-dd");
		m_xDate2FormatNoTime.setLenient(false);
		
		m_xTimeFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance();
		m_xTimeFormat.applyPattern("HH:mm:ss");
		m_xTimeShortFormat = (SimpleDateFormat)DateFormat.getDateTimeInstance();
		m_xTimeShortFormat.applyPattern("HH:mm");

	        //
	        // Init UI
	        //
	        try {
	            // Metal with the Ocean theme, window decorations drawn by the look and feel, and
	            // heavyweight popup menus. A failure at any step is logged and startup goes on
	            // with whatever was set.
	            UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
	            
	            MetalLookAndFeel.setCurrentTheme(new OceanTheme());
		        JFrame.setDefaultLookAndFeelDecorated(true);
		        JDialog.setDefaultLookAndFeelDecorated(true);
		        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
	            
	            //
	            // Define std text keybindings
	            //
	            installStdTextKeyBindings("TextField.focusInputMap");
	            installStdTextKeyBindings("TextArea.focusInputMap");
	            installStdTextKeyBindings("FormattedTextField.focusInputMap");
	            installStdTextKeyBindings("PasswordField.focusInputMap");
	            
	            
	            //
	            // In case of not Windows settings - change font
	            // to normal look
	            //
	            if (m_xOsType != OsType.WINDOWS) {
		            // Away from Windows, every default font that is a FontUIResource is replaced
		            // with plain Dialog 12. Fonts that application code set directly are not
		            // FontUIResource values and are left alone.
		            Enumeration    xKeys = UIManager.getDefaults().keys();
		            FontUIResource f     = new FontUIResource("Dialog", Font.PLAIN, 12);
		            
		            while (xKeys.hasMoreElements()) {
		                Object xKey   = xKeys.nextElement();
		                Object xValue = UIManager.get(xKey);
		    
		                if (xValue != null && xValue instanceof FontUIResource) {
		                    UIManager.put(xKey,f);
		                }
		            }
	            }
		} 
		catch (Exception xE) {
	            logException(xE);
		}
        
        m_xTimer = new Timer();
	}
	
	public static void ensureHomeDirAvail()
	{
		// Creates only the last folder level with mkdir. A failure is printed and not thrown, so
		// callers that then write into it can still fail.
		String home = getUserHomePath() + "/.sphinxclient/";
		File dir = new File(home);
		if (!dir.isDirectory()) {			
			if (!dir.mkdir()) {
				System.out.println("Cannot create directory: " + home);
			}
		}
	}
	
	public static byte[] strToBytes(String s)
	{
		try {
			// UTF-8 is always supported, so the fatal branch cannot run in practice; the empty
			// array only satisfies the compiler.
			return s.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException xE) {
			Common.fatalErrorNoOwner(xE.toString());
			return new byte[0]; 
		}
	}
	
	public static String bytesToStr(byte[] b)
	{
		// Null gives "", so callers can pass an absent value without a check.
		if (b == null) {
			return "";
		}
		else {
			try {
				return new String(b, "UTF-8");
			}
			catch (UnsupportedEncodingException xE) {
				Common.fatalErrorNoOwner(xE.toString());
				return "";
			}
		}
	}
	
	public static String binToHex(byte[] b)
    {
        // All public overloads pass an empty prefix and postfix; only the separator flag differs.
        return binToHex("", b, 0, b.length, "", false);
    }
	
    public static String binToHex(byte[] b, int iOffset, int iLen)
    {
        return binToHex("", b, iOffset, iLen, "", false);
    }
    
    public static String binToHex(byte[] b, int iOffset, int iLen, boolean isSeparate)
    {
        return binToHex("", b, iOffset, iLen, "", isSeparate);
    }
	
    private static String binToHex(String sPrefix, byte[] b, int iOffset, int iLen, String sPostfix, boolean isSeparate)
    {
        char[] quichHex = { '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F' };
        
        // An empty array or a length below 1 gives two single quotes, not "0x".
        if (b.length == 0 || iLen < 1) {
        	 return sPrefix + "''" + sPostfix;
        }
        
        StringBuffer xBuff = new StringBuffer(
        								sPrefix.length() + 2 + 3*b.length + sPostfix.length() +
        								(isSeparate ? b.length-1 : 0) 
        								);
        
        xBuff.append(sPrefix);
        xBuff.append("0x");

        // Writes uppercase hex after a "0x" prefix, with a space between bytes but not after the
        // last one when isSeparate is set. For example {0x1F, (byte)0xA0} gives "0x1FA0", or "0x1F
        // A0" with the separator. Masking with 0xF after the shift removes the sign extension of
        // negative bytes.
        for (int i = iOffset; i < iOffset + iLen; i++) {
            byte x = b[i];
            xBuff.append(quichHex[(x >> 4) & 0xF]);
            xBuff.append(quichHex[x & 0xF]);
            xBuff.append((isSeparate && i!=iOffset + iLen - 1) ? " " : "");
        }
        xBuff.append(sPostfix);
        
        return xBuff.toString();
    }

    public static boolean isKeyCorrect(byte[] key)
    {
        // A key is correct only if it is exactly 8 bytes long and has at least one nonzero byte.
        if(key == null)
            return false;
        if(key.length != 8)
            return false;
        for(int i = 0; i < 8; i++)
            if (key[i] != 0)
                return true;
        return false;
   
    }
    
	public static String keyToStr(byte[] key)
	{
		// Null gives sixteen '0' characters. Otherwise exactly the first 8 bytes become 16
		// uppercase hex digits, for example a first byte 0x0A gives "0A".
		if (key == null)
			return "0000000000000000";
		else {
			
		StringBuffer r = new StringBuffer();
		char[] hexchar = { '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F' };
		for (int i=0; i<8; i++){
			int b = key[i] & 0xFF;
			r.append(hexchar[b/16]);
			r.append(hexchar[b & 0xF]);
		}
		return r.toString();
		}
	}
	
	public static String keyToStrW26(byte[] key) {
		// Needs 8 bytes with 0x18 in the first one. Byte 1 prints as three decimal digits and
		// bytes 2 and 3 as one 16-bit number in five digits. For example 0x18,0x7B,0x01,0x02 gives
		// "123,00258", because 0x7B is 123 and 0x0102 is 258.
		if (key == null || key.length != 8 || key[0] != 0x18)
		{
			return "000,00000";
		}
		int iField1 = key[1]&0xFF;
		int iField2 = (key[2]&0xFF)<<8;
		iField2 += key[3]&0xFF;
		return (String.format("%03d,%05d", iField1, iField2));
	}
	
	public static String keyToStrW34(byte[] key)
	{
		if (key == null || key.length != 8 || key[0] != 0x20)
		{
			return "00000000";
		}
		// The substring of characters 2 to 10 of the 16-digit hex text is bytes 1 to 4 as eight
		// hex digits. For example 0x20,0x12,0x34,0x56,0x78 gives "12345678".
		return keyToStr(key).substring(2, 10);
	
	}
	
	public static String keyToPin(byte[] bKey)
	{
		String res = "";
		if (bKey == null || bKey[0] != 0x18)
			return res;
		// Bytes 1 to 3 form one 24-bit number, which "%h" prints as lowercase hex without leading
		// zeros.
		int k = 0;
		k = bKey[1] & 0xFF;
		k <<= 8;
		k += bKey[2] & 0xFF;
		k <<= 8;
		k += bKey[3] & 0xFF;
		String sKey = String.format("%h",k);
		// Only hex digits 1 to 9 and 'a' are accepted. Each digit stands for itself and 'a' stands
		// for 0. For example 0x00,0x12,0xA4 gives "12a4", which becomes "1204". Any of the digits
		// b to f makes the result "".
		if (!sKey.matches("0{0,6}+[1-9aA]*"))
			return res;
		
		sKey = sKey.replaceAll("0", "");
		sKey = sKey.replaceAll("[Aa]", "0");
		
		if (!sKey.matches("[0-9]*"))
			return res;
		
		res = sKey;
		
		return res;
	}
	
	public static String keyToString(byte[] key, CodeKeyDispFormat type)
	{
		if (key == null || key.length != 8)
			return "";
		
		// Any other display format, or a key that is not exactly 8 bytes, gives "".
		if (type == CodeKeyDispFormat.W26)
			return keyToStrW26(key);
		else if (type == CodeKeyDispFormat.W34)
			return keyToStrW34(key);
		else if (type == CodeKeyDispFormat.PIN)
			return keyToPin(key);
		
		return "";
	}	
	
	public static String keyToHumanStr(byte[] key)
	{
		// The first byte selects the format: 24 (0x18) uses the three-plus-five decimal form, 32
		// (0x20) uses eight hex digits, and anything else uses the full 16-digit hex.
		if (key[0] == 24) {
			return keyToStrW26(key);
		}
		if (key[0] == 32) {
			return keyToStrW34(key);
		}
		return keyToStr(key);
	}
	
	public static byte[] strToKey(String s)
	{
		byte[] b = new byte[8];
		// Reads the first 16 characters as eight hex pairs. Any failure, such as a short string, a
		// non-hex pair or null, discards the partial result and returns eight zero bytes.
		for (int i=0; i<8; i++) {
			byte x = 0;
			
			try {
				x = (byte)Integer.parseInt(s.substring(2*i, 2*i + 2), 16);
			}
			catch (Exception xE) {
				return new byte[8];
			}
			
			b[i] = x;
		}
		
		return b;
	}
	
	
	public static boolean isKeyOk(byte[] b)
	{
		if (b == null || b.length != 8)
			return false;
		
		// Only keys tagged 24 or 32 pass. For tag 24, bytes 1 to 3 must not all be zero; for tag
		// 32, the check covers bytes 1 to 4.
		if (b[0] != 24 && b[0] != 32)
			return false;
		if (b[1] == 0 && b[2] == 0 && b[3] == 0 && (b[0] == 24 || b[4] == 0))
			return false;
		return true;
	}
	
	public static String shortFIO(String sFIO)
	{
		if (sFIO == null) return "";
		
		// Keeps the first word and reduces each later word to its initial and a dot. For example
		// "Aaaa Bbbb Cccc" gives "Aaaa B. C. ", with a trailing space. A single word is returned
		// as passed, untrimmed.
		String sa[] = sFIO.trim().split(" +");
		if (sa.length < 2) return sFIO;
		
		String s1 = (sa.length >= 1 ? sa[0] : "?");
		
		String resFIO = s1 + " ";
		String temp = null;
		for (int i = 1; i < sa.length; i++) {
			temp = (sa.length >= i + 1 ? sa[i] : "?");
			resFIO += temp.substring(0, 1) +". ";
		}
		
		return resFIO;
	}
	
	
	public static boolean areKeysEqual(byte[] b1, byte[] b2)
	{
		// Keys are equal only when both are non-null, both are exactly 8 bytes long, and every
		// byte matches.
		if (b1 == null || b2 == null)
			return false;
		if (b1.length != 8 || b2.length != 8)
			return false;
		for (int i=0; i < 8; i++)
			if (b1[i] != b2[i])
				return false;
		return true;
	}
    
    public static Date truncDate(Date xSrc)
    {
    	Calendar xCalSrc = Common.createCalendar(); 
        xCalSrc.setTime(xSrc);
    	
    	// A new calendar starts at the current moment. Setting year to second leaves the
    	// milliseconds of that moment in place, so the next line clears them to get an exact
    	// midnight.
    	Calendar xCalRes = Common.createCalendar();
        xCalRes.set(xCalSrc.get(Calendar.YEAR),
        			xCalSrc.get(Calendar.MONTH),
        			xCalSrc.get(Calendar.DAY_OF_MONTH),
        			0,
        			0,
        			0
        			);
        xCalRes.set(Calendar.MILLISECOND,0);
        
        return xCalRes.getTime();
     }
    
    public static int daysBetweenDates(Date d1, Date d2)
    {
    	long ONE_HOUR = 60 * 60 * 1000L;
    	long l = d2.getTime() - d1.getTime();
    	// Moving the difference one hour further from zero before dividing lets a 23-hour day
    	// across a daylight-saving change still count as a day. For example, midnight to the next
    	// midnight is 23 h, plus 1 h makes 24 h, which is 1 day; without the hour it would give 0.
    	if (l > 0) l += ONE_HOUR;
    		else if (l < 0) l -= ONE_HOUR;
    	return (int)(l / DAY);
    }
    
    public static Date roundupDate(Date xSrc)
    {
    	Calendar xCalSrc = Common.createCalendar(); 
        xCalSrc.setTime(xSrc);
    	
    	Calendar xCalRes = Common.createCalendar();
        xCalRes.set(xCalSrc.get(Calendar.YEAR),
        			xCalSrc.get(Calendar.MONTH),
        			xCalSrc.get(Calendar.DAY_OF_MONTH),
        			23,
        			59,
        			59
        			);
        // The milliseconds are set to 999, so the result is the last millisecond of the day and
        // includes everything on that day.
        xCalRes.set(Calendar.MILLISECOND,999);
        
        return xCalRes.getTime();
     }
    
    public static Date addDaysToDate(Date xSrc, int daysCount)
    {
    	Calendar xCalSrc = Common.createCalendar(); 
        xCalSrc.setTime(xSrc);
        
        // Adding calendar days keeps the wall-clock time across a daylight-saving change, which
        // adding multiples of DAY would not.
        xCalSrc.add(Calendar.DAY_OF_MONTH, daysCount);
        
        return xCalSrc.getTime();
    }
    
    public static long getDaysCount(Date startDate, Date endDate) {
    	// Both ends are cut to midnight and the difference in days is rounded, so a 23-hour or
    	// 25-hour day still counts as one.
    	return Math.round((Common.truncDate(endDate).getTime() -
				   Common.truncDate(startDate).getTime()
				  ) / (24. * 3600 * 1000)
				);
    }
    
	public static final String dateToStr(Date xDate)
	{
		String s;
		
		if (xDate == null) {
			return null;
		}
		
		// The shared format is locked during the call. A null date gives null before the lock is
		// taken.
		synchronized(m_xDateFormat) {
			s = m_xDateFormat.format(xDate);
        }
		
		return s;
	}
	
	public static final Date strToDate(String sDate) {
		synchronized(m_xDateFormat) {
			Date xDate = null;
			try {
				// Text that does not match the full date-and-time pattern gives null; the
				// exception is dropped.
				xDate = m_xDateFormat.parse(sDate);
			}
			catch (Exception xE) {}
			return xDate;
		}
	}
	
	public static final Date strToDateNoTime2(String sDate) {
		synchronized(m_xDate2FormatNoTime) {
			Date xDate = null;
			try {
				xDate = m_xDate2FormatNoTime.parse(sDate);
			}
			catch (Exception xE) {}
			return xDate;
		}
	}
	
	
	
	public static final String dateToStrNoSec(Date xDate)
	{
		synchronized(m_xDateFormatNoSec) {
			if (xDate == null) {
				return null;
			}
			
			return m_xDateFormatNoSec.format(xDate);
		}
	}
	
	public static final String dateToStrNoTime(Date xDate) {
	String s;
	
        synchronized(m_xDateFormatNoTime) {
            s = m_xDateFormatNoTime.format(xDate);
        }
        
        return s;
	}
	
	public static final String timeToStr(Date xDate)
	{
		String s;
		
		synchronized(m_xTimeFormat) {
			s = m_xTimeFormat.format(xDate);
        }
		
		return s;
	}	
	
	public static final String timeToStrShort(Date xDate)
	{
		String s;
		
		synchronized(m_xTimeShortFormat) {
			s = m_xTimeShortFormat.format(xDate);
        }
		
		return s;
	}
	
	public static long strToTime(String sTime, boolean bAddMinute) {
		return strToTime(sTime, bAddMinute, true);
	}
	
	public static long strToTime(String sTime, boolean bAddMinute, boolean bCheckDayBoundary)
	{
		long lTime = 0;
		// Reads hours and minutes separated by ':' and returns minutes from midnight. For example
		// "08:30" gives 510, or 511 when a minute is added.
		Scanner xScanner = new Scanner(sTime);
		xScanner.useDelimiter(":");

		try {
			long lHours = xScanner.nextInt();
			long lMinutes = xScanner.nextInt();
			
			if (bAddMinute) {
				lMinutes = lMinutes + 1;
			}

			lTime = lHours*60+lMinutes;;
		}
		catch (Exception xE) {
			// Text that does not give two integers is logged and returns -1.
			logException(xE);
			return -1;
		}
		
		if (!bCheckDayBoundary) {
			return lTime;
		}

		// With the day-boundary check, values up to 1440 pass, so "24:00" and "23:59" with the
		// added minute are accepted; anything later gives -1.
		if (lTime > 24*60) {
			return -1;
		}
		
		return lTime;
	}
	

	public static final Date strToDateNoTime(String sStr)
	{
		Date xResult = null;
		
		try {
			// This parser is not lenient and returns null on mismatching text. Unlike the other
			// helpers, it calls the shared format without a lock.
			xResult = m_xDateFormatNoTime.parse(sStr);
		}
		catch (ParseException xE) {
		}
		
		return xResult;
	}
	
	public static Date createDate(Date xDay, String sTime, boolean bAddMinute)
	{
		// The time is parsed without the added minute; the minute is added through the calendar
		// below instead, so "23:59" with bAddMinute rolls over to midnight of the next day.
		long lTime = strToTime(sTime, false);
		if (lTime == -1) {
			return null;
		}
		
		Date xResult = truncDate(xDay);
		Calendar cal = Common.createCalendar();
		cal.setTime(xResult);
		// The calendar is lenient, so an hour of 24 from "24:00" also moves to midnight of the
		// next day.
		cal.set(Calendar.HOUR_OF_DAY, (int)(lTime/60));
		cal.set(Calendar.MINUTE, (int)(lTime%60));
		if (bAddMinute) {
			cal.add(Calendar.MINUTE, 1);
		}
		xResult = cal.getTime();
		
		return xResult;
	}
	
	public static final long dateToMinutes(Date xDate)
	{
		// Whole minutes since the epoch, rounded toward zero.
		return xDate.getTime() / (1000*60);
	}
	
	public static String minutesToStr(int iMinutes)
	{
		// A negative count shows as "00:00", and anything from 100 hours up shows as "99:59". For
		// example 125 gives "02:05".
		if (iMinutes < 0) iMinutes = 0;
		int iH = iMinutes/60;
		int iM = iMinutes%60;
		if (iH > 99) {
			iH = 99;
			iM = 59;
		}
		return String.format("%02d:%02d",iH,iM);
	}

	public static String decodeUrlStr(String s) {

		// Works on the bytes of the string: each "%XY" becomes one byte and the result is read as
		// UTF-8, so multi-byte escapes rebuild one character. For example "Program%20Files" gives
		// "Program Files".
		byte[] src = s.getBytes();
		byte[] dst = new byte[src.length];
		
		int is, id;
		
		is = 0;
		id = 0;

		while (is < src.length) {
			
			// A '%' is only decoded when two characters follow it. Those two must be hex digits,
			// or parseInt throws NumberFormatException to the caller.
			if ((src[is] == '%') && (is + 3 <= src.length)) {
				String sTmp = new String(src,is+1,2);
				is += 3;
				
				dst[id++] = (byte)Integer.parseInt(sTmp, 16);
				
			}
			else {
				dst[id++] = src[is++];
			}
		}
		
	    // "?" is returned only if UTF-8 decoding were unsupported.
	    String sRes = "?";
	    
	    try {
	    	sRes = new String(dst,0,id,"UTF-8");
	    }
	    catch (UnsupportedEncodingException xE) {
	    	logException(xE);
	    }
	    
	    return sRes;
	
	}
	
	
	public static String getStackTraceForLog() {
		StackTraceElement[] xa;
		
		// The trace of the current thread starts with the getStackTrace frame and this method
		// itself, followed by the callers.
		xa = Thread.currentThread().getStackTrace();		
        return getStackTraceForLogImpl(xa);
	}
	

	public static String getStackTraceForLogImpl(StackTraceElement[] xa) {
        // One frame per line, each followed by a newline.
        StringBuffer r = new StringBuffer();
        
        for(StackTraceElement x : xa)
        {
        	r.append(x.toString());
        	r.append("\n");
        }
        
        return r.toString();
	}
	
	public static void invokeAndWait(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			// Already on the event dispatch thread: run directly to avoid a deadlock.
			r.run();
		}
		else {
			// Blocks until the event thread has run r. An exception thrown by r, or an
			// interruption of the wait, is dropped and the call just returns.
			try {
				SwingUtilities.invokeAndWait(r);
			}
			catch (Exception xE) {
			}
		}
	}
	
	public static void fatalError(final Component parentComponent, String sMessage) {
		// The log entry carries the stack of the calling code, so the origin of the fatal error
		// can be found later.
		m_xLogger.fatal("fatalError(): " +
						sMessage +
						". Stack trace: " +
						Common.getStackTraceForLog()
						);
		SphinxSplashScreen.hideSplash();
		
        final String sMessage2 = sMessage;
		invokeAndWait(
			new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(
		    				parentComponent,
		                    sMessage2,
		                    Common.getStr("Common.fatalError"),
		                    JOptionPane.ERROR_MESSAGE
		                    );
				}
			}
        );
        
        // The dialog is modal and invokeAndWait blocks, so the process ends only after the user
        // closes the message; this method never returns normally.
        exit(1); 
	}	
	
	public static void fatalErrorNoOwner(String sMessage) {
		fatalError(null, sMessage);
	}
	
	public static void error(final Component parent, String sMessage) {
		// Same as fatalError (logged with the caller's stack, modal dialog), but the program keeps
		// running after the message is closed.
		m_xLogger.error("error(): " +
						sMessage +
						". Stack trace: " +
						Common.getStackTraceForLog()
						);
		SphinxSplashScreen.hideSplash();
		
        final String sMessage2 = sMessage;
        invokeAndWait(
            	new Runnable() {
            		@Override
            		public void run() {
            			JOptionPane.showMessageDialog(
            				parent,
                            sMessage2,
                            Common.getStr("Common.error"),
                            JOptionPane.ERROR_MESSAGE
                            );
            		}
                }
        );
	}
	
	public static void errorNoOwner(String sMessage) {
		error(null, sMessage);
	}
	
	
	public static void logException(Throwable xE) {
		logException("", xE);
	}
	
	public static void logException(String s, Throwable xE) {
		// Logs the throwable's own stack trace, which shows where it was thrown rather than where
		// it was caught.
		m_xLogger.error(s + 
						"Exception: " + 
						xE.toString() + 
						". Stack trace: " +
						Common.getStackTraceForLogImpl(xE.getStackTrace())
						);
	}
	
	public static void info(final Component parent, String sMessage) {
		// Information messages are shown but not logged.
		SphinxSplashScreen.hideSplash();
		
		final String sMessage2 = sMessage;
		invokeAndWait(
			new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(
		    				parent,
		                    sMessage2,
		                    Common.getStr("Common.info"),
		                    JOptionPane.INFORMATION_MESSAGE
		                    );
				}
			}
        );
	}	
	
	public static void infoNoOwner(final String sMessage) {
		info(null, sMessage);
	}

	/** Info with a "don't show again" box; the choice is kept in the client settings under the key. */
	public static void infoSuppressible(final Component parent, final String sKey, final String sMessage) {
		final String sParam = "InfoSuppressed." + sKey;
		// Once the user ticks the box, the stored flag makes every later call with the same key
		// return without showing anything.
		if (Configuration.get().getValueBoolean(sParam))
			return;
		final JCheckBox xDontShow = new JCheckBox(Common.getStr("Common.DontShowAgain"));
		SphinxSplashScreen.hideSplash();
		invokeAndWait(() -> JOptionPane.showMessageDialog(parent, new Object[] { sMessage, xDontShow },
				Common.getStr("Common.info"), JOptionPane.INFORMATION_MESSAGE));
		// The box is read after invokeAndWait returns, which is after the modal dialog has been
		// closed; the choice is saved and flushed right away.
		if (xDontShow.isSelected()) {
			Configuration.get().setValueBoolean(sParam, true);
			Configuration.get().flush();
		}
	}
	
	public static void infoPlainPicture(final java.awt.Component parent, final javax.swing.ImageIcon icon) {
		SphinxSplashScreen.hideSplash();
		
		invokeAndWait(
			new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(
		    				parent,
		                    icon,
		                    Common.getStr("Common.info"),
		                    JOptionPane.PLAIN_MESSAGE
		                    );
				}
			}
		);
	}
	
	public static int askConfimTwoVariant(final Component xParent, final String sContent, final String sTextButton1, final String sTextButton2) {
		//return 0 - if 1,
		//       1 - if 2,
		//       2 - if cancel
		final String[]   xOptions =	{sTextButton1,sTextButton2, getStr("Common.cancel") };
		final JOptionPane xObj = new JOptionPane(sContent, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION,null,xOptions);
		
		SphinxSplashScreen.hideSplash();
		
		invokeAndWait(
			new Runnable() {
				@Override
				public void run() {
					JDialog  xDialog = xObj.createDialog(xParent,Common.getStr("Common.confirmTitle"));
					xDialog.setVisible(true);
				}
			}
		);
		
		// The dialog is modal, so the value is final once invokeAndWait returns. It is compared by
		// identity with the option strings; closing the window matches none of them and counts as
		// cancel (2).
		Object xSelection = xObj.getValue();
		if (xSelection == xOptions[0]) return 0;
		else if (xSelection == xOptions[1]) return 1;
		else if (xSelection == xOptions[2]) return 2;
		else return 2;
	}
	
	public static boolean askConfirm(final Component xParent, final String sContent, final String sTitle, boolean isImportant) {

		// The buttons are yes and no; the important variant uses the error icon instead of the
		// question icon.
		final String[]   xOptions =	{getStr("common.yes"), getStr("common.no")};
		final JOptionPane xObj = new JOptionPane(sContent, 
				(isImportant ? JOptionPane.ERROR_MESSAGE : JOptionPane.QUESTION_MESSAGE), 
				JOptionPane.YES_NO_OPTION, null, xOptions);
		
		SphinxSplashScreen.hideSplash();
		
		invokeAndWait(
			new Runnable() {
				@Override
				public void run() {
					JDialog  xDialog = xObj.createDialog(xParent, sTitle);
					xDialog.setVisible(true);
				}
			}
		);
		
		Object xSelection = xObj.getValue();
		
		// True only when the yes button was pressed; no, or closing the window, gives false.
		return (xSelection == xOptions[0]);
	}
	
	public static boolean askConfirm(final Component xParent, final String sContent, final String sTitle){
		return askConfirm(xParent, sContent, sTitle, false);
	}	
	
	public static boolean askImportantConfirm(final Component xParent, final String sContent, final String sTitle) {
		return askConfirm(xParent, sContent, sTitle, true);
	}
	
	public static boolean askConfirm(final Component xParent, final String sContent) {
		return askConfirm(xParent, sContent, getStr("Common.confirmTitle"));
	}	

	public static String askForString(final Component xParent, final String sPrompt) {
		return askForString(xParent, sPrompt, null);
	}

	public static String askForString(final Component xParent, final String sPrompt, final String sInitialValue) {
		String[] xOptions = new String[2];
		
		xOptions[0] = getStr("Common.ok");
		xOptions[1] = getStr("Common.cancel");

		final JTextField     xTextField = new JTextField(sInitialValue);
		final JOptionPane jop = new JOptionPane(xTextField, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, xOptions, xOptions[0]);

		SphinxSplashScreen.hideSplash();
		
		invokeAndWait(
			new Runnable() {
				@Override
				public void run() {
					JDialog   xDialog = jop.createDialog(xParent,sPrompt);
					
					// Moves keyboard focus into the text field once the dialog is visible, so the
					// user can type at once.
					xDialog.addComponentListener( 
		            	new ComponentAdapter () {
			                @Override
			                public void componentShown (ComponentEvent e) {
			                	xTextField.requestFocusInWindow();
			                }
		            	}
		            );  
					
					xDialog.setVisible(true);
				}
			}
		);
		
		Object xSelection = jop.getValue();
		
		if (MainWindow.isCreated()) {
	    	//
	        // Select edit box input lang to that we were on m_xMainWindow
	        //
	        MainWindow.get().getInputContext().selectInputMethod(xTextField.getInputContext().getLocale());
	    }
		
		// The typed text is returned on OK, and null on cancel or when the window is closed, so
		// callers can tell an empty answer from no answer.
		return xSelection == xOptions[0] ? xTextField.getText() : null;
	}
	
	public static String findDow(Date firstDay, int iDay)
	{
		GregorianCalendar xCalendar = Common.createCalendar();
		xCalendar.setTime(firstDay);
		// Counts iDay days from firstDay. The string ids run from Monday as 0 to Sunday as 6,
		// whatever day the week starts on in the locale.
		xCalendar.add(Calendar.DATE, iDay);
		
		int iDayOfWeek = xCalendar.get(Calendar.DAY_OF_WEEK);
		
		switch (iDayOfWeek) {
		case Calendar.MONDAY: 
			return getStr("Common.dow.0"); 
		case Calendar.TUESDAY:
			return getStr("Common.dow.1"); 
		case Calendar.WEDNESDAY:
			return getStr("Common.dow.2"); 
		case Calendar.THURSDAY:
			return getStr("Common.dow.3"); 
		case Calendar.FRIDAY:
			return getStr("Common.dow.4"); 
		case Calendar.SATURDAY:
			return getStr("Common.dow.5"); 
		case Calendar.SUNDAY:
			return getStr("Common.dow.6"); 
		default:
			return "???";
		}
	}
	
	public static final Timer getTimer()
	{
		return m_xTimer;
	}
	public static final OsType getOsType()
	{
		return m_xOsType;
	}
	
	protected static OsType determiteOsType()
	{
		// Checks the OS name case-insensitively, in this order. A name such as "Mac OS X" becomes
		// MACINTOSH, and a name with none of the three words becomes UNKNOWN.
		if (System.getProperty("os.name").toLowerCase().contains("windows")) {
			return OsType.WINDOWS;
		}
		else if (System.getProperty("os.name").toLowerCase().contains("linux")) {
			return OsType.LINUX;
		}
		else if (System.getProperty("os.name").toLowerCase().contains("mac")) {
			return OsType.MACINTOSH;
		}
		else {
			return OsType.UNKNOWN;
		}
	}
	
	public static void exit(int exitCode)
	{
		Runtime.getRuntime().runFinalization();
    	Runtime.getRuntime().gc();
    	Runtime.getRuntime().runFinalization();
		
    	// The card reader is stopped and the webcam is released before System.exit ends the
    	// process.
    	CardReader.get().stop();
    	
    	closeSingletonWebcam();
    	System.exit(exitCode);
	}
    
	public static String getServerHost()
	{
    	return Configuration.get().getValue("server_host");
	}
	
	public static void setServerHost(String sHost)
	{
    	// The new host is flushed to the settings at once, so it is still there after the next
    	// start.
    	Configuration.get().setValue("server_host", sHost);
    	Configuration.get().flush();
	}	
	
	public static String formatDate(Date xDate)
	{
		Calendar xCal = Common.createCalendar();
		xCal.setTime(xDate);
		
		int i1 = xCal.get(Calendar.YEAR);
		// Calendar months count from 0, hence the +1; the output is year-month-day with leading
		// zeros.
		int i2 = xCal.get(Calendar.MONTH) + 1;
		int i3 = xCal.get(Calendar.DAY_OF_MONTH);
		
		// A new Formatter is made per call, so these methods share no state between threads.
		Formatter xFormatter = new Formatter();
		return xFormatter.format("%04d-%02d-%02d", i1, i2, i3).toString();	
	}
	
	public static String formatTime(Date xDate)
	{
		Calendar xCal = Common.createCalendar();
		xCal.setTime(xDate);
		
		int i1 = xCal.get(Calendar.HOUR_OF_DAY);
		int i2 = xCal.get(Calendar.MINUTE);
		int i3 = xCal.get(Calendar.SECOND);
		
		Formatter xFormatter = new Formatter();
		return xFormatter.format("%02d:%02d:%02d", i1, i2, i3).toString();
	}
	
	public static String formatTimeShort(Date xDate)
	{
		Calendar xCal = Common.createCalendar();
		xCal.setTime(xDate);
		
		int i1 = xCal.get(Calendar.HOUR_OF_DAY);
		int i2 = xCal.get(Calendar.MINUTE);
		
		Formatter xFormatter = new Formatter();
		return xFormatter.format("%02d:%02d", i1, i2).toString();
	}
	
	
	public static String formatTimeLong(Date xDate)
	{
		Calendar xCal = Common.createCalendar();
		xCal.setTime(xDate);
		
		int i1 = xCal.get(Calendar.HOUR_OF_DAY);
		int i2 = xCal.get(Calendar.MINUTE);
		int i3 = xCal.get(Calendar.SECOND);
		int i4 = xCal.get(Calendar.MILLISECOND);
		
		Formatter xFormatter = new Formatter();
		return xFormatter.format("%02d:%02d:%02d.%03d", i1, i2, i3, i4).toString();
	}
	
	public static String formatDatetime(Date xDate)
	{
		Calendar xCal = Common.createCalendar();
		xCal.setTime(xDate);
		
		int i1 = xCal.get(Calendar.YEAR);
		int i2 = xCal.get(Calendar.MONTH) + 1;
		int i3 = xCal.get(Calendar.DAY_OF_MONTH);
		int i4 = xCal.get(Calendar.HOUR_OF_DAY);
		int i5 = xCal.get(Calendar.MINUTE);
		int i6 = xCal.get(Calendar.SECOND);
		
		
		Formatter xFormatter = new Formatter();
		return xFormatter.format("%04d-%02d-%02d %02d:%02d:%02d", i1, i2, i3, i4, i5, i6).toString();
	}
	
	public static long getDifference(Date firstDate, Date secondDate)
	{
		// Milliseconds from the first date to the second; negative when the second date is
		// earlier.
		return secondDate.getTime()-firstDate.getTime();
	}
	
	public static String getApList(ApMask xApMask) {
		return getApList(xApMask, true);
	}
	
	public static String getApList(ApMask xApMask, boolean bSpecTextIfAllOrNone) {
		return getApList(xApMask, false, bSpecTextIfAllOrNone);
	}		
	
	public static String getApList(ApMask xApMask1, boolean bUseGroups, boolean bSpecTextIfAllOrNone) {
		// The selection is first cut down to the access points that are currently available, so
		// points that are unavailable never show in the text.
		ApMask xApMask = TurnStateData.get().createApAvaiableMask(bUseGroups);
		xApMask.andWith(xApMask1);
		
		// When every available point is selected, the "all" text is returned; when none is left,
		// the "none" text.
		if (bSpecTextIfAllOrNone) {
			if (xApMask.getCount() == TurnStateData.get().getApAvailableCount(bUseGroups)) {
				return getStr("Common.AllAp");
			}
			else if (xApMask.getCount() == 0) {
				return getStr("Common.NoneAp");
			}
		}
		
		StringBuffer sb = new StringBuffer(100);
		
		boolean bNeedComma        = false;
		boolean bInTheMiddleOfRange = false;
		int     iRangeBegin       = -1;
		
		// Scans all 65536 positions and joins runs of set bits into ranges. For example bits 1, 2,
		// 3, 5, 7 and 8 give "1-3, 5, 7-8".
		for (int i=0; i<65536; i++) {
			if (xApMask.get(i)) {
				if (!bInTheMiddleOfRange) {
					bInTheMiddleOfRange = true;
					iRangeBegin         = i;
				}
			}
			else {
				if (bInTheMiddleOfRange) {
					//
					// range break, so append range to our presentation
					//
					
					if (bNeedComma) {
						sb.append(", ");
					}

					int iRangeEnd = i-1;
					
					if (iRangeBegin == iRangeEnd) {
						sb.append(Integer.toString(iRangeBegin));
					}
					else {
						sb.append(Integer.toString(iRangeBegin));
						sb.append("-");
						sb.append(Integer.toString(iRangeEnd));
					}
					
					bNeedComma = true;
					bInTheMiddleOfRange = false;
					iRangeBegin = -1;
				}
			}
		}
		
		// A run that reaches the last position has no clear bit after it to close it, so it is
		// closed here with 65535 as its end.
		if (bInTheMiddleOfRange) {
			if (bNeedComma) {
				sb.append(", ");
			}

			int iRangeEnd = 65535;
			
			if (iRangeBegin == iRangeEnd) {
				sb.append(Integer.toString(iRangeBegin));
			}
			else {
				sb.append(Integer.toString(iRangeBegin));
				sb.append("-");
				sb.append(Integer.toString(iRangeEnd));
			}
		}
		
		return sb.toString();
	}
	
	public static String getDevList(boolean[] bMask) {
		ApMask xApMask = new ApMask();
		
		// Only indices 1 to 255 are read, so index 0 is ignored and the array must have at least
		// 256 entries.
		for (int i=1; i<=255; i++) {
			if (bMask[i]) {
				xApMask.set(i);
			}
		}
		
		return getApList(xApMask);
	}
	
	public static String getDevList(int[] list) {
		ApMask xApMask = new ApMask();
		
		for (int i : list) {
			xApMask.set(i);
		}
		
		return getApList(xApMask);
	}
	
	public static String getDevList(Set<Integer> xSet) {
		ApMask xApMask = new ApMask();
		
		for (Integer i : xSet) {
			xApMask.set(i);
		}
		
		return getApList(xApMask);
	}	
	
	public static boolean isKeyZero(byte[] bKey) {
		// Null, an empty array and an all-zero array of any length all count as zero.
		if (bKey == null) {
			return true;
		}
		
		for (byte b : bKey) {
			if (b != 0) {
				return false;
			}
		}
		
		return true;
	}

	public static String getRootPath() {
		return m_sRootPath;
	}

	public static String formatOctetHex(byte b) {
		int i = b & 0xFF;
		
		// Always two uppercase hex digits. For example 10 gives "0A" and 255 gives "FF".
		return (i > 0xF ? String.format("%H", i) : String.format("0%H", i));
	}	

	public static void log(String s) {
		m_xLogger.info(s);
	}

	public static GregorianCalendar createCalendar() {
		return new GregorianCalendar();
	}
	
	public static Date parseRusDate(String s) {
		// Expects day.month.year. A text without exactly two dots gives null, and a non-number
		// part is logged and gives null.
		String sa[] = s.trim().split("\\.");
		if (sa == null || sa.length != 3) return null;
	
		try {
			int iYear  = Integer.parseInt(sa[2]);
			int iMonth = Integer.parseInt(sa[1]);
			int iDay   = Integer.parseInt(sa[0]);
		
			Calendar xCal = Common.createCalendar();
			// The lenient calendar accepts values out of range and rolls them over, so day 32 of
			// month 1 becomes day 1 of month 2.
			xCal.set(iYear,iMonth-1,iDay,0,0,0);
			return xCal.getTime();
		}
		catch (Exception xE) {
			logException(xE);
			return null;
		}
	}	
	
	private static void installStdTextKeyBindings(String key) {
		InputMapUIResource    imur = new InputMapUIResource();
		
		imur.put(KeyStroke.getKeyStroke("control INSERT"),"copy-to-clipboard");
		imur.put(KeyStroke.getKeyStroke("shift INSERT"),"paste-from-clipboard");
		imur.put(KeyStroke.getKeyStroke("shift DELETE"),"cut-to-clipboard");
		
		
	    // The new map takes the current map as its parent. It adds the three Insert/Delete
	    // clipboard keys and leaves every existing binding reachable through the parent.
	    imur.setParent((InputMap) javax.swing.UIManager.get(key));
	    UIManager.put(key,imur);
	}
	
	public static int getLocaleCode() {
		if ("en".equals(m_sLanguage)) return 0;
		if ("ru".equals(m_sLanguage)) return 1;
		if ("bg".equals(m_sLanguage)) return 2;
		if ("az".equals(m_sLanguage)) return 3;
		// Languages other than the four known ones get the same code as Russian.
		return 1;
	}
	
	public static String getLanguage() {
		return m_sLanguage;
	}
    
  	public static javax.swing.ImageIcon getVendorSqIcon128x128() {
  		
  		String imgPath = null;
  		// Only vendor "s" has a language-specific logo: Russian for "ru", English for every other
  		// language. Other vendors have one logo without a suffix.
  		if ("s".equals(m_sVendorId)) {
  			if ("ru".equals(m_sLanguage)) {
  	  			imgPath = "/resources/images/vendor." + m_sVendorId + "/vendor-logo-sq-128x128_" + m_sLanguage + ".gif"; 
  	  		}
  			else {
  				imgPath = "/resources/images/vendor." + m_sVendorId + "/vendor-logo-sq-128x128_en.gif";
  			}
  		} else {
  				imgPath = "/resources/images/vendor." + m_sVendorId + "/vendor-logo-sq-128x128.gif";
  			}
  		
  		return new javax.swing.ImageIcon(Common.class.getResource(imgPath));
  		
  	}
  	
  	
  	public static javax.swing.ImageIcon getVendorSqIcon512x512() {

  	  		String imgPath = null;
  	  		if ("s".equals(m_sVendorId)) {
  	  			if ("ru".equals(m_sLanguage)) {
  	  				imgPath = "/resources/images/vendor." + m_sVendorId + "/vendor-logo-sq-512x512_" + m_sLanguage + ".gif"; 
  	  			}
  	  			else {
  	  				imgPath = "/resources/images/vendor." + m_sVendorId + "/vendor-logo-sq-512x512_en.gif";  				
  	  			}
  	  		} else {
  	  			imgPath = "/resources/images/vendor." + m_sVendorId + "/vendor-logo-sq-512x512.gif";
  	  		}
  	  		
  	  		javax.swing.ImageIcon sphinxLogo = new javax.swing.ImageIcon(Common.class.getResource(imgPath));
  	    	
  	    	//
  	    	// Overlay the second logo only when server module 17 is active
  	    	//
  	    	com.zennenia.tc.server.ServerInfo serverInfo = com.zennenia.tc.server.Server.get().getServerInfo();
  	    	
  	    	if (serverInfo == null) {
  		    	return sphinxLogo;
  	    	}
  	    	
  	    	// Module 17 is the licence field FuncLegacyModule.17.
  	    	boolean modAct17 = ModuleManager.get().getBool(LicenceField.INTEGRATION_SALTO);

  	    	if (!modAct17) {
  		    	return sphinxLogo;
  	    	}
  	    	
  	    	
  	    	javax.swing.ImageIcon saltoLogo  = new javax.swing.ImageIcon(Common.class.getResource("/resources/images/misc-salto_logo.gif"));
  	    	
  	    	int sphinxWidth  = sphinxLogo.getIconWidth();
  	    	int sphinxHeight = sphinxLogo.getIconHeight();
  	    	
  	    	int saltoWidth   = saltoLogo.getIconWidth();
  	    	int saltoHeight  = saltoLogo.getIconHeight();
  	    	
  	    	// The combined image has the size of the main logo, with the second logo drawn in its
  	    	// top-right corner; a larger second logo is clipped.
  	    	java.awt.image.BufferedImage logoBufferedImage = new java.awt.image.BufferedImage(sphinxWidth,sphinxHeight,java.awt.image.BufferedImage.TYPE_INT_RGB);
  	    	
  	    	logoBufferedImage.getGraphics().drawImage(sphinxLogo.getImage(), 0, 0, null);
  	    	logoBufferedImage.getGraphics().drawImage(saltoLogo.getImage(), sphinxWidth - saltoWidth, 0, null);
  	    	
  	    	return new javax.swing.ImageIcon(logoBufferedImage);
  	  		
  	}
  	
  	public static void sleep(long millis) {
		try{
			Thread.sleep(millis);
	  	}
	  	catch(InterruptedException e){
	  		// An interruption is logged and the sleep ends early. Thread.sleep clears the thread's
	  		// interrupt flag when it throws.
	  		Common.logException(e);
	  	}
	  	
	}
  	
  	public static String getOEMString(String sName) {
  		// The OEM text comes from the key "OEM.<vendor id>.<name>" in the string table.
  		return getStr("OEM." + m_sVendorId + "." + sName);
  	}
  	
	public static javax.swing.ImageIcon createImageIcon(String imageName)
	{
		javax.swing.ImageIcon r = null;
	    
		try{
			// An image in the vendor's folder takes priority over the generic image with the same
			// name. Any failure is logged and gives null.
			if (Common.class.getResource("/resources/images/vendor." + m_sVendorId + "/" + imageName) != null) {
				r = new javax.swing.ImageIcon(Common.class.getResource("/resources/images/vendor." + m_sVendorId + "/" + imageName));
			}
			else {
				r = new javax.swing.ImageIcon(Common.class.getResource("/resources/images/" + imageName));
			}
	  	}
	  	catch(Exception e) {
	  		Common.logException(e);
	  	}	    		
		
	    return r;
	}
	
    public static Date parseDateTime(String dt) {
    	
    	Calendar xCal = Common.createCalendar();
    	
    	// The fields are split at any of - space : ; ( ) , or a dot, and must come as year, month,
    	// day, hour, minute, second. Missing or non-numeric fields make Scanner throw to the
    	// caller.
    	Scanner xScanner = (new Scanner(dt)).useDelimiter("\\-|\\ |\\ |\\:|\\;|\\(|\\)|\\,|\\.");
    	
    	int iYear  = xScanner.nextInt();
    	int iMonth = xScanner.nextInt();
    	int iDay   = xScanner.nextInt();
    	
    	int iHour  = xScanner.nextInt();
    	int iMin   = xScanner.nextInt();
    	int iSec   = xScanner.nextInt();
    	
    	xCal.set(iYear,iMonth-1,iDay,iHour,iMin,iSec);

    	return xCal.getTime();
    }	
    
    public static String getVendorId() {
    	return m_sVendorId;
    }
    
    public static String getSwType() {
    	return m_sSwType;
    }

	public static boolean isLubovAnatolevnaMode() {
		return m_bLubovAnatolevnaMode;
	}
	
	private static void closeSingletonWebcam(){
		
		// The webcam instance is fetched only when one already exists, so exiting never creates
		// one just to close it.
		if (!com.zennenia.tc.tools.WebcamSingleton.isExist()) {
			return;
		}
		
		com.zennenia.tc.tools.WebcamSingleton xInstance = com.zennenia.tc.tools.WebcamSingleton.get();
		if (xInstance != null) {
			xInstance.closePlayer();
		}
	}

	public static void setAppType(AppType value) {
		appType = value;
	}

	public static AppType getAppType() {
		return appType;
	}

	public static String bytesToHexString(byte[] bytes) {
		String sHexString = "";
		
		for (byte b: bytes) {
			// Two lowercase hex digits per byte; Formatter prints a negative byte unsigned. For
			// example {0x1F, (byte)0xA0} gives "1fa0".
			sHexString += String.format("%02x", b);
		}
		
		return sHexString;
	}
    
	public static String getUserHomePath() {
        // On Windows the USERPROFILE variable is used, elsewhere user.home. This needs m_xOsType,
        // which globalInit sets before calling here.
        return (m_xOsType == OsType.WINDOWS) ? 
          System.getenv("USERPROFILE") : 
          System.getProperty("user.home");
	}
	
    // On Windows, appends the application's gui folder to java.library.path
    // so native libraries placed there can be loaded.
	private static void patchJavaLibraryPath()  {
		try {
            if (getOsType() != OsType.WINDOWS) {
            	return;
            }

			String ourPath = getRootPath() + "/gui";
	    	String javaLibraryPath = System.getProperty("java.library.path"); 
			String[] dirs = javaLibraryPath.split(File.pathSeparator);
			
			// check to see if our paths already exists in java.library.path 
	    	for(String dir: dirs) {
	    		// The comparison ignores case, so a folder already listed with different case is
	    		// not added twice.
	    		if (dir.toLowerCase().equals(ourPath.toLowerCase())) {	    			
	    			return;
	    		}
	    	}
	    	
	    	// add our paths to bottom of  java.library.path
			System.setProperty("java.library.path", javaLibraryPath + File.pathSeparator + ourPath);
	    	
	    	// reset sys_paths with null, so it is re-created in findLibrary
	    	Field sysPathsField = null;
			// The class loader caches the library path in sys_paths. Setting it to null makes the
			// loader read java.library.path again, including the folder just added. A failure here
			// is logged and native loading goes on with the old path.
			sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
			sysPathsField.setAccessible(true);
			sysPathsField.set(null, null);
		}
		catch (Exception ex) {
			logException(ex);
		}
	}	

	//-------------------------------------------------------------------------
	// Helpers shared by the whole program
	//-------------------------------------------------------------------------

	/**
	 * How an SVG icon is tinted: ORIGINAL keeps the colors of the file, the others paint the
	 * whole icon in the theme color of that button state ("FlatSVGIcon.color.normal" ...).
	 */
	public static enum IconType {
		NORMAL, HOVER, ARMED, DISABLED, ORIGINAL;

		/**
		 * The theme color of this state, or null for ORIGINAL.
		 */
		public Color getColor() {
			if (this == ORIGINAL) {
				return null;
			}
			// The color is looked up by the state name, such as "FlatSVGIcon.color.hover". If the
			// theme lacks it, the label colors are used, and gray when those are missing too.
			Color c = UIManager.getLookAndFeelDefaults().getColor("FlatSVGIcon.color." + name().toLowerCase());
			if (c == null) {
				c = UIManager.getColor(this == DISABLED ? "Label.disabledForeground" : "Label.foreground");
			}
			return (c != null ? c : Color.GRAY);
		}
	}

	/**
	 * A DocumentListener that passes every change (insert, remove, attribute change) to one
	 * callback. Without a callback it does nothing, for subclasses that override the methods.
	 */
	public static class DocumentListenerAdapter implements DocumentListener {
		/**
		 * May be null; each listener method then does nothing.
		 */
		private final Consumer<DocumentEvent> onChange;

		public DocumentListenerAdapter() {
			this(null);
		}

		public DocumentListenerAdapter(Consumer<DocumentEvent> onChange) {
			this.onChange = onChange;
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			if (onChange != null) onChange.accept(e);
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			if (onChange != null) onChange.accept(e);
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			if (onChange != null) onChange.accept(e);
		}
	}

	/**
	 * A value source that may throw, checked exceptions included.
	 */
	@FunctionalInterface
	public interface ThrowingSupplier<T> {
		T get() throws Exception;
	}

	/**
	 * The value of the supplier, or the default when it throws (the exception is logged).
	 */
	public static <T> T getOrDefaultSafe(ThrowingSupplier<T> supplier, T defaultValue) {
		try {
			// Checked exceptions are caught as well; errors that are not Exceptions still
			// propagate.
			return supplier.get();
		}
		catch (Exception xE) {
			logException(xE);
			return defaultValue;
		}
	}

	/**
	 * As getOrDefaultSafe, without logging the exception.
	 */
	public static <T> T getOrDefaultSafeSilent(ThrowingSupplier<T> supplier, T defaultValue) {
		try {
			return supplier.get();
		}
		catch (Exception xE) {
			return defaultValue;
		}
	}

	public static FlatSVGIcon createFlatSVGIcon(String imageName, IconType type) {
		// As in createImageIcon, a vendor-specific image overrides the generic one.
		String sPath = "resources/images/vendor." + m_sVendorId + "/" + imageName;
		// Class.getResource needs the leading slash to look from the classpath root, while
		// FlatSVGIcon takes the path without it.
		if (Common.class.getResource("/" + sPath) == null) {
			sPath = "resources/images/" + imageName;
		}
		FlatSVGIcon icon = new FlatSVGIcon(sPath);
		// A null type, like ORIGINAL, keeps the colors in the file.
		if (type != null && type != IconType.ORIGINAL) {
			// The color is read at paint time, so the icon follows a theme switch.
			icon.setColorFilter(new FlatSVGIcon.ColorFilter(color -> type.getColor()));
		}
		return icon;
	}

	/**
	 * Paints the whole icon in one color (an icon that is not an SVG icon is left as it is).
	 */
	public static void setCustomColorFilterForFlatSVGIcon(Icon icon, Color color) {
		if (icon instanceof FlatSVGIcon svgIcon) {
			// A null color removes the color filter, so the icon goes back to the colors in its
			// file.
			svgIcon.setColorFilter(color == null ? null : new FlatSVGIcon.ColorFilter(c -> color));
		}
	}

	public static void changeColorOfFlatSVGIconInTree(Icon icon, boolean bSelected) {
		// A selected row uses the tree's selection text color, and any other row uses the theme's
		// normal icon color.
		setCustomColorFilterForFlatSVGIcon(icon,
				bSelected ? UIManager.getColor("Tree.selectionForeground") : IconType.NORMAL.getColor());
	}

	public static void changeColorOfFlatSVGIconInTable(Icon icon, boolean bSelected) {
		setCustomColorFilterForFlatSVGIcon(icon,
				bSelected ? UIManager.getColor("Table.selectionForeground") : IconType.NORMAL.getColor());
	}

	public static Font getDefaultFont() {
		Font f = UIManager.getFont("defaultFont");
		// Uses the theme's default font, then the label font, and finally plain Dialog 12.
		if (f == null) f = UIManager.getFont("Label.font");
		return (f != null ? f : new Font("Dialog", Font.PLAIN, 12));
	}

	public static TitledBorder createTitledBorder(String sTitle) {
		return BorderFactory.createTitledBorder(sTitle);
	}

	public static void warning(final Component parent, String sMessage) {
		// Unlike error, only the message is logged, without a stack trace.
		m_xLogger.warn("warning(): " + sMessage);
		SphinxSplashScreen.hideSplash();

		final String sMessage2 = sMessage;
		invokeAndWait(
			new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(
		    				parent,
		                    sMessage2,
		                    Common.getStr("Common.warning"),
		                    JOptionPane.WARNING_MESSAGE
		                    );
				}
			}
        );
	}

	/**
	 * An ownerless frame carrying the program icon, so that a message shown before the main window
	 * exists still gets a taskbar entry.
	 */
	private static JFrame createIconFrame(String sTitle) {
		JFrame xFrame = new JFrame(sTitle);
		xFrame.setUndecorated(true);
		try {
			// If the icon cannot be loaded, the failure is logged and the frame is still shown,
			// just without the icon.
			xFrame.setIconImage(getVendorSqIcon128x128().getImage());
		}
		catch (Exception xE) {
			logException(xE);
		}
		xFrame.setLocationRelativeTo(null);
		xFrame.setVisible(true);
		return xFrame;
	}

	/**
	 * An information message in its own frame with the program icon.
	 */
	public static void infoWithIcon(final String sMessage) {
		SphinxSplashScreen.hideSplash();

		invokeAndWait(
			new Runnable() {
				@Override
				public void run() {
					// The frame is created on the event thread and disposed in finally, so it
					// disappears even if the dialog throws.
					JFrame xFrame = createIconFrame(Common.getStr("Common.info"));
					try {
						JOptionPane.showMessageDialog(
								xFrame,
								sMessage,
								Common.getStr("Common.info"),
								JOptionPane.INFORMATION_MESSAGE
								);
					}
					finally {
						xFrame.dispose();
					}
				}
			}
		);
	}

	/**
	 * askConfirm in its own frame with the program icon (for use before the main window exists).
	 */
	public static boolean askConfirmWithFrame(final String sContent, final String sTitle) {
		// A one-element array lets the anonymous Runnable pass its result out. askConfirm is
		// called on the event thread here, so its own invokeAndWait runs the dialog directly.
		final boolean[] bResult = new boolean[1];
		invokeAndWait(
			new Runnable() {
				@Override
				public void run() {
					JFrame xFrame = createIconFrame(sTitle);
					try {
						bResult[0] = askConfirm(xFrame, sContent, sTitle);
					}
					finally {
						xFrame.dispose();
					}
				}
			}
		);
		return bResult[0];
	}

	/**
	 * Logs the message prefixed with the class and method that called this.
	 */
	public static void logMethod(String s) {
		StackTraceElement[] xa = Thread.currentThread().getStackTrace();
		// Frame 0 is getStackTrace and frame 1 is this method, so frame 2 is the caller.
		String sCaller = (xa.length > 2 ? xa[2].getClassName() + "." + xa[2].getMethodName() + "(): " : "");
		m_xLogger.info(sCaller + s);
	}

	public static String getExceptionStackTrace(Throwable xE) {
		StringWriter sw = new StringWriter();
		xE.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String getStrIfAvailable(String sId) {
		// These look the id up first, so a missing id gives null or the default instead of
		// whatever getStr returns for it.
		return isStrAvailable(sId) ? getStr(sId) : null;
	}

	public static String getStrOrDefault(String sId, String sDefault) {
		return isStrAvailable(sId) ? getStr(sId) : sDefault;
	}

	/**
	 * Text from the server in which "$Id" words stand for string ids: each available id is
	 * replaced with its string, the rest stays as it is.
	 */
	public static String buildLocalizedString(String s) {
		if (s == null) {
			return "";
		}
		// An id may contain letters, digits, '_', '.' and '-', so a dot right after the id counts
		// as part of it. For example, in "see $Help." the id looked up is "Help.".
		Matcher m = Pattern.compile("\\$([A-Za-z0-9_.\\-]+)").matcher(s);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String sId = m.group(1);
			// quoteReplacement keeps '$' and '\' in the looked-up text literal; without it they
			// would be read as group references. Unknown ids stay in the text with their '$'.
			m.appendReplacement(sb, Matcher.quoteReplacement(isStrAvailable(sId) ? getStr(sId) : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Loads the strings again in another language (the fallback language stays).
	 */
	public static void reloadStrings(String sLanguage) {
		Strings xStrings = new Strings();
		// The current table stays in place when loading fails. Only the strings change;
		// m_sLanguage keeps its old value.
		if (xStrings.load(m_sRootPath, sLanguage, m_sDefaultLanguage, m_sVendorId, Main.getVersionStr())) {
			strings = xStrings;
		}
	}

	public static Locale getLocale() {
		// Uses the configured language when there is one, and the JVM's default language
		// otherwise.
		return Locale.of(m_sLanguage != null ? m_sLanguage : Locale.getDefault().getLanguage());
	}

	/**
	 * The language the strings fall back to when the current language lacks an id.
	 */
	public static String getDefaultLanguage() {
		return m_sDefaultLanguage;
	}

	public static String getVendorProperty(String sName, String sDefault) {
		return m_xVendorProperties.getProperty(sName, sDefault);
	}

	/**
	 * Whether passwords must have at least 6 characters (vendor.ini: minPassLenIs6=1).
	 */
	public static boolean isMinPassLenIs6() {
		// On only when vendor.ini has the value exactly "1"; missing or any other value means off.
		return "1".equals(getVendorProperty("minPassLenIs6", "0"));
	}

	/**
	 * Two hex digits per byte, e.g. "FFCA01" gives {0xFF,0xCA,0x01}; null gives null. Odd length or
	 * a non-hex digit throws IllegalArgumentException (NumberFormatException).
	 */
	public static byte[] hexStringToBytes(String s) {
		if (s == null) {
			return null;
		}
		if (s.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd length of hex string: " + s);
		}
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// For example "FFCA01" gives {(byte)0xFF, (byte)0xCA, 0x01}.
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/**
	 * Uppercase hex digits without prefix or separators, e.g. {0x1F,(byte)0xA0} gives "1FA0".
	 */
	public static String binToHexRaw(byte[] b) {
		return bytesToHexString(b).toUpperCase();
	}

	/**
	 * Firmware revision as "major.minor.build": the high byte, the next byte, the low 16 bits.
	 */
	public static String parseSwRevision(int iRevision) {
		// For example 0x01020304 gives "1.2.772", because the low 16 bits 0x0304 are 772. Unsigned
		// shifts keep a set top bit from turning the major number negative.
		return ((iRevision >>> 24) & 0xFF) + "." + ((iRevision >>> 16) & 0xFF) + "." + (iRevision & 0xFFFF);
	}

	public static boolean isInt(String s) {
		try {
			// Null, surrounding spaces or a value outside the int range all give false.
			Integer.parseInt(s);
			return true;
		}
		catch (Exception xE) {
			return false;
		}
	}

	public static int parseIntFromStringOrZero(String s) {
		try {
			// Surrounding spaces are trimmed first; null, empty or non-numeric text gives 0.
			return Integer.parseInt(s.trim());
		}
		catch (Exception xE) {
			return 0;
		}
	}

	/**
	 * The value kept within [min, max].
	 */
	public static int getLimitedNumber(int iValue, int iMin, int iMax) {
		// For example (5, 0, 3) gives 3 and (-2, 0, 3) gives 0. If iMin is greater than iMax, the
		// result is always iMin.
		return Math.max(iMin, Math.min(iMax, iValue));
	}

	public static String capitalize(String s) {
		if (s == null || s.isEmpty()) {
			return s;
		}
		// Only the first character is uppercased; the rest is left as it is.
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * Characters that may not appear in a Windows file name: \ / : * ? " < > |.
	 */
	private final static String FILE_NAME_SPECIAL_CHARS = "\\/:*?\"<>|";

	/**
	 * Whether the text has a character that a file name may not hold (\ / : * ? " < > |).
	 */
	public static boolean isContainSpecialCharacters(String s) {
		for (char c : s.toCharArray()) {
			if (FILE_NAME_SPECIAL_CHARS.indexOf(c) >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each character that a file name may not hold replaced with '_'.
	 */
	public static String replaceSpecialCharacters(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			// For example "a/b:c" gives "a_b_c".
			sb.append(FILE_NAME_SPECIAL_CHARS.indexOf(c) >= 0 ? '_' : c);
		}
		return sb.toString();
	}

	public static <T> ArrayList<T> getSingletonArrayList(T item) {
		ArrayList<T> r = new ArrayList<>(1);
		// A null item gives an empty list instead of a list holding null.
		if (item != null) {
			r.add(item);
		}
		return r;
	}

	/**
	 * Calls the action for the container and every component inside it, at any depth.
	 */
	public static void traverseComponents(Component xComponent, Consumer<Component> action) {
		// Visits the component before its children, depth first.
		action.accept(xComponent);
		if (xComponent instanceof Container xContainer) {
			for (Component c : xContainer.getComponents()) {
				traverseComponents(c, action);
			}
		}
	}

	/**
	 * Enables or disables every component inside the container, at any depth. The container itself
	 * is left as it is: panels call this from their own setEnabled.
	 */
	public static void enableComponents(Container xContainer, boolean bEnable) {
		// Only the children are visited, so a panel can call this from its own setEnabled without
		// recursing into itself.
		for (Component xChild : xContainer.getComponents())
			traverseComponents(xChild, c -> c.setEnabled(bEnable));
	}

	/**
	 * As enableComponents, leaving the excluded components as they are.
	 */
	public static void enableComponentsWithExclusions(Container xContainer, boolean bEnable, Set<? extends Component> xExclusions) {
		for (Component xChild : xContainer.getComponents())
			traverseComponents(xChild, c -> {
				// A component in the exclusion set keeps its state, but its own children are still
				// visited and changed.
				if (!xExclusions.contains(c)) c.setEnabled(bEnable);
			});
	}

	public static Date addSecsToDate(Date xSrc, int iSecs) {
		Calendar xCal = Common.createCalendar();
		xCal.setTime(xSrc);
		// Calendar addition carries over into minutes, hours and days; a negative count goes back
		// in time.
		xCal.add(Calendar.SECOND, iSecs);
		return xCal.getTime();
	}

	/**
	 * The date with seconds and milliseconds cleared.
	 */
	public static Date truncDateSecs(Date xSrc) {
		Calendar xCal = Common.createCalendar();
		xCal.setTime(xSrc);
		xCal.set(Calendar.SECOND, 0);
		xCal.set(Calendar.MILLISECOND, 0);
		return xCal.getTime();
	}

	/**
	 * The day of xDay at the time "HH:mm:ss", or null when the time does not parse.
	 */
	public static Date createDateFull(Date xDay, String sTime) {
		if (xDay == null || sTime == null) {
			return null;
		}
		// The text must have exactly three parts, so "HH:mm" without seconds gives null.
		String[] sa = sTime.trim().split(":");
		if (sa.length != 3) {
			return null;
		}
		try {
			int iH = Integer.parseInt(sa[0].trim());
			int iM = Integer.parseInt(sa[1].trim());
			int iS = Integer.parseInt(sa[2].trim());
			// Out-of-range parts are rejected here instead of letting the lenient calendar roll
			// them over.
			if (iH < 0 || iH > 23 || iM < 0 || iM > 59 || iS < 0 || iS > 59) {
				return null;
			}
			Calendar xCal = Common.createCalendar();
			// truncDate clears the milliseconds, so the result falls exactly on the given second.
			xCal.setTime(truncDate(xDay));
			xCal.set(Calendar.HOUR_OF_DAY, iH);
			xCal.set(Calendar.MINUTE, iM);
			xCal.set(Calendar.SECOND, iS);
			return xCal.getTime();
		}
		catch (NumberFormatException xE) {
			return null;
		}
	}

	/**
	 * Whether both dates lie in the same calendar month.
	 */
	public static boolean checkDatesInMonth(Date xFrom, Date xTo) {
		Calendar c1 = Common.createCalendar();
		c1.setTime(xFrom);
		Calendar c2 = Common.createCalendar();
		c2.setTime(xTo);
		// The year is compared too, so the same month in different years does not match.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH);
	}

	/**
	 * Whether the period from xFrom to xTo is no longer than iMonths months.
	 */
	public static boolean checkDatesMonthRestriction(Date xFrom, Date xTo, int iMonths) {
		Calendar xCal = Common.createCalendar();
		xCal.setTime(xFrom);
		// Adding months clamps to the end of the month, so from the 31st of a month, one month
		// later lands on the last day of a shorter next month. An end date exactly at the limit is
		// still allowed.
		xCal.add(Calendar.MONTH, iMonths);
		return !xTo.after(xCal.getTime());
	}

	/**
	 * "dd.MM.yyyy", e.g. "05.03.2024".
	 */
	public static String formatDateRus(Date xDate) {
		// A new format is made per call, so nothing is shared between threads and no lock is
		// needed.
		return new SimpleDateFormat("dd.MM.yyyy").format(xDate);
	}

	/**
	 * "dd.MM.yyyy HH:mm:ss", e.g. "05.03.2024 14:30:00".
	 */
	public static String formatDatetimeEu(Date xDate) {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(xDate);
	}

	/**
	 * "yyyy-MM-dd HH:mm", formatDatetime without the seconds.
	 */
	public static String formatDatetimeNoSecs(Date xDate) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(xDate);
	}

	/**
	 * A basic ISO 8601 local time "yyyyMMddTHHmmss", e.g. "20240305T143000"; null when it does
	 * not parse.
	 */
	public static Date strIsoToDate(String s) {
		// Not lenient, and s.trim() runs inside the try, so null, impossible values and any other
		// mismatch all give null.
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		f.setLenient(false);
		try {
			return f.parse(s.trim());
		}
		catch (Exception xE) {
			return null;
		}
	}

	/**
	 * On Linux, whether the user may read / write / execute the file by its owner, group and
	 * other permission bits. Always true on other systems.
	 */
	public static boolean checkRightsOnLinux(String sUser, File xFile, boolean bRead, boolean bWrite, boolean bExecute) {
		if (getOsType() != OsType.LINUX) {
			return true;
		}
		try {
			PosixFileAttributes xAttrs = Files.readAttributes(xFile.toPath(), PosixFileAttributes.class);
			Set<PosixFilePermission> xPerms = xAttrs.permissions();
			String sClass;
			// As in POSIX, only one class is checked: the owner bits if the user owns the file,
			// else the group bits if the user is in its group, else the others bits.
			if (xAttrs.owner().getName().equals(sUser)) {
				sClass = "OWNER";
			}
			else if (isUserInGroup(sUser, xAttrs.group().getName())) {
				sClass = "GROUP";
			}
			else {
				sClass = "OTHERS";
			}
			// Each requested right must be in the chosen class; a right that was not asked for is
			// not checked.
			return (!bRead || xPerms.contains(PosixFilePermission.valueOf(sClass + "_READ")))
				&& (!bWrite || xPerms.contains(PosixFilePermission.valueOf(sClass + "_WRITE")))
				&& (!bExecute || xPerms.contains(PosixFilePermission.valueOf(sClass + "_EXECUTE")));
		}
		catch (IOException xE) {
			// An error reading the attributes is thrown as UncheckedIOException, not returned as
			// false.
			throw new java.io.UncheckedIOException(xE);
		}
	}

	private static boolean isUserInGroup(String sUser, String sGroup) throws IOException {
		// Asks the system tool "id -Gn" for the user's group names. The error stream is merged so
		// reading the output cannot block on a full error pipe.
		Process p = new ProcessBuilder("id", "-Gn", sUser).redirectErrorStream(true).start();
		String sOut = new String(p.getInputStream().readAllBytes(), "UTF-8").trim();
		try {
			if (p.waitFor() != 0) {
				return false;	// no such user
			}
		}
		catch (InterruptedException xE) {
			// The interrupt flag is set again so the caller can still see the interruption.
			Thread.currentThread().interrupt();
			return false;
		}
		// The output is a list of group names separated by spaces, compared exactly, case
		// included.
		for (String g : sOut.split("\\s+")) {
			if (g.equals(sGroup)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Kept in a static field for the whole life of the process, so the lock on the file stays
	 * held.
	 */
	private static FileLock m_xSingleInstanceLock;

	/**
	 * Only one client may run for a user: a second one finds the lock file in the home directory
	 * taken, says so and exits.
	 */
	public static void checkSingleInstance() {
		try {
			ensureHomeDirAvail();
			// The file is left open on success, since closing its channel would release the lock.
			RandomAccessFile xFile = new RandomAccessFile(getUserHomePath() + "/.sphinxclient/client.lock", "rw");
			m_xSingleInstanceLock = xFile.getChannel().tryLock();
			// A null lock means another process holds it: the user sees a message and the process
			// ends. An IOException is only logged, and startup goes on.
			if (m_xSingleInstanceLock == null) {
				xFile.close();
				errorNoOwner(getStr("Common.AlreadyRunning"));
				System.exit(1);
			}
		}
		catch (IOException xE) {
			logException(xE);
		}
	}
}
