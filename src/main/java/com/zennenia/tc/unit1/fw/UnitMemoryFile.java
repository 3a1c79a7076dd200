/*
 * Reads and writes one fixed-size descriptor in a file directory held in a UnitMemory. The
 * descriptor for index iFile starts at EXTMEM_ADDR_FILEDIR + iFile * EXTMEM_FILEDESC_LEN.
 * Accessors check the file index and that the access fits inside the descriptor, then turn the
 * descriptor-relative offset into an absolute address. Failures are silent: reads return -1 and
 * writes do nothing, so a stored -1 and an error look the same.
 */
package com.zennenia.tc.unit1.fw;

public class UnitMemoryFile
{

  // File constants
  public static final int FILEIDX_BADBLOCKS = 0;
  public static final int FILEIDX_KEYS = 1;
  public static final int FILEIDX_RULES = 2;
  public static final int FILEIDX_LOGS = 3;
  public static final int FILEIDX_LOCKMASK = 4;
  public static final int FILEIDX_SM = 5;
  public static final int FILEIDX_KEYRULE = 6;
  public static final int FILEIDX_RES7 = 7;

  // Member data
  UnitMemory memory;
  /**
   * Index into the file directory, range-checked against EXTMEM_MAX_FILES by the byte and int
   * accessors.
   */
  int file;

  public UnitMemoryFile( UnitMemory xMemory, int iFile )
  {
    this.memory = xMemory;
    this.file = iFile;
  }

  public static int getDescOffset( int iFile )
  {
    // For example, file 2 starts two descriptor lengths after EXTMEM_ADDR_FILEDIR.
    return UnitMemory.EXTMEM_ADDR_FILEDIR + iFile * UnitMemory.EXTMEM_FILEDESC_LEN;
  }

  public int getDescOffset()
  {
    return this.getDescOffset( this.file );
  }

  /**
   * Zeroes every byte of the descriptor without the file-index check the accessors make. An
   * exception stops the loop and is swallowed, so the bytes before the failing one stay zeroed.
   */
  public void initialize()
  {
    try {
      for( int i = 0; i < UnitMemory.EXTMEM_FILEDESC_LEN; i++ )
        this.memory.setByte( this.getDescOffset() + i, 0 );
    } catch( Exception e ) {
    }
  }

  public int getByte( int iOffset )
  {
    if( this.file < 0 || this.file >= UnitMemory.EXTMEM_MAX_FILES ) {
      return -1;
    }
    // This check limits byte access to offsets 0 through 23, the whole descriptor.
    if( iOffset < 0 || iOffset + 1 > UnitMemory.EXTMEM_FILEDESC_LEN ) {
      return -1;
    }
    int iRes = -1;
    try {
      iRes = this.memory.getByte( this.getDescOffset() + iOffset );
    } catch( Exception e ) {
    }
    return iRes;
  }

  public void setByte( int iOffset, int iValue )
  {
    if( this.file < 0 || this.file >= UnitMemory.EXTMEM_MAX_FILES ) {
      return;
    }
    if( iOffset < 0 || iOffset + 1 > UnitMemory.EXTMEM_FILEDESC_LEN ) {
      return;
    }
    try {
      this.memory.setByte( this.getDescOffset() + iOffset, iValue );
    } catch( Exception e ) {
    }
  }

  public int getInt( int iOffset )
  {
    if( this.file < 0 || this.file >= UnitMemory.EXTMEM_MAX_FILES ) {
      return -1;
    }
    // A four-byte int must end within the descriptor, so the largest offset accepted is
    // EXTMEM_FILEDESC_LEN - 4.
    if( iOffset < 0 || iOffset + 4 > UnitMemory.EXTMEM_FILEDESC_LEN ) {
      return -1;
    }
    int iRes = -1;
    try {
      iRes = this.memory.getInt( this.getDescOffset() + iOffset );
    } catch( Exception e ) {
    }
    return iRes;
  }

  public void setInt( int iOffset, int iValue )
  {
    if( this.file < 0 || this.file >= UnitMemory.EXTMEM_MAX_FILES ) {
      return;
    }
    if( iOffset < 0 || iOffset + 4 > UnitMemory.EXTMEM_FILEDESC_LEN ) {
      return;
    }
    try {
      this.memory.setInt( this.getDescOffset() + iOffset, iValue );
    } catch( Exception e ) {
    }
  }

  /**
   * The start sector occupies descriptor bytes 0 to 3, and the length occupies bytes 4 to 7.
   */
  public int getStartSector()
  {
    return this.getInt( 0 );
  }

  public int getLength()
  {
    return this.getInt( 4 );
  }

  public void setStartSector( int iValue )
  {
    this.setInt( 0, iValue );
  }

  public void setLength( int iValue )
  {
    this.setInt( 4, iValue );
  }

}
