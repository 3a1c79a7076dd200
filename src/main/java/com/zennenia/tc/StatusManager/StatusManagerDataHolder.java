/*
 * Keeps a client-side model of server module statuses in a map keyed by typeId, then id, and
 * mirrors it into a two-level tree for display. The constructor registers connection and async
 * listeners and sends a status request. Each report message is handed to the Swing event thread,
 * parsed into StatusEntity records, and each record is merged or removed. When modules appear,
 * vanish or get renamed, the tree is rebuilt, recached, sorted and a global change is fired;
 * otherwise only the cached names and statuses are refreshed. A disconnect clears the map and the
 * tree on the same thread.
 */
package com.zennenia.tc.StatusManager;

import com.zennenia.tc.Common;
import com.zennenia.tc.server.Message;
import com.zennenia.tc.server.Server;
import com.zennenia.tc.server.ServerAsyncListener;
import com.zennenia.tc.server.ServerConnectionStateListener;
import com.zennenia.tc.server.ServerProtocol;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

public class StatusManagerDataHolder 
{
	/**
	 * History cap per module: updateModule drops the oldest reports beyond this count.
	 */
	private final int maxReportsPerModule = 20; 
	
	/**
	 * Wire status ints are decoded by ordinal, so reordering these constants changes how messages
	 * are read.
	 */
	public enum Status
	{
		STATUS_OK,
		STATUS_ERROR,
		STATUS_UNKNOWN,
		REMOVED
	};
	
	public class Report
	{
		public Status status;
		public Date time;
		public String text;
		public String extText;
		
		Report() { }
	}
	
	/**
	 * Cached fields start null; once set they take precedence over values computed from aReports.
	 */
	public class StatusEntity
	{
		public String typeId;
		public String id;
		public String parentTypeId;
		public String parentId;
		public String name;
		
		public String nameCached = null;
		public Status statusCached = null;
		public String statusStrCached = null;
		
		public ArrayList<Report> aReports = new ArrayList<Report>();	
		/**
		 * Uses the cache, else the newest report's status, or UNKNOWN when there are no reports.
		 */
		public Status getCurrentStatus()
		{
			if(statusCached!=null)
				return  statusCached;
			
			if(aReports.size()==0)
				return Status.STATUS_UNKNOWN;
			return aReports.get(aReports.size()-1).status;			
		}
		
		/**
		 * Uses the cache, else the localized text of the newest report, or "???" with no reports.
		 */
		public String getCurrentStatusMsg()
		{
			if(statusStrCached!=null)
				return statusStrCached;
			
			if(aReports.size()==0)
				return "???";
			return Common.buildLocalizedString(aReports.get(aReports.size()-1).text);			
		}
		
		StatusEntity() { }

		/**
		 * REMOVED, or any status not matched here, maps to white.
		 */
		public Color getColor()
		{
			Status s = getCurrentStatus();
			if(s==Status.STATUS_OK)
				return Color.GREEN;
			
			if(s==Status.STATUS_ERROR)
				return Color.RED;
			
			if(s==Status.STATUS_UNKNOWN)
				return Color.GRAY;
			
			return Color.WHITE;						
		}
		
		@SuppressWarnings("serial")
		class ServerModuleStatusIcon implements Icon
		{
			private int width = 16;
			private int height = 16;			
			private BasicStroke stroke = new BasicStroke(4);
			
			Color color = null; 
			
			ServerModuleStatusIcon() { }
			ServerModuleStatusIcon(Color c) { color = c; }
			
			public void paintIcon(Component c, Graphics g, int x, int y) 
			{
				// Works on a copy of the Graphics so the color changes do not leak to the caller;
				// the copy is disposed below.
				Graphics2D g2d = (Graphics2D)g.create();
				
				if(color!=null)
					g2d.setColor(color);
				else
					g2d.setColor(getColor());
				
				// Inset by one pixel: at 16x16 the fill and the outline cover 14x14 starting at
				// (x+1, y+1).
				g2d.fillRect(x+1, y+1, width-2, height-2);
				
				g2d.setColor(Color.BLACK);
				g2d.drawRect(x+1, y+1, width-2, height-2);
				
				g2d.dispose();
			}
			public int getIconWidth() { return width; }
			public int getIconHeight() { return height; }
			
			public String toSring()
			{
				if(nameCached!=null)
					return nameCached;
				return Common.buildLocalizedString(name);
			}

		}
		
		public Icon getIcon()
		{
			return new ServerModuleStatusIcon();
		}
		
		public Icon getIcon(Color c)
		{
			return new ServerModuleStatusIcon(c);
		}
		
		/**
		 * Rebuilds all three caches from name and the newest report; updateModule calls it after
		 * merging new reports.
		 */
		public void updateCachedData()
		{
			nameCached = Common.buildLocalizedString(name);
			if(aReports.size()==0)
				statusCached = Status.STATUS_UNKNOWN;
			else
				statusCached = aReports.get(aReports.size()-1).status;
			if(aReports.size()==0)
				statusStrCached = "???";
			else
				statusStrCached = Common.buildLocalizedString(aReports.get(aReports.size()-1).text);					
		}
	};
	
	/**
	 * typeId -> id -> entity; records with an empty parentTypeId never get here.
	 */
	private HashMap<String,HashMap<String,StatusEntity>> aModules = new HashMap<String,HashMap<String,StatusEntity>>();
	/**
	 * Synthetic root; its children are rebuilt by updateTreeStructure, and the whole object is
	 * replaced on disconnect.
	 */
	private StatusTreeNode treeRoot = new StatusTreeNode(true);
	
	private ArrayList<StatusManagerChangeListener> xChangeListeners = new ArrayList<StatusManagerChangeListener>();
	/**
	 * Guards xChangeListeners; the fire methods hold it while calling every listener.
	 */
	private final Object xlistenerMutex = new Object();
	
	private void printModuleInfo(StatusEntity m)
	{
		System.out.println("--------------------");
		System.out.println("typeId = "+m.typeId);
		System.out.println("id = "+m.id);
		System.out.println("parentTypeId = "+m.parentTypeId);
		System.out.println("parentId = "+m.parentId);
		System.out.println("Name = "+m.name);
		System.out.println("reports :"+m.aReports.size());
		for(int i=0; i<m.aReports.size(); i++)
		{
			System.out.println(" --- report "+i);
			System.out.println("status = "+m.aReports.get(i).status.name());
			System.out.println("time = "+m.aReports.get(i).time);
			System.out.println("text = "+m.aReports.get(i).text);
			System.out.println("extText = "+m.aReports.get(i).extText);
		}
	}
	
	
	/* this funcion is for debug purposes only */
	@SuppressWarnings("unused")
	private void printTree(StatusTreeNode node, int level)
	{
		// Prefixes one dash per depth level, so a node at level 2 prints as "--" followed by its
		// name.
		StringBuffer strBuf = new StringBuffer();
		for(int i=0;i<level; i++)
			strBuf.append("-");
		strBuf.append(node.data.name);
		System.out.println(strBuf.toString());
				
		for(StatusTreeNode c : node.childs)
			printTree(c, level+1);		
	}
	

	private synchronized void onServerConnectionStateChange()
	{
		// On connect, sends the same request the constructor sends (status command header plus int
		// 0).
		if(Server.get().isConnected())
		{
			try
			{
				Message xMessage = new Message();
				xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_STATUSMNGR_CMD);
				xMessage.putInt(0);
				Server.get().sendAsync(xMessage);
			} catch(Exception x) {Common.logException(x); }
		}
		else
		{
			// The reset is posted to the event thread, so it is serialized with message
			// processing, which also runs through invokeLater.
			SwingUtilities.invokeLater(new Runnable() { public void run() 
			{
				aModules.clear();
				treeRoot = new StatusTreeNode(true);
				fireGlobalChange();
			}});			
		}		
	}
	
	/**
	 * Returns true when the tree structure needs rebuilding. A removed module is reported to
	 * listeners with the incoming record, not the stored one.
	 */
	private boolean processModuleInfo(StatusEntity m)
	{
		boolean isTreeStructureUpdateRequired = false;;
		
		/* check is module reported removed? */
		if( (m.aReports.size()>0) && (m.aReports.get(m.aReports.size()-1).status==Status.REMOVED) )
		{
			isTreeStructureUpdateRequired = removeModule(m.typeId, m.id);
			fireModuleStateChanged(m);
		}
		else
			isTreeStructureUpdateRequired = updateModule(m);
		
		return isTreeStructureUpdateRequired;
	}
	
	/**
	 * Reads module records until an empty typeId. Each record is typeId, id, parentTypeId,
	 * parentId and name, followed by reports (int status, datetime, text, extText) that end at a
	 * negative status.
	 */
	private void onAsyncReceivced(Message xMessage)
	{
		boolean isTreeStructureUpdateRequired = false;
		
		try
		{
			/* receive modules info */
			while(true)
			{
				StatusEntity m = new StatusEntity();
														
				/* get module Id */
				String typeId = xMessage.extractStr();
				if(typeId.length()==0) break;
				String id = xMessage.extractStr();
				m.typeId = typeId;
				m.id = id;
					
				/* get module Name and parent (if exists, parent id = "" for root modules) */
				m.parentTypeId = xMessage.extractStr();
				m.parentId = xMessage.extractStr();				
				m.name = xMessage.extractStr();						
						
				/* get reports */
				while(true)
				{
					Report r = new Report();
					int status = xMessage.extractInt();
					if(status<0) break;
					// The int is an ordinal, so 1 gives STATUS_ERROR. A value of 4 or more throws,
					// which ends parsing in the catch below; records processed before it are kept.
					r.status = Status.values()[status];
					r.time = xMessage.extractDatetime();
					r.text = xMessage.extractStr();
					r.extText = xMessage.extractStr();
					m.aReports.add(r);	
				}
				
				// The whole record, reports included, has already been read, so skipping here
				// keeps the message position aligned for the next record.
				if(m.parentTypeId.length()==0) continue; // skip modules without parent
					
				// processModuleInfo is called first so it runs even when the flag is already true;
				// with the operands swapped, || would skip it.
				isTreeStructureUpdateRequired = processModuleInfo(m) || isTreeStructureUpdateRequired;
			}					
		} catch(Exception ex)
		{
			// Any exception stops the parsing loop, but the tree steps below still run on what was
			// merged.
			System.out.println("StatusReportAsyncListener exception: "+ex.getMessage());
			System.out.println("xMessage = "+xMessage.toString());
		}
		
		// Rebuild comes before the cache pass so new nodes get caches, and sorting comes after it
		// because the comparator reads nameCached.
		if(isTreeStructureUpdateRequired)
			updateTreeStructure();			
		
		/* Update cached data in tree */
		updateTreeCachedData(treeRoot);
		
		/* Sort childs in each node */
		if(isTreeStructureUpdateRequired) 
		{
			sortTreeNodes(treeRoot);
			fireGlobalChange();
		}
	}
	
	/**
	 * Defers the message to the event thread, where onAsyncReceivced runs.
	 */
	class StatusReportAsyncListener implements ServerAsyncListener
	{
		public void onAsyncReceived(final Message xMessage)
		{
			SwingUtilities.invokeLater(new Runnable() { public void run() 
			{
				onAsyncReceivced(xMessage);
			}});			
		}		
	}
	
	
	public StatusManagerDataHolder()
	{
		Server.get().addConnectionStateListener(new ServerConnectionStateListener() {
			public void onConnectionStateChanged() 
			{
				onServerConnectionStateChange();
			}});			
		
		// Listeners are registered before the request is sent, so a reply arriving right after the
		// send finds its handler.
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_STATUSMNGR_REPORT, new StatusReportAsyncListener());
		
		try
		{
			Message xMessage = new Message();
			xMessage.putAsyncHeader(ServerProtocol.GATE_ASYNC_STATUSMNGR_CMD);
			xMessage.putInt(0);
			Server.get().sendAsync(xMessage);
		} catch(Exception x) { Common.logException(x); }
	}
	
	public void addChangeListener(StatusManagerChangeListener xListener)
	{
		synchronized (xlistenerMutex)
		{
			xChangeListeners.add(xListener);	
		}
	}
	
	public void removeChangeListener(StatusManagerChangeListener xListener)
	{
		synchronized (xlistenerMutex)
		{
			xChangeListeners.remove(xListener);	
		}
	}
	
	/**
	 * Listeners run while the mutex is held.
	 */
	public void fireGlobalChange()
	{
		synchronized(xlistenerMutex)
		{
			for(int i=0; i<xChangeListeners.size(); i++)
				xChangeListeners.get(i).onGlobalDataChange();
		}
	}
	
	private void fireModuleStateChanged(StatusEntity se)
	{
		synchronized(xlistenerMutex)
		{
			for(int i=0; i<xChangeListeners.size(); i++)
				xChangeListeners.get(i).onModuleStateChanged(se);
		}
	}
	
	/* update or insert new module info */
	private boolean updateModule(StatusEntity se)
	{
		boolean isTreeStructureUpdateRequired = false; /* true if structure tree update required */
		
		// Creates the per-type map on first use of a typeId.
		HashMap<String,StatusEntity> typeMap = aModules.get(se.typeId);
		if(typeMap==null)
		{
			aModules.put(se.typeId, new HashMap<String,StatusEntity>());
			typeMap = aModules.get(se.typeId);
		}
		
		StatusEntity m = typeMap.get(se.id);
		// A new entity is stored as received and flags a rebuild. No cache update or per-module
		// event happens here; the caller's rebuild, cache pass and global change cover it.
		if(m==null) // new entry
		{
			typeMap.put(se.id, se);
			m = typeMap.get(se.id);
			isTreeStructureUpdateRequired = true;			
			// Drops from the front, the oldest: 25 reports lose 5 and keep the newest 20.
			while(m.aReports.size()>maxReportsPerModule)
				m.aReports.remove(0);	
			return isTreeStructureUpdateRequired;
		}
		
		// A changed name flags a rebuild, since labels and sort order depend on it.
		if(!m.name.equals(se.name))
		{
			m.name = se.name;
			isTreeStructureUpdateRequired = true;
		}
		// New reports go after the stored ones so the last is newest; 18 stored plus 5 new makes
		// 23, and trimming drops 3.
		for(Report r : se.aReports)
			m.aReports.add(r);
		while(m.aReports.size()>maxReportsPerModule)
			m.aReports.remove(0);	
				
		// Caches are refreshed before notifying, so listeners see the new status.
		m.updateCachedData();		
		fireModuleStateChanged(m);
		return isTreeStructureUpdateRequired;
	}
	
	/* remove module info */
	private boolean removeModule(String typeId, String id)
	{
		// Reports a structural change whenever the type map exists, even if the id was absent, and
		// drops the type map once it is empty.
		boolean isTreeStructureUpdateRequired = false;
		
		HashMap<String,StatusEntity> typeMap = aModules.get(typeId);
		if(typeMap!=null)
		{
			typeMap.remove(id);
			isTreeStructureUpdateRequired = true;
			
			if(typeMap.size()==0)
				aModules.remove(typeId);
		}		
		return isTreeStructureUpdateRequired;
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<String,HashMap<String,StatusEntity>> getData()
	{
		return aModules;
	}
	
	/**
	 * Returns null when either the typeId or the id is unknown.
	 */
	public StatusEntity getModule(String typeId, String id)
	{
		HashMap<String,StatusEntity> typeMap = aModules.get(typeId);
		if(typeMap!=null)
			return typeMap.get(id);
		return null;
	}
	
	/**
	 * Recursively attaches children looked up by (typeId, id) in a parentTypeId -> parentId ->
	 * children map. With no entry for the typeId, node.childs is left untouched; with one but no
	 * id, childs becomes empty.
	 */
	private void addChildsToTreeNode(StatusTreeNode node, 
			HashMap<String,HashMap<String,ArrayList<StatusEntity>>> childsMap)
	{
		HashMap<String,ArrayList<StatusEntity>> typeMap = childsMap.get(node.data.typeId);		
		if(typeMap==null) return;
		ArrayList<StatusEntity> childs = typeMap.get(node.data.id);
		node.childs = new ArrayList<StatusTreeNode>();
		if(childs==null) return;
		
		for(StatusEntity se : childs)
		{
			node.childs.add(new StatusTreeNode(false));
			StatusTreeNode childNode = node.childs.get(node.childs.size()-1);
			childNode.data = se;			
			addChildsToTreeNode(childNode, childsMap);
		}
	}
	
	/* this class compares tree nodes */
	class StatusTreeNodeComparator implements Comparator<StatusTreeNode> 
	{
		public int compare(StatusTreeNode n1, StatusTreeNode n2)
		{
			// Case-insensitive first, with ties broken case-sensitively: "abc" and "ABC" tie, then
			// "ABC" sorts first. Both nameCached values must be non-null.
			int res = String.CASE_INSENSITIVE_ORDER.compare(n1.data.nameCached, n2.data.nameCached);
			if(res==0)
				res = n1.data.nameCached.compareTo(n2.data.nameCached);
			return res;			
		}		
	};
	
	/**
	 * A root node gets a placeholder entity named "root"; other nodes get data assigned by the
	 * tree builders.
	 */
	public class StatusTreeNode
	{
		public boolean isRoot = false;
		public StatusEntity data = null;
		public ArrayList<StatusTreeNode> childs = new ArrayList<StatusTreeNode>();
				
		public StatusTreeNode(boolean isRoot)
		{
			this.isRoot = isRoot;
			if(isRoot)
			{
				data = new StatusEntity();
				data.name = "root";
				data.typeId = "root";
				data.id = "root";
			}
		}
		
		public StatusTreeNode() 
		{
			isRoot = false;
		}

		public boolean isLeaf() 
		{
			return childs.isEmpty();
		}
				
		/**
		 * Uses the cache, else aggregates the children. Any UNKNOWN child makes the node UNKNOWN,
		 * ERROR beats OK, and REMOVED children are ignored. [OK, ERROR, OK] gives ERROR, [ERROR,
		 * UNKNOWN] gives UNKNOWN, and all REMOVED stays UNKNOWN.
		 */
		public Status getStatus()
		{
			if(data.statusCached!=null)
				return data.statusCached;
			
			if(isLeaf())
				return data.getCurrentStatus();
			
			Status status = Status.STATUS_UNKNOWN;
			for(StatusTreeNode node : childs)
			{
				if(node.getStatus()==Status.STATUS_UNKNOWN)
				{
					status = Status.STATUS_UNKNOWN;
					break;
				}
				
				if(node.getStatus()==Status.STATUS_ERROR)
				{
					status = Status.STATUS_ERROR;
					continue;
				}
				
				if(status!=Status.STATUS_ERROR)
				{
					if(node.getStatus()==Status.STATUS_OK)
						status = Status.STATUS_OK;
				}
			}
			
			return status;
		}
		
		/**
		 * Goes through data.getCurrentStatus, so after the cache pass a group node is colored by
		 * its aggregated status.
		 */
		public Color getColor()
		{
			return data.getColor();
		}
		
		/**
		 * A node with children gets an icon fixed to the color at call time; a leaf gets one that
		 * recolors when painted.
		 */
		public Icon getIcon()
		{
			if(childs.size()>0)
				return data.getIcon(getColor());
			return data.getIcon();
		}
		
		public boolean isRoot()
		{
			return isRoot;
		}
		
		@Override
		public String toString()
		{
			if(isRoot()) return "root";
			if(data.nameCached!=null)
				return data.nameCached;
			return Common.buildLocalizedString(data.name);			
		}
		
		/**
		 * The root is skipped, so its entity keeps null caches. updateTreeCachedData runs children
		 * first, so the child statuses read here are already fresh.
		 */
		public void updateCachedData()
		{
			if(isRoot) return;
			
			data.nameCached = Common.buildLocalizedString(data.name);
			if(!isLeaf())
			{
				Status status = Status.STATUS_UNKNOWN;
				for(StatusTreeNode node : childs)
				{
					if(node.getStatus()==Status.STATUS_UNKNOWN)
					{
						status = Status.STATUS_UNKNOWN;
						break;
					}
					
					if(node.getStatus()==Status.STATUS_ERROR)
					{
						status = Status.STATUS_ERROR;
						continue;
					}
					
					if(status!=Status.STATUS_ERROR)
					{
						if(node.getStatus()==Status.STATUS_OK)
							status = Status.STATUS_OK;
					}
				}
				data.statusCached = status;
			}
			else
			{
				if(data.aReports.size()==0)
					data.statusCached = Status.STATUS_UNKNOWN;
				else
					data.statusCached = data.aReports.get(data.aReports.size()-1).status;
			}			

			if(data.statusCached==null)
				data.statusStrCached = "???";
			else
			{
				// Group nodes show a localized generic label for their aggregate status; leaves
				// show the newest report's text.
				if(childs.size()>0)
				{
					if(data.statusCached==Status.STATUS_OK)
						data.statusStrCached = Common.getStr("ServerModuleStatus.Status.Ok");
					else if(data.statusCached==Status.STATUS_ERROR)
						data.statusStrCached = Common.getStr("ServerModuleStatus.Status.Error");
					else if(data.statusCached==Status.STATUS_UNKNOWN)
						data.statusStrCached = Common.getStr("ServerModuleStatus.Status.Unknown");
					else if(data.statusCached==Status.REMOVED)
						data.statusStrCached = Common.getStr("ServerModuleStatus.Status.Removed");
				}
				else if(data.aReports.size()==0)
				{
					data.statusStrCached = "???";
				}
				else
				{
					data.statusStrCached = Common.buildLocalizedString(
							data.aReports.get(data.aReports.size()-1).text);
				}
			}
		}
		
		public void sortChilds()
		{
			Collections.sort(childs, new StatusTreeNodeComparator());
		}
		
	}
		
	/* this function rebuilds tree structure from list of modules */
	private void updateTreeStructure()
	{
		/* Build temporary structure of nodes */	
		HashMap<String,HashMap<String,ArrayList<StatusEntity>>> childsMap = 
			new HashMap<String,HashMap<String,ArrayList<StatusEntity>>>();
		
		// Groups every stored entity by its (parentTypeId, parentId) pair.
		for(Map.Entry<String,HashMap<String,StatusEntity>> entry : aModules.entrySet())
			for(Map.Entry<String,StatusEntity> se : entry.getValue().entrySet())
			{
				if(!childsMap.containsKey(se.getValue().parentTypeId))					
					childsMap.put(se.getValue().parentTypeId, new HashMap<String,ArrayList<StatusEntity>>());
				
				HashMap<String,ArrayList<StatusEntity>> typeMap = childsMap.get(se.getValue().parentTypeId);	
				if(!typeMap.containsKey(se.getValue().parentId))					
					typeMap.put(se.getValue().parentId, new ArrayList<StatusEntity>());
				
				ArrayList<StatusEntity> childs = typeMap.get(se.getValue().parentId);
				childs.add(se.getValue());								
			}
		
		// Rebuilds the root's children as one group node per distinct parent pair, each holding
		// that pair's entities as leaves, so the tree has exactly two levels under the root.
		treeRoot.childs.clear();
		
		/* create roots nodes */		
		for(Map.Entry<String, HashMap<String,ArrayList<StatusEntity>>> entry: childsMap.entrySet())
		{
			for(Map.Entry<String,ArrayList<StatusEntity>> parent : entry.getValue().entrySet())
			{
				ArrayList<StatusEntity> childs = parent.getValue();
				// Each list gets an entity as soon as it is created, so this guard does not
				// trigger for lists built above.
				if( (childs==null)||(childs.size()==0) ) continue;
					
				treeRoot.childs.add(new StatusTreeNode(false));
				StatusTreeNode parentNode = treeRoot.childs.get(treeRoot.childs.size()-1);
				
				// A group node gets a fresh entity with no reports: typeId and id are the parent
				// pair, and the name is built from the parent type, so groups of one parent type
				// share a label.
				parentNode.data = new StatusEntity();
				parentNode.data.typeId = entry.getKey();
				parentNode.data.id = parent.getKey();
				
				parentNode.data.parentTypeId = childs.get(0).parentTypeId;
				parentNode.data.parentId = childs.get(0).parentId;
				
				parentNode.data.name = "$StatusManager.ModuleTypeName."+childs.get(0).parentTypeId;
								
				for(StatusEntity se : childs)
				{
					parentNode.childs.add(new StatusTreeNode(false));
					StatusTreeNode childNode = parentNode.childs.get(parentNode.childs.size()-1);
					childNode.data = se;
				}
			}
		}
	}
	
	/* JTree interface functions */
	public StatusTreeNode getChild(StatusTreeNode parent, int index)
	{
		// Returns null past the end; a negative index is passed to ArrayList.get.
		if(index<parent.childs.size())
			return parent.childs.get(index);
		return null;
	}
	
	public int getChildCount(StatusTreeNode parent)
	{
		return parent.childs.size();
	}
	
	public int getChildIndex(StatusTreeNode parent, StatusTreeNode child)
	{
		// Matches by identity, returning -1 if child is not a direct child.
		for(int i=0; i<parent.childs.size(); i++)
			if(parent.childs.get(i)==child)
				return i;
		return -1;		
	}
	
	public StatusTreeNode getRoot()
	{
		// A disconnect replaces this object with a new root and fires a global change.
		return treeRoot;
	}
	
	public void updateTreeCachedData(StatusTreeNode node)
	{
		// Post-order, so children's statusCached is set before the parent aggregates it.
		for(StatusTreeNode child : node.childs)
			updateTreeCachedData(child);
		
		node.updateCachedData();	
	}
	
	public void sortTreeNodes(StatusTreeNode node)
	{
		// Sorts every level, each node's children by their cached names.
		for(StatusTreeNode child : node.childs)
			sortTreeNodes(child);
		
		node.sortChilds();
	}
}
