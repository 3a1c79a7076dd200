/*
 * Loads the face images in the directory named by the MISC_FACEDEMO_LIBDIR setting into a map
 * keyed by bare file name, skipping subdirectories and dot-files. Loading runs once, in the
 * constructor. Each image is shrunk to fit MAX_WIDTH by MAX_HEIGHT with its aspect ratio kept.
 */
package com.zennenia.tc.misc.faces;

import com.zennenia.tc.Common;
import com.zennenia.tc.db.Globals;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;

import javax.imageio.ImageIO;

public class MiscFaceLib {
	private static int MAX_WIDTH=150;
	private static int MAX_HEIGHT=100;
	
	public MiscFaceLib() {
		load();
	}
	
	private void load() {
		fnToImage.clear();
		String dir=Globals.get().getString("MISC_FACEDEMO_LIBDIR");
		// An empty setting leaves the map empty, so getByFn returns null for any name.
		if(dir.length()<1) return;
		try {
			File[] fa=new File(dir).listFiles();
			for(File f: fa) {
				if(f.isDirectory()) continue;
				if(f.getName().startsWith(".")) continue;
				Image image=load(f);
				if(image!=null)
					fnToImage.put(f.getName(), image);
			}
		} catch (Exception e) {
			Common.logException(e);
			e.printStackTrace();
		}
	}
	
	private Image load(File file) {
		try {
			BufferedImage image=ImageIO.read(file);
			
			double srcWidth=image.getWidth();
			double srcHeight=image.getHeight();
			double srcWidthFactor=srcWidth/MAX_WIDTH;
			double srcHeightFactor=srcHeight/MAX_HEIGHT;
			// Images already within both limits are returned as they are and are never enlarged.
			if((srcWidthFactor<=1) && (srcHeightFactor<=1)) return image;
			// The larger factor brings the tighter side exactly to its limit: 300x100 gives
			// factors 2 and 1, so 150x50; adding 0.5 rounds to the nearest pixel.
			double factor=Math.max(srcWidthFactor, srcHeightFactor);
			double dstWidth=srcWidth/factor;
			double dstHeight=srcHeight/factor;
			return image.getScaledInstance((int)(dstWidth+0.5), (int)(dstHeight+0.5), Image.SCALE_DEFAULT);
		} catch (Exception e) {
			Common.logException(e);
			e.printStackTrace();
			// Any failure is logged and gives null, so load() leaves that file out of the map.
			return null;
		}
	}
	
	public Image getByFn(String fn) {
		return fnToImage.get(fn);
	}
	
	private HashMap<String, Image> fnToImage=new HashMap<>();
}
