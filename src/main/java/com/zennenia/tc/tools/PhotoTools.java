/*
 * Encodes an image as a full-size JPEG and a preview JPEG whose longer side is at most
 * MAX_PREVIEW_DIMENSION. For the GUEST target it inserts both into GUESTPHOTO under one generated
 * timestamp, then stores the same bytes in the local Cache. Any encoding or database error is
 * logged, reported to the user and ends the call, so the cache is touched only after the insert
 * succeeds. checkFaceDataOnServer separately sends an async request when the server is connected.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.cache.Cache;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class PhotoTools {
	/**
	 * Longest side, in pixels, allowed for a preview. Images at or under this size reuse the full
	 * JPEG as their preview.
	 */
	static final int MAX_PREVIEW_DIMENSION = 128;

	public enum PhotoTarget {PERSONAL, GUEST}

	public static void storePhoto(PhotoTarget target, int id, Image image, int cardId) {
		// An Image reports width and height as -1 while its size is not yet known, so such images
		// are skipped along with empty ones.
		if (target == null || image == null) return;
		int imageWidth = image.getWidth(null);
		int imageHeight = image.getHeight(null);
		if (imageWidth < 1 || imageHeight < 1) return;
		// Redrawing into a 3-byte BGR image, which has no alpha channel, gives the JPEG writer
		// plain colour pixels.
		BufferedImage bufferedImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_3BYTE_BGR);
		bufferedImage.getGraphics().drawImage(image, 0, 0, null);
		byte[] jpegData = null;
		try {
			// Any failure here, including no JPEG writer being found, is reported and nothing is
			// stored.
			ImageWriter writer = ImageIO.getImageWritersBySuffix("jpg").next();
			var baos = new ByteArrayOutputStream(1024*512);
			var mcios = new MemoryCacheImageOutputStream(baos);
			writer.setOutput(mcios);
			writer.write(bufferedImage);
			// Closing the cache stream flushes its buffered bytes into baos, so it must come
			// before toByteArray.
			mcios.close();
			jpegData = (baos.toByteArray());
		} catch (Exception xE) {
			Common.logException(xE);
			Common.error(MainWindow.get(), Common.getStr("Common.fatalErrorMessage"));
			return;
		}
		BufferedImage previewImage = bufferedImage;
		byte[] previewJpegData = jpegData;
		int previewWidth = imageWidth;
		int previewHeight = imageHeight;
		int maxImageDimension = Math.max(imageWidth, imageHeight);
		if (maxImageDimension > MAX_PREVIEW_DIMENSION) {
			//if the image is TOO bigger...
			previewImage = null;
			previewJpegData = null;
			previewWidth = 0;
			previewHeight = 0;
			// The scale keeps the aspect ratio. For example, 640x480 gives 128/640 = 0.2 and a
			// 128x96 preview; the int casts truncate.
			double scale = (double) MAX_PREVIEW_DIMENSION / maxImageDimension; //0.xx percent value
			previewWidth = (int) (scale * imageWidth);
			previewHeight = (int) (scale * imageHeight);
			previewImage = new BufferedImage(previewWidth, previewHeight, BufferedImage.TYPE_3BYTE_BGR);
			previewImage.getGraphics().drawImage(image, 0, 0, previewWidth, previewHeight, null);
			try {
				ImageWriter writer = ImageIO.getImageWritersBySuffix("jpg").next();
				var baos = new ByteArrayOutputStream(1024*512);
				var mcios = new MemoryCacheImageOutputStream(baos);
				writer.setOutput(mcios);
				writer.write(previewImage);
				mcios.close();
				previewJpegData = (baos.toByteArray());
			} catch (Exception xE) {
				Common.logException(xE);
				Common.error(MainWindow.get(),Common.getStr("Common.fatalErrorMessage"));
				return;
			}
		}
		// One timestamp is shared by the database row and both cache entries.
		int ts= Cache.genTs();
		SqlConnection xSqlConnection = null;
		try {
			xSqlConnection = SqlPool.alloc();
			if (target == PhotoTarget.PERSONAL) {


			} else if (target == PhotoTarget.GUEST) {

				// id and ts are ints formatted into the SQL text. The two JPEG byte arrays bind to
				// the placeholders in preview-then-full order.
				String query = String.format(
						"INSERT INTO GUESTPHOTO (ID,TS,PREVIEW_RASTER,HIRES_RASTER) VALUES (%d,%d,?,?)",
						id,ts);
				xSqlConnection.update(query, previewJpegData, jpegData);
			}
		} catch (Exception xE) {
			Common.logException(xE);
			Common.error(MainWindow.get(),Common.getStr("Common.errorAccessingDb"));
			return;
		} finally {
			// Runs on both success and failure, so the pooled connection is returned either way.
			SqlPool.release(xSqlConnection);
		}
		if (target == PhotoTarget.PERSONAL) {


		} else if (target == PhotoTarget.GUEST) {
			// Reached only after the insert succeeded, since every failure above returns early.
			Cache.get().store(Cache.DataType.GUESTPHOTO_TH, id, ts, previewJpegData);
			Cache.get().store(Cache.DataType.GUESTPHOTO_HR, id, ts, jpegData);
		}
	}

	public static void checkFaceDataOnServer() {
		// Does nothing when the server is not connected; this call sends nothing in that case.
		if (!Server.get().isConnected()) return;
		try {
			var mData = new Message();

			// request to reindex face data on the server
			mData.putAsyncHeader(ServerProtocol.GATE_ASYNC_CHECK_FACE_PHOTO);
			Server.get().sendAsync(mData);


		} catch (Exception xE) {
			// Any failure while building or sending the message is passed as text to
			// Common.fatalErrorNoOwner.
			Common.fatalErrorNoOwner(xE.toString());
		}
	}

}
