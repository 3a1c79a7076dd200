/*
 * Keeps a process-wide list of badge print settings stored in Configuration under indexed keys of
 * the form BadgePrintConfigItem.<n>.<FIELD>, with BadgePrintConfigItem.Count giving how many
 * indices exist. load rebuilds the static list from those keys, save writes a caller's list back
 * under the same keys and flushes, and getForSize searches the list loaded last. save does not
 * update the static list, so load must run again before getForSize sees saved entries.
 */
package com.zennenia.tc.param.badges;

import com.zennenia.tc.Configuration;

import java.util.Vector;

abstract public class BadgePrintConfig 
{
	/**
	 * Stays null until load runs, and each load swaps in a fresh vector rather than appending, so
	 * repeated loads do not duplicate entries.
	 */
	private static Vector<BadgePrintConfigItem> items = null;
	
	
	public static void load()
	{
		items = new Vector<BadgePrintConfigItem>();
		
		// Only indices 0 to count-1 are read, so a count of 3 reads the keys
		// BadgePrintConfigItem.0 through BadgePrintConfigItem.2.
		int count = Configuration.get().getValueInt( "BadgePrintConfigItem.Count" );
		
		for ( int idx = 0 ; idx < count ; ++idx )
		{
			BadgePrintConfigItem newItem = new BadgePrintConfigItem( 
					Configuration.get().getValueInt( String.format( "BadgePrintConfigItem.%d.TEMPLATE_WIDTH", idx ) ),
					Configuration.get().getValueInt( String.format( "BadgePrintConfigItem.%d.TEMPLATE_HEIGHT", idx ) ),
					Configuration.get().getValue( String.format( "BadgePrintConfigItem.%d.PRINTER_NAME", idx ) ),
					Configuration.get().getValueInt( String.format( "BadgePrintConfigItem.%d.LAYOUT_ID", idx ) ),
					Configuration.get().getValueInt( String.format( "BadgePrintConfigItem.%d.LINE_SEPARATION", idx ) ),
					Configuration.get().getValueInt( String.format( "BadgePrintConfigItem.%d.PAGE_WIDTH", idx ) ),
					Configuration.get().getValueInt( String.format( "BadgePrintConfigItem.%d.PAGE_HEIGHT", idx ) ),
					Configuration.get().getValueInt( String.format( "BadgePrintConfigItem.%d.LEFT_MARGINS", idx ) ),
					Configuration.get().getValueInt( String.format( "BadgePrintConfigItem.%d.RIGHT_MARGINS", idx ) ),
					Configuration.get().getValueInt( String.format( "BadgePrintConfigItem.%d.TOP_MARGINS", idx ) ),
					Configuration.get().getValueInt( String.format( "BadgePrintConfigItem.%d.BOTTOM_MARGINS", idx ) ),
					Configuration.get().getValueInt( String.format( "BadgePrintConfigItem.%d.PRINT_DPI", idx ) ) );
			
			items.add( newItem );
		}
	}

	
	/**
	 * Each item's position in the given vector becomes its key index, so the entry at position 1
	 * is stored under BadgePrintConfigItem.1.*.
	 */
	public static void save( Vector<BadgePrintConfigItem> items )
	{
		for ( int idx = 0 ; idx < items.size() ; ++idx )
		{
			BadgePrintConfigItem item = items.get( idx );
			
			Configuration.get().setValueInt( String.format( "BadgePrintConfigItem.%d.TEMPLATE_WIDTH", idx ), item.getTemplateWidth() );
			Configuration.get().setValueInt( String.format( "BadgePrintConfigItem.%d.TEMPLATE_HEIGHT", idx ), item.getTemplateHeight() );
			Configuration.get().setValue( String.format( "BadgePrintConfigItem.%d.PRINTER_NAME", idx ), item.getPrinterName() );
			Configuration.get().setValueInt( String.format( "BadgePrintConfigItem.%d.LAYOUT_ID", idx ), item.getLayoutId() );
			Configuration.get().setValueInt( String.format( "BadgePrintConfigItem.%d.LINE_SEPARATION", idx ), item.getLineSeparation() );
			Configuration.get().setValueInt( String.format( "BadgePrintConfigItem.%d.PAGE_WIDTH", idx ), item.getPageWidth() );
			Configuration.get().setValueInt( String.format( "BadgePrintConfigItem.%d.PAGE_HEIGHT", idx ), item.getPageHeight() );
			Configuration.get().setValueInt( String.format( "BadgePrintConfigItem.%d.LEFT_MARGINS", idx ), item.getLeftMargins() );
			Configuration.get().setValueInt( String.format( "BadgePrintConfigItem.%d.RIGHT_MARGINS", idx ), item.getRightMargins() );
			Configuration.get().setValueInt( String.format( "BadgePrintConfigItem.%d.TOP_MARGINS", idx ), item.getTopMargins() );
			Configuration.get().setValueInt( String.format( "BadgePrintConfigItem.%d.BOTTOM_MARGINS", idx ), item.getBottomMargins() );
			Configuration.get().setValueInt( String.format( "BadgePrintConfigItem.%d.PRINT_DPI", idx ), item.getPrintDpi() );
		}
		
		// Keys left from an earlier, longer list stay stored, but load ignores them because it
		// reads only up to this count.
		Configuration.get().setValueInt( "BadgePrintConfigItem.Count", items.size() );
		
		Configuration.get().flush();
	}
	
	
	/**
	 * Returns the first loaded item whose template width and height both match exactly. It returns
	 * null when load has not run, the list is empty or nothing matches. With two entries sized
	 * 100x50, the one at the lower index wins.
	 */
	public static BadgePrintConfigItem getForSize( int templateWidth, int templateHeight )
	{
		if ( items == null || items.isEmpty() )
			return null;
		
		for ( BadgePrintConfigItem item: items )
		{
			if ( item.getTemplateWidth() == templateWidth && item.getTemplateHeight() == templateHeight )
				return item;
		}
		
		return null;
	}

}
