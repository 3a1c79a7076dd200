package com.zennenia.tc.StatusManager;

import com.zennenia.tc.Common;
import com.zennenia.tc.Session;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.Position;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class StatusManagerTree extends JPanel {
	private StatusManagerDataHolder xDataHolder;		//we use it to compute data for presentation of TreeModel
	private ServerStatusTreeModel xModel;				//we use this class to present data to JTree
	private JTree xTree;
	private TreePath lastPath;
	private boolean isTreeSelectionNotifyEnabled=true;	//by default all treeSelection listeners are enabled
	
	String sessionExpandedNodesParamName="StatusTab.TreeExpand";	//parameter name to save tree expansion state
	
	private Vector<ServerModulesTreeSelectionListener> selectionListeners=new Vector<ServerModulesTreeSelectionListener>();
	public interface ServerModulesTreeSelectionListener {
		public void selectionChanged(StatusManagerDataHolder.StatusTreeNode xSelection);
	}

	//Listener to remember expanded nodes
	private class ExpansionListener implements TreeExpansionListener{
		public void treeExpanded(TreeExpansionEvent tee) {
			saveExpandedRowsToSession(sessionExpandedNodesParamName); //we will save data if we expand some node;
		}
		public void treeCollapsed(TreeExpansionEvent tee) {
			saveExpandedRowsToSession(sessionExpandedNodesParamName); //we will save data if we collapse some node;
		}
	};
	ExpansionListener xTreeExpansionListener = new ExpansionListener();

	//we need recreate tree if any changes are applied
	public StatusManagerTree(StatusManagerDataHolder dataHolder) {
		xDataHolder=dataHolder;
		setLayout(new BorderLayout());
		xTree = new JTree(xModel = new ServerStatusTreeModel());
		xTree.setCellRenderer(new ServerStatusCellRenderer());
		xTree.setShowsRootHandles(true);
		TreeSelectionModel treeSM=xTree.getSelectionModel();
		treeSM.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		treeSM.addTreeSelectionListener(
			new TreeSelectionListener(){
				public void valueChanged(TreeSelectionEvent e){
			        onSelectionChange(e.getPath());
				}
			}
		);// addTreeSelectionListener	
		xTree.setRootVisible(false);
		//expand/collapse listener
		xTree.addTreeExpansionListener(xTreeExpansionListener);
		

		
		JScrollPane xTreeScroll = new JScrollPane(xTree);
		add(xTreeScroll, BorderLayout.CENTER);
		
		
		
		
		//start listening common data change
		xDataHolder.addChangeListener(
			new StatusManagerChangeListener(){
				
				public void onGlobalDataChange(){
					// Data holder notifications may come from another thread; model events and
					// tree changes are moved to the event dispatch thread.
					SwingUtilities.invokeLater(
						new Runnable() {
							public void run() {
								//save selection
								String lastSelectedNodeName=xTree.getLastSelectedPathComponent()==null ? null:((StatusManagerDataHolder.StatusTreeNode)xTree.getLastSelectedPathComponent()).data.name;
								
    							// Selection events are muted while the structure is rebuilt, so
    							// listeners do not see the transient clearing and reselecting; the
    							// flag is set back to true only after selection is restored.
    							isTreeSelectionNotifyEnabled=false;
    							// The expansion listener is detached so that collapsing on
    							// treeStructureChanged and re-expanding from the session do not
    							// overwrite the saved expansion state with partial states.
    							xTree.removeTreeExpansionListener(xTreeExpansionListener);	//remove temporally and after all changes, add them back
    							xModel.fireGlobalUpdate();
    							// Expansion is restored before the selection search, because
    							// getNextMatch and getRowCount only see visible rows; a node under
    							// a collapsed parent cannot be reselected.
    							expandRowsBySessionParam(sessionExpandedNodesParamName);
								xTree.addTreeExpansionListener(xTreeExpansionListener);
								
								//restore selection
								if(lastSelectedNodeName!=null){
									// getNextMatch matches by prefix, so each hit is checked for
									// an exact name match before it is selected; the search starts
									// again from each row so that a shorter name's earlier prefix
									// hits are skipped.
									for(int i=0;i<xTree.getRowCount();i++){
										TreePath path=xTree.getNextMatch(lastSelectedNodeName, i, Position.Bias.Forward);
										if(path!=null && ((StatusManagerDataHolder.StatusTreeNode)path.getPathComponent(path.getPathCount()-1)).data.name.equals(lastSelectedNodeName)){
											xTree.getSelectionModel().setSelectionPath(path);
											break;
										}
									}//for
								}
								
								
								isTreeSelectionNotifyEnabled=true;
								// Listeners were muted during the rebuild, so when nothing could
								// be reselected they get one explicit null selection here instead.
								if(xTree.getSelectionCount()==0){
									fireSelectionChanged(null);
								}
								
							}//run()
						}//runnable 
					);//invoke later
				}//onGlobalDataChange
				
				public void onModuleStateChanged(final StatusManagerDataHolder.StatusEntity se){
					SwingUtilities.invokeLater(
							new Runnable() {
								public void run() {
									xModel.fireItemUpdate(se);
								}//run()
							}//runnable 
						);//invoke later
				}//onModuleStateChanged
				
			}
		);//addChangeListener 
	}//StatusManagerTree

	/**
	 * expands all nodes of JTree
	 * @return the number of rows in the JTree
	 */
	public int expandAll() {
		// returns the number of rows in the JTree			       
		return findPos(getTree().getModel().getRoot(), getTree().isRootVisible() ? 0 : -1);
	}
	
	/**
	 * Expands the subtree of node, which sits at the given visible row, and returns the row after
	 * its last visible descendant, for example a root with two leaf children at row 0 returns 2.
	 * Row numbers stay valid because each expandRow happens before the rows beneath it are
	 * counted.
	 */
	public int findPos(Object node, int row) {  
		// will test if the node is a leaf or not
		boolean bIsLeaf = getTree().getModel().isLeaf(node);  
		// test if the node is not a leaf
		if(!bIsLeaf) {
			// expand the row for this node
			getTree().expandRow(row);
			// gets the total number of children that this node has
			int childCount = getTree().getModel().getChildCount(node);  
			// loops through all children
			for(int indexChild = 0; indexChild < childCount; indexChild++) {
				// increments the row
				row++;
				// obtains the current child
				Object child = getTree().getModel().getChild(node, indexChild);     
				// if the current child is not a leaf
				if(!getTree().getModel().isLeaf(child)) {
					// recursively call this method
					row = findPos(child, row);
				}
			}
		} else {
			// test if the node is a leaf then just increments the row
			row++;
		}  
		// returns the last row
		return row;
	}

	
	protected class ServerStatusTreeModel implements TreeModel{
		Vector<TreeModelListener> xModelListeners=new Vector<TreeModelListener>();
		public ServerStatusTreeModel(){	}
		public void addTreeModelListener(TreeModelListener l) { xModelListeners.add(l); }
		public void removeTreeModelListener(TreeModelListener l) { xModelListeners.remove(l); }			
		public void valueForPathChanged(TreePath path, Object newValue) { }
		
		public Object getChild(Object parent,int index){
			StatusManagerDataHolder.StatusTreeNode xItem=(StatusManagerDataHolder.StatusTreeNode)parent;
			return xDataHolder.getChild(xItem, index);
		}
		
		public int getChildCount(Object parent){
			StatusManagerDataHolder.StatusTreeNode xItem=(StatusManagerDataHolder.StatusTreeNode)parent;
			return xDataHolder.getChildCount(xItem);
		}
		
		public int getIndexOfChild(Object parent, Object child) {
			StatusManagerDataHolder.StatusTreeNode xParent=(StatusManagerDataHolder.StatusTreeNode)parent;
			StatusManagerDataHolder.StatusTreeNode xChild=(StatusManagerDataHolder.StatusTreeNode)child;
			return xDataHolder.getChildIndex(xParent, xChild);
		}
		public boolean isLeaf(Object node) {
			StatusManagerDataHolder.StatusTreeNode xItem = (StatusManagerDataHolder.StatusTreeNode)node;
			return xItem.isLeaf();
		}
		public Object getRoot() {
			return xDataHolder.getRoot();
		}
		/**
		 * A structure change at the root makes JTree drop all expansion and cached rows, which is
		 * why the caller restores expansion afterwards.
		 */
		public void fireGlobalUpdate()
		{
			for(int i=0;i<xModelListeners.size();i++)
				{
				Object[] xTmp=new Object[1];
				xTmp[0]=xDataHolder.getRoot();
				xModelListeners.get(i).treeStructureChanged(new TreeModelEvent(this, xTmp));
				}
		}
		
		/**
		 * Depth-first search below startNode for the node whose data has the same typeId and id as
		 * se; startNode itself is not compared. Returns null when nothing matches.
		 */
		private StatusManagerDataHolder.StatusTreeNode findNode(StatusManagerDataHolder.StatusTreeNode startNode, StatusManagerDataHolder.StatusEntity se){
			if(startNode==null || se==null){return null;}
			if(startNode.childs==null){return null;}
			
			for(StatusManagerDataHolder.StatusTreeNode n: startNode.childs){
				if(n==null || n.data==null){continue;}
				if(n.data.typeId.equals(se.typeId) && n.data.id.equals(se.id)){
					return n;
				}
				StatusManagerDataHolder.StatusTreeNode node=findNode(n, se);
				if(node!=null){
					return node;
				}
			} 
			
			return null;
		}
		
		/**
		 * Only the single matching node is reported as changed, so the tree repaints that row
		 * without rebuilding structure or expansion; an entity that is not in the tree is ignored.
		 */
		public void fireItemUpdate(final StatusManagerDataHolder.StatusEntity se) {
			if(se==null){return;}
			StatusManagerDataHolder.StatusTreeNode[] nodes=new StatusManagerDataHolder.StatusTreeNode[1];
			nodes[0]=findNode((StatusManagerDataHolder.StatusTreeNode)getRoot(), se);

			if(nodes[0]!=null){
					for(int i=0;i<xModelListeners.size();i++){
						xModelListeners.get(i).treeNodesChanged(new TreeModelEvent(this, nodes));
					}//for
			}
		}
	}

	class ServerStatusCellRenderer extends DefaultTreeCellRenderer {
		public ServerStatusCellRenderer(){
		}
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, 
													boolean leaf, int row, boolean hasFocus){
			JLabel xComponent = (JLabel)super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			StatusManagerDataHolder.StatusTreeNode xItem = (StatusManagerDataHolder.StatusTreeNode)value;
			// The root keeps the default icon; it is hidden anyway because setRootVisible(false)
			// is used.
			if(!xItem.isRoot()){
				xComponent.setIcon(xItem.getIcon());
			}
			return xComponent;
		}
	}

	
	
	public void addTreeModelListener(TreeModelListener l) { xModel.addTreeModelListener(l); }
	public void removeTreeModelListener(TreeModelListener l) { xModel.removeTreeModelListener(l); }

	
	protected void fireSelectionChanged(StatusManagerDataHolder.StatusTreeNode xSelection) {
		for(ServerModulesTreeSelectionListener xListener:selectionListeners) {
			xListener.selectionChanged(xSelection);
		}
	}
	
	protected void onSelectionChange(TreePath xPath){
		//this is treeSelection listener
		
		//selection listener is disabled, return
		if(!isTreeSelectionNotifyEnabled){return;}
		
		// A deselection event still carries a path, so the selection count decides whether
		// listeners receive the node or null.
		if(xTree.getSelectionCount()>0 && xPath!=null){
			fireSelectionChanged((StatusManagerDataHolder.StatusTreeNode)xPath.getPathComponent(xPath.getPathCount()-1));
		}else{
			fireSelectionChanged(null);
		}
	}
	public JTree getTree(){
		return xTree;
	}

	public StatusManagerDataHolder.StatusTreeNode getItemByRow(int row){
		if(row<0){return null;}
		// Rows beyond getRowCount give a null path, so callers may pass any index.
		TreePath treePath=xTree.getPathForRow(row);	//if row is invalid, path will be null
		if(treePath==null){return null;}
		else{return (StatusManagerDataHolder.StatusTreeNode)treePath.getLastPathComponent();}
	}

	//this function return list of the EXPANDED nodes ID as String
	//we need this data to restore after refresh of tree 
	public HashSet<String> getExpandedRows(){
		HashSet<String> xExpanded=new HashSet<String>();
		// Only visible rows are scanned, so expanded nodes hidden under a collapsed ancestor are
		// not saved.
		for(int i=0;i<xTree.getRowCount();i++){
			if(xTree.isExpanded(i)){
				//if node expanded, add to Set
				StatusManagerDataHolder.StatusTreeNode xItem=getItemByRow(i);
				// The key is typeId and id joined by a comma, for example "3,17"; it must match
				// the format built in expandRowsBySessionParam.
				if(xItem!=null){xExpanded.add(xItem.data.typeId+","+xItem.data.id);}
			}
			
		}//for
		return xExpanded;
	}

	//we need restore Tree expanded nodes
	//data is store in session param
	public void expandRowsBySessionParam(String paramName){
		String expanded=Session.getParam(paramName);
		if(expanded!=null && expanded.length()>0){
			try{
				// The saved string is a ';'-separated list of "typeId,id" keys; the trailing ';'
				// written on save produces no empty element in split.
				String [] expandedArr=expanded.split(";");

				//to speed up comparison of all elements
				HashSet<String> xExpanded=new HashSet<String>();
				for( String s:expandedArr) { xExpanded.add(s); }

				for(int i=0;i<xTree.getRowCount();i++){
					StatusManagerDataHolder.StatusTreeNode xItem=getItemByRow(i);
					// Rows expanded here add rows beneath them, and getRowCount is re-read each
					// pass, so nested saved nodes deeper down are also reached and expanded in the
					// same loop.
					if(xExpanded.contains(xItem.data.typeId+","+xItem.data.id)){xTree.expandRow(i);}
				}
				
			}catch(Exception e){
				Common.logException(e);
				e.printStackTrace();
			}
		}
	}	
	
	public void saveExpandedRowsToSession(String paramName){
		String xSessionExpanded="";
		StringBuffer sb=new StringBuffer();
		HashSet<String> xExpanded=getExpandedRows();
		for(String id: xExpanded){
			if(sb.length()>0){sb.append(";");}
			sb.append(id);
		}
		// A trailing ';' is always appended, so an empty set is stored as ";" rather than "",
		// which expandRowsBySessionParam treats the same as no data.
		sb.append(";");
		xSessionExpanded=sb.toString();

		Session.setParam(paramName, xSessionExpanded);
	}
	
	public void setSessionExpandedNodesParamName(String paramName){sessionExpandedNodesParamName=paramName;}
	/**
	 * Returns its argument, not the field.
	 */
	public String getSessionExpandedNodesParamName(String paramName){return paramName;} 
	
	
	
	public void addSelectionListener(ServerModulesTreeSelectionListener xListener) {
		selectionListeners.add(xListener);
	}
	public void removeSelectionListener(ServerModulesTreeSelectionListener xListener) {
		selectionListeners.remove(xListener);
	}
	
}
