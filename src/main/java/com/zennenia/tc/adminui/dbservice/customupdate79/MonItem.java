/*
 * Holds one item placed on a monitoring frame and moves it between memory and the MONITEMS and
 * MONITEMAPS tables. An item is built either with defaults, which preloads every device ID from
 * DEVICES, or from a MONITEMS row. After a row load, readSubDataFromSql fills its device list, and
 * fillEvSourceItemByID, called once all items of the frame exist, turns the stored source ID back
 * into an object link. Saving takes two passes: saveToSql writes the row and device list and
 * assigns the ID, then saveLinkToSql stores the source link using the target's by then real ID.
 * The nested enums supply per-type icons and capabilities, source modes and filter bit masks,
 * which createLogFilter turns into a LogFilter.
 */
package com.zennenia.tc.adminui.dbservice.customupdate79;

import com.zennenia.tc.Common;
import com.zennenia.tc.Integration.CCTVServer;
import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.EventType;
import com.zennenia.tc.db.orm.repository.EventsTypeRepo;
import com.zennenia.tc.db.orm.repository.RepositoryProvider;
import com.zennenia.tc.logdb.LogFilter;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * Monitoring item. All interface and SQL-access operations are implemented here
 * 
 */
public class MonItem 
{
	/**
	 * Auto-hide timer value given to each item built with the default constructor.
	 */
	public static final int AUTOHIDE_DEFAULT_TIMER 			= 60;
	
	/**
	 * Kind of item; each constant carries its icon file and answers whether it can send or receive
	 * events, and ACCESS_POINT_LIST is the only one that refuses to import them.
	 */
	public enum ItemType
	{
		PHOTO("monitoringV3-photo-emp.gif") 
		{
			public boolean canExportEvents(){ return true; }
			public boolean canImportEvents(){ return true; }
			public String getToolTip(){ return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.Photo"); }
		},
		EVENTS_LIST("monitoringV3-events-list.gif") 
		{
			public boolean canExportEvents(){ return true; }
			public boolean canImportEvents(){ return true; }
			public String getToolTip(){ return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.EvList"); }
		},
		MAP("icon-tab-plan.gif") 
		{
			public boolean canExportEvents(){ return true; }
			public boolean canImportEvents(){ return true; }
			public String getToolTip(){ return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.Map"); }
		},
		VIDEO("monitoringV3-video.gif") 
		{
			public boolean canExportEvents(){ return true; }
			public boolean canImportEvents(){ return true; }
			public String getToolTip(){ return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.Video"); }
		},
		EMP_INFO("monitoringV3-emp-info.gif") 
		{
			public boolean canExportEvents(){ return true; }
			public boolean canImportEvents(){ return true; }
			public String getToolTip(){ return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.EmpInfo"); }
		},
		TEXT_PANEL("monitoringV3-text-panel.gif") 
		{
			public boolean canExportEvents(){ return true; }
			public boolean canImportEvents(){ return true; }
			public String getToolTip(){ return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.TextPanel"); }
		},
		ACCESS_POINT_LIST("monitoringV3-access-point-list.gif") 
		{
			public boolean canExportEvents(){ return true; }
			public boolean canImportEvents(){ return false; }
			public String getToolTip(){ return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.APList"); }
		},
		WAYBILL("monitoringV3-waybill.gif") 
		{
			public boolean canExportEvents(){ return true; }
			public boolean canImportEvents(){ return true; }
			public String getToolTip(){ return Common.getStr("MonitoringV3.SqlObjects.MonItem.Tooltips.Waybill"); }
		},
		
		;
		
		private ImageIcon icon;
	
		private BufferedImage bandwIcon; // icon without colors, only white levels
		private boolean bandwIconLoaded = false;
		
		/**
		 * Runs once per constant when the enum loads; a non-empty path loads the icon and builds a
		 * grey copy that getColorIcon later tints.
		 */
		private ItemType(String iconPath)
		{ 
			if (!iconPath.equals(""))
			{
				icon = Common.createImageIcon(iconPath);
				bandwIcon = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
				// Draws the colour icon onto the ARGB buffer so its pixels can be read and
				// rewritten one by one below.
				bandwIcon.createGraphics().drawImage(icon.getImage(), 0, 0, new ImageObserver()
				{
					public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
					{
						return true;
					}
				});
				for (int i = 0; i < bandwIcon.getWidth(); i++)
					for (int j = 0; j < bandwIcon.getHeight(); j++)
					{
						int pixel = bandwIcon.getRGB(i, j);
						// Alpha is kept in place with its bits masked, so adding the grey channels
						// below leaves it untouched.
						int a = pixel & 0xFF000000;
						int r = (pixel >> 16) & 0xFF;
						int g = (pixel >> 8) & 0xFF;
						int b = pixel & 0xFF;
						// The weights add up to 255, so white stays at 255 and black at 0; for
						// example r=200, g=100, b=50 gives (15400+15000+1400)/255 = 124.
						int grey = (77 * r + 150 * g + 28 * b) / 255;
						// Writes the same grey into red, green and blue, so reading any one
						// channel later gives the grey level.
						pixel = a + (grey << 16) + (grey << 8) + grey;
						bandwIcon.setRGB(i, j, pixel);
					}
				bandwIconLoaded = true;
			}
		}
		
		public abstract boolean canExportEvents();
		public abstract boolean canImportEvents();
		public ImageIcon getIcon(){ return icon; }
		public abstract String getToolTip();
		
		/**
		 * Tints the grey icon by scaling each channel and the alpha by the colour's components;
		 * returns null when no icon was loaded. A new image is built on each call.
		 */
		public BufferedImage getColorIcon(Color c)
		{
			if (!bandwIconLoaded) return null;
			BufferedImage result = new BufferedImage(bandwIcon.getWidth(), bandwIcon.getHeight(), BufferedImage.TYPE_INT_ARGB);
			for (int i = 0; i < bandwIcon.getWidth(); i++)
				for (int j = 0; j < bandwIcon.getHeight(); j++)
				{
					int pixel = bandwIcon.getRGB(i, j);
					int a = (((pixel >> 24) & 255) * c.getAlpha()) / 255;
					// Only the blue byte is read because the constructor stored the same grey in
					// all three channels.
					int grey = pixel & 255;
					// Example: grey 128 with a red component of 200 gives 128*200/255 = 100; grey
					// 255 reproduces the colour's component exactly.
					int r = (grey * c.getRed()) / 255;
					int g = (grey * c.getGreen()) / 255;
					int b = (grey * c.getBlue()) / 255;
					pixel = (a << 24) + (r << 16) + (g << 8) + b;
					result.setRGB(i, j, pixel);
				}
			return result;
		}
	};
	
	/**
	 * How a video item gets its picture: not set, following incoming events, or one fixed channel;
	 * isCorrectEvSource checks each case.
	 */
	public enum VideoSource
	{
		NONE,
		EVENTS,
		FIXED
	}
	
	/**
	 * Where an item takes its events from: nowhere, the access points in monItemAPs, or the item
	 * held in evSourceItem.
	 */
	public enum EvSourceType
	{
		NONE,
		ACCESS_POINT,
		OTHER_ITEM
	}
	
	/**
	 * Bits of evSourceFilter; a set bit switches the matching event group off, so a filter of 0
	 * lets every group through.
	 */
	public enum FilterFlags
	{
		PASS_ALLOWED(0),
		PASS_DETECTED(1),
		PANEL_PASS_DETECTED(2),
		PASS_DENY(3),
		BREAKING_PASS(4),
		AP_ONLINE_STATUS(5),
		FIRE_UNLOCK(6),
		LPR_NUMBER_DETECTED(7);
		
		/**
		 * Starts at 1 by field initialisation before the constructor shifts it, so each mask is 1
		 * << n; for example LPR_NUMBER_DETECTED gets 128.
		 */
		private int mask = 1;
		
		private FilterFlags(int n)
		{
			mask <<= n;
		}
		
		public int getMask(){ return mask; }
	}
	
	/**
	 * Constructor to create new item with default settings
	 * 
	 * @param itemType Type of item able to construct empty object
	 */
	public MonItem(ItemType itemType)
	{
		// -1 marks an item with no MONITEMS row yet; saveToSql inserts such items and stores the
		// new ID.
		monItemId = -1;
		type = itemType;
		x = y = width = height = 0;
		// Access point lists start bound to access points and text panels to another item; other
		// types start with no event source.
		if (type == ItemType.ACCESS_POINT_LIST) evSourceType = EvSourceType.ACCESS_POINT;
		else if (type == ItemType.TEXT_PANEL) evSourceType = EvSourceType.OTHER_ITEM;
		else evSourceType = EvSourceType.NONE;
		evSourceItemId = -1;
		evSourceItem = null;
		evSourceFilter = 0;
		videoSource = VideoSource.NONE;
		channel = new VideoChannel();

		// by default all devices are assigned to the new item
		monItemAPs = new Vector<Integer>();
		SqlConnection xSqlConnection = null;
		// A database failure here is logged and reported through Common.fatalError, and the
		// connection is returned to the pool in either case.
		try
		{
			xSqlConnection = SqlPool.alloc();
			ResultSet xSqlRes = xSqlConnection.query("SELECT "+"ID FROM DEVICES");
			while (xSqlRes.next())
			{
				int id = xSqlRes.getInt("ID");
				monItemAPs.add(new Integer(id));
			}
		}
		catch (SQLException xE)
		{
			Common.logException(xE);
			Common.fatalError(MainWindow.get(), Common.getStr("Common.errorAccessingDb"));
		}
		finally
		{
			SqlPool.release(xSqlConnection);
			xSqlConnection = null;
		}
		// Text panels get a localised default format and a font size of 16; EMP_INFO items start
		// with the operator panel on.
		if (itemType == ItemType.TEXT_PANEL) tpFormat = Common.getStr("Monitoring.EmpTextPanel.DefaultText");
		else tpFormat = "";
		if (itemType == ItemType.EMP_INFO) oprPanel = true;
		else oprPanel = false;
		autoHideEnabled = false;
		autoHideTimer 	= AUTOHIDE_DEFAULT_TIMER;
		redWarning = false;
		associatedEmp = false;
		if (itemType == ItemType.TEXT_PANEL) fontSize = 16;
		else fontSize = 0;
		apRestricted = false;
	}
	
	/**
	 * Construct item from one row of MONITEMS SQL table.
	 * 
	 * @param xSqlRow Opened result set, suitable for immediate getting data
	 * @throws SQLException
	 */
	public MonItem(ResultSet xSqlRow) throws SQLException
	{
		// The TYPE, EVSOURCE_TYPE and VIDEO_SOURCE columns must hold exact constant names, or
		// valueOf throws IllegalArgumentException.
		monItemId = xSqlRow.getInt("ID");
		type = ItemType.valueOf(xSqlRow.getString("TYPE"));
		x = xSqlRow.getInt("X"); y = xSqlRow.getInt("Y");
		width = xSqlRow.getInt("WIDTH"); height = xSqlRow.getInt("HEIGHT");
		evSourceType = EvSourceType.valueOf(xSqlRow.getString("EVSOURCE_TYPE"));
		evSourceItemId = xSqlRow.getInt("EVSOURCE_ITEM_ID");
		// Left empty here; fillEvSourceItemByID sets it once all items of the frame are loaded.
		evSourceItem = null;
		evSourceFilter = xSqlRow.getInt("EVSOURCE_FILTER");
		videoSource = VideoSource.valueOf(xSqlRow.getString("VIDEO_SOURCE"));
		channel = new VideoChannel();
		channel.setFromSqlRow(xSqlRow, "VIDEOCHANNEL_", false, false);
		
		// Stays empty until readSubDataFromSql is called for this item.
		monItemAPs = new Vector<Integer>();
		tpFormat = xSqlRow.getString("TP_FORMAT");
		// A format starting with "$" is read as a string-table key and replaced by its localised
		// text, which is why isCorrectTPFormat rejects user formats with that prefix.
		if (tpFormat.startsWith("$")) tpFormat = Common.getStr(tpFormat.substring(1));
		oprPanel 		= xSqlRow.getBoolean("OPR_PANEL");
		// Stored as an integer; only the value 1 counts as enabled.
		autoHideEnabled = xSqlRow.getInt("AUTOHIDE_ENABLED") == 1;
		autoHideTimer 	= xSqlRow.getInt("AUTOHIDE_TIMER");
		redWarning = xSqlRow.getBoolean("RED_WARNING_EVENTS");
		associatedEmp = xSqlRow.getBoolean("ASSOCIATED_EMP");
		fontSize = xSqlRow.getInt("FONT_SIZE");
		apRestricted = xSqlRow.getBoolean("AP_RESTRICTED");
	}
	
	/**
	 * Read sub data from SQL, using opened and allocated SQL connection.
	 * 
	 * @param xSqlConnection Connection used for queries
	 * @throws SQLException
	 */
	public void readSubDataFromSql(SqlConnection xSqlConnection) throws SQLException
	{
		// Appends to the existing list without clearing it, so calling it twice on one item
		// repeats each access point ID.
		String q = "SELECT * FROM MONITEMAPS WHERE MONITEM_ID = "+monItemId;
		ResultSet xSqlResAP = xSqlConnection.query(q);
		while (xSqlResAP.next())
		{
			int apId = xSqlResAP.getInt("AP_ID");
			monItemAPs.add(new Integer(apId));
		}
	}
	
	@Override
	public String toString()
	{
		return ""+type+" at {"+x+", "+y+", "+width+", "+height+"}";
	}
	
	/**
	 * Copies everything from another item except SQL ID and event source item link.
	 * 
	 * @param itemToCopy Item, from where to copy
	 */
	public void copyFromItemExceptLink(MonItem itemToCopy)
	{
		// The channel reference is shared, not copied, so later changes made to the channel
		// through either item show in both.
		channel = itemToCopy.channel;
		evSourceFilter 	= itemToCopy.evSourceFilter;
		evSourceType 	= itemToCopy.evSourceType;
		videoSource 	= itemToCopy.videoSource;
		fontSize = itemToCopy.fontSize;
		associatedEmp = itemToCopy.associatedEmp;
		redWarning = itemToCopy.redWarning;
		oprPanel = itemToCopy.oprPanel;
		autoHideTimer = itemToCopy.autoHideTimer;
		autoHideEnabled = itemToCopy.autoHideEnabled;
		tpFormat = itemToCopy.tpFormat;
		apRestricted = itemToCopy.apRestricted;
		// getBorders builds a new Rectangle, so no bounds object is shared between the two items.
		setBorders(itemToCopy.getBorders());
		monItemAPs.clear();
		for (int i = 0; i < itemToCopy.getMonItemAPCount(); i++)
			addMonItemAP(itemToCopy.getMonItemAP(i));
	}

	/**
	 * Reset Id. Used to use object as new one, but with prepared data inside.
	 */
	public void resetId()
	{
		// After this, saveToSql inserts a new row instead of updating the old one.
		monItemId = -1;
	}
	
	public int getId(){ return monItemId; }
	public ItemType getItemType(){ return type; }
	
	/**
	 * Get item borders.
	 */
	public Rectangle getBorders(){ return new Rectangle(x, y, width, height); }
	public void setBorders(Rectangle borders)
	{ 
		x = borders.x; y = borders.y; width = borders.width; height = borders.height;
	}
	
	public EvSourceType getEvSourceType(){ return evSourceType; }
	public void setEvSourceType(EvSourceType eventSourceType){ evSourceType = eventSourceType; }
	
	public MonItem getEvSourceItem(){ return evSourceItem; }
	/**
	 * Keeps evSourceItemId in step with the link; null maps to -1.
	 */
	public void setEvSourceItem(MonItem item)
	{ 
		evSourceItem = item; 
		if (item == null) evSourceItemId = -1;
		else evSourceItemId = item.monItemId;
	}
	
	/**
	 * Fill already loaded event source items, using their IDs.
	 * 
	 * @param items Where to search
	 */
	public void fillEvSourceItemByID(Vector<MonItem> items)
	{
		// When several items match, the last one wins; when none match, the current link is left
		// as it was.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).monItemId == evSourceItemId)
				evSourceItem = items.get(i);
	}
	
	/**
	 * Returns true when the flag's bit is clear, meaning the event group is wanted; the stored bit
	 * works the opposite way.
	 */
	public boolean getFilterValue(FilterFlags flag)
	{
		return (evSourceFilter & flag.getMask()) == 0;
	} 
	
	public void setFilterValue(FilterFlags flag, boolean status)
	{
		// Clears the bit first, so adding the mask back for a false status cannot carry into
		// another bit; for example filter 5 with PASS_DENY (8) set false becomes 13.
		evSourceFilter &= ~flag.getMask();
		if (!status) evSourceFilter += flag.getMask();
	} 
	
	/**
	 * Switches event types on or off by name prefix: groups tied to a flag follow getFilterValue,
	 * and the other listed prefixes are always kept. Types matching no prefix are not passed to
	 * the filter here.
	 */
	public LogFilter createLogFilter()
	{
		LogFilter xFilter = new LogFilter();
		
		keepEventTypes(xFilter, "PASS_DETECTED", getFilterValue(FilterFlags.PASS_DETECTED));
		// The prefix covers every deny reason type, so one flag controls all of them.
		keepEventTypes(xFilter, "PASS_DENY_REASON_", getFilterValue(FilterFlags.PASS_DENY));
		keepEventTypes(xFilter, "PANEL_PASS_DETECTED", getFilterValue(FilterFlags.PANEL_PASS_DETECTED));
		keepEventTypes(xFilter, "BREAKING_PASS", getFilterValue(FilterFlags.BREAKING_PASS));
		
		keepEventTypes(xFilter, "TRACE_LOGS", true);

		keepEventTypes(xFilter, "FIRE_UNLOCK", getFilterValue(FilterFlags.FIRE_UNLOCK));
		keepEventTypes(xFilter, "BOX_OPEN", true);

		keepEventTypes(xFilter, "AP_ONLINE_STATUS", getFilterValue(FilterFlags.AP_ONLINE_STATUS));
		keepEventTypes(xFilter, "PASS_ALLOWED", getFilterValue(FilterFlags.PASS_ALLOWED));

		keepEventTypes(xFilter, "DOOR_HOLD", true);
		keepEventTypes(xFilter, "DOOR_HOLD", true);
		
		keepEventTypes(xFilter, "STATE_CHANGED_SET_", true);

		keepEventTypes(xFilter, "LPR_NUMBER_DETECTED", getFilterValue(FilterFlags.LPR_NUMBER_DETECTED));
		
		return xFilter;
	}

	/**
	 * Switches on or off, in the filter, every event type whose name starts with the given text.
	 */
	private static void keepEventTypes(LogFilter xFilter, String sTypeNamePrefix, boolean bKeep)
	{
		// The full list of event types is fetched from the repository on every call, so once per
		// prefix in createLogFilter.
		for (EventType xType : RepositoryProvider.getInstance().getRepository(EventsTypeRepo.class).getAllEventsTypes()) {
			if (xType.name.startsWith(sTypeNamePrefix)) {
				xFilter.applyFilter(xType, bKeep);
			}
		}
	}
	
	public VideoSource getVideoSource(){ return videoSource; }
	public void setVideoSource(VideoSource source){ videoSource = source; }
	
	public VideoChannel getVideoChannel(){ return channel; }
	public void setVideoChannel(VideoChannel vChannel){ channel = vChannel; }
	
	public Integer addMonItemAP(int apId)
	{
		Integer result = new Integer(apId);
		monItemAPs.add(result); 
		return result;
	}
	
	public Integer getMonItemAP(int index)
	{
		return monItemAPs.get(index);
	}
	
	public int getMonItemAPCount()
	{
		return monItemAPs.size();
	}
	
	/**
	 * Removes by position, not by access point ID.
	 */
	public void removeMonItemAP(int index)
	{
		monItemAPs.remove(index);
	}
	
	public String getTPFormat(){ return tpFormat; }
	public boolean getOPRPanel(){ return oprPanel; }
	public int getAutoHideTimer(){ return autoHideTimer; }
	public boolean getAutoHideEnabled(){ return autoHideEnabled; }
	public boolean getRedWarning(){ return redWarning; }
	public boolean getAssociatedEmp(){ return associatedEmp; }
	
	public int getFontSize(){ return fontSize; }
	
	public boolean getApRestricted(){ return apRestricted; }
	
	public void setTPFormat(String format){ tpFormat = format; }
	public void setOPRPanel(boolean isOpr){ oprPanel = isOpr; }
	public void setRedWarning(boolean wr){ redWarning = wr; }
	public void setAssociatedEmp(boolean associatedEmp){ this.associatedEmp = associatedEmp; }
	public void setFontSize(int newSize){ fontSize = newSize; }
	
	public void setAutoHideTimer(int timer){ autoHideTimer = timer; }
	public void setAutoHideEnabled(boolean enabled){ autoHideEnabled = enabled; }

	public void setApRestricted(boolean ar){ apRestricted = ar; }
		
	/**
	 * Save current MonItem to SQL
	 * 
	 * @param xSqlConnection SQL connection to use
	 * @param monFrameId Id of monitoring frame to which the item belongs to
	 * @throws SQLException
	 */
	public void saveToSql(SqlConnection xSqlConnection, int monFrameId) throws SQLException
	{
		// An item with an ID is updated only if its row still exists; when the row is gone the ID
		// drops to -1 and the insert branch below recreates it.
		if (monItemId != -1)
		{
			String query = "SELECT ID FROM MONITEMS WHERE ID = "+monItemId;
			ResultSet xSqlRow = xSqlConnection.query(query);
			if (!xSqlRow.next()) monItemId = -1;
			if (monItemId != -1)
			{
				// Settings are written straight into the statement text, with single quotes in the
				// format doubled and a null format written as the text null; only the two channel
				// parameters are bound as bytes. EVSOURCE_ITEM_ID is left to saveLinkToSql.
				query =
					"UPDATE MONITEMS SET "+
					"TYPE = '"+type+"', X = "+x+", Y = "+y+", WIDTH = "+width+", HEIGHT = "+height+", "+
					"EVSOURCE_TYPE = '"+evSourceType+"', "+
					"EVSOURCE_FILTER = "+evSourceFilter+", VIDEO_SOURCE = '"+videoSource+"', "+
					"VIDEOCHANNEL_SERVER_ID = '"+channel.getServer().getId()+"', "+
					"VIDEOCHANNEL_PARAM1 = ?, "+
					"VIDEOCHANNEL_PARAM2 = ?, "+
					"MONFRAMEID = "+monFrameId+", "+
					"TP_FORMAT = '"+String.valueOf(tpFormat).replace("'", "''")+"', "+
					"OPR_PANEL = "+(oprPanel?1:0)+", AUTOHIDE_ENABLED = "+(autoHideEnabled?1:0)+", "+
					"AUTOHIDE_TIMER = "+autoHideTimer+", "+
					"RED_WARNING_EVENTS = "+(redWarning?1:0)+", "+
					"ASSOCIATED_EMP = "+(associatedEmp?1:0)+", "+
					"FONT_SIZE = "+fontSize+", "+
					"AP_RESTRICTED = "+(apRestricted?1:0)+" "+
					"WHERE ID = "+monItemId;
				xSqlConnection.update(query, Common.strToBytes(channel.getParam1()), Common.strToBytes(channel.getParam2()));
				// Old access point rows are removed so the full current list can be written back
				// below.
				query = "DELETE FROM MONITEMAPS WHERE MONITEM_ID = "+monItemId;
				xSqlConnection.update(query);
			}
		}
		if (monItemId == -1)
		{
			String query = 
				"INSERT INTO MONITEMS (TYPE, X, Y, WIDTH, HEIGHT, EVSOURCE_TYPE, EVSOURCE_FILTER, VIDEO_SOURCE, VIDEOCHANNEL_SERVER_ID, VIDEOCHANNEL_PARAM1, VIDEOCHANNEL_PARAM2, TP_FORMAT, OPR_PANEL, AUTOHIDE_ENABLED, AUTOHIDE_TIMER, RED_WARNING_EVENTS, ASSOCIATED_EMP, FONT_SIZE, AP_RESTRICTED, MONFRAMEID) "+
				"VALUES ('"+type+"', "+x+", "+y+", "+width+", "+height+", '"+evSourceType+"', "+evSourceFilter+", '"+videoSource+"', '"+channel.getServer().getId()+"', "+
				"?, ?, "+
				"'"+String.valueOf(tpFormat).replace("'", "''")+"', "+(oprPanel?1:0)+", "+(autoHideEnabled?1:0)+", "+autoHideTimer+", "+(redWarning?1:0)+", "+(associatedEmp?1:0)+", "+fontSize+", "+(apRestricted?1:0)+", "+monFrameId+")";
			xSqlConnection.update(query, Common.strToBytes(channel.getParam1()), Common.strToBytes(channel.getParam2()));
			// Reads back the generated key so the access point rows and later link saves use the
			// real ID.
			monItemId = xSqlConnection.queryLastAutoId("MONITEMS");
		}
		// Writes all access points in one multi-row insert; for ID 12 with APs 3 and 7 it runs
		// INSERT ... VALUES (12, 3), (12, 7), and an empty list runs nothing.
		StringBuilder sqlQuery = new StringBuilder();
		sqlQuery.append("INSERT INTO MONITEMAPS (MONITEM_ID, AP_ID) VALUES ");
		boolean areAnyAps = false;
		for (Integer monItemAPId : monItemAPs)
		{
		    if (areAnyAps)
		    {
		        sqlQuery.append(", ");
		    }
		    else
		    {
		        areAnyAps = true;
		    }
		    sqlQuery.append("(").append(monItemId).append(", ").append(monItemAPId).append(")");
		}
		if (areAnyAps)
		{
		    xSqlConnection.update(sqlQuery.toString());
		}
	}
	
	/**
	 * Save links (source item) to sql
	 * 
	 * @param xSqlConnection SQL connection to use
	 * @throws SQLException
	 */
	public void saveLinkToSql(SqlConnection xSqlConnection) throws SQLException
	{
		// Recomputes the ID from the linked object because the target may only just have received
		// its ID in saveToSql, so this should run after every item of the frame is saved.
		if (evSourceItem == null) evSourceItemId = -1;
		else evSourceItemId = evSourceItem.monItemId;
		String query = "UPDATE MONITEMS SET EVSOURCE_ITEM_ID = "+evSourceItemId+" WHERE ID = "+monItemId; 
		xSqlConnection.update(query);
	}
	
	/**
	 * Remove from sql item. Also released all incoming links and clear accesspoint assosiations
	 * 
	 * @param xSqlConnection SQL connection to use
	 * @throws SQLException
	 */
	public void removeFromSql(SqlConnection xSqlConnection) throws SQLException
	{
		if (monItemId != -1)
		{
			String query;
			if (type == ItemType.ACCESS_POINT_LIST)
			{
				query = "DELETE FROM MONAPSELECTION WHERE MONITEM_ID = "+monItemId;
				xSqlConnection.update(query);
			}
			query = "DELETE FROM MONITEMAPS WHERE MONITEM_ID = "+monItemId;
			xSqlConnection.update(query);
			// Other items that took events from this one are reset to no source in the table;
			// objects already in memory keep their links.
			query = 
				"UPDATE MONITEMS SET EVSOURCE_TYPE = 'NONE', EVSOURCE_ITEM_ID = -1, EVSOURCE_FILTER = 0 "+
				"WHERE EVSOURCE_ITEM_ID = "+monItemId;
			xSqlConnection.update(query);
			if (type == ItemType.ACCESS_POINT_LIST)
			{
				query = "DELETE FROM MONAPSELECTION WHERE MONITEM_ID = "+monItemId;
				xSqlConnection.update(query);
			}
			query = "DELETE FROM MONITEMS WHERE ID = "+monItemId;
			xSqlConnection.update(query);
		}
		// monItemId is kept, so a later saveToSql finds no row and inserts the item again under a
		// new ID.
		monItemAPs.clear();
	}
	
	/**
	 * SQL-only function of removing item from list, by id of monitoring frame that connected to that item
	 * 
	 * @param frameId Id of frame
	 * @param xSqlConnection SQL connection to use
	 * @throws SQLException
	 */
	public static void removeItemsByFrameIdFromSql(int frameId, SqlConnection xSqlConnection) throws SQLException
	{
		String query;
		// All IDs are gathered before any delete runs, so no delete is issued while the result set
		// is still being read.
		Vector<Integer> removedItems = new Vector<Integer>();
		query = "SELECT ID FROM MONITEMS WHERE MONFRAMEID = "+frameId;
		ResultSet xSqlRow = xSqlConnection.query(query);
		while (xSqlRow.next())
		{
			int itemId 	= xSqlRow.getInt("ID");
			removedItems.add(new Integer(itemId));
		}
		for (Integer itemId : removedItems)
		{
			query = "DELETE FROM MONAPSELECTION WHERE MONITEM_ID = "+itemId;
			xSqlConnection.update(query);
			query = "DELETE FROM MONITEMAPS WHERE MONITEM_ID = "+itemId;
			xSqlConnection.update(query);
		}
		// Item rows go last, after their rows in MONAPSELECTION and MONITEMAPS.
		query = "DELETE FROM MONITEMS WHERE MONFRAMEID = "+frameId;
		xSqlConnection.update(query);
	}
	
	/**
	 * Removes from SQL the items of defined frame that are not in defined array
	 * 
	 * @param monFrameId Id of monitoring frame
	 * @param items Array of items to be saved. All other items with such frameId will be deleted
	 * @param xSqlConnection SQL connection to use
	 * @throws SQLException
	 */
	public static void removeFromSqlUnusedItems(int monFrameId, Vector<MonItem> items, SqlConnection xSqlConnection) throws SQLException
	{
		String q;
		Vector<Integer> removedItems = new Vector<Integer>();
		q = "SELECT ID FROM MONITEMS WHERE MONFRAMEID = "+monFrameId;
		ResultSet xSqlRow = xSqlConnection.query(q);
		while (xSqlRow.next())
		{
			int id = xSqlRow.getInt("ID");
			// Matching is by monItemId only; each stored ID absent from the list is queued for
			// removal.
			boolean doRem = true;
			for (MonItem item : items)
			{
				if (item.monItemId == id)
				{
					doRem = false;
					break;
				}
			}
			if (doRem) 
				removedItems.add(new Integer(id));
		}
		// Deletes run only after the scan has finished, removing access point rows before the item
		// row.
		for (Integer id : removedItems)
		{
			q = "DELETE FROM MONITEMAPS WHERE MONITEM_ID = "+id;
			xSqlConnection.update(q);
			q = "DELETE FROM MONITEMS WHERE ID = "+id.intValue();
			xSqlConnection.update(q);
		}
	}
	
	/**
	 * Check if there is no closed arrows (loop in source items definition)
	 * 
	 * @return false if this item exports events to some item, which exports events to this one or their vertical chain, else - true  
	 */
	public boolean checkArrow()
	{
		// Walks the source chain while each step takes events from another item. Returns false if
		// the walk comes back to this item; reaching an item already seen means a loop further on
		// that excludes this item, so it stops with true. Example: A to B to A gives false from A;
		// A to B to C to B gives true.
		MonItem prevItem = this; 
		Vector<MonItem> items = new Vector<MonItem>();
		while (prevItem != null && prevItem.getEvSourceType() == EvSourceType.OTHER_ITEM)
		{
			prevItem = prevItem.getEvSourceItem();
			if (prevItem == this) return false;
			for (MonItem itemInVector : items)
				if (prevItem == itemInVector) return true;
			items.add(prevItem);
		}
		return true;
	}
	
	/**
	 * Check if item's video/events source is correct (VIDEO souce - not NONE, and EVSOURCE SOURCE is not "NONE"
	 * 
	 * @return true if item has correct events/videos source settings
	 */
	public boolean isCorrectEvSource()
	{
		// A video item needs a source, and a FIXED source also needs a channel with a selected
		// server type; && binds tighter than ||, so the channel test applies only to FIXED.
		if (type == ItemType.VIDEO && 
			(videoSource == VideoSource.NONE || 
			 videoSource == VideoSource.FIXED && 
			 (channel == null || channel.getServer().getServerType() == CCTVServer.CCTVServerType.NOT_SELECTED))) 
			 return false;
		// Applies to every item except video items with a FIXED source: no source is allowed only
		// for text panels, an access point source fails only when restricted with no access
		// points, and an item source needs a linked item.
		if ((type != ItemType.VIDEO || videoSource == VideoSource.EVENTS) &&
			 (evSourceType == EvSourceType.NONE && getItemType() != ItemType.TEXT_PANEL ||
			  evSourceType == EvSourceType.ACCESS_POINT && getMonItemAPCount() == 0 && getApRestricted() ||
			  evSourceType == EvSourceType.OTHER_ITEM && evSourceItem == null))
			return false;
		return true;
	}
	
	/**
	 * Methods return true, if item has correct format for text panel
	 *   
	 * @return true if item is not a text panel or its format doesn't start with "$"
	 */
	public boolean isCorrectTPFormat()
	{
		// Rejects a leading "$" because the row constructor would read such a format as a string
		// key when loading.
		if (type == ItemType.TEXT_PANEL && tpFormat.startsWith("$")) return false;
		return true;
	}
	
	/**
	 * Method return true item has something to show
	 *   
	 * @return true if item source of events is not ACCESS_POINT or some of "export events" checkbcoxes are checked
	 */
	public boolean isHaveSomeEventsType()
	{
		// For an access point source, returns false only when all seven listed flags are off;
		// LPR_NUMBER_DETECTED is not checked. Example: filter 127 sets bits 0 to 6 and gives
		// false, while 128 gives true. Other source types always pass.
		if (evSourceType == EvSourceType.ACCESS_POINT && !(
			    	 getFilterValue(FilterFlags.AP_ONLINE_STATUS) || getFilterValue(FilterFlags.BREAKING_PASS) ||
			    	 getFilterValue(FilterFlags.FIRE_UNLOCK) || getFilterValue(FilterFlags.PANEL_PASS_DETECTED) ||
			    	 getFilterValue(FilterFlags.PASS_ALLOWED) || getFilterValue(FilterFlags.PASS_DENY) ||
			    	 getFilterValue(FilterFlags.PASS_DETECTED)
				)) return false;
		return true;
	}
	
	/**
	 * ID of the MONITEMS row, or -1 while the item is not stored.
	 */
	private int monItemId;
	private ItemType type;
	/**
	 * Position and size of the item, exposed as a Rectangle by getBorders and setBorders.
	 */
	private int x, y, width, height;
	private EvSourceType evSourceType;
	/**
	 * Stored ID of the source item, kept in step with evSourceItem by setEvSourceItem and
	 * saveLinkToSql and used by fillEvSourceItemByID after loading.
	 */
	private int evSourceItemId;
	private MonItem evSourceItem;

	/**
	 * Bit set of FilterFlags masks; a set bit turns that group off.
	 */
	private int evSourceFilter;
	private VideoSource videoSource;
	private VideoChannel channel;
	/**
	 * IDs of the access points tied to this item, saved as MONITEMAPS rows.
	 */
	private Vector<Integer> monItemAPs;
	private String tpFormat;
	private boolean oprPanel;
	private boolean redWarning;
	private boolean associatedEmp; // indicates, that item is associated with employees 
	
	private boolean apRestricted; // indicates, that item is used for APs restricting. Same of usage as associatedEmp
	
	private int fontSize;
	
	private boolean autoHideEnabled;
	private int autoHideTimer;
}
