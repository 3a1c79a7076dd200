/*
 * Turns a SOAP fault or a plain text into a localized message for the user, and keeps the raw
 * fault details apart from it. The fault constructor fills techInfo from the AxisFault fields. It
 * then builds the message from a device header, the fault code and its chain of subcodes. When the
 * code structure is incomplete or not recognized, it uses the fault's reason or message text
 * instead. getMessage returns only the user text, while toString joins both parts.
 */
package com.zennenia.tc.Integration.Onvif;

import com.zennenia.tc.Common;

import org.apache.axiom.soap.SOAPFaultCode;
import org.apache.axiom.soap.SOAPFaultSubCode;
import org.apache.axiom.soap.SOAPFaultValue;
import org.apache.axis2.AxisFault;

public class OnvifException extends Exception 
{
	/**
	 * User-facing text returned by getMessage; each constructor path assigns it.
	 */
	private String message;
	/**
	 * Raw fault fields, one "Name: value" pair per line; empty when the text constructor is used.
	 */
	private String techInfo;

	public OnvifException(OnvifDevice device, AxisFault ex) 
	{
		super(ex);
		
		StringBuffer sb = new StringBuffer();
		sb.append("FaultAction: " + ex.getFaultAction() + "\n");
		sb.append("FaultNode: " + ex.getFaultNode() + "\n");
		sb.append("FaultRole: " + ex.getFaultRole() + "\n");
		sb.append("FaultType: " + ex.getFaultType() + "\n");
		sb.append("Message: " + ex.getMessage() + "\n");
		sb.append("NodeURI: " + ex.getNodeURI() + "\n");
		sb.append("Reason: " + ex.getReason() + "\n");
        
		techInfo = sb.toString();
		
		sb = new StringBuffer();
		
		sb.append(Common.getStr("Integration.Onvif.Exception", device.getIp() + ":" + device.getPort()));
		sb.append("\n");
		sb.append(Common.getStr("Integration.Onvif.Exception.Info"));
		sb.append("\n");
		
    	// The finally block assigns message even when one of the early returns below leaves the
    	// code tree half read, so the header lines already appended are kept.
    	try
    	{
			SOAPFaultCode code = ex.getFaultCodeElement();
			if (code == null) 
			{
				sb.append(getAxisFaultMessage(ex));
				return;
			}
	
			SOAPFaultValue value = code.getValue();
			if (value == null)
			{
				sb.append(getAxisFaultMessage(ex));
				return;
			}
			
			String s = value.getText();
			if (s == null)
			{
				sb.append(getAxisFaultMessage(ex));
				return;
			}
			
			// Only codes whose text contains Sender or Receiver get a localized key, so a text
			// such as "env:Sender" becomes the key suffix "Sender". Any other code text uses the
			// reason or message text instead.
			if (s.contains("Sender"))
				s = "Sender";
			else if (s.contains("Receiver"))
				s = "Receiver";
			else 
			{
				sb.append(getAxisFaultMessage(ex));
				return;
			}
			
			sb.append(Common.getStr("Integration.Onvif.Exception.Code." + s));
				
			SOAPFaultSubCode subCode = code.getSubCode(); 			
			String inset = "    ";
			
			// Each nested subcode goes on its own line, indented four more spaces than its parent:
			// the first at 4 spaces, the second at 8. A missing value or text ends the walk and
			// keeps the lines already appended.
			while (subCode != null)
			{
				value = subCode.getValue();
				if (value == null) return;
				
				s = value.getText();
				if (s == null) return;
				
				sb.append("\n");
				sb.append(inset);
				sb.append(Common.getStr("Integration.Onvif.Exception.SubCode." + s));
				inset += "    ";
				
				subCode = subCode.getSubCode();
			}
		} 
    	finally 
    	{
    		message = sb.toString();
		}
		
	}

	public OnvifException(OnvifDevice device, String message) 
	{
		super();
		techInfo = "";
		
		StringBuffer sb = new StringBuffer();
		sb.append(Common.getStr("Integration.Onvif.Exception", device.getIp() + ":" + device.getPort()));
		sb.append("\n");
		sb.append(Common.getStr("Integration.Onvif.Exception.Info"));
		sb.append("\n");
		sb.append(message);
		this.message = sb.toString();
	}

	public String getMessage()
	{
		return message;
	}
	
	public String toString()
	{
		return super.getClass().getName() + "\n" + 
			"MESSAGE:\n" + message + "\n" +
			"TECH INFO:\n" + techInfo;
	}

	/**
	 * Prefers the fault reason over the exception message and swaps the connection-timeout text
	 * for a localized one. Returns an empty string when both are null.
	 */
	private String getAxisFaultMessage(AxisFault  fault)
	{
		String s = fault.getReason();
		if (s != null)
		{
			if (s.contains("The host did not accept the connection within timeout"))
				s = Common.getStr("Integration.Onvif.Exception.TimedOut");
			return s;
		}
		
		s = fault.getMessage();
		if (s != null)
		{
			if (s.contains("The host did not accept the connection within timeout"))
				s = Common.getStr("Integration.Onvif.Exception.TimedOut");
			return s;
		}
		
		return "";
	}


}
