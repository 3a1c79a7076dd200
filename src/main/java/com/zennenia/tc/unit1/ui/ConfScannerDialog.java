/*
 * Runs a cancellable progress dialog that scans a list of devices, reading a chosen set of device
 * variables and, optionally, a 668-byte memory block, and collects the outcome per device ID.
 * progressProcess walks the devices in order, skips offline ones and calls analyzeDevice for each
 * of the rest, which fills a ResultRecord in the shared result map. Any read failure, skipped
 * device or lock failure turns off close-after-completion so the log stays visible. The static
 * execute helpers build an instance, start it and return its map. The extract and
 * getPartialResultDevices helpers let callers find what is still missing.
 */
package com.zennenia.tc.unit1.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.UserLog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.hw.TurnStateData;
import com.zennenia.tc.server.GlobalLock;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.DevVarGroup;
import com.zennenia.tc.unit1.fw.UnitMemory;

import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class ConfScannerDialog extends ProgressDialog
{

  // Var order for decoding
  private final static int []varsDecodeOrder = new int[]
    { 10, 11, 5, 3, 1, 2, 13, 4, 6, 7, 8, 0 }; 
  
  /**
   * Holds one device's outcome. getVarValue answers -1 both for a variable never read and for one
   * whose read value was -1.
   */
  public static class ResultRecord {
    
    private final Map<Integer, Integer> varValues = new HashMap<>();
    private UnitMemory sector0Memory = null;
    
    public void addVarValue( int iVarId, int iValue ) {
      this.varValues.put( iVarId, iValue );
    }
    
    public int getVarValue( int iVarId ) {
      return this.varValues.getOrDefault( iVarId, -1 );
    }
    
    public void setSector0Memory( UnitMemory xSector0Memory ) {
      this.sector0Memory = xSector0Memory;
    }
    
    public UnitMemory getSector0Memory() {
      return this.sector0Memory;
    }
    
    /**
     * Entries follow HashMap iteration order, not variable order.
     */
    public String toString() {
      String s = "";
      for (Integer x : this.varValues.keySet() ) {
        s += "[" + x + "]=" +
          String.valueOf( this.varValues.get( x ) ) + " ";
      }
      if( this.sector0Memory != null ) {
        s += "sector01=" + this.sector0Memory;
      }
      return s;
    }
    
    /**
     * Lists only the variables named in varsDecodeOrder, in that order, skips any equal to -1 and
     * numbers the rest from 1. With only vars 5 and 0 present, the output is "1) " plus var 5
     * decoded, then "2) " plus var 0 decoded.
     */
    public String decodeVars() {
      StringBuilder sb = new StringBuilder();

      int n = 1;

      for(int iVar: varsDecodeOrder) {
        int iValue = getVarValue(iVar);
        if( iValue == -1 )
          continue;
        sb.append( n );
        sb.append(") ");
        // Each value is rendered through a new DevVar loaded by updateByConst.
        DevVar xDevVar = new DevVar( iVar );
        xDevVar.updateByConst(
          iValue );
        sb.append( xDevVar.decodeValue() );
        sb.append("\n");
        n++;
      }
      
      return sb.toString();
    }
    
  }
  
  private final int []devices;
  private final boolean exclusive;
  private final int []wantVars;
  private final boolean wantSector01;
  
  // Variables for iteration
  private int devicesPos;
  /**
   * Maps device ID to its record. progressProcess replaces it with null when the scan is
   * terminated, so getResult can return null.
   */
  private Map<Integer, ResultRecord> result = new HashMap<>();
  
  /**
   * When true, the memory read is skipped for devices that are not master for their first net id.
   */
  private boolean skipSector01ForVirtual = false;
    
  public ConfScannerDialog(
    JFrame xOwner,
    int []iDevices, boolean bExclusive,
    int []iWantVars, boolean bWantSector01 )
  {
    super( xOwner, Common.getStr( "Unit1.ConfScanner.Title" ) );
    this.setCancelable( true, null );
    this.setCancelButtonText( Common.getStr( "Unit1.ConfScanner.Cancel" ) );
    this.setTextFieldVisible( true );
    this.setTextFieldTitle( Common.getStr( "Unit1.ConfScanner.Log.Title" ) );
    this.setCloseAfterCompletion( true );
    this.devices = iDevices;
    this.exclusive = bExclusive;
    this.wantVars = iWantVars;
    this.wantSector01 = bWantSector01;
  }

  public ConfScannerDialog(
    JDialog xOwner,
    int []iDevices, boolean bExclusive,
    int []iWantVars, boolean bWantSector01 )
  {
    super( xOwner, Common.getStr( "Unit1.ConfScanner.Title" ) );
    this.setCancelable( true, null );
    this.setCancelButtonText( Common.getStr( "Unit1.ConfScanner.Cancel" ) );
    this.setTextFieldVisible( true );
    this.setTextFieldTitle( Common.getStr( "Unit1.ConfScanner.Log.Title" ) );
    this.setCloseAfterCompletion( true );
    this.devices = iDevices;
    this.exclusive = bExclusive;
    this.wantVars = iWantVars;
    this.wantSector01 = bWantSector01;
  }

  public ConfScannerDialog(
    Window xOwner,
    int []iDevices, boolean bExclusive,
    int []iWantVars, boolean bWantSector01 )
  {
    super( xOwner, Common.getStr( "Unit1.ConfScanner.Title" ) );
    this.setCancelable( true, null );
    this.setCancelButtonText( Common.getStr( "Unit1.ConfScanner.Cancel" ) );
    this.setTextFieldVisible( true );
    this.setTextFieldTitle( Common.getStr( "Unit1.ConfScanner.Log.Title" ) );
    this.setCloseAfterCompletion( true );
    this.devices = iDevices;
    this.exclusive = bExclusive;
    this.wantVars = iWantVars;
    this.wantSector01 = bWantSector01;
  }
  
  public void setSkipSector01ForVirtual( boolean bValue ) {
    this.skipSector01ForVirtual = bValue;
  }

  /**
   * Builds a dialog, calls start and returns getResult, which holds whatever had been collected
   * when start returned.
   */
  public static Map<Integer, ResultRecord> execute(
    JFrame xOwner,
    int []iDevices, boolean bExclusive,
    int []iWantVars, boolean bWantSector01 )
  {
    ConfScannerDialog xInstance = new ConfScannerDialog(
      xOwner, iDevices, bExclusive,
      iWantVars, bWantSector01 );
    xInstance.start();
    return xInstance.getResult();
  }

  public static Map<Integer, ResultRecord> execute(
    JDialog xOwner,
    int []iDevices, boolean bExclusive,
    int []iWantVars, boolean bWantSector01 )
  {
    ConfScannerDialog xInstance = new ConfScannerDialog(
      xOwner, iDevices, bExclusive,
      iWantVars, bWantSector01 );
    xInstance.start();
    return xInstance.getResult();
  }

  public static Map<Integer, ResultRecord> execute(
    Window xOwner,
    int []iDevices, boolean bExclusive,
    int []iWantVars, boolean bWantSector01 )
  {
    ConfScannerDialog xInstance = new ConfScannerDialog(
      xOwner, iDevices, bExclusive,
      iWantVars, bWantSector01 );
    xInstance.start();
    return xInstance.getResult();
  }

  public Map<Integer, ResultRecord> getResult()
  {
    return this.result;
  }

  /**
   * The record is stored before any read, so a device whose reads all fail still has an entry,
   * with every variable at -1 and no sector memory.
   */
  protected void analyzeDevice( int iDevId )
  {
    this.addLogLine( Common.getStr( "Unit1.ConfScanner.Log.DevPrefix" ) +
      " " + iDevId + "..." );
    ResultRecord xResultRecord = new ResultRecord();
    this.result.put( iDevId, xResultRecord );
    DevVarGroup xDevVarGroup = new DevVarGroup();
    for( int iVarId : this.wantVars )
      xDevVarGroup.add( iVarId );
    boolean bReadResult = xDevVarGroup.updateFromDevice( iDevId );
    if( bReadResult ) {
      for( int iVarId : this.wantVars ) {
        int iVarValue = xDevVarGroup.getVarValue( iVarId );
        xResultRecord.addVarValue(iVarId, iVarValue);
      }
    } else {
      
      UserLog.logAp(
        iDevId, Common.getStr( "UserLog.unit1.VarCollectError" ) );
      
      this.addLogLine( Common.getStr( "Unit1.ConfScanner.Log.VarReadPrefix" ) +
        ": " +
        Common.getStr( "Unit1.ConfScanner.Log.VarReadFail" ) );
      this.setCloseAfterCompletion( false );
    }

    // Device is virtual if it is not the master for its first net id (var 4)
    boolean bDeviceIsVirtual = false;
    int iFirstNetId = xResultRecord.getVarValue( DevVar.FE_VAR_FIRSTNETID );
    // If the variable read failed, iFirstNetId is -1 and isMaster is asked about net id -1.
    bDeviceIsVirtual =
      !Database.getDeviceLinkDataHolder().isMaster( iDevId, iFirstNetId );
    
    // Termination is checked before the memory read, and progressProcess then nulls the result.
    if(this.toBeTerminated())
      return;
    
    // The read is skipped only when skipSector01ForVirtual is set and the device is virtual; with
    // the flag off, every device is read.
    if( this.wantSector01 && 
      // Do not read sector 0 and 1 in virtual devices
      ( !this.skipSector01ForVirtual || !bDeviceIsVirtual ) ) {
      final int sector01ReadSize = 668;
      UnitMemory xUnitMemory = new UnitMemory( 0, sector01ReadSize );
      // Each device has its own lock resource ID, offset from GLOCKS_RESOURCEID_DEVMEMORY_MIN, and
      // the finally block releases the lock even if readFromDevice throws.
      GlobalLock glock = new GlobalLock( GlobalLock.GLOCKS_RESOURCEID_DEVMEMORY_MIN + iDevId, this );
      if( glock.lock() ) {
        int r;
        try {
          r = xUnitMemory.readFromDevice( iDevId, this.exclusive,
            null, 0.0, 0.0 );
        } finally {
          glock.unlock();
        }
        // Only result code 0 counts as success. Other codes are logged with the text from
        // extMemResultCodeToStr, and no memory is stored.
        if( r == 0 ) {
          xResultRecord.setSector0Memory( xUnitMemory );
        } else {
          this.addLogLine( Common.getStr(
            "Unit1.ConfScanner.Log.Sector0ReadPrefix" ) + ": " +
            Common.getStr( "Unit1.ConfScanner.Log.Sector0ReadFail" ) + " " +
            Common.getStr( "Unit1.ConfScanner.Log.ErrorCode" ) + " " + r + ". " +
            UnitMemory.extMemResultCodeToStr( r ) );
          this.setCloseAfterCompletion( false );
        }
      } else {
        this.addErrorLogLine( Common.getStr(
          "Unit1.WriteDbOperationDialog.Log.FailedToLockAp" ) +
          " " + iDevId );
        this.setCloseAfterCompletion( false );
      }
    }
  }

  @Override
  protected void progressProcess()
  {

    // Link data is refreshed once before the loop because analyzeDevice uses it to decide which
    // devices are virtual.
    Database.getDeviceLinkDataHolder().updateFromDb();

    while( this.devicesPos < this.devices.length ) {

      // Progress is set before each device, so with 4 devices it reads 0, 25, 50 and 75 and
      // reaches 100 only after the loop.
      this.setProgressValue(
        this.devicesPos * 100.0 / this.devices.length );
      
      int iDevId = this.devices[ this.devicesPos ];
      
      // Offline devices get no record, so the extract helpers return -1 or null for them.
      if( TurnStateData.get().isApOnline( iDevId ) ) {
        this.analyzeDevice( iDevId );
      } else {
        this.addLogLine( String.format(
          Common.getStr("Unit1.ConfScanner.Log.OfflineSkipped"), iDevId ) );
        this.setCloseAfterCompletion( false );
      }

      // Cancellation discards everything collected so far, not just the current device.
      if( this.toBeTerminated() ) {
        this.result = null;
        return;
      }

      this.devicesPos++;
    }

    this.setProgressValue( 100.0 );
    this.addLogLine( Common.getStr( "Unit1.ConfScanner.Log.Done" ) );
    try {
      // Pauses two seconds after the done message; an interruption just ends the pause early.
      Thread.sleep( 2000 );
    } catch( Exception e ) {
    }
  }

  public static int extractVarValueFromResult( 
    Map<Integer, ResultRecord> xResult,
    int iDevice, int iVar ) {

    ResultRecord xRecord = xResult.get( iDevice );
    if( xRecord == null )
      return -1;
    return xRecord.getVarValue( iVar );
  }

  public static UnitMemory extractSector0FromResult( 
    Map<Integer, ResultRecord> xResult,
    int iDevice ) {

    ResultRecord xRecord = xResult.get( iDevice );
    if( xRecord == null )
      return null;
    return xRecord.getSector0Memory();
  }
  
  /**
   * Returns, in input order, each device that lacks at least one wanted variable or, if
   * bWantSector01, its sector memory. For devices {3,7} where only 7 lacks a variable, the result
   * is {7}. Offline devices, and devices whose read was skipped as virtual, appear too when they
   * lack what was asked.
   */
  public static int []getPartialResultDevices(
    Map<Integer, ResultRecord> xResult,
    int [] iDevices, int []iWantVars, boolean bWantSector01) {
    
    List<Integer> r = new ArrayList<>();
    
    for(int iDevice: iDevices) {
      boolean bAddThisDev = false;
      for(int iVar: iWantVars)
        if( extractVarValueFromResult( xResult, iDevice, iVar ) == -1 )
          bAddThisDev = true;
      // The sector check runs only when no variable is missing, since the device is already
      // included otherwise.
      if( !bAddThisDev && bWantSector01 &&
          extractSector0FromResult( xResult, iDevice ) == null )
        bAddThisDev = true;
      if( bAddThisDev )
        r.add( iDevice );      
    }
    
    int []ri = new int[r.size()];
    for(int i=0; i < ri.length; i++)
      ri[i] = r.get(i);
    
    return ri;
  }
  
}
