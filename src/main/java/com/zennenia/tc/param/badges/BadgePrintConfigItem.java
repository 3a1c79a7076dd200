package com.zennenia.tc.param.badges;

/**
 * Badge print configuration (printer, pagination info ...) depending on label size.
 * 
 */
public class BadgePrintConfigItem 
{
	/**
	 * How a badge is output; the default is PRINTER, and only the setter changes it.
	 */
	public enum PRINT_MODE { FILE, PRINTER };
		
	/**
	 * Every number defaults to zero and the printer name to an empty string until a constructor or
	 * setter sets them.
	 */
	private int templateWidth = 0;
	private int templateHeight = 0;
	/**
	 * The full constructor has no mode argument, so items built with it keep PRINTER.
	 */
	private PRINT_MODE printMode = PRINT_MODE.PRINTER;
	private String printerName = "";
	private int layoutId = 0;
	private int lineSeparation = 0;
	private int pageWidth = 0;
	private int pageHeight = 0;
	private int leftMargins = 0;
	private int rightMargins = 0;
	private int topMargins = 0;
	private int bottomMargins = 0;
	private int printDpi = 0;

	
	/**
	 * Constructor with all properties
	 * 
	 * @param templateWidth Template width
	 * @param templateHeight Template height
	 * @param printerName Printer name.
	 * @param layoutId Print layout id
	 * @param lineSeparation Line separation
	 * @param pageWidth	Page width 
	 * @param pageHeight Page height
	 * @param leftMargins Page margins
	 * @param rightMargins Page margins
	 * @param topMargins Page margins
	 * @param bottomMargins Page margins
	 * @param printDpi Print dpi.
	 */
	public BadgePrintConfigItem( int templateWidth, int templateHeight, String printerName, int layoutId, int lineSeparation,
			int pageWidth, int pageHeight, int leftMargins, int rightMargins, int topMargins, int bottomMargins, int printDpi )
	{
		this.templateWidth = templateWidth;
		this.templateHeight = templateHeight;
		this.printerName = printerName;
		this.layoutId = layoutId;
		this.lineSeparation = lineSeparation;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;
		this.leftMargins = leftMargins;
		this.rightMargins = rightMargins;
		this.topMargins = topMargins;
		this.bottomMargins = bottomMargins;
		this.printDpi = printDpi;
	}
	
	
	/**
	 * Constructor without properties
	 */
	public BadgePrintConfigItem()
	{		
	}
	
	
	/**
	 * @return the templateWidth
	 */
	public int getTemplateWidth() {
		return templateWidth;
	}

	
	/**
	 * @param templateWidth the templateWidth to set
	 */
	public void setTemplateWidth(int templateWidth) {
		this.templateWidth = templateWidth;
	}

	
	/**
	 * @return the templateHeight
	 */
	public int getTemplateHeight() {
		return templateHeight;
	}

	
	/**
	 * @param templateHeight the templateHeight to set
	 */
	public void setTemplateHeight(int templateHeight) {
		this.templateHeight = templateHeight;
	}

	
	/**
	 * @return the printMode
	 */
	public PRINT_MODE getPrintMode() {
		return printMode;
	}

	
	/**
	 * @param printMode the printMode to set
	 */
	public void setPrintMode(PRINT_MODE printMode) {
		this.printMode = printMode;
	}

	
	/**
	 * @return the printerName
	 */
	public String getPrinterName() {
		return printerName;
	}

	
	/**
	 * @param printerName the printerName to set
	 */
	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	
	/**
	 * @return the layoutId
	 */
	public int getLayoutId() {
		return layoutId;
	}

	
	/**
	 * @param layoutId the layoutId to set
	 */
	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}


	
	/**
	 * @return the lineSeparation
	 */
	public int getLineSeparation() {
		return lineSeparation;
	}


	
	/**
	 * @param lineSeparation the lineSeparation to set
	 */
	public void setLineSeparation(int lineSeparation) {
		this.lineSeparation = lineSeparation;
	}


	/**
	 * @return the pageWidth
	 */
	public int getPageWidth() {
		return pageWidth;
	}

	
	/**
	 * @param pageWidth the pageWidth to set
	 */
	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}

	
	/**
	 * @return the pageHeight
	 */
	public int getPageHeight() {
		return pageHeight;
	}

	
	/**
	 * @param pageHeight the pageHeight to set
	 */
	public void setPageHeight(int pageHeight) {
		this.pageHeight = pageHeight;
	}

	
	/**
	 * @return the leftMargins
	 */
	public int getLeftMargins() {
		return leftMargins;
	}

	
	/**
	 * @param leftMargins the leftMargins to set
	 */
	public void setLeftMargins(int leftMargins) {
		this.leftMargins = leftMargins;
	}

	
	/**
	 * @return the rightMargins
	 */
	public int getRightMargins() {
		return rightMargins;
	}

	
	/**
	 * @param rightMargins the rightMargins to set
	 */
	public void setRightMargins(int rightMargins) {
		this.rightMargins = rightMargins;
	}

	
	/**
	 * @return the topMargins
	 */
	public int getTopMargins() {
		return topMargins;
	}

	
	/**
	 * @param topMargins the topMargins to set
	 */
	public void setTopMargins(int topMargins) {
		this.topMargins = topMargins;
	}

	
	/**
	 * @return the bottomMargins
	 */
	public int getBottomMargins() {
		return bottomMargins;
	}

	
	/**
	 * @param bottomMargins the bottomMargins to set
	 */
	public void setBottomMargins(int bottomMargins) {
		this.bottomMargins = bottomMargins;
	}


	/**
	 * @return the printDpi
	 */
	public int getPrintDpi() {
		return printDpi;
	}


	/**
	 * @param printDpi the printDpi to set
	 */
	public void setPrintDpi(int printDpi) {
		this.printDpi = printDpi;
	}
	

	/**
	 * Returns string representation
	 */
	@Override
	public String toString()
	{
		// Lists every field, print mode included, in declaration order, for logging and debugging.
		StringBuilder sb = new StringBuilder();
		sb.append( "BadgePrintConfigItem[" );
		sb.append( "templateWidth=" ).append( templateWidth );
		sb.append( ",templateHeight=" ).append( templateHeight );
		sb.append( ",printMode=" ).append( printMode );
		sb.append( ",printerName=" ).append( printerName );
		sb.append( ",layoutId=" ).append( layoutId );
		sb.append( ",lineSeparation=" ).append( lineSeparation );
		sb.append( ",pageWidth=" ).append( pageWidth );
		sb.append( ",pageHeight=" ).append( pageHeight );
		sb.append( ",leftMargins=" ).append( leftMargins );
		sb.append( ",rightMargins=" ).append( rightMargins );
		sb.append( ",topMargins=" ).append( topMargins );
		sb.append( ",bottomMargins=" ).append( bottomMargins );
		sb.append( ",printDpi=" ).append( printDpi );
		sb.append( "]" );
		
		return sb.toString();
	}
}
