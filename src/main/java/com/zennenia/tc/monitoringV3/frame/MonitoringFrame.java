/*
 * Shows one monitoring frame as a Swing panel holding one block for each of the frame's items, and
 * passes pause, refresh, card-read and video-suspend calls on to every block. Blocks are created
 * from the frame's items in order and then bound to their event sources among the other blocks.
 * Video blocks can be taken out into a map of item to last channel and rebuilt later from that
 * map. The blocks list is the shared state; setFrame releases the old blocks before replacing it.
 */
package com.zennenia.tc.monitoringV3.frame;

import com.zennenia.tc.Integration.VideoChannel;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.devevent.DevEventManager;
import com.zennenia.tc.monitoringV3.MonitoringTabV3SecondaryDialog;
import com.zennenia.tc.monitoringV3.itemblocks.MonItemBlock;
import com.zennenia.tc.monitoringV3.itemblocks.VideoBlock;
import com.zennenia.tc.monitoringV3.sqlobjects.MonFrame;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class MonitoringFrame extends JPanel
{
	public MonitoringFrame()
	{
		// With no layout manager, child components keep whatever bounds they are given.
		setLayout(null);
		blocks = new ArrayList<MonItemBlock>();
	}
	
	public void setFrame(MonFrame frame)
	{
		// The old blocks are unbound and released before the list is replaced, so none of them
		// stays attached to the panel's previous frame.
		release();

		this.frame = frame;
		blocks = new ArrayList<MonItemBlock>();		
		if (frame != null)
		{
			for (int i = 0; i < frame.getItemCount(); i++)
			{
				MonItem item = frame.getItem(i);

				blocks.add(MonItemBlock.createBlock(this, item));				
			}
			
			// Binding waits until every block exists, so each block can find its source anywhere
			// in the full list.
			for(MonItemBlock block : blocks)
			{
				block.findAndBindEventSourceBlock(blocks);	
			}
		}	

		validate();
		repaint();
	}
	
	public void release()
	{
		// All blocks are unbound before any is released.
		for(MonItemBlock block : blocks)
		{
			block.findAndUnbindEventSourceBlock(blocks);	
		}

		for(MonItemBlock block : blocks)
		{
			block.release();	
		}			
	}
	
	public void suspendVideo()
	{
		for(MonItemBlock block : blocks)
		{		
			// The cast relies on createBlock building a VideoBlock for every VIDEO item.
			if(block.getItem().getItemType() == MonItem.ItemType.VIDEO)
				((VideoBlock)block).suspendVideo();	
		}
	}
	
	public HashMap<MonItem, VideoChannel> deattachVideoBlocks()
	{
		  HashMap<MonItem, VideoChannel> result = new HashMap<MonItem, VideoChannel>();
		  
		  List<MonItemBlock> blocksToRemove = new LinkedList<MonItemBlock>();
		  
		  for(MonItemBlock block : blocks)
		  {
			  // Video blocks are unbound while all blocks are still in the list.
			  if(block instanceof VideoBlock)
				  block.findAndUnbindEventSourceBlock(blocks);
		  }
		  
		  for(MonItemBlock block : blocks)
		  {
			  if(block instanceof VideoBlock)
			  {
				  // The map key is the item, so attachVideoBlocks can rebuild a block for it and
				  // restore its channel.
				  result.put(block.getItem(), ((VideoBlock)block).getLastChannel());
				 
				  DevEventManager.get().unsubscribe(block);
				  
				  block.release();
				  
				  blocksToRemove.add(block);
			  }
			 
		  }
		  
		  // Removal happens after the loop, because removing inside the for-each would throw
		  // ConcurrentModificationException.
		  for(MonItemBlock block : blocksToRemove)
		  {
			  blocks.remove(block);
		  }		  
		  
		  return result;
	}
	
	public void attachVideoBlocks(HashMap<MonItem, VideoChannel> data)
	{
		// Nothing is attached without a frame, and non-video items in the map are skipped.
		if (frame != null)
		{
			for(MonItem item : data.keySet())
			{
				if(item.getItemType() == MonItem.ItemType.VIDEO)
				{
					VideoBlock block = (VideoBlock)MonItemBlock.createBlock(this, item);
					
					block.setLastChannel(data.get(item));
					
					blocks.add(block);
				}
			}
			
			// Only video blocks are rebound, but they search the whole list, so they can bind to
			// non-video sources.
			for(MonItemBlock block : blocks)
			{			
				if (block instanceof VideoBlock)
					block.findAndBindEventSourceBlock(blocks);	
			}			
		}		
	}
	
	public void setPause(boolean pause)
	{
		for (MonItemBlock block : blocks)
		     block.setPause(pause);	
	}
	
	/**
	 * Offers a read card to the blocks in turn; the first block that takes it stops the search.
	 */
	public boolean onCardRead(String key)
	{
		// Blocks are asked in list order: frame items first, then any reattached video blocks at
		// the end.
		for (MonItemBlock block : blocks)
		{
			if (block.onCardRead(key))
				return true;
		}
		return false;
	}
	
	public MonFrame getFrame()
	{
		return frame;
	}
	
	public void refresh()
	{
		for (MonItemBlock block : blocks)
		     block.refresh();	
	}
	
	public boolean isVisibleNow()
	{
	  String tabClassName = "com.zennenia.tc.monitoringV3.MonitoringTabV3";
	  
      MonitoringTabV3SecondaryDialog xOwner = 
    		  (MonitoringTabV3SecondaryDialog)SwingUtilities.getAncestorOfClass(MonitoringTabV3SecondaryDialog.class, this);
      
      // Outside a secondary dialog, the frame counts as visible only while the main window's
      // selected tab is of that exact class.
      if (xOwner == null)
      {
    	  return tabClassName.equals((MainWindow.get().getSelectedTab().getClass().getCanonicalName()));	  
      }
      else
      return xOwner.isVisible();
	}
	
	private MonFrame frame;
    private List<MonItemBlock> blocks;
}
