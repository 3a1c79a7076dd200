/*
 * Mirrors the status manager's overview cache as a tree of Items: the root holds one folder for
 * each parent type and id, and each folder holds the entities whose parent it is. Statuses roll up
 * from children to ancestors. The tree registers as an overview listener and pulls the current
 * snapshot when constructed. After each change it reconciles the tree under its own monitor, then
 * calls tree listeners outside that monitor, either with one structure-changed call or with a list
 * of changed nodes. Tree listeners are guarded by a separate lock on their list.
 */
package com.zennenia.tc.StatusManager;

import com.zennenia.tc.Common;
import com.zennenia.tc.tools.SortedArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SmTreeData implements SmListener
{
	private static final boolean debug = false;
	
	/**
	 * A tree node that is either a folder or an entity. Its children are kept ordered by compareTo
	 * inside a SortedArrayList.
	 */
	public static class Item implements Comparable<Item>
	{							
		private boolean entity;
		private String type;
		private String id;
		private SmStatus status;
		private String name;
		private Item parent;
		private SortedArrayList<Item> children;
		
		public boolean isEntity()
		{
			return entity;
		}
		
		public String getType()
		{ 
			return type; 
		}
    
		public String getId()
		{ 
			return id; 
		}
		
		public String getName()
		{
			return name;
		}
		
		public SmStatus getStatus()
		{
			return status;
		}
		
		public Item getParent()
		{
			return parent;
		}
		
		void setStatus(SmStatus value)
		{
			status = value;
		}
		
		void setName(String value)
		{
			name = value;
		}
		
		/**
		 * Aggregates child statuses with ERROR over UNKNOWN over OK. For example, children OK,
		 * UNKNOWN, ERROR give ERROR; OK, UNKNOWN give UNKNOWN; no children give OK. Returns true
		 * only when the stored status actually changed.
		 */
		boolean refreshStatus()
		{			
			SmStatus newStatus = SmStatus.OK;
			for (var child : children)
			{
				if ((child.getStatus() == SmStatus.UNKNOWN) && (newStatus == SmStatus.OK))
					newStatus = SmStatus.UNKNOWN;
				if ((child.getStatus() == SmStatus.ERROR) && (newStatus != SmStatus.ERROR))
					newStatus = SmStatus.ERROR;		
			}
			if (status == newStatus)
				return false;
			status = newStatus;
			return true;
		}	
		
		/**
		 * Unlike getParentChain, this includes the item itself and discards the change results,
		 * walking up to the root.
		 */
		void refreshStatusRecursively()
		{
			Item item = this;
			while (item != null)
			{
				item.refreshStatus();
				item = item.getParent();
			}
		}
		
		/**
		 * Lists ancestors from the nearest parent up to the root, excluding this item.
		 */
		List<Item> getParentChain()
		{
			List<Item> items = new ArrayList<>();
			Item item = this;
			while ((item = item.getParent()) != null)
				items.add(item);
			return items;
		}
		
		private Item()
		{
		}
		
		/**
		 * Folders start as OK with an empty child list. A non-empty type gets its localized name,
		 * so the root is named from "Root".
		 */
		public static Item createFolder(String type, String id)
		{
			Item x = new Item();
			x.entity = false;
			x.type = type;
			x.id = id;
			x.status = SmStatus.OK;
			x.name = type.isEmpty() ? "" : Common.getStr("SM.Types." + type + ".Name");
			x.parent = null;
			x.children = new SortedArrayList<>();
			return x;
		}

		/**
		 * Entities start with no child list; addChild turns one into a non-entity when it first
		 * gains a child.
		 */
		static Item createEntity(Item parent, String type, String id, String name, SmStatus status)
		{
			Item x = new Item();
			x.entity = true;
			x.type = type;
			x.id = id;
			x.status = status;			
			x.name = name;
			x.parent = parent;
			x.children = null;
			return x;
		}

		/**
		 * Clearing the entity flag here keeps a parent entity from being removed by the delete
		 * pass in onEntityFullUpdate.
		 */
		void addChild(Item child)
		{		
			if (children == null)
			{
				entity = false;
				children = new SortedArrayList<>();
			}
			child.parent = this;
			children.add(child);
		}

		void removeChild(Item child)
		{
			children.remove(child);
		}
			
		/**
		 * These require a non-null child list, which items from createEntity lack until addChild
		 * is called on them.
		 */
		public int getChildCount()
		{
			return children.size();
		}			
				
		public Item getChild(int index)
		{
			return children.get(index);
		}

		/**
		 * Returns a copy, or an empty list for an item without children.
		 */
		public List<Item> getChildren()
		{
			if (children == null)
			{
				return Collections.emptyList();
			}
			
			List<Item> result = new ArrayList<>();
			children.iterator().forEachRemaining(result::add);
			return result;
		}

		public int getIndexOfChild(Item child)
		{
			return children.indexOf(child);
		}

		/**
		 * Orders by name, then type, then id. Because of this, a rename must remove the child and
		 * add it again to keep the parent's list sorted.
		 */
		@Override
		public int compareTo(Item o)
		{
			int r = name.compareTo(o.name);
			if (r != 0)
				return r;
			
			r = type.compareTo(o.type);
			if (r != 0)
				return r;
			
			return id.compareTo(o.id);
		}		
		
		@Override
		public String toString() 
		{
			return "Item[type=" + type + ",id=" + id + ",status=" + status + ", identity=" + System.identityHashCode(this) + "]";  
		}
	}	
	
	private static final SmTreeData instance = new SmTreeData();
	
	/**
	 * The root is never put into idMap; only folders created below it and entities are.
	 */
	private final Item rootItem = Item.createFolder("Root", "");		
	private final List<SmTreeListener> listeners = new ArrayList<>();						
	private final Map<SmEntityId, Item> idMap = new HashMap<>();
	
	/**
	 * StatusManager.get() is reached here, so loading this class also starts the status manager.
	 * The initial full update fills the tree from its current cache.
	 */
	private SmTreeData()
	{
		StatusManager.get().addOverviewDataListener(this);
		onEntityFullUpdate();
	}
	
	public static SmTreeData get()
	{
		return instance;
	}
	
	public void addListener(SmTreeListener l)
	{
		synchronized(listeners)
		{
			listeners.add(l);
		}
	}
	
	public void delListener(SmTreeListener l)
	{
		synchronized(listeners)
		{
			listeners.remove(l);
		}
	}
	
	/**
	 * Listeners are copied under their lock and called outside it, so a callback may add or remove
	 * listeners.
	 */
	private void notifyStructureChanged()
	{
		List<SmTreeListener> listenersCopy;
		synchronized(listeners)
		{
			listenersCopy = new ArrayList<>(listeners);
		}
		for (var l : listenersCopy)
			l.onTreeStructureChanged();
	}
	
	private void notifyNodeChanged(List<Item> items)
	{
		List<SmTreeListener> listenersCopy;
		synchronized(listeners)
		{
			listenersCopy = new ArrayList<>(listeners);
		}
		for (var l : listenersCopy)
			for (var item : items)
				l.onTreeNodeChanged(item);
	}
	
	/**
	 * Reconciles the whole tree with StatusManager's snapshot: it inserts, moves, updates and
	 * removes entities, then sends one notification. A structure change replaces any pending node
	 * list, because listeners reload everything.
	 */
	@Override
	public void onEntityFullUpdate()
	{	
		List<SmEntity> newData = StatusManager.get().getAllData();		
		HashSet<SmEntityId> newDataIdSet = new HashSet<>();
		for (var e : newData)
			newDataIdSet.add(new SmEntityId(e.getType(), e.getId()));
		
		List<Item> notifyItems = null;
		boolean notifyStruct = false;
		
		synchronized(this)
		{
			//insert/update
			for (var newEntity : newData)
			{
				SmEntityId entityId = new SmEntityId(newEntity.getType(), newEntity.getId());				
				Item oldItem = idMap.get(entityId);
								
				if (oldItem == null) //new item
				{
					insertEntityImpl(newEntity);
					notifyItems = null;
					notifyStruct = true;
					continue;
				}
				
				Item oldParent = oldItem.getParent();
				// A different parent type or id means the entity moved, so it is reinserted under
				// the new parent folder.
				if (!oldParent.getType().equals(newEntity.getParentType()) || !oldParent.getId().equals(newEntity.getParentId())) //item moved
				{
					removeEntityImpl(oldItem);
					Item newItem = insertEntityImpl(newEntity);
					// Children of the moved item are reattached, because removeEntityImpl leaves
					// them on the detached item.
					if (oldItem.children != null)
						oldItem.children.forEach(newItem::addChild);
					notifyItems = null;
					notifyStruct = true;
					continue;
				}
				
				if (oldItem.getStatus() != newEntity.getStatus()) //item updated (status)
				{
					oldItem.setStatus(newEntity.getStatus());
					oldItem.setName(newEntity.getName());
					if (!notifyStruct)
					{
						if (notifyItems == null)
							notifyItems = new ArrayList<>();
						notifyItems.add(oldItem);
						for (var ancestor : oldItem.getParentChain())
							if (ancestor.refreshStatus())
								notifyItems.add(ancestor);
					}
					else
						oldParent.refreshStatusRecursively();
					continue;
				}							
				
				if (!oldItem.getName().equals(newEntity.getName())) //item updated (name)
				{
					// Removing and then adding the child again re-sorts it under its new name.
					oldParent.removeChild(oldItem);
					oldItem.setName(newEntity.getName());
					oldParent.addChild(oldItem);
					notifyItems = null;
					notifyStruct = true;
					continue;
				}
			}
			
			//delete
			List<Item> itemsToRemove = null;
			// Only entity items absent from the snapshot are removed. Folders, and entities that
			// gained children, stay even when they end up empty.
			for (var oldId : idMap.keySet())
			{	
				var oldItem = idMap.get(oldId);
				if (oldItem.isEntity() && !newDataIdSet.contains(oldId))
				{
					if (itemsToRemove == null)
						itemsToRemove = new ArrayList<>();
					itemsToRemove.add(idMap.get(oldId));
				}
			}
			if (itemsToRemove != null)
			{
				for (var oldItem : itemsToRemove)
					removeEntityImpl(oldItem);
				notifyItems = null;
				notifyStruct = true;
			}			
		}
		
		if (notifyStruct)
			notifyStructureChanged();
		else if (notifyItems != null)
			notifyNodeChanged(notifyItems);
	}
		
	/**
	 * Only the root has no parent, so it is never removed. The removed item keeps its children,
	 * and ancestor statuses are recomputed.
	 */
	private void removeEntityImpl(Item oldItem)
	{
		Item oldItemParent = oldItem.getParent();
		if (oldItemParent == null)
			return;
		
		oldItemParent.removeChild(oldItem);		
		idMap.remove(new SmEntityId(oldItem.getType(), oldItem.getId()));
		oldItemParent.refreshStatusRecursively();
	}
	
	/**
	 * Looks up the parent by type and id. A parent that is missing becomes a new folder under the
	 * root and is registered in idMap, while an existing entity parent is turned into a non-entity
	 * by addChild.
	 */
	private Item insertEntityImpl(SmEntity newEntity)
	{
		SmEntityId newEntityId = new SmEntityId(newEntity.getType(), newEntity.getId());
		SmEntityId newEntityParentId = new SmEntityId(newEntity.getParentType(), newEntity.getParentId());
		Item parent = idMap.get(newEntityParentId);
		if (parent == null)
		{
			parent = Item.createFolder(newEntityParentId.getType(), newEntityParentId.getId());
			parent.parent = rootItem;
			rootItem.addChild(parent);	
			idMap.put(newEntityParentId, parent);
		}		
				
		Item newItem = Item.createEntity(parent, newEntity.getType(), newEntity.getId(), newEntity.getName(), newEntity.getStatus());	
		parent.addChild(newItem);
		parent.refreshStatusRecursively();
		idMap.put(newEntityId, newItem);
		
		return newItem;
	}

	/**
	 * Applies one overview change with the same cases as the full update. Here, a rename without a
	 * status change only renames the node and reports it, without re-sorting.
	 */
	@Override
	public void onEntityChanged(SmEntity newEntity)
	{			
		List<Item> notifyItems = null;
		boolean notifyStruct = false;
		
		synchronized(this)
		{
			SmEntityId entityId = new SmEntityId(newEntity.getType(), newEntity.getId());				
			Item oldItem = idMap.get(entityId);
			
			if (oldItem == null) //new item			
			{
				insertEntityImpl(newEntity);
				notifyStruct = true;
			}
			else
			{
				Item oldParent = oldItem.getParent();
				if (!oldParent.getType().equals(newEntity.getParentType()) || !oldParent.getId().equals(newEntity.getParentId())) //item moved
				{
					removeEntityImpl(oldItem);
					Item newItem = insertEntityImpl(newEntity);
					if (oldItem.children != null)
						oldItem.children.forEach(newItem::addChild);
					notifyStruct = true;
				}		
				else if (oldItem.getStatus() != newEntity.getStatus()) //item updated (status)
				{
					oldItem.setStatus(newEntity.getStatus());
					oldItem.setName(newEntity.getName());
					notifyItems = new ArrayList<>();
					notifyItems.add(oldItem);
					for (var ancestor : oldItem.getParentChain())
						if (ancestor.refreshStatus())
							notifyItems.add(ancestor);
				}	
				else if (!oldItem.getName().equals(newEntity.getName())) //item updated (name)
				{
					oldItem.setName(newEntity.getName());
					notifyItems = new ArrayList<>();	
					notifyItems.add(oldItem);	
				}
			}	
		}

		if (notifyStruct)
			notifyStructureChanged();
		else if (notifyItems != null)
			notifyNodeChanged(notifyItems);
	}

	/**
	 * Ignores entities that are not in the tree; otherwise removes the entity and reports a
	 * structure change.
	 */
	@Override
	public void onEntityDeleted(SmEntity deletedEntity)
	{
		synchronized(this)
		{
			SmEntityId entityId = new SmEntityId(deletedEntity.getType(), deletedEntity.getId());
			Item oldItem = idMap.get(entityId);
			if (oldItem == null)
				return;
			removeEntityImpl(oldItem);
		}
		notifyStructureChanged();
	}
			
	public synchronized void debugDump()
	{
		System.out.println("SmTreeData");
		debugPrint(0, rootItem);
	}
	
	/**
	 * Prints one tab per depth level before each item.
	 */
	private void debugPrint(int depth, Item item)
	{
		for (int k = 0; k < depth; k++)
			System.out.print("\t");
		System.out.println(item);
		SortedArrayList<Item> children = item.children;
		if (children == null || children.size() == 0)
			return;
		for (var child : children)
		{
			debugPrint(depth + 1, child);
		}
	}
	
	/**
	 * Returns the live root; the lock guards only this read, not later traversal.
	 */
	public synchronized Item getRoot()
	{
		return rootItem;
	}
	
	public synchronized Item getItem(SmEntityId id)
	{
		return idMap.get(id);
	}	
}
