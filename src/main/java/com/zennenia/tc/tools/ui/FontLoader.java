/*
 * Loads a bundled TrueType font from the classpath once, registers it with the local graphics
 * environment, and hands out copies at the requested sizes. getSegoeUIPlain triggers loading on
 * first use. If the resource is missing or unreadable, the failure is logged and a font requested
 * by family name is used instead. The loaded flag is set only on success, so a failed load is
 * retried on later calls.
 */
package com.zennenia.tc.tools.ui;

import com.zennenia.tc.Common;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;

import org.jspecify.annotations.NonNull;

public class FontLoader {

	private static Font segoeUIPlain;
	private static boolean fontsLoaded = false;
	
	private static final String segoeUIPlainPath = "/resources/fonts/segoeui.ttf";
	
	private static final int defaultFontSize = 12;

    static void loadFonts() {

        // Check
        if (fontsLoaded)
            return;

        // Load
        try {

        	segoeUIPlain = loadFontFromResources(segoeUIPlainPath);
        	fontsLoaded = true;

        } catch (FontLoadException e) {
            Common.logException(e);
            
            // Fallback
            segoeUIPlain = new Font("Segoe UI", Font.PLAIN, defaultFontSize);
        }
    }

    static Font loadFontFromResources(String resourcePath) throws FontLoadException {
        
    	// Try-with-resources closes the stream on every path. A null stream means the resource
    	// path did not resolve.
    	try (InputStream is = FontLoader.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                throw new FontLoadException("Font resource not found: " + resourcePath);
            }
            
            Font baseFont = Font.createFont(Font.TRUETYPE_FONT, is);
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(baseFont);
            
            return baseFont;
        
    	} catch (IOException | FontFormatException e) {
            throw new FontLoadException("Failed to load font from: " + resourcePath, e);
        }
    }

    static class FontLoadException extends Exception {
        public FontLoadException(String message) {
            super(message);
        }
        
        public FontLoadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static @NonNull Font getSegoeUIPlain(int size, boolean useFontFromSystem) {
        // Load fonts
        if (!fontsLoaded) {
            loadFonts();
        }
        
        // Create derived font with correct size and style
        Font baseFont = (segoeUIPlain != null && !useFontFromSystem) ? segoeUIPlain : new Font("Segoe UI", Font.PLAIN, size);
        return baseFont.deriveFont(Font.PLAIN, size);  // use derived fonts to adjust size easily
    }
	
}
