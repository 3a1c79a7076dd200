/*
 * Reads two hints from a raw log record into one-element output arrays. Byte 0 picks a record
 * family (-1 or -2), byte 1 picks a type within it, and each type fixes where the emp and ap hints
 * are read. A failure while reading resets both hints to zero.
 */
package com.zennenia.tc.adminui.dbservice;

import com.zennenia.tc.server.Message;

public class UpdateLogHelper {

	/**
	 * Slot 0 of each array carries the result. Both start at 0, so unmatched families or types
	 * yield zero.
	 */
	public static void extractHints(byte[] xLogData, Integer[] xEmpHintOut, Integer[] xApHintOut){
		xEmpHintOut[0] = 0;
		xApHintOut[0] = 0;
		try{
			if (xLogData[0] == -1){
				if (xLogData[1] == 0){
					// no hints for this record type
				}
				else if (xLogData[1] == 1){
					// no hints for this record type
				}
				else if (xLogData[1] == 2){
					// no hints for this record type
				}
				else if (xLogData[1] == 3){
					// Masking with 0xFF reads the byte unsigned, so -1 becomes 255.
					xApHintOut[0] = xLogData[2] & 0xFF;
				}
				else if (xLogData[1] == 4){
					xEmpHintOut[0] = Message.getInt(xLogData, 11);
					xApHintOut[0] = xLogData[2] & 0xFF;
				}
				else if (xLogData[1] == 5){
					xEmpHintOut[0] = Message.getInt(xLogData, 11);
					xApHintOut[0] = xLogData[2] & 0xFF;
				}
				
			}
			else if (xLogData[0] == -2){
				if (xLogData[1] == 1){
					xApHintOut[0] = xLogData[2] & 0xFF;
				}
				else if (xLogData[1] == 3){
					xEmpHintOut[0] = Message.getInt(xLogData, 5);
					xApHintOut[0] = xLogData[2] & 0xFF;
				}
				else if (xLogData[1] == 4){
					xEmpHintOut[0] = Message.getInt(xLogData, 5);
					xApHintOut[0] = xLogData[2] & 0xFF;
				}
				else if (xLogData[1] == 5){
					// two-byte big-endian device id
					int iDev = xLogData[2] & 0xFF;
					// Example: bytes 0x01, 0x2C give 1*256+44 = 300.
					iDev = (iDev * 256) + (xLogData[3] & 0xFF);
					xApHintOut[0] = iDev;
				}
				else if (xLogData[1] == 6){
					int iDev = xLogData[2] & 0xFF;
					iDev = (iDev * 256) + (xLogData[3] & 0xFF);
					// Here the emp hint is read from offset 6, after the two device bytes.
					xEmpHintOut[0] = Message.getInt(xLogData, 6);
					xApHintOut[0] = iDev;
				}
				else if (xLogData[1] == 7){
					int iDev = xLogData[2] & 0xFF;
					iDev = (iDev * 256) + (xLogData[3] & 0xFF);
					xEmpHintOut[0] = Message.getInt(xLogData, 6);
					xApHintOut[0] = iDev;
				}
			}
		}
		catch(Exception xE){
			// A record too short for its type throws here, so it yields zero hints rather than a
			// half-set pair.
			xEmpHintOut[0] = 0;
			xApHintOut[0] = 0;
		}
	}
	
}
