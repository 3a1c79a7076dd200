/*
 * Caches AWT images by native image handle and converts each handle only once: ScImage exports it
 * to a temporary JPEG, and ImageIcon reads that file back. setScInstance must be called before the
 * first lookup of a handle that is not cached yet, or loading throws ScError.
 */
package com.zennenia.tc.platform.scapi;

import java.awt.Image;
import java.io.File;
import java.util.HashMap;

import javax.swing.ImageIcon;

public class ImageCache {

	private ScInstance scInstance = null;
	private HashMap<Long, Image>data = new HashMap<Long, Image>();
	
	public void setScInstance(ScInstance scInstance) {
		this.scInstance = scInstance;
	}
	
	public Image getImage(long imageHandle) throws ScError {
		// A handle whose load threw is never stored, so the next call tries it again; stored
		// entries stay until clear() is called.
		Image r = data.get(imageHandle);
		if (r == null) {
			r = loadImage(imageHandle);
			data.put(imageHandle, r);
		}
		return r;
	}

	private Image loadImage(long imageHandle) throws ScError {
		if (scInstance == null) {
    		throw new ScError(ScCommon.MSG_INSTANCE_HANDLE_IS_NULL);
		}
		ScImage scImage = new ScImage(scInstance, imageHandle);
        File tempFile;
        try {
            tempFile = File.createTempFile("tc-", ".jpg");
            tempFile.deleteOnExit();
        }
        catch (Exception e) {
            throw new ScError(ScCommon.MSG_FAILED_TO_CREATE_TMP_FILE);
        }
        String imagePath = tempFile.getPath();
        scImage.exportJpeg(imagePath, 0);
        ImageIcon imageIcon;
        try {
            imageIcon = new ImageIcon(tempFile.toURI().toURL());
        }
        catch (Exception e) {
            throw new ScError(ScCommon.MSG_FAILED_TO_LOAD_TMP_JPEG);
        }
        // The temporary file is deleted once ImageIcon has read it; deleteOnExit covers the paths
        // that throw before this line.
        tempFile.delete();
		return imageIcon.getImage();
	}

	public void clear() {
		data.clear();
	}
}
