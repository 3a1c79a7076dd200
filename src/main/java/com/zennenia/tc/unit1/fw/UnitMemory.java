/*
 * Keeps a host-side copy of a device's memory as one or more address regions, each a byte array
 * filled with 0xaa until data arrives, and moves that copy to or from the device through Server
 * requests, or to or from a binary dump file. readFromDevice and writeToDevice register this
 * object as an async listener, send the first request while holding the object's monitor, and then
 * block in wait() until readComplete or writeComplete calls notify. Replies, timeouts and async
 * messages are re-posted to the Swing event thread. There the read or write handlers move region
 * by region (writes go in blocks of at most 4 MiB) and update an optional progress dialog. Read
 * and write share the exclusive flag and the progress fields, and a callback goes to the read path
 * whenever readInProgress is set. Typed accessors read and write big-endian values at absolute
 * addresses through getRegionForAddr.
 */
package com.zennenia.tc.unit1.fw;

import com.zennenia.tc.Common;
import com.zennenia.tc.Configuration;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerReplyListener;
import com.zennenia.tc.server.ServerProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * In-RAM unit's FRAM/Flash memory snapshot
 */
public class UnitMemory implements ServerReplyListener, ServerAsyncListener {
	
	public static final int[] CONFPARAMDEFAULTSU =
		{ 0,0,200,300,60000,    5000,0,500,500,2000,
		  3000,60000,20000,1000,1000,   10000,1000,5000,100,1,
		  5000,300,21,   2,200,10000,0,0,0,0,
		  0,30,1000,0,0,   4369,0,0,0,60000,
		  0,0,600,1000,1,   19274,124,3305,0,0,
		  0,0,10000,40000,95,   0,0,0,0,0,
		  0,0,0 };
    public static final int[] CONFPARAMDEFAULTS =
        { 65535,0, 200,300,60000, 5000,0,500,500,3000,
          1000,60000,20000,1000,1000,   10000,1000,5000,100,1,
          5000,300,21,   2,200,10000,0,0,0,0,
          0,30,1000,0,65535,   65535,0,0,0,60000,
          65535,65535,    600,1000,1,19274,124,3305,
          0,0,0,0,10000, 40000,95 };
    
    /**
     * Written as the first 8 bytes of every dump by saveBin; loadBin rejects a file whose first 8
     * bytes differ from it.
     */
    public static final String BIN_FILE_SIGN = "UNITDUMP";

    /**
     * 4*1024*1024 = 4194304 bytes. writeToDeviceNextRegion cuts each region into blocks of at most
     * this size, so a 6 MiB region is sent as a 4 MiB block followed by a 2 MiB block.
     */
    public static final int MAX_DATA_IN_SINGLE_WRITE = (4*1024*1024);
    
    //Extended memory access result codes:
    public static final int EXTMEM_OK = 0;
	public static final int EXTMEM_EXTMEM_BUSY = 1;
	public static final int EXTMEM_BAD_REGION_LEN = 2;
	public static final int EXTMEM_CROSS_SEC_REGION = 3;
	public static final int EXTMEM_NO_PHYS_ADDR = 4;
	public static final int EXTMEM_NO_HW_SUPPORT = 5;
	public static final int EXTMEM_SPIM_BUSY = 6;
	public static final int EXTMEM_FLASH_BUSY = 7;
	public static final int EXTMEM_NO_SW_SUPPORT = 8;
	public static final int EXTMEM_WRLOCKACTIVE = 9;
	public static final int EXTMEM_WRLOCKNOTACTIVE = 10;
	public static final int EXTMEM_NOTOWN = 11;
	public static final int EXTMEM_BADVOLTAGE = 12;
	public static final int EXTMEM_TIMED_OUT = 0x80;
	public static final int EXTMEM_REJECTED_BY_SERVER = 0x100;
	public static final int EXTMEM_OBJLIMIT_EXCEEDED = 0x101;
    /**
     * This class itself returns this code when the server is not connected, when a reply times
     * out, and when a read data chunk does not match the current request.
     */
    public static final int EXTMEM_TRANSACTION_ERROR = 0x200;

    /**
     * 1-byte: UnitMemory contents type ID.
     */
    public static final int EXTMEM_ADDR_CONTENTTYPEID = 0;
    /**
     * 1-byte: validity sign
     */
    public static final int EXTMEM_ADDR_OMVALIDSIGN = 4; 
    /**
     * 1-byte: configuration data validity sign
     */
    public static final int EXTMEM_ADDR_CONFVALIDSIGN = 5;
    /**
     * 1-byte: parameter data validity sign
     */
    public static final int EXTMEM_ADDR_PRMDATAVALIDSIGN = 6;
    /**
     * unit data: Configuration data (128 bytes) 
     */
    public static final int EXTMEM_ADDR_CONFDATA = 28;
    /**
     * unit data: parameter data (128 bytes) 
     */
    public static final int EXTMEM_ADDR_PARAMDATA = (EXTMEM_ADDR_CONFDATA+128);
    /**
     * List of available files
     */
    public static final int EXTMEM_ADDR_FILEDIR = EXTMEM_ADDR_PARAMDATA+128;
    /**
     * fw data: log buffer read position
     */
    public static final int EXTMEM_ADDR_LOGBUFFREADPOS = 988;
    /**
     * fw data: log buffer write position
     */
    public static final int EXTMEM_ADDR_LOGBUFFWRITEPOS = EXTMEM_ADDR_LOGBUFFREADPOS+2;
    /**
     * fw data: log buffer length
     */
    public static final int EXTMEM_ADDR_LOGBUFFLENGTH = EXTMEM_ADDR_LOGBUFFWRITEPOS+2;
    
    
    /**
     * Byte values for the content type and validity sign bytes. FORMAT1 and both VALID signs share
     * the value 108, so comparing against any of them tests the same number.
     */
    public static final int EXTMEM_CTID_FORMAT1 = 108;
    public static final int EXTMEM_CTID_P_WRITEIT = 0xa0;
    public static final int EXTMEM_CTID_P_WRITING = 0xa1;
    public static final int EXTMEM_CTID_P_WRITINGFLASH = 0xa2;
    public static final int EXTMEM_CTID_P_FAILED_NOTMCU = 0xa3;
    public static final int EXTMEM_CTID_P_FAILED_NOKEY = 0xa4;
    public static final int EXTMEM_CTID_P_FAILED_BADBRANCH = 0xa5;
    public static final int EXTMEM_CTID_P_FAILED_BADLEN = 0xa6;
    public static final int EXTMEM_CTID_P_SUCC = 0xaf;

    public static final int EXTMEM_CTID_P_WRITEIT_VAS = 0xb0;
    public static final int EXTMEM_CVS_VALID = 108;
    public static final int EXTMEM_PVS_VALID = 108;
	
	/**
	 * Up to 8 file descriptors of 24 bytes each are kept in the file directory starting at
	 * EXTMEM_ADDR_FILEDIR (284).
	 */
	public static final int EXTMEM_MAX_FILES = 8;
	/**
	 * 8 descriptors of 24 bytes take 192 bytes, so the directory covers addresses 284 to 475.
	 */
	public static final int EXTMEM_FILEDESC_LEN = 24;
    /**
     * Non-static inner class, so it can only be created inside a UnitMemory instance, as Region
     * and the accessors do.
     */
    public class UnitMemoryException extends Exception
	{
		public 
		UnitMemoryException (String s) {
			super(s);
		}
	}
	/**
	 * One contiguous address range [addr, addr+len) backed by its own byte array; every accessor
	 * translates an absolute address to an array index by subtracting addr.
	 */
	public class Region {
		protected int addr;
		protected int len;		
		protected byte[] data;
		public int getAddr() { return addr; }
		public int getLen() { return len; }
		public Region(int iAddr, int iLen) throws UnitMemoryException {
			// Upper bound is 4*4*1024*1024 = 16777216 bytes; zero or negative lengths and negative
			// addresses are rejected.
			if(iAddr<0||iLen<=0||iLen>(4*4*1024*1024)) throw new UnitMemoryException("bad region addr and len");
			addr = iAddr;
			len = iLen;
			data = new byte[iLen];
			// Unread bytes keep the 0xaa pattern, so bytes that were never loaded can be told
			// apart in a dump.
			fill((byte)0xaa);
		}
		@Override public String toString() { return String.format("region(%08X,%08X)", addr, len); }
		public void fill(byte b) { for(int i = 0; i<len; i++) data[i] = b; }
		public boolean contains(int iAddr) { return iAddr>=addr && iAddr<addr+len; }
		
		public int getByte(int iAddr) throws UnitMemoryException { 
			if(!contains(iAddr)) throw new UnitMemoryException("no such address in the region");
			// Masked with 0xff, so a stored byte of 0xaa comes back as 170, not -86.
			return data[iAddr-addr]&0xff;		
		}
		public void setByte(int iAddr, int iValue) throws UnitMemoryException {
			if(!contains(iAddr)) throw new UnitMemoryException("no such address in the region");
			data[iAddr-addr] = (byte)iValue;		
		}
		public void setBytes(int iAddr, byte[] data) throws UnitMemoryException {
			// Both the first and the last target byte must lie inside this region; writing 4 bytes
			// at addr+len-2 fails the second check.
			if(!contains(iAddr) || !contains(iAddr+data.length-1)) throw new UnitMemoryException("no such address in the region");
			for(int i = 0; i<data.length; i++) this.data[iAddr-addr+i] = data[i];
		}
		/**
		 * Writes an 8-byte header of addr then len, each big-endian (the ByteBuffer default),
		 * followed by the raw bytes. loadBin on the outer class parses this same layout.
		 */
		public void saveBin(FileOutputStream xStream) throws IOException {
			ByteBuffer xByteBuffer = ByteBuffer.allocate(8);
			xByteBuffer.putInt(addr).putInt(len);
			xByteBuffer.rewind();
			xStream.write(xByteBuffer.array());
			xStream.write(data);
		}
		public void loadBin(FileInputStream xStream, int len) throws IOException, UnitMemoryException {
			// A single read call must deliver all len bytes into the start of the array; a shorter
			// count is treated as a bad file.
			int iRead = xStream.read(data, 0, len);
			if(iRead!=len) throw new UnitMemoryException("wrong file format");
		}
		/**
		 * True when the mate's first byte falls inside this region, when its last byte does, or
		 * when it starts before and ends after this region. Example: this (100,50) covers
		 * 100..149, and mate (140,20) starts at 140 inside it, so the result is true.
		 */
		public boolean intersects(Region xMate) {
			return xMate.getAddr()>=getAddr() && xMate.getAddr()<getAddr()+getLen() ||
				   xMate.getAddr()+xMate.getLen()-1>=getAddr() && xMate.getAddr()+xMate.getLen()-1<getAddr()+getLen() ||
				   xMate.getAddr()<getAddr() && xMate.getAddr()+xMate.getLen()-1>=getAddr()+getLen();
		} 
	}
	/**
	 * Order matters: reads and writes walk regions by index, and the lock bits depend on which
	 * region is first and which is last.
	 */
	Vector<Region> regions = new Vector<Region>();
	public
	UnitMemory(int iAddr, int iLen) {
            // Turns on the log calls in every read and write step.
            debugLog = Configuration.get().getValueBoolean("Debug_UnitMemory");
            try {
                regions.add(new Region(iAddr, iLen));
            } catch (UnitMemoryException xE) {
                Common.fatalErrorNoOwner(xE.toString());
            }
	}
	public
	UnitMemory(int iCapIndex) {
            debugLog = Configuration.get().getValueBoolean("Debug_UnitMemory");
            int iFRAMSize = getFramBytes(iCapIndex);
            if(iFRAMSize>0) {
                try {
                    regions.add(new Region(0, iFRAMSize));
                } catch(UnitMemoryException xE) {
                    Common.fatalErrorNoOwner(xE.toString());
                }
            }
            int iFLASHSize = getFlashBytes(iCapIndex);
            if(iFLASHSize>0) {
                try {
                    // Flash is mapped at 0x01000000, the same base isCompatibleWithCapIndex checks
                    // against.
                    regions.add(new Region(0x01000000, iFLASHSize));
                } catch(UnitMemoryException xE) {
                    Common.fatalErrorNoOwner(xE.toString());
                }
            }
	}
        /**
         * Bit 0 selects the larger FRAM sizes, refined by bits 1, 2 and 3. For example, 0x0F gives
         * 128 KiB, 0x07 gives 96 KiB, 0x03 gives 64 KiB and 0x01 gives 32 KiB. Otherwise bit 0x200
         * gives 668 bytes, 0x40 gives 2 KiB, 0x80 gives 8 KiB, and no match gives 0.
         */
        public static int getFramBytes(int iCapIndex) {
            int iFRAMSize;
            if((iCapIndex&1)!=0) {
                if((iCapIndex&2)!=0) {
                    if((iCapIndex&4)!=0)
                        iFRAMSize = (iCapIndex&8)!=0 ? 128*1024 : 96*1024;
                    else
                        iFRAMSize = 64*1024;
                } else
                    iFRAMSize = 32*1024;
            }
            else if ((iCapIndex&0x200)!=0)
                iFRAMSize = 668;
            else if((iCapIndex&0x40)!=0)
                iFRAMSize = 2*1024;
            else if((iCapIndex&0x80)!=0)
                iFRAMSize = 8*1024;
            else iFRAMSize = 0;
            return iFRAMSize;
        }
        /**
         * Bit 0x20 gives 256*16384 = 4194304 bytes, or 256*15360 = 3932160 when 0x200 is also set.
         * Otherwise 0x100 gives 524288 bytes, 0x1000 gives 15728640, and none of them gives 0.
         */
        public static int getFlashBytes(int iCapIndex) {
            int iFLASHSize;
            if((iCapIndex&0x20)!=0) {
                if((iCapIndex&0x200)!=0)
                    iFLASHSize = 256*15360;
                else
                    iFLASHSize = 256*16384;
            } else if((iCapIndex&0x100)!=0)
                iFLASHSize = 256*2048;
            else if((iCapIndex&0x1000)!=0)
                iFLASHSize = 256*61440;
            else iFLASHSize = 0;
            return iFLASHSize;
        }
	@Override
	public 
	String toString() {
		StringBuffer r = new StringBuffer();
		r.append("UnitMemory[ ");
		for(Region xRegion:regions) {
			r.append(xRegion.toString());
			r.append(" ");
		}
		r.append("]");
		return r.toString();
	}
	
	/**
	 * File layout: the 8-byte signature, a version byte of 1, three zero padding bytes, then each
	 * region's header and data in list order.
	 */
	public void saveBin(File xFile) throws IOException, UnitMemoryException {
		FileOutputStream xStream = new FileOutputStream(xFile);
		xStream.write(BIN_FILE_SIGN.getBytes());
		xStream.write(1); //version
		xStream.write(0); //padding
		xStream.write(0); //padding
		xStream.write(0); //padding
		for(Region xRegion:regions) {
			xRegion.saveBin(xStream);
		}
		xStream.close();
	}
	/**
	 * Regions from the file that match no available region are skipped
	 */
	public void loadBin(File xFile) throws IOException, UnitMemoryException {

            FileInputStream xStream = new FileInputStream(xFile);
            try {
            byte[] bSign = new byte[8];
            xStream.read(bSign);
            int iVer = xStream.read();
            xStream.read();xStream.read();xStream.read();
            // Both the signature and the version must match before any region is touched.
            if(!BIN_FILE_SIGN.equals(new String(bSign)) || iVer!=1)
                    throw new UnitMemoryException("wrong file format");

            //clear memory before loading dump (just to know that some regions are absent!)
            for(Region xRegion:regions) {
                    xRegion.fill((byte)0xaa);
            }

            // Each pass consumes one region record (an 8-byte header plus iLen data bytes) until
            // the stream reports nothing left.
            while(xStream.available()>0) {
                byte[] bRegionHeader = new byte[8];
                int iRead = xStream.read(bRegionHeader);
                if(iRead!=bRegionHeader.length) throw new UnitMemoryException("wrong file format");
                ByteBuffer xByteBuffer = ByteBuffer.wrap(bRegionHeader);
                int iAddr = xByteBuffer.getInt();
                int iLen = xByteBuffer.getInt();
                Region xRegion = null;
                // A file region is taken by a region with the same start address that is at least
                // as long. If several match, the last one in the list wins, and a shorter file
                // region fills only the front of it.
                for(Region xRegionCur:regions) if(xRegionCur.getAddr()==iAddr && xRegionCur.getLen()>=iLen) xRegion = xRegionCur;
                if(xRegion==null) {
                        // The data bytes of an unmatched record are skipped so the next header is
                        // read from the right offset.
                        xStream.skip(iLen);
                        System.out.println("DEBUG: .bin region discarded");
                        System.out.println("DEBUG: Discarded region details: iAddr="+iAddr+", iLen="+iLen);
                        for(Region xRegionCur:regions) System.out.println("DEBUG: Available region: addr="+xRegionCur.getAddr()+", len="+xRegionCur.getLen());
                        continue;
                }
                xRegion.loadBin(xStream, iLen);
            }
            } finally {
                xStream.close();
            }
	}

	/**
	 * Sum of all region lengths, used as the denominator for read progress.
	 */
	int readTotalLength;
	/**
	 * Shared by read and write; sent as 1 or 0 in every request.
	 */
	boolean exclusive;
	/**
	 * Progress dialog values run from progressMin at the start to progressMax once every region
	 * has been transferred.
	 */
	double progressMin;
	double progressMax;
	/**
	 * Index into regions of the region whose read request is outstanding.
	 */
	int readCurRegion;
        int readDevId;
	
	private boolean debugLog = false;	
	
	private void log(String s) {
		Common.log(s);
		System.out.println(s);
	}
	
	//---------- Read:
	
	boolean readInProgress = false;	
	/**
	 * Stays -1 until readComplete stores the final code.
	 */
	int readResult;
	/**
	 * Next address a read data chunk must start at; chunks have to arrive in order.
	 */
	int readCurAddr;
	public int readFromDevice(int iDevId, boolean bExclusive, ProgressDialog xProgressDialog, double dProgressMin, double dProgressMax) {

            if(debugLog) log("UnitMemory.readFromDevice. iDevId="+iDevId+",bExclusive="+bExclusive+",xProgressDialog="+xProgressDialog+",dProgressMin="+dProgressMin+",dProgressMax="+dProgressMax);

            // Returns at once without registering any listener.
            if(!Server.get().isConnected()) return UnitMemory.EXTMEM_TRANSACTION_ERROR;
             readTotalLength = 0;
            for(Region xRegion:regions) readTotalLength+=xRegion.getLen();
            // No regions means nothing to read, so the result is OK without any request.
            if(readTotalLength<=0) {
               return UnitMemory.EXTMEM_OK;
           }
           readDevId = iDevId;
           exclusive = bExclusive;
           readCurRegion = 0;
           readInProgress = true;
           progressDialog = xProgressDialog;
           progressMin = dProgressMin;
           progressMax = dProgressMax;
           readResult = -1;
           // Registered before the first request so that no data chunk can arrive unseen.
           Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_EXTMEMREADDATA, this);
           try {
              // Sending inside the monitor means readComplete's notify cannot run until wait()
              // releases the monitor, so an early completion is not lost.
              synchronized(this) {
                    readFromDeviceNextRegion();
                    wait();
             }
          } catch(Exception xE) {
              Common.fatalErrorNoOwner(xE.toString());
          }
          // Removed on every path, including after a fatal error, before the stored result is
          // returned.
          Server.get().delAsyncListener(ServerProtocol.GATE_ASYNC_EXTMEMREADDATA, this);
          return readResult;
	}
	/**
	 * Requests the whole current region in one message, with device, address, length, exclusive
	 * flag and lock mode. The data comes back in async chunks, and the reply ends the region.
	 */
	protected void readFromDeviceNextRegion() {
		if(debugLog) log("UnitMemory.readFromDeviceNextRegion");
		try {
	        int iLockMode = 0;
	        //lock on the first region, unlock on the last one
	        if(readCurRegion==0) iLockMode|=1;
	        // With a single region, both bits are set and the lock mode is 3.
	        if(readCurRegion==regions.size()-1) iLockMode|=2;
			Message xMessage = new Message();
			xMessage.putRequestHeader(ServerProtocol.GATE_EXTMEMREAD_REQUEST);
			xMessage.putInt(readDevId);
			xMessage.putInt(regions.get(readCurRegion).getAddr());
			xMessage.putInt(regions.get(readCurRegion).getLen());
			xMessage.putInt(exclusive?1:0);
			xMessage.putInt(iLockMode);
			readCurAddr = regions.get(readCurRegion).getAddr();
			// The timeout is extended by prolongSendRequest each time a data chunk or a write
			// progress report arrives.
			Server.get().sendRequest(xMessage, 10000, this);
		} catch(Exception xE) {
			Common.fatalErrorNoOwner(xE.toString());            
		}			
	}
	@Override
	public void onReplyReceived(final Message xMessage)
	{
		if(debugLog) log("UnitMemory.onReplyReceived");
        // Handlers run on the Swing event thread, one after another, so they never interleave and
        // can update the progress dialog directly.
        SwingUtilities.invokeLater( new Runnable() { public void run() {
            if(readInProgress) onReadReplyReceived(xMessage);
		    else if(writeInProgress) onWriteReplyReceived(xMessage);
		} });
	}
	@Override
	public void onReplyTimedout() {
		if(debugLog) log("UnitMemory.onReplyTimedout");
        SwingUtilities.invokeLater( new Runnable() { public void run() {            
		    if(readInProgress) onReadReplyTimedout();
		    else if(writeInProgress) onWriteReplyTimedout();
    	} });
	}
	@Override
	public void onAsyncReceived(final Message message) {
		if(debugLog) log("UnitMemory.onAsyncReceived");
        SwingUtilities.invokeLater( new Runnable() { public void run() {            
            if(readInProgress) onReadDataAsyncReceived(message);
		    else if(writeInProgress) onWriteProgressAsyncReceived(message);
        } } );
	}
	/**
	 * The reply closes the current region. A reply for another device, address or length is
	 * ignored, and the request stays outstanding until its own reply or a timeout.
	 */
	protected void onReadReplyReceived(Message xMessage)
	{
		try {
			int iDev = xMessage.extractInt();
			int iAddr = xMessage.extractInt();
			int iLen = xMessage.extractInt();
			int iResultCode = xMessage.extractInt();
			if(debugLog) log("UnitMemory.onReadReplyReceived. iDev="+iDev+",iAddr="+iAddr+",iLen="+iLen+",iResultCode="+iResultCode);
			if(readDevId!=iDev ||
				iAddr!=regions.get(readCurRegion).getAddr() || iLen!=regions.get(readCurRegion).getLen())
					return; //reply does not belong to the current read
			// Advanced before the check, so reaching regions.size() means every region has been
			// read.
			readCurRegion++;
			// An error code stops the sequence at once and is reported as the read result; after
			// the last region the code is OK.
			if(iResultCode!=UnitMemory.EXTMEM_OK || readCurRegion==regions.size())
				 readComplete(iResultCode);
			else readFromDeviceNextRegion();
		} catch(Exception xE) {
			Common.fatalErrorNoOwner(xE.toString());
		}
	}
	protected void onReadReplyTimedout() {
		if(debugLog) log("UnitMemory.onReadReplyTimedout()");
		readComplete(UnitMemory.EXTMEM_TRANSACTION_ERROR);
	}
	ProgressDialog progressDialog;
	
	/**
	 * Each chunk carries the request's device, address and length, plus the chunk's own address
	 * and length. It must match the current region, start exactly at readCurAddr and end within
	 * the region, or the whole read fails.
	 */
	protected void onReadDataAsyncReceived(Message xMessage) {
        try {
            int iDev = xMessage.extractInt();
            int iAddr = xMessage.extractInt();
            int iLen = xMessage.extractInt();
            int iRegionAddr = xMessage.extractInt();
            int iRegionLen = xMessage.extractInt();
            // The payload is extracted before validation, so the message is fully consumed even
            // when the chunk is then rejected.
            byte[] data = xMessage.extractBin(iRegionLen);
            if (debugLog) log("UnitMemory.onReadDataAsyncReceived(). iDev=" + iDev + ",iAddr=" + iAddr + ",iLen=" + iLen + ",iRegionAddr=" + iRegionAddr + ",iRegionLen=" + iRegionLen);
            if (readDevId != iDev
                    || iAddr != regions.get(readCurRegion).getAddr() || iLen != regions.get(readCurRegion).getLen()
                    || iRegionAddr != readCurAddr || iRegionAddr + iRegionLen > iAddr + iLen) {
                readComplete(UnitMemory.EXTMEM_TRANSACTION_ERROR);
                return;
            }
            regions.get(readCurRegion).setBytes(iRegionAddr, data);
            // Moves the expected start to the byte after this chunk, enforcing contiguous
            // delivery.
            readCurAddr += iRegionLen;
            
            Server.get().prolongSendRequest(this, 10000);

            if (progressDialog != null) {
                // Counts bytes finished in earlier regions plus those read so far in this one.
                // Example: with regions of 1000 and 3000 bytes, a chunk ending 1500 bytes into the
                // second region gives 2500 of 4000, which is 62.5 when the progress range is 0 to
                // 100.
                int iReadInTotal = iRegionAddr + iRegionLen - regions.get(readCurRegion).getAddr();
                for (int i = 0; i <= readCurRegion - 1; i++) {
                    iReadInTotal += regions.get(i).getLen();
                }
                progressDialog.setProgressValue(progressMin + (progressMax - progressMin) * iReadInTotal / readTotalLength);
            }
        } catch(Exception xE) {
            Common.fatalErrorNoOwner(xE.toString());
        }
	}
	/**
	 * Ends a read. Any non-OK code is written to the user log for the device; the stored result
	 * then wakes the thread waiting in readFromDevice.
	 */
	protected void readComplete(int iResult) {
		if(debugLog) log("UnitMemory.readComplete. iResult="+iResult);
		if(iResult!=UnitMemory.EXTMEM_OK) UserLog.logAp(readDevId, Common.getStr("UserLog.unit1.ReadError",iResult));            
        readResult = iResult;
        readInProgress = false;
        synchronized(this) { notify(); }
	}
	
	//---------- Write:
	
	boolean writeInProgress = false;
	int writeResult;
	int writeDevId;
	/**
	 * Sum of all region lengths, used as the denominator for write progress.
	 */
	int writeTotalLength;
	int writeCurRegion;
	/**
	 * Start address of the block currently being written; it moves across regions as replies
	 * arrive.
	 */
	int writeCurAddr;
	public int writeToDevice(int iDevId, boolean bExclusive, ProgressDialog xProgressDialog, double dProgressMin, double dProgressMax) {

            if(debugLog) log("UnitMemory.writeToDevice. iDevId="+iDevId+",bExclusive="+
                                 bExclusive+",xProgressDialog="+xProgressDialog+",dProgressMin="+dProgressMin+",dProgressMax="+dProgressMax);            
            // Returns at once without registering any listener.
            if(!Server.get().isConnected()) return UnitMemory.EXTMEM_TRANSACTION_ERROR;
            writeTotalLength = 0;
            for(Region xRegion:regions) writeTotalLength += xRegion.getLen();
            if(writeTotalLength<=0) {
                return UnitMemory.EXTMEM_OK;
            }
            
            writeDevId = iDevId;
            exclusive = bExclusive;
            writeCurRegion = 0;
            // Writing starts at the first byte of the first region.
            writeCurAddr = regions.get(writeCurRegion).getAddr();
            writeInProgress = true;
            progressDialog = xProgressDialog;
            progressMin = dProgressMin;
            progressMax = dProgressMax;
            writeResult = -1;
            Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_EXTMEMWRITEPROGRESS, this);
            try {
                // Sent inside the monitor for the same reason as in readFromDevice:
                // writeComplete's notify waits until wait() has released it.
                synchronized(this) {
                    writeToDeviceNextRegion();
                    wait();
                 }
            } catch(Exception xE) {
                Common.fatalErrorNoOwner(xE.toString());
            }
            Server.get().delAsyncListener(ServerProtocol.GATE_ASYNC_EXTMEMWRITEPROGRESS, this);
            return writeResult;
	}
	protected void writeToDeviceNextRegion() {
            if(debugLog) log("UnitMemory.writeToDeviceNextRegion");
            try {
                // Bytes left from writeCurAddr to the end of the current region, capped at
                // MAX_DATA_IN_SINGLE_WRITE.
                int iCurBlockLen = regions.get(writeCurRegion).getAddr()+regions.get(writeCurRegion).getLen()-writeCurAddr;
                if(iCurBlockLen > MAX_DATA_IN_SINGLE_WRITE) iCurBlockLen = MAX_DATA_IN_SINGLE_WRITE;
	        int iLockMode = 0;
	        //lock on the first block, unlock on the last one
	        if(writeCurAddr==regions.get(0).getAddr()) iLockMode|=1;
	        int iLastRegion = regions.size()-1;
	        if(writeCurAddr+iCurBlockLen==regions.get(iLastRegion).getAddr()+regions.get(iLastRegion).getLen()) iLockMode|=2;
	        
	        // Capacity is 64 bytes for the header fields plus the block data.
	        Message xMessage = new Message(64+iCurBlockLen);
			xMessage.putRequestHeader(ServerProtocol.GATE_EXTMEMWRITE_REQUEST);
			xMessage.putInt(writeDevId);
			xMessage.putInt(writeCurAddr);
	        xMessage.putInt(iCurBlockLen);
			xMessage.putInt(exclusive?1:0);
			xMessage.putInt(iLockMode);
	        // Copied byte by byte through Region.getByte, which checks each address against the
	        // region.
	        for(int i = 0; i<iCurBlockLen; i++)
	            xMessage.putByte((byte) regions.get(writeCurRegion).getByte(writeCurAddr+i));
            Server.get().sendRequest(xMessage, 10000, this);
		} catch(Exception xE) { 
			Common.fatalErrorNoOwner(xE.toString());
	    }                 
	}
	/**
	 * A reply must match the device and the block start address. The reported length, not the
	 * requested one, advances writeCurAddr, so a shorter reply causes the rest of the region to be
	 * sent as a new block.
	 */
	protected void onWriteReplyReceived(Message xMessage) {
        try {
            int iDev = xMessage.extractInt();
            int iAddr = xMessage.extractInt();
            int iLen = xMessage.extractInt();
            int iResultCode = xMessage.extractInt();
            if (debugLog) log("UnitMemory.onWriteReplyReceived. iDev=" + iDev + ",iAddr=" + iAddr + ",iLen=" + iLen + ",iResultCode=" + iResultCode);
            if (writeDevId != iDev || iAddr != writeCurAddr) {
                return; //reply does not belong to the current write
            }
            writeCurAddr += iLen;

            // Going past the end of the region is treated as fatal.
            if (writeCurAddr > regions.get(writeCurRegion).getAddr() + regions.get(writeCurRegion).getLen()) {
                Common.fatalErrorNoOwner("writeCurAddr > regions.get(writeCurRegion).getLen()");
            } else if(writeCurAddr==regions.get(writeCurRegion).getAddr()+regions.get(writeCurRegion).getLen()) {
                // When the region end is reached exactly, the write moves on to the next region's
                // start. After the last region the index equals regions.size(), which ends the
                // write below.
                writeCurRegion++;
                if(writeCurRegion<regions.size()) {
                    writeCurAddr = regions.get(writeCurRegion).getAddr();
                }
            }
            if (iResultCode != UnitMemory.EXTMEM_OK || writeCurRegion == regions.size()) {
                writeComplete(iResultCode);
            } else {
                writeToDeviceNextRegion();
            }
        } catch(Exception xE) {
            Common.fatalErrorNoOwner(xE.toString());
        }
	}
	protected void onWriteReplyTimedout() {
		if(debugLog) log("UnitMemory.onWriteReplyTimedout");
		writeComplete(UnitMemory.EXTMEM_TRANSACTION_ERROR);
	}
	/**
	 * Progress reports for the current block only extend the reply timeout and move the dialog;
	 * they do not advance writeCurAddr.
	 */
	protected void onWriteProgressAsyncReceived(Message xMessage) {
		try {
			int iDev = xMessage.extractInt();
			int iBlockAddr = xMessage.extractInt();
			int iBlockLen = xMessage.extractInt();
			int iBlockLenWritten = xMessage.extractInt();
			if(debugLog) log("UnitMemory.onWriteProgressAsyncReceived. iDev="+iDev+"iBlockAddr="+iBlockAddr+",iBlockLen="+iBlockLen+",iBlockLenWritten="+iBlockLenWritten);
			if(writeDevId!=iDev || iBlockAddr!=writeCurAddr) return; //report does not belong to the current write

			Server.get().prolongSendRequest(this, 10000);
			
			if(progressDialog!= null) {
				// Bytes done in earlier regions plus bytes written in this region up to the end of
				// the reported part of the block, scaled into the progress range as in the read
				// path.
				int iWrittenInTotal = iBlockAddr+iBlockLenWritten-regions.get(writeCurRegion).getAddr();
				for(int i = 0; i<=writeCurRegion-1; i++) iWrittenInTotal += regions.get(i).getLen();
				progressDialog.setProgressValue(progressMin+(progressMax-progressMin)*iWrittenInTotal/writeTotalLength);
			}
		} catch(Exception xE) {
			Common.fatalErrorNoOwner(xE.toString());
		}
	}
	/**
	 * Ends a write. Any non-OK code is written to the user log for the device; the stored result
	 * then wakes the thread waiting in writeToDevice.
	 */
	protected void writeComplete(int iResult) {
		if(debugLog) log("UnitMemory.writeComplete. iResult="+iResult);
		if(iResult!=UnitMemory.EXTMEM_OK) UserLog.logAp(writeDevId, Common.getStr("UserLog.unit1.WriteError",iResult));            
        writeResult = iResult;
        writeInProgress = false;
        synchronized(this) { notify(); }
	}
	
	//----------------------------------	
	
	public Region getRegionForAddr(int iAddr) throws UnitMemoryException {
		for(Region xRegion:regions) {
			if(xRegion.contains(iAddr)) return xRegion;
		}
		throw new UnitMemoryException(String.format("no region for address specified, addr=%08X", iAddr));		
	}
	public int getByte(int iAddr) throws UnitMemoryException {
		Region xRegion = getRegionForAddr(iAddr);
		return xRegion.getByte(iAddr);
	}
	public void setByte(int iAddr, int iValue) throws UnitMemoryException {
		Region xRegion = getRegionForAddr(iAddr);
		xRegion.setByte(iAddr, iValue);
	}
	public void setBytes(int iAddr, byte[] data) throws UnitMemoryException {
		Region xRegion = getRegionForAddr(iAddr);
		// The whole span must sit in one region; a span that crosses into another region is
		// rejected even if that region exists.
		if(!xRegion.contains(iAddr+data.length-1)) throw new UnitMemoryException("bad region addr and len");
		xRegion.setBytes(iAddr, data);
	}					
	/**
	 * Big-endian: bytes 0x12 then 0x34 give 0x1234 = 4660.
	 */
	public int getShort(int iAddr) throws UnitMemoryException {
		int high = getByte(iAddr+0);
		int low = getByte(iAddr+1);
		return (high<<8)+low;
	}
	public void setShort(int iAddr, int iValue) throws UnitMemoryException {
		int high = (iValue>>8)&0xff;
		int low = iValue&0xff;
		setByte(iAddr+0, high);
		setByte(iAddr+1, low);		
	}
	/**
	 * Stores the low 24 bits big-endian; higher bits are dropped, so 0x01ABCDEF is stored as AB CD
	 * EF.
	 */
	public void set3byteInt(int iAddr, int iValue) throws UnitMemoryException {
		int byte_2 = (iValue>>16)&0xff;
		int byte_1 = (iValue>>8)&0xff;
		int byte_0 = iValue&0xff;
		setByte(iAddr+0, byte_2);
		setByte(iAddr+1, byte_1);
		setByte(iAddr+2, byte_0);	
	}
	/**
	 * Big-endian; a first byte of 0x80 or more yields a negative int, for example FF 00 00 00
	 * gives -16777216.
	 */
	public int getInt(int iAddr) throws UnitMemoryException {
		int byte_3 = getByte(iAddr+0);
		int byte_2 = getByte(iAddr+1);
		int byte_1 = getByte(iAddr+2);
		int byte_0 = getByte(iAddr+3);
		return (byte_3<<24)+(byte_2<<16)+(byte_1<<8)+byte_0;
	}
	public void setInt(int iAddr, int iValue) throws UnitMemoryException {
		int byte_3 = (iValue>>24)&0xff;
		int byte_2 = (iValue>>16)&0xff;
		int byte_1 = (iValue>>8)&0xff;
		int byte_0 = iValue&0xff;
		setByte(iAddr+0, byte_3);
		setByte(iAddr+1, byte_2);
		setByte(iAddr+2, byte_1);
		setByte(iAddr+3, byte_0);
	}
	/**
	 * Writes the same byte value iLen times, just as fill does.
	 */
	public void setBytes(int iAddr, int iValue, int iLen) throws UnitMemoryException {
		for(int i=0; i<iLen; i++) setByte(iAddr+i, iValue);		
	}
	public void fill(int iAddr, int iValue, int iLen) throws UnitMemoryException {
		for(int i=0; i<iLen; i++) setByte(iAddr+i, iValue);		
	}
	/**
	 * Eight bytes: a leading 1, the year as a big-endian short, the month converted from
	 * Calendar's 0-based value to 1..12, the day, the 24-hour hour, the minute and the second,
	 * using the calendar from Common.createCalendar.
	 */
	public void setDateTime(int iAddr, Date xDateTime) throws UnitMemoryException {
		Calendar xCal = Common.createCalendar();
		xCal.setTime(xDateTime);
		int iYear = xCal.get(Calendar.YEAR);
		int iMonth = xCal.get(Calendar.MONTH)+1;
		int iDay = xCal.get(Calendar.DAY_OF_MONTH);
		int iHour = xCal.get(Calendar.HOUR_OF_DAY);
		int iMinute = xCal.get(Calendar.MINUTE);
		int iSecond = xCal.get(Calendar.SECOND);		
		setByte(iAddr+0, 1);
		setByte(iAddr+1, iYear>>8);
		setByte(iAddr+2, iYear&0xff);
		setByte(iAddr+3, iMonth);
		setByte(iAddr+4, iDay);
		setByte(iAddr+5, iHour);
		setByte(iAddr+6, iMinute);
		setByte(iAddr+7, iSecond);
	}
	
	/**
	 * A code counts as known when the string table has the key "Unit1.ExtMemResultCode." followed
	 * by the code.
	 */
	public static boolean  isExtMemResultCodeKnown(int iResultCode) {
		return Common.isStrAvailable("Unit1.ExtMemResultCode."+iResultCode);		
	} 
	/**
	 * An unknown code falls back to the generic text with the number appended, for example code 99
	 * gives that text plus " (99)".
	 */
	public static String  extMemResultCodeToStr(int iResultCode) {
		if(isExtMemResultCodeKnown(iResultCode)) return Common.getStr("Unit1.ExtMemResultCode."+iResultCode);
		else return Common.getStr("Unit1.ExtMemResultCode.Other")+" ("+iResultCode+")";
	}
        /**
         * Each region must lie wholly inside either the FRAM window starting at 0 or the Flash
         * window starting at 0x01000000, sized for the given capability bits. A window of size 0
         * can hold no region.
         */
        public boolean isCompatibleWithCapIndex(int iCapIndex) {
            int iFramRegionStart = 0;
            int iFramRegionLen = getFramBytes(iCapIndex);
            int iFlashRegionStart = 0x01000000;
            int iFlashRegionLen = getFlashBytes(iCapIndex);
            for(Region xRegion:regions) {
                boolean bFitsToFram = xRegion.getAddr()>=iFramRegionStart && xRegion.getAddr()+xRegion.getLen()<=iFramRegionStart+iFramRegionLen;
                boolean bFitsToFlash = xRegion.getAddr()>=iFlashRegionStart && xRegion.getAddr()+xRegion.getLen()<=iFlashRegionStart+iFlashRegionLen;
                if(!bFitsToFram && !bFitsToFlash) return false;
            }
            return true;
        }
        /**
         * A zero length is silently ignored, while other bad lengths throw from Region. A region
         * overlapping any existing one is rejected, so addresses map to at most one region.
         */
        public void addRegion(int iAddr, int iLen) throws UnitMemoryException {
            if(iLen==0) return;
            Region xNewRegion = new Region(iAddr, iLen);
            for(Region xOldRegion:regions) {
                if(xOldRegion.intersects(xNewRegion)) throw new UnitMemoryException("new region intersects already available one");
            }
            regions.add(xNewRegion);
        }
}
