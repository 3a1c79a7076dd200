package com.zennenia.tc.server;

import com.zennenia.tc.Common;

import java.security.MessageDigest;

public class ServerHashHelper
{
	/*
	* Calculates md5 password hash for BorTC protocol.
	* @param sPass - password
	* @param bAppendMagic - if true, special magic strings would be added
	*/
	public static byte[] calcPassHash(String sPass, boolean bAppendMagic)
	{
		try
		{
			// Example: "pw" becomes "ACSpwSPHINX" before hashing; null is returned only after a
			// fatal error.
			if (bAppendMagic)
				sPass = "ACS" + sPass + "SPHINX";
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] b = sPass.getBytes("UTF-8");
			return md.digest(b);
		}
		catch(Exception xE)
		{
			Common.fatalErrorNoOwner(xE.toString());
			return null;
		}
	}
}
