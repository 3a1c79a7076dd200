package com.zennenia.tc.badges.base;

import com.zennenia.tc.Configuration;
import com.zennenia.tc.Session;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.param.badges.BadgePrintConfig;
import com.zennenia.tc.param.badges.BadgePrintConfigItem;

import java.util.Vector;

public class Db267port {
	/**
	 * One-time migration of the old badge print settings. It is skipped if suppressed either in
	 * the local configuration or in the global database settings; after a run only the local flag
	 * is set.
	 */
	public static void execute() {
		if(Configuration.get().getValueInt("Db267port.Suppress")>0) return;
		if(Globals.get().getInt("BADGE_DB267PORTSUPPRESS")>0) return;
		runPort();
		suppressLocal();
	}
	
	public static void suppressLocal() {
		if(Configuration.get().getValueInt("Db267port.Suppress")<1) {
			Configuration.get().setValueInt("Db267port.Suppress",1);
			Configuration.get().flush();
		}		
	}
	
	public static void suppressGlobal() {
		if(Globals.get().getInt("BADGE_DB267PORTSUPPRESS")<1) {
			Globals.get().setInt("BADGE_DB267PORTSUPPRESS",1);
		}		
	}

	private static void runPort() {
		// Databases created at version 267 or later have no old settings to migrate.
		if(Globals.get().getInt("DBVER_INITIAL")>=267) return;
		
		double		_width	=Globals.get().getInt("OLD_BADGE_WIDTH");			// width of the badge
		double		_height	=Globals.get().getInt("OLD_BADGE_HEIGHT");			// height of the badge
		double		_pageW	=Globals.get().getInt("OLD_BADGE_PAGE_WIDTH");		// width of the page which is used for printing badges
		double		_pageH	=Globals.get().getInt("OLD_BADGE_PAGE_HEIGHT");		// height of the page which is used for printing badges
		double		_margL	=Globals.get().getInt("OLD_BADGE_PAGE_LMARGIN");	// left margin of the page
		double		_margR	=Globals.get().getInt("OLD_BADGE_PAGE_RMARGIN");	// right margin of the page
		double		_margT	=Globals.get().getInt("OLD_BADGE_PAGE_TMARGIN");	// top margin of the page
		double		_margB	=Globals.get().getInt("OLD_BADGE_PAGE_BMARGIN");	// bottom margin of the page
		int		_linesep	=Globals.get().getInt("OLD_BADGE_LINE_SEP");		// line separation
		double		_inchRes=Globals.get().getInt("OLD_PIX_PER_INCH");		// resolution in pixels per inch
		
		String _printerName  = Configuration.get().getValue("BadgeActivePrinter");
		if(_printerName==null) _printerName="";
		int _layout=Session.getParamI("BADGE_LAYOUT");		// print layout
		
		// convert pixels to tenths of a millimetre
		if(_inchRes>0) {
			_width=(_width*254.0)/_inchRes;
			_height=(_height*254.0)/_inchRes;
			_pageW=(_pageW*254.0)/_inchRes;
			_pageH=(_pageH*254.0)/_inchRes;
			_margL=(_margL*254.0)/_inchRes;
			_margR=(_margR*254.0)/_inchRes;
			_margT=(_margT*254.0)/_inchRes;
			_margB=(_margB*254.0)/_inchRes;
		}
		BadgePrintConfigItem configItem=new BadgePrintConfigItem(
				(int)Math.round(_width),(int)Math.round(_height),_printerName,_layout,_linesep,
				(int)Math.round(_pageW),(int)Math.round(_pageH),
				(int)Math.round(_margL),(int)Math.round(_margR),(int)Math.round(_margT),(int)Math.round(_margB),
				0);
		Vector<BadgePrintConfigItem> configItems=new Vector<BadgePrintConfigItem>();
		configItems.add(configItem);
		BadgePrintConfig.save(configItems);
		// Reloading after the save makes the in-memory configuration match the stored one.
		BadgePrintConfig.load();
	}
}
