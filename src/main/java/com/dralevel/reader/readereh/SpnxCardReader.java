/*
 * Runs a thread that polls an spnxsdk reader for 3-byte keys and reports each as an 18-prefixed
 * hexadecimal string to the reader listeners. The loop idles while both EMM and HID are disabled
 * and opens the reader whenever none is open. It drops the reader when a receive returns -1 and
 * notifies state listeners on both changes. receptionInstants, shared by the loop and
 * onKeyReceived, suppresses a repeated string until that string has gone unseen for longer than
 * the configured reception timeout.
 */
package com.dralevel.reader.readereh;

import com.dralevel.reader.Configuration;
import com.dralevel.reader.Reader;
import com.dralevel.reader.ReaderParams;
import com.dralevel.reader.Tracer;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import spnxsdk.SpnxReader;

public class SpnxCardReader extends Reader
{
	private SpnxReader reader = null;
	private final Map<String, Instant> receptionInstants = new HashMap<>();

	private final ReaderParams readerParams;
	
	public SpnxCardReader( final ReaderParams readerParams )
	{
		this.readerParams = readerParams;
		setName( "SpnxCardReader thread" );
	}
	
	@Override
	public void run()
	{
		// A buffer reused for every receive.
		byte bKey26[] = new byte[3];
		
		try
		{
			while( !Thread.currentThread().isInterrupted() )
			{
				if( readerParams.getInt( "EMM", "ENABLED" ) == 0
						&& readerParams.getInt( "HID", "ENABLED" ) == 0 )
				{
					sleep( 500 );
					continue;
				}
				
		        if( reader == null )
		        {
	        		try 
	        		{
	        	        reader = SpnxReader.open();
	        	        if( reader != null )
	        	        	notifyCardReaderStateListener();
	        		}
	        		catch ( Exception e )
	        		{
	        			Tracer.trace( e );
	        		}
	        		
	        		// Waits before the next attempt after a failed open.
	        		if( reader == null )
	        			sleep( 500 );
		        }
	        
	    		int receptionTimeout = Configuration.get().getValueInt("SpnxCardReader.ReceptionTimeout");
				// Expired entries are removed before receiving, so a key whose last reception is
				// older than the timeout is reported again.
				if( receptionTimeout > 0 )
				{
					Instant now = Instant.now();
					receptionInstants.entrySet().removeIf( e -> Duration.between( e.getValue(), now ).toMillis() > receptionTimeout );
				}
				
				if( reader != null )
				{
					//read data from reader
					int r = reader.receiveW26T( bKey26, 100 );
					// 3 means a full key arrived, and -1 drops the reader so the next pass reopens
					// it; other results are ignored.
					if( r == 3 ) 
					{
						onKeyReceived( bKey26, receptionTimeout );
					} 
					else if ( r == -1 )
					{
						reader = null;
						notifyCardReaderStateListener(); 						
					}
				}
			}
		}
		catch( InterruptedException ex )
		{
			// interrupted
		} 
	}

	public void onKeyReceived( byte[] bKey26, int receptionTimeout )
	{
		int k1 = bKey26[0]&0xFF;
		int k2 = bKey26[1]&0xFF;
		int k3 = bKey26[2]&0xFF;
		// All-zero keys are skipped.
		if( k1 == 0 && k2 == 0 && k3 == 0)
			return; //empty data
		
		int fixedFacilityCode = -1;
		
		// EMM settings take priority over HID when both are enabled; a fixed facility outside 0 to
		// 255 is ignored, and the received first byte is kept.
		if( readerParams.getInt( "EMM", "ENABLED" ) != 0 && readerParams.getInt( "EMM", "FIXED_FACILITY_ENABLED" ) != 0 )
			fixedFacilityCode = readerParams.getInt( "EMM", "FIXED_FACILITY" );
		else if( readerParams.getInt( "HID", "ENABLED" ) != 0 && readerParams.getInt( "HID", "FIXED_FACILITY_ENABLED" ) != 0 )
			fixedFacilityCode = readerParams.getInt( "HID", "FIXED_FACILITY" );
		
		if( fixedFacilityCode >= 0 && fixedFacilityCode <= 255 )
			k1 = fixedFacilityCode;
		
		// Example: bytes 0x0A 0x1B 0xFF give 180A1BFF00000000; %H prints uppercase hex for an
		// Integer, and the 0 prefix pads values below 16.
		String sResult = "18";
		sResult += k1 > 15? String.format("%H",k1) : String.format("0%H",k1);
		sResult += k2 > 15? String.format("%H",k2) : String.format("0%H",k2);
		sResult += k3 > 15? String.format("%H",k3) : String.format("0%H",k3);
		sResult += "00000000";
			
		boolean notifyListener = true;
		
		// The timestamp is refreshed on every reception, so a key read over and over stays
		// suppressed; with a timeout of 0 or less, every key is passed on.
		if( receptionTimeout > 0 )
		{
			Instant instant = receptionInstants.get( sResult );
			receptionInstants.put( sResult, Instant.now() );
			notifyListener = instant == null;
		}

		if( notifyListener )
			notifyCardReaderListener( sResult, null );
	}

	@Override
	public boolean connected()
	{
		return reader != null;
	}


	@Override
	public void finish() throws InterruptedException
	{
        // The interrupt ends the polling loop at its next check or sleep, and join waits for the
        // thread to exit.
        interrupt();
        join();
	}

	@Override
	public String toString()
	{
		return "Reader EH";
	}
	
}
