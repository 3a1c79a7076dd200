/*
 * Wraps the native Smart ID engine in static state shared by all callers: the native library, the
 * engine, one session settings object and the last document type enabled on it. The required order
 * is loadDll, then loadEngine, then getAvailableDocTypes or scanImage. loadEngine throws if the
 * library is not loaded, and the later methods use the engine and settings it creates. scanImage
 * enables the engine's mask for the requested type, renders the image to PNG bytes and runs a
 * recognition session. It then copies the text fields and the photo or signature boxes into a
 * DocumentSmartId.
 */
package com.zennenia.tc.docrecog;

import biz.smartengines.smartid.swig.Quadrangle;
import biz.smartengines.smartid.swig.RecognitionEngine;
import biz.smartengines.smartid.swig.RecognitionResult;
import biz.smartengines.smartid.swig.RecognitionSession;
import biz.smartengines.smartid.swig.SegmentationResultVector;
import biz.smartengines.smartid.swig.SessionSettings;
import biz.smartengines.smartid.swig.StringField;
import biz.smartengines.smartid.swig.StringVector;
import biz.smartengines.smartid.swig.StringVector2d;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class DocRecognitionSmartId {

	private static RecognitionEngine engine = null;
	/**
	 * Set only after System.load succeeds, so a failed load is retried on the next call.
	 */
	private static boolean dllLoaded = false;
	
	private static SessionSettings sessionSettings;
	
	/**
	 * Maps each scannable DocType to the Smart ID prefix it enables; types not in this map are
	 * rejected by scanImage.
	 */
	private static final Map<DocType, String> smartIdStrings = DocType.getSmartIdStringMap();
	
	/**
	 * Type whose mask is currently enabled on sessionSettings, so the masks are changed only when
	 * the requested type differs.
	 */
	private static DocType previousType = null;
	
	/**
	 * Loads the library from the SmartIdSdkDllPath setting and returns false on any failure. A
	 * missing or incompatible library arrives as a LinkageError rather than an Exception, so both
	 * are caught.
	 */
	public static boolean loadDll() {

		if (!dllLoaded) {		
			try {
				System.load(Configuration.get().getValue("SmartIdSdkDllPath"));
				dllLoaded = true;
			} catch (Exception e) {
				Common.logException(e);
				return false;
			} catch (LinkageError e) {
				Common.log(e.toString());
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Returns true at once if an engine already exists. Otherwise it checks binding consistency,
	 * builds the engine from the SmartIdSdkConfigPath setting and creates the shared session
	 * settings, returning false if any step throws.
	 */
	public static boolean loadEngine() {

		if (!dllLoaded) {
			throw new IllegalStateException("DLL must be loaded prior to this method call."); 
		}
		
		if (engine != null) {
			return true;
		}
		
		try {
			RecognitionEngine.AssertVersionConsistency();
			engine = new RecognitionEngine(
					Configuration.get().getValue("SmartIdSdkConfigPath"));
			sessionSettings = engine.CreateSessionSettings();

			return true;
		} catch (Exception e) {
			Common.logException(e);
		} catch (LinkageError e) {
			Common.log(e.toString());
		}
		
		return false;
	}

	/**
	 * Maps each supported Smart ID type group, by its first name, to the first DocType whose
	 * prefix it starts with. A group matching no prefix is skipped, and two groups with the same
	 * prefix add the type twice. The result is sorted by declaration order in DocType.
	 */
	public static List<DocType> getAvailableDocTypes() {
		
		List<DocType> result = new ArrayList<>();
		
		StringVector2d supported_document_types = 
				sessionSettings.GetSupportedDocumentTypes();
		for (int i = 0; i < supported_document_types.size(); i++) {
			for (Map.Entry<DocType, String> s : smartIdStrings.entrySet()) {
				if (supported_document_types.get(i).get(0).startsWith(s.getValue())) {
					result.add(s.getKey());
					break;
				}
			}
		}
		// The vector wraps native memory and is released explicitly once read.
		supported_document_types.delete();
		
		Collections.sort(result);
		
		return result;
	}
	
	public static DocumentSmartId scanImage(Image img, DocType type) {
		// Returns null before touching the engine if the type has no Smart ID prefix or there is
		// no image.
		if (!smartIdStrings.containsKey(type) || img == null) {
			return null;
		}
		
		RecognitionSession session = null;
		RecognitionResult recognitionResult = null;
		
		try {
			// The previous type's wildcard mask is removed before the new one is added, so only
			// one prefix is enabled at a time; switching to SID_RUS_DRVLIC swaps
			// rus.passport.national* for rus.drvlic*.
			if (type != previousType) {
				if (previousType != null) {
					sessionSettings.RemoveEnabledDocumentTypes(
							smartIdStrings.get(previousType) + "*");
				}
				sessionSettings.AddEnabledDocumentTypes(
						smartIdStrings.get(type) + "*");
				previousType = type;
			}

			session = engine.SpawnSession(sessionSettings);

			// Any Image is first drawn onto an ARGB BufferedImage so ImageIO can encode it as PNG;
			// the PNG bytes are what the session processes.
			BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		    Graphics2D bGr = bimage.createGraphics();
		    bGr.drawImage(img, 0, 0, null);
		    bGr.dispose();
		    

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    try {
				ImageIO.write(bimage, "PNG", baos );
			} catch (IOException ex) {
				Common.logException(ex);
				return null;
			}
			
			recognitionResult = session.ProcessImageData(baos.toByteArray());
			
			Map<DocumentSmartId.TextFieldType, String> recognizedFields = new HashMap<>();
			
			Map<DocumentSmartId.GraphicFieldType, java.awt.Rectangle> recognizedGraphicFields = new HashMap<>();
			
			StringVector string_field_names = recognitionResult.GetStringFieldNames();
			for (int i = 0 ; i < string_field_names.size() ; i++) {
				StringField field = recognitionResult.GetStringField(string_field_names.get(i));

				// Fields whose Smart ID name has no TextFieldType are skipped.
				final DocumentSmartId.TextFieldType ft = DocumentSmartId.TextFieldType.fromSmartIdString(field.GetName());
				if (ft != null) {
					recognizedFields.put(ft,  field.GetUtf8Value());
				}
			}
			
			SegmentationResultVector segmentation_results = recognitionResult.GetSegmentationResults();
			for (int i = 0 ; i < segmentation_results.size() ; i++) {
				StringVector raw_field_names = segmentation_results.get(i).GetRawFieldsNames();
				for (int j = 0 ; j < raw_field_names.size() ; j++) {
					// Raw field names are matched case-insensitively by substring. A name
					// containing photo becomes PHOTO, otherwise one containing signature becomes
					// SIGNATURE, and a later match replaces an earlier box of the same kind.
					String rawFieldName = raw_field_names.get(j).toLowerCase();
					
					Quadrangle rawFieldData = segmentation_results.get(i).GetRawFieldQuadrangle(raw_field_names.get(j));
					
					biz.smartengines.smartid.swig.Rectangle smartIdRectangle = rawFieldData.GetBoundingRectangle();

					if (rawFieldName.contains("photo")) {
						recognizedGraphicFields.put(DocumentSmartId.GraphicFieldType.PHOTO, new java.awt.Rectangle(
								smartIdRectangle.getX(), smartIdRectangle.getY(),
								smartIdRectangle.getWidth(), smartIdRectangle.getHeight()));							
					}
					else if (rawFieldName.contains("signature")) {
						recognizedGraphicFields.put(DocumentSmartId.GraphicFieldType.SIGNATURE, new java.awt.Rectangle(
								smartIdRectangle.getX(), smartIdRectangle.getY(),
								smartIdRectangle.getWidth(), smartIdRectangle.getHeight()));
					}
				}							
			}
			
			DocumentSmartId result = new DocumentSmartId();
			result.setFields(recognizedFields);
			result.setGraphicFields(recognizedGraphicFields);
			
			recognitionResult.delete();
			session.delete();
			
			return result;			
		} catch (RuntimeException e) {
			Common.logException(e);
		} finally {
			if (recognitionResult != null) {
				recognitionResult.delete();
			}
			if (session != null) {
				session.delete();
			}
		}
		
		return null;
	}
}
