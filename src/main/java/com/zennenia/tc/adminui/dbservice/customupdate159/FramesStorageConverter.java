/*
 * Moves the frames in the FRAMES table into per-camera, per-day file pairs on disk, then drops
 * FRAMES. Frames are read camera by camera, in timestamp order and in batches. Each raster is
 * appended to a .dat file, and a 16-byte record of its time of day, offset and size goes to the
 * matching .idx file. The open file pair lives in local state across frames and cameras and is
 * switched when a frame yields different file names. Progress runs from progressMin to
 * progressMax, counting each frame once when read and once when written.
 */
package com.zennenia.tc.adminui.dbservice.customupdate159;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlConnectionFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class FramesStorageConverter {
	/**
	 * One FRAMES row held in memory between the batch query and the writes: its TIMESTAMP and its
	 * RASTER bytes.
	 */
	private static class EventVideoFrame {
		private long timestamp;
		private byte image[];

		public EventVideoFrame( ResultSet data )
				throws SQLException {
			this.timestamp = data.getLong("TIMESTAMP");
			this.image = data.getBytes("RASTER");
		}

		public long getTimestamp() {
			return timestamp;
		}

		public byte[] getImage() {
			return image;
		}

		public int getSize() {
			return image.length;
		}
	}

	/**
	 * Entry point for the dialog path. It logs through owner directly and runs the conversion;
	 * exceptions propagate to the caller.
	 */
	public static void execute( SqlConnection connection, ProgressDialog owner, double progressMin, double progressMax ) throws Exception {
		owner.addLogLine(Common.getStr("AdminUI.Updatedb.Log.EventVideoFrameStorage.Execute"));
		new FramesStorageConverter(connection, owner, progressMin, progressMax).executeImpl();
	}

	private SqlConnection connection;
	private ProgressDialog owner;
	private double progressMin;
	private double progressMax;

	private FramesStorageConverter( SqlConnection connection, ProgressDialog owner, double progressMin, double progressMax ) {
		this.connection = connection;
		this.owner = owner;
		this.progressMin = progressMin;
		this.progressMax = progressMax;
	}	

	/**
	 * For subclasses that take the log and progress (0 to 100) through onLog and onProgress.
	 */
	protected FramesStorageConverter( SqlConnection connection ) {
		this(connection, null, 0, 100);
	}

	/**
	 * Instance entry point. It routes the start message through onLog so that overrides receive
	 * it.
	 */
	public void execute() throws Exception {
		onLog(Common.getStr("AdminUI.Updatedb.Log.EventVideoFrameStorage.Execute"));
		executeImpl();
	}

	public void onLog( String msg ) {
		owner.addLogLine(msg);
	}

	public void onProgress( double progress ) {
		owner.setProgressValue(progress);
	}

	private void executeImpl() throws Exception {
		String imageFileName = null;
		String descriptorFileName = null;
		FileOutputStream imageStream = null;
		FileOutputStream descriptorStream = null;
		FileChannel imageChannel = null;
		FileChannel descriptorChannel = null;
		boolean storageOpen = false;
		// Formats the day part of each file name as year-month-day.
		SimpleDateFormat fileNameFormatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			String pathToStorage = Globals.get().getString("FG_DATA_PATH");
			// An empty FG_DATA_PATH falls back to server/framesdata under the root path.
			if ( pathToStorage.isEmpty() ) pathToStorage = Common.getRootPath() + File.separator + "server" + File.separator + "framesdata";
			File storage = new File(pathToStorage);
			// An existing storage directory is removed first, so the conversion starts without old
			// files and mkdirs below can create each camera directory.
			if ( storage.isDirectory() && storage.exists() && !delete(storage) ) throw new Exception(Common.getStr("AdminUI.Updatedb.Log.EventVideoFrameStorage.Execute.ErrorDeletingStorage", pathToStorage));
			// -1 marks that the count query returned no row. A count of 0 ends the run with full
			// progress, without writing files or dropping FRAMES.
			long totalFrameCount = -1;
			ResultSet result = connection.query("SELECT COUNT(ID) AS TOTAL FROM FRAMES");
			if ( result.next() ) totalFrameCount = result.getLong("TOTAL");
			if ( totalFrameCount == 0 ) {
				onProgress(progressMax);
				return;
			}
			if ( totalFrameCount < 0 ) throw new Exception(Common.getStr("AdminUI.Updatedb.Log.EventVideoFrameStorage.Execute.ErrorCountingFrames", pathToStorage));
			long processedFrameCount = 0;
			// Camera IDs are collected into a list before the loop because result is reused for
			// the batch queries.
			result = connection.query("SELECT CAMERAID FROM FRAMES GROUP BY CAMERAID");
			List<Integer> cameraIds = new ArrayList<Integer>();
			while ( result.next() ) cameraIds.add(result.getInt("CAMERAID"));
			for ( Integer cameraId : cameraIds ) {
				String pathToCameraStorage = pathToStorage + File.separator + "Camera_" + cameraId;
				File cameraStorage = new File(pathToCameraStorage);
				// mkdirs returns false when the directory already exists, so this step relies on
				// the storage having been deleted above.
				if ( !cameraStorage.mkdirs() ) throw new Exception(Common.getStr("AdminUI.Updatedb.Log.EventVideoFrameStorage.Execute.ErrorCreatingDirectory", pathToCameraStorage));
				// Paging key: each batch asks only for timestamps above the last one read,
				// starting from 0.
				long currentTimestamp = 0;
				while ( true ) {
					List<EventVideoFrame> frames = new ArrayList<EventVideoFrame>();
					int totalSize = 0;
					StringBuffer query = new StringBuffer();
					query.append("SELECT");
					// The row limit of 100 is written as TOP(100) for MSSQL or LIMIT 100 for
					// MySQL. Other DBMS types run without a limit, and only the size cap below
					// bounds the batch.
					if ( SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_MSSQL ) query.append(" TOP(100)");
					query.append(" TIMESTAMP, RASTER FROM FRAMES WHERE CAMERAID = " + cameraId + " AND TIMESTAMP > " + currentTimestamp + " ORDER BY TIMESTAMP");
					if ( SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.INTERNAL_MYSQL || SqlConnectionFactory.getDbmsType() == SqlConnection.DbmsType.EXTERNAL_MYSQL ) query.append(" LIMIT 100");
					result = connection.query(query.toString());
					while ( result.next() ) {
						EventVideoFrame frame = new EventVideoFrame(result);
						frames.add(frame);
						currentTimestamp = frame.getTimestamp();
						// Reading counts as the first half of the work. For example, with a range
						// of 0..100 and 50 frames in total, reading the first frame gives 0 + 100
						// * 1/100 = 1.
						onProgress(progressMin + (progressMax - progressMin) * ((double) ++processedFrameCount / (2 * totalFrameCount)));
						totalSize += frame.getSize();
						// Stops the batch once the rasters held reach 128 MiB (134217728 bytes).
						// The next query fetches the rest, starting after currentTimestamp.
						if ( totalSize >= 128 * 1024 * 1024 ) break;
					}
					// An empty batch means this camera is done.
					if ( frames.isEmpty() ) break;
					for ( EventVideoFrame frame : frames ) {
						Calendar frameDate = new GregorianCalendar();
						// The stored timestamp is shifted by the default time zone's offset at the
						// current instant before it picks the year directory and day file. For an
						// offset of +3 hours, 10800000 ms are subtracted.
						frameDate.setTimeInMillis(frame.getTimestamp() - frameDate.getTimeZone().getOffset(frameDate.getTimeInMillis()));
						if ( storageOpen ) {
							String frameImageFileName = pathToCameraStorage + File.separator + frameDate.get(Calendar.YEAR) + File.separator + fileNameFormatter.format(frameDate.getTime()) + ".dat";
							String frameDescriptorFileName = pathToCameraStorage + File.separator + frameDate.get(Calendar.YEAR) + File.separator + fileNameFormatter.format(frameDate.getTime()) + ".idx";
							// File names include the camera path and the day, so a new day or a
							// new camera closes the current pair. storageOpen turns false only
							// after both files close, which makes the block below open the new
							// pair.
							if ( !imageFileName.equals(frameImageFileName) || !descriptorFileName.equals(frameDescriptorFileName) ) {
								try {
									imageChannel.close();
									imageStream.close();
								} catch (IOException ex) {
									throw new Exception(Common.getStr("AdminUI.Updatedb.Log.EventVideoFrameStorage.Execute.ErrorClosingFile", imageFileName) + "\n" + ex.getMessage());
								}
								try {
									descriptorChannel.close();
									descriptorStream.close();
									storageOpen = false;
								} catch (IOException ex) {
									throw new Exception(Common.getStr("AdminUI.Updatedb.Log.EventVideoFrameStorage.Execute.ErrorClosingFile", descriptorFileName) + "\n" + ex.getMessage());
								}
							}
						}
						if ( !storageOpen ) {
							String pathToCameraYearStorage = pathToCameraStorage + File.separator + frameDate.get(Calendar.YEAR);
							File cameraYearStorage = new File(pathToCameraYearStorage);
							// The year directory may already exist from an earlier day of the same
							// year, so only a failed attempt to create a missing one is an error.
							if ( !cameraYearStorage.exists() && !cameraYearStorage.mkdirs() ) throw new Exception(Common.getStr("AdminUI.Updatedb.Log.EventVideoFrameStorage.Execute.ErrorCreatingDirectory", pathToCameraYearStorage));
							imageFileName = pathToCameraYearStorage + File.separator + fileNameFormatter.format(frameDate.getTime()) + ".dat";
							try {
								// Files are opened in append mode, so position() starts at the
								// current end of the file and new data follows existing data.
								imageStream = new FileOutputStream(imageFileName, true);
							} catch (FileNotFoundException ex) {
								throw new Exception(Common.getStr("AdminUI.Updatedb.Log.EventVideoFrameStorage.Execute.ErrorOpeningFile", imageFileName) + "\n" + ex.getMessage());
							}
							imageChannel = imageStream.getChannel();
							descriptorFileName = pathToCameraYearStorage + File.separator + fileNameFormatter.format(frameDate.getTime()) + ".idx";
							try {
								descriptorStream = new FileOutputStream(descriptorFileName, true);
							} catch (FileNotFoundException ex) {
								throw new Exception(Common.getStr("AdminUI.Updatedb.Log.EventVideoFrameStorage.Execute.ErrorOpeningFile", descriptorFileName) + "\n" + ex.getMessage());
							}
							descriptorChannel = descriptorStream.getChannel();
							storageOpen = true;
						}
						long imageChannelPositionBefore = 0;
						long imageChannelPositionAfter = 0;
						try {
							ByteBuffer image = ByteBuffer.wrap(frame.getImage());
							// The position before the write is the frame's byte offset in the .dat
							// file, and it is stored in the frame's descriptor.
							imageChannelPositionBefore = imageChannel.position();
							// write may take only part of the buffer, so it is repeated until
							// every byte is out. force(false) pushes the file content to the
							// device after each write.
							while ( image.hasRemaining() ) {
								imageChannel.write(image);
								imageChannel.force(false);
							}
							imageChannelPositionAfter = imageChannel.position();
						} catch (IOException ex) {
							throw new Exception(Common.getStr("AdminUI.Updatedb.Log.EventVideoFrameStorage.Execute.ErrorWritingImage", imageFileName) + "\n" + ex.getMessage());
						}
						// If the bytes advanced differ from the raster length, this is treated as
						// a write error.
						if ( imageChannelPositionAfter - imageChannelPositionBefore != frame.getSize() ) throw new Exception(Common.getStr("AdminUI.Updatedb.Log.EventVideoFrameStorage.Execute.ErrorWritingImage", imageFileName));
						Calendar truncatedFrameDate = new GregorianCalendar();
						truncatedFrameDate.setTime(Common.truncDate(frameDate.getTime()));
						// Offset of the frame within its period in milliseconds, measured from the
						// value Common.truncDate returns for frameDate and cast to int.
						int millisecondsFromStartOfDay = (int) (frameDate.getTimeInMillis() - truncatedFrameDate.getTimeInMillis());
						long descriptorChannelPositionBefore = 0;
						long descriptorChannelPositionAfter = 0;
						try {
							// Запись дескриптора (16 байт): миллисекунды от начала суток, смещение кадра в файле данных, размер кадра
							ByteBuffer descriptor = ByteBuffer.allocate(16);
							descriptor.putInt(millisecondsFromStartOfDay);
							descriptor.putLong(imageChannelPositionBefore);
							descriptor.putInt(frame.getSize());
							// flip sets the limit to the 16 bytes put (4 + 8 + 4) and the position
							// to 0, so the write sends exactly those bytes.
							descriptor.flip();
							descriptorChannelPositionBefore = descriptorChannel.position();
							// If the .idx length is not a multiple of 16, the channel moves back
							// to the start of the partial record, for example from 40 to 32, so
							// records stay on 16-byte boundaries.
							if ( descriptorChannelPositionBefore % 16 != 0 ) descriptorChannel.position(descriptorChannelPositionBefore - descriptorChannelPositionBefore % 16);
							while ( descriptor.hasRemaining() ) {
								descriptorChannel.write(descriptor);
								descriptorChannel.force(false);
							}
							descriptorChannelPositionAfter = descriptorChannel.position();
						} catch (IOException ex) {
							throw new Exception(Common.getStr("AdminUI.Updatedb.Log.EventVideoFrameStorage.Execute.ErrorWritingDescriptor", descriptorFileName) + "\n" + ex.getMessage());
						}
						if ( descriptorChannelPositionAfter - descriptorChannelPositionBefore != 16 ) throw new Exception(Common.getStr("AdminUI.Updatedb.Log.EventVideoFrameStorage.Execute.ErrorWritingDescriptor", descriptorFileName));
						// Writing is the second half of the work. The shared counter rises again
						// for each stored frame, so it reaches 2 * totalFrameCount, and thus
						// progressMax, after the last frame.
						onProgress(progressMin + (progressMax - progressMin) * ((double) ++processedFrameCount / (2 * totalFrameCount)));
					}
				}
			}
			onProgress(progressMax);
			// FRAMES is dropped only after every camera has been written without an exception.
			connection.update("DROP TABLE FRAMES");
		} catch (SQLException ex) {
			// SQL errors are replaced by a generic localized message. File errors arrive already
			// wrapped in Exception and pass through unchanged.
			throw new Exception(Common.getStr("AdminUI.Updatedb.Log.EventVideoFrameStorage.Execute.ErrorAccessingDb"));
		} finally {
			// The last file pair is still open at the end of a run or after a failure. Close
			// errors here are logged rather than thrown, so they do not replace the earlier
			// outcome.
			if ( storageOpen ) {
				try {
					imageChannel.close();
					imageStream.close();
					descriptorChannel.close();
					descriptorStream.close();
				} catch (IOException ex) {
					Common.logException(ex);
				}
			}
		}
	}

	/**
	 * Deletes a file or a directory tree, children first. It returns false as soon as a child
	 * cannot be deleted, and a file that does not exist counts as deleted.
	 */
	private boolean delete( File file ) {
		if ( !file.exists() ) return true;
		if ( file.isDirectory() ) {
			File[] children = file.listFiles();
			for ( File child : children ) {
				if ( !delete(child) ) return false;
			}
		}
		if ( file.isDirectory() ) {
			file.delete();
			return true;
		}
		return file.delete();
	}
}
