/*
 * Computes Adler-32 checksums of sector data through one shared instance, whose single checksum
 * object is guarded by locking on that instance.
 */
package com.zennenia.tc.v2;

import java.util.Arrays;
import java.util.zip.Adler32;

public class SectorHash {
	private SectorHash(){
		Arrays.fill(emptySector, 0, emptySector.length, (byte)0xFF);
	}

	static public SectorHash get(){
		return instance;
	}

	public int calcHash(final byte[] b,final int offset,final int size){
		// The shared Adler32 is stateful, so reset, update and read must not interleave across
		// threads.
		synchronized(this){
			algo.reset();
			algo.update(b,offset,size);
			//Short sectors are padded with 0xFF bytes up to the full sector size
			if (size<SectorTools.BYTES_PER_SECTOR) algo.update(emptySector,0,SectorTools.BYTES_PER_SECTOR-size);
			return (int)algo.getValue();
		}
	}

	static private SectorHash instance=new SectorHash();

	private Adler32 algo=new Adler32();
	private byte[] emptySector=new byte[SectorTools.BYTES_PER_SECTOR];
}
