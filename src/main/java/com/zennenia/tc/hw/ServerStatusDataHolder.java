/*
 * Keeps the latest status reports of server modules, rebuilds them into a parent/child tree and
 * notifies listeners of changes. The constructor subscribes to report messages, and each message
 * is parsed on the Swing event thread into StatusEntity objects, which are merged into a map keyed
 * by type id and then by id. When a merge adds or drops an entity, updateTreeStructure regroups
 * every entity under its parent keys and rebuilds the nodes from treeRoot. Listeners then get
 * onGlobalDataChange, while report-only updates get onModuleStateChanged. A disconnect clears the
 * map and the tree, and a reconnect sends the subscription command again.
 */
package com.zennenia.tc.hw;

import com.zennenia.tc.Common;
import com.zennenia.tc.ServerStatus.ServerStatusChangeListener;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * 
 * Класс представляет собой хранилище статусов модулей сервера и отвечает за их обновление.
 *
 */
public class ServerStatusDataHolder {
	
	/**
	 * Cap on the report history kept per entity; the oldest reports are dropped from the front of
	 * the list until the size is at most 20.
	 */
	private final int maxReportsPerModule = 20;	
	
	/**
	 * Parsed values map to constants by position, 0 to 3 in the order listed, so reordering these
	 * breaks decoding of incoming messages.
	 */
	public enum Status{
		STATUS_OK,
		STATUS_ERROR,
		STATUS_UNKNOWN, // default
		REMOVED		
	}
	
	public class Report{
		public Status status;
		public Date time;
		public String text;
		public String extText;
		
		Report(){}
		
		/**
		 * Copies the date into a new object, so later changes to the source's date don't reach the
		 * copy.
		 */
		Report( final Report source ){
			status = source.status;
			time = new Date(source.time.getTime());
			text = source.text;
			extText = source.extText;
		}
	}
	
	public class StatusEntity{		
		public String typeId;
		public String id;
		public String parentTypeId;
		public String parentId;
		public String name;
		public ArrayList<Report> aReports = new ArrayList<Report>();

		/**
		 * The last report in the list is the newest one, so it decides the current status; an
		 * entity with no reports counts as unknown.
		 */
		public Status getCurrentStatus(){
			if (aReports.size() == 0) return Status.STATUS_UNKNOWN;
			return aReports.get(aReports.size()-1).status;
		}
		
		public String getCurrentStatusMsg(){
			if (aReports.size() == 0) return "???";
			return aReports.get(aReports.size()-1).text;
		}
		
		StatusEntity(){}
		
		/**
		 * Deep copy of the report list, so the copy and its source never share a Report object.
		 */
		StatusEntity( final StatusEntity e ){
			typeId = e.typeId;
			id = e.id;
			parentTypeId = e.parentTypeId;
			parentId = e.parentId;
			name = e.name;
			for( Report r : e.aReports ){
				aReports.add(new Report(r));
			}
		}

		/**
		 * An entity whose last report is REMOVED falls through to white.
		 */
		public Color getColor(){
			if ( getCurrentStatus() == Status.STATUS_OK ) return Color.GREEN;
			if ( getCurrentStatus() == Status.STATUS_ERROR ) return Color.RED;
			if ( getCurrentStatus() == Status.STATUS_UNKNOWN ) return Color.GRAY;
			return Color.WHITE;
		}
		
		/**
		 * The colour is read at each paint, so an icon already handed out follows later status
		 * changes of its entity.
		 */
		class ServerModuleStatusIcon implements Icon {
		    private int width = 16;
		    private int height = 16;
		    private BasicStroke stroke = new BasicStroke(4.0f);

		    public void paintIcon(Component c, Graphics g, int x, int y) {
		        // Drawing on a copy of the Graphics keeps the colour change from leaking into the
		        // caller's context; the copy is released by dispose.
		        Graphics2D g2d = (Graphics2D) g.create();

		        g2d.setColor( getColor() );
		        // The 14 by 14 fill and border are inset one pixel inside the 16 by 16 icon area.
		        g2d.fillRect(x + 1, y + 1, width - 2, height - 2);	       

		        g2d.setColor( Color.BLACK );
		        g2d.drawRect(x + 1 , y + 1, width - 2 , height - 2 );
		        
		        g2d.dispose();
		    }

		    public int getIconWidth() {
		        return width;
		    }

		    public int getIconHeight() {
		        return height;
		    }

		}
		
		
		public Icon getIcon(){
			return new ServerModuleStatusIcon();
		}


	}

	//               типМодуля     ид    сущность
	private HashMap<String, HashMap<String, StatusEntity>> aModules 
		= new HashMap<String, HashMap<String, StatusEntity>>();


	public class StatusTreeNode{
		public boolean isRoot = false;
		public StatusEntity data = null;
		public ArrayList<StatusTreeNode> childs = new ArrayList<StatusTreeNode>();
		
		/**
		 * The root carries synthetic "root" type and id values, so entities whose parent type and
		 * parent id are both "root" become its direct children.
		 */
		public StatusTreeNode( boolean isRoot ){
			this.isRoot = isRoot;
			if ( isRoot ){
				data = new StatusEntity();
				data.name = "root";
				data.typeId = "root";
				data.id = "root";				
			}
		}
		
		public StatusTreeNode(){
			isRoot = false;
		}

		public boolean isLeaf(){
			return childs.isEmpty();
		}
		
		public Color getColor(){
			return data.getColor();
		}
		
		public Icon getIcon(){
			return data.getIcon();
		}
		
		public boolean isRoot(){
			return isRoot;
		}
		
		/**
		 * Splits the name on single spaces and replaces each word that starts with '$' by
		 * Common.getStr of the rest of the word. For example "$srv main" becomes the result of
		 * getStr("srv") followed by " main". Empty words from repeated spaces are kept, so the
		 * spacing survives.
		 */
		private String buildNameString( String str ){
			StringBuffer strBuf = new StringBuffer();
			String[] subStrings = str.split(" ");
			if ( subStrings.length > 0 ){
				for( String s : subStrings ){
					if ( ( s.length() > 0 ) && ( s.charAt(0) == '$' ) ){
						StringBuffer sb = new StringBuffer();
						sb.append( s );
						sb.deleteCharAt(0);
						strBuf.append( Common.getStr( sb.toString() ) );
					} else {
						strBuf.append( s );
					}
					strBuf.append(" "); 
				}
				// Each word was followed by a space, so one character is cut to drop the trailing
				// separator.
				strBuf.setLength( strBuf.length()-1 ); // "отрубаем" последний пробел
			} else {
				if ( str.charAt(0) != '$' ) return str;
				strBuf.append( str );
				strBuf.deleteCharAt(0);
				String s = Common.getStr( strBuf.toString() );
				strBuf.setLength(0);
				strBuf.append( s );
			}
			return strBuf.toString();
		}
		
		public String toString(){
			if ( data != null ){
				return buildNameString(data.name);
			}
			// Only a non-root node whose data was never set reaches this.
			return "?";
		}	
	}	
	
	private StatusTreeNode treeRoot = new StatusTreeNode( true );
	
		
	
	
	private boolean isTreeStructureUpdateRequired = false;
		
	private ArrayList<ServerStatusChangeListener> xChangeListeners
		= new ArrayList<ServerStatusChangeListener>();
		
	
	private void printModuleInfo( StatusEntity m ){
		System.out.println("--------------------");
		System.out.println("typeId = " + m.typeId);
		System.out.println("id = " + m.id);				
		System.out.println("parentTypeId = " + m.parentTypeId);
		System.out.println("parentId = " + m.parentId);
		System.out.println("Name = " + m.name);
		System.out.println("reports :" + m.aReports.size());
	}
	
	/**
	 * Debug dump of the tree: each level adds one leading dash before the entity name.
	 */
	private void printTree( StatusTreeNode node, int level){
		StringBuffer strBuf = new StringBuffer();
		for ( int i = 0 ; i < level; i++ ) strBuf.append("-");
		strBuf.append( node.data.name );
		System.out.println(strBuf.toString());
		for ( StatusTreeNode c : node.childs ){
			printTree(c, level + 1 );
		}
	}
	
	/**
	 * On connect it resends the same subscription command that the constructor sends. On
	 * disconnect the clearing runs on the Swing thread, the same thread that parses messages, so
	 * the two never touch the map at the same time.
	 */
	private synchronized void onServerConnectionStateChange(){
		if ( Server.get().isConnected() ){
			try{
				
				Message xMessage = new Message();
				xMessage.putAsyncHeader( ServerProtocol.GATE_ASYNC_STATUSMNGR_CMD );
				xMessage.putInt(0);
				Server.get().sendAsync(xMessage);
			} catch ( Exception x ){
				Common.logException(x);
			}
		} else {
			SwingUtilities.invokeLater( new Runnable(){
				public void run(){
					aModules.clear();
					// A fresh root starts with no children, so views get an empty tree through the
					// global change event.
					treeRoot = new StatusTreeNode( true );
					fireGlobalChange();
				}
			});
		}
	}

	/**
	 * An entity whose newest report is REMOVED is dropped from the map and announced, and the tree
	 * is marked for a rebuild; any other entity is merged by addModule.
	 */
	private void processModuleInfo( StatusEntity m ){
		if( ( m.aReports.size() > 0 ) && ( m.aReports.get( m.aReports.size()-1 ).status == Status.REMOVED ) ){
				removeModule( m.typeId, m.id );
				isTreeStructureUpdateRequired = true;
				fireModuleStateChanged( m );
				return;
		}
		addModule( m );
	}
	
	/**
	 * Reads entities one after another until an empty type id. Each entity carries type id, id,
	 * parent type id, parent id and name, then a list of reports. A report with a negative status
	 * ends that list. If parsing throws, the entities already processed stay applied, and the
	 * pending rebuild waits for the next message that completes.
	 */
	private void onAsyncReceivced( Message xMessage ){
		try{
		
			while( true ){ 
				StatusEntity m = new StatusEntity();
				// The id is read before the stop check, so the closing record of a message also
				// consumes both strings.
				final String typeId = xMessage.extractStr();
				final String id = xMessage.extractStr();
				if ( typeId.length() == 0 ) break; // остановка посредством пустой строки
				if ( id.length() < 0  )    break;
				m.typeId = typeId;
				m.id = id;				
				m.parentTypeId = xMessage.extractStr();
				m.parentId = xMessage.extractStr();
				m.name = xMessage.extractStr();
				//   Разбор статусов у сущности
				while (true){
					Report r = new Report();
					// The status comes first, but the time and both texts are still read for the
					// closing record, so those fields always take their place in the stream.
					int status = xMessage.extractInt();
					r.status = Status.STATUS_UNKNOWN;
					r.time = xMessage.extractDatetime();
					r.text = xMessage.extractStr();
					r.extText = xMessage.extractStr();
					if ( status < 0 ) break;
					// A status of 3 maps to REMOVED; a value of 4 or more throws and ends parsing
					// through the catch below.
					r.status = Status.values()[status];
					m.aReports.add(r);
				}	
				// тут обрабатываем полученную информацию по модулю
				processModuleInfo( new StatusEntity(m) );
			}
			
			// The tree is rebuilt once per message instead of once per entity, and only after a
			// merge has added or dropped an entity.
			if ( isTreeStructureUpdateRequired ){
				updateTreeStructure();
				fireGlobalChange();				
				isTreeStructureUpdateRequired = false;
			}
			
		} catch ( Exception e ){
			System.out.println("StatusReportAsyncListener exception: " + e.getMessage());
			System.out.println("xMessage = " + xMessage.toString());
		}
	}
	
	class StatusReportAsyncListener implements ServerAsyncListener{
		@Override
		public void onAsyncReceived( final Message xMessage ){
				// Messages are handed to the Swing thread, so the map, the tree and the listener
				// calls are only touched there.
				SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
            			onAsyncReceivced( xMessage );
                    }
                });
		}
	};
	
	
	public ServerStatusDataHolder(){
		// Listeners are registered before the request is sent, so a reply that arrives right away
		// already has a handler.
		Server.get().addConnectionStateListener(new ServerConnectionStateListener() {
					public void onConnectionStateChanged() {
						onServerConnectionStateChange();
					}
				});
		
		
		
		Server.get().addAsyncListener(ServerProtocol.GATE_ASYNC_STATUSMNGR_REPORT, new StatusReportAsyncListener() );
		
		// Регистрируемся на получение информации:
		try{
			
			Message xMessage = new Message();
			xMessage.putAsyncHeader( ServerProtocol.GATE_ASYNC_STATUSMNGR_CMD );
			xMessage.putInt(0);
			Server.get().sendAsync(xMessage);				

		} catch ( Exception x ){
			Common.logException(x);
		}
	}
	
	public void addChangeListener( ServerStatusChangeListener xListener ){
		xChangeListeners.add(xListener);
	}

	public void removeChangeListener(ServerStatusChangeListener xListener) {
		xChangeListeners.remove(xListener);
	}
	
	public void fireGlobalChange(){
		for (int i = 0; i < xChangeListeners.size(); i++) {
			xChangeListeners.get(i).onGlobalDataChange();
		}		
	}

	private void fireModuleStateChanged( StatusEntity se ){
		for (int i = 0; i < xChangeListeners.size(); i++) {
			xChangeListeners.get(i).onModuleStateChanged( se );
		}
	}

	/**
	 * For a known entity, new reports are appended to the stored one, which keeps its own name and
	 * parent keys, and only onModuleStateChanged fires. A new entity is stored as given, trimmed
	 * to the cap, and marks the tree for a rebuild.
	 */
	private void addModule( StatusEntity se ){	
		HashMap<String, StatusEntity> typeMap = aModules.get(se.typeId);
		if ( typeMap != null ){
			StatusEntity m = typeMap.get(se.id);			
			if ( m != null ){
				int removeInd = -1;
				// Добавляем отчеты из принесенной сущности:
				for( int i = 0;  i < se.aReports.size(); i++ ){
					Report r = se.aReports.get(i);					
					m.aReports.add(r);
					if ( m.aReports.get( m.aReports.size()-1 ).status == Status.REMOVED ){
						removeInd = m.aReports.size()-1;
					}					
				}
				
				 				
				// Теперь удаление
				for( ; removeInd > 0 ;  removeInd-- ){
					m.aReports.remove( 0 );
				}

				// Теперь допиливаем максимальное количество отчетов:
				while( m.aReports.size() > maxReportsPerModule ){
					m.aReports.remove(0);
				}
				fireModuleStateChanged( m );
				
			} else{ // новая сущность известного типа. Кладем как есть.
				
				while( se.aReports.size() > maxReportsPerModule ){
					se.aReports.remove(0);
				}				
				
				typeMap.put( se.id, se );
				isTreeStructureUpdateRequired = true;
			}
		} else{
			aModules.put(se.typeId, new HashMap<String, StatusEntity>());
    		typeMap = aModules.get(se.typeId);

			while( se.aReports.size() > maxReportsPerModule ){
				se.aReports.remove(0);
			}
    		
    		typeMap.put( se.id, se );					
			isTreeStructureUpdateRequired = true;
		}
	}

	/**
	 * Dropping a type entry when its last id goes marks the tree for a rebuild; processModuleInfo
	 * also marks it for a single removal.
	 */
	private void removeModule( String typeId, String id ){
		HashMap<String, StatusEntity> typeMap = aModules.get(typeId);
		if ( typeMap != null ){
			typeMap.remove( id );
			if ( typeMap.size() == 0 ){
				aModules.remove(typeId);
				isTreeStructureUpdateRequired = true;
			}
		}
	}
	
	/**
	 * Returns the live map, not a copy, so callers see later merges.
	 */
	public  HashMap<String, HashMap<String, StatusEntity>> getData(){
		return aModules;
	}

	public StatusEntity getModule( String typeId, String id ){
		HashMap<String, StatusEntity> typeMap = aModules.get(typeId);
		if ( typeMap != null ){
			return typeMap.get(id);
		}
		return null;
	}
	
	private void addChildsToTreeNode( StatusTreeNode node, HashMap<String, HashMap<String, ArrayList<StatusEntity>>> childsMap  ){
		// Looks up children by this node's own type and id, the keys that updateTreeStructure used
		// for parents. Children are rebuilt from scratch on each pass, also for a node whose type
		// has no children left.
		node.childs = new ArrayList<StatusTreeNode>();
		HashMap<String, ArrayList<StatusEntity>> typeMap = childsMap.get( node.data.typeId );
		if ( typeMap == null ) return;
		ArrayList<StatusEntity> childs = typeMap.get(node.data.id);
		if ( childs == null ) return;				
		
		for( StatusEntity se : childs ){
			node.childs.add(new StatusTreeNode( false ));
			StatusTreeNode childNode = node.childs.get( node.childs.size()-1 ); 
			childNode.data = se;
			addChildsToTreeNode( childNode, childsMap );
		}
	}
	
	/**
	 * Groups all entities by parent type id and then parent id, then fills the tree down from the
	 * root. An entity whose parent keys match no entity reachable from the root is left out of the
	 * tree.
	 */
	private void updateTreeStructure(){
		HashMap<String, HashMap<String, ArrayList<StatusEntity>>> childsMap = new HashMap<String, HashMap<String, ArrayList<StatusEntity>>>();
		for( Map.Entry<String, HashMap<String, StatusEntity>> entry : aModules.entrySet() ){
    		for( Map.Entry<String, StatusEntity> se : entry.getValue().entrySet() ){
    			// Кладем по ключам детей
    			if ( !childsMap.containsKey( se.getValue().parentTypeId ) ){ 
    				childsMap.put( se.getValue().parentTypeId, new HashMap<String, ArrayList<StatusEntity>>() );    				
    			}
    			HashMap<String, ArrayList<StatusEntity>> typeMap = childsMap.get(se.getValue().parentTypeId);
    			if ( !typeMap.containsKey( se.getValue().parentId ) ){
    				typeMap.put( se.getValue().parentId, new ArrayList<StatusEntity>() );
    			}
    			ArrayList<StatusEntity> childs = typeMap.get(se.getValue().parentId);
    			childs.add( se.getValue() );
    		}
		}				
		
		addChildsToTreeNode( treeRoot, childsMap );
		
	}
	
	
	/**
	 * An index past the end gives null instead of an exception.
	 */
	public StatusTreeNode getChild( StatusTreeNode parent, int index ){
		if ( index < parent.childs.size() ){
			return parent.childs.get(index);
		}
		return null;
	}
	
	public int getChildCount( StatusTreeNode parent ){
		return parent.childs.size();
	}
	
	/**
	 * Compares node identity, so a different node holding the same entity is not matched; -1 means
	 * not found.
	 */
	public int getChildIndex( StatusTreeNode parent, StatusTreeNode child ){
		for ( int i = 0 ; i < parent.childs.size(); i++ ){
			if ( parent.childs.get(i) == child ) return i;
		}
		return -1;		
	}
	
	public StatusTreeNode getRoot(){
		return treeRoot;
	}
	
}
