package com.zennenia.tc.tools;

import com.zennenia.tc.Common;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Vector;

public class SpnxDragNDropFile {
	private DropTarget dt;
	public interface SpnxDragNDropFileListener {
		abstract void fileDropped(String filePath);
		abstract void correctDataDragEnter();
		abstract void wrongDataDragEnter();
		abstract void dragExit();
	}
	
	private Vector<SpnxDragNDropFileListener> listeners = new Vector<SpnxDragNDropFileListener>();
	/**
	 * Compared with lowercased extensions; setFileExtensions lowercases any replacement list.
	 */
	private String[] fileExtensions = {"jpg", "jpeg", "gif", "png", "bmp"};

	public SpnxDragNDropFile(Component c, SpnxDragNDropFileListener l) {

		addListener(l);
		dt = new DropTarget(c, new DropTargetListener() {

			public void dragEnter(DropTargetDragEvent dtde) {
				// Only file lists and strings can yield a path; anything else is rejected at once.
				if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && !dtde.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					dtde.rejectDrag();
					wrongDataEnter();
				}
				else {  //checking existing of the dragged file
					
					//getting the dragged filepath
					String sDraggedPath =
						generateDraggedOrDroppedPath(dtde);
										
					// Accepts a drive-letter path, an http, https or ftp URL, or a UNC path
					// starting with two backslashes; a generated empty path means an unsupported
					// type.
					if (!sDraggedPath.equals("") &&	//empty when an incorrect file format was dragged (i.e. not an image)
							((sDraggedPath.length() >= 2 && sDraggedPath.substring(1, 2).equals(":")) || //local file (i.e. "C:\...
							(sDraggedPath.indexOf("http://") == 0) ||	//prefix "http://"
							(sDraggedPath.indexOf("ftp://") == 0) ||	//prefix "ftp://"
							(sDraggedPath.indexOf("https://") == 0) ||	//prefix "https://" 
							(sDraggedPath.indexOf("\\\\") == 0))) {	//prefix "\\" for a network path
						correctDataEnter();				
					}
					else {
						dtde.rejectDrag();
						wrongDataEnter();
					}
				}			
			}

			public void dragExit(DropTargetEvent dte) {
				dragDataExit();
			}

			public void dragOver(DropTargetDragEvent dtde) {}

			public void dropActionChanged(DropTargetDragEvent dtde) {}

			public void drop(DropTargetDropEvent dtde) {
		        // The drop is accepted before the path is checked, so an unsupported drop is
		        // accepted but no listener is told.
		        dtde.acceptDrop(dtde.getDropAction());
		        
				//getting the dropped filepath
				String sDroppedPath =
					generateDraggedOrDroppedPath(dtde);
				
				if (!sDroppedPath.equals("") &&
						((sDroppedPath.length() >= 2 && sDroppedPath.substring(1, 2).equals(":")) || //local file (i.e. "C:\...
						(sDroppedPath.indexOf("http://") == 0) ||	//prefix "http://"
								(sDroppedPath.indexOf("ftp://") == 0) ||	//prefix "ftp://"
						(sDroppedPath.indexOf("https://") == 0) ||	//prefix "https://"
						(sDroppedPath.indexOf("\\\\") == 0)  ) ){	//prefix "\\" for a network path
					fileDropped(sDroppedPath);
				}
			}
		});

	}
	
	enum DnDType {DRAG, DROP};
	
	private String generateDraggedOrDroppedPath(DropTargetEvent dte) {
		try {

			DropTargetDragEvent dtDragEvent = null; 
			DropTargetDropEvent dtDropEvent = null;

			//determine the type of DragAndDrop event (DnDType)
			DnDType eDnDType = DnDType.DRAG;
			// The exact class name is compared, so subclasses of these events fall to the DRAG
			// default with no event set.
			if (dte.getClass().getName().equals("java.awt.dnd.DropTargetDragEvent")) { //during dragging a file over
				dtDragEvent = (DropTargetDragEvent)dte;
				eDnDType = DnDType.DRAG;
			} 
			else if (dte.getClass().getName().equals("java.awt.dnd.DropTargetDropEvent")) { //the file is already dropped
				dtDropEvent = (DropTargetDropEvent)dte;
				eDnDType = DnDType.DROP;				
			}

			String sFileDropped = "";
			
			// A file list is read only when no string form is offered; if both are offered, the
			// string branch is used.
			if (eDnDType == DnDType.DRAG && dtDragEvent.isDataFlavorSupported(DataFlavor.javaFileListFlavor) &&
					!dtDragEvent.isDataFlavorSupported(DataFlavor.stringFlavor)||
				eDnDType == DnDType.DROP && dtDropEvent.isDataFlavorSupported(DataFlavor.javaFileListFlavor) &&
					!dtDropEvent.isDataFlavorSupported(DataFlavor.stringFlavor)) { //path of a local file or network file
				
			      Object xFilesPaths = (eDnDType == DnDType.DRAG ? 
			    		  					dtDragEvent.getTransferable().getTransferData(DataFlavor.javaFileListFlavor) : 
			    		  						dtDropEvent.getTransferable().getTransferData(DataFlavor.javaFileListFlavor));			       
			      
			      sFileDropped = xFilesPaths.toString();
			      
			      // the file list prints in a format "[.....]", we need to remove leading and trailing braces		      
			      if (!sFileDropped.contains(",")) {
			    	  // The list prints as "[a]" or "[a, b]"; only the first path is kept, so a
			    	  // path that itself contains a comma is cut short.
			    	  sFileDropped = sFileDropped.substring(1, sFileDropped.length() - 1);
			      } // if got "[...", then got only one path//file
			      else {
			    	  sFileDropped = sFileDropped.substring(1, sFileDropped.indexOf(","));
			      } // if got "[..., ...]" or "[..., ...], ..." then get just first path//file
			  
				
			} 
			else if ((eDnDType == DnDType.DRAG && dtDragEvent.isDataFlavorSupported(DataFlavor.stringFlavor)) || //filepath as "file://..."
					(eDnDType == DnDType.DROP && dtDropEvent.isDataFlavorSupported(DataFlavor.stringFlavor))) {
				
				//the URL is encoded -- need to decode it -- for instance: blank space encoded as %20
				sFileDropped = 
					(String)(eDnDType == DnDType.DRAG? 
								dtDragEvent.getTransferable().getTransferData(DataFlavor.stringFlavor) : 
								dtDropEvent.getTransferable().getTransferData(DataFlavor.stringFlavor));
				
				sFileDropped = URLDecoder.decode(sFileDropped, "UTF-8");
				
				if (sFileDropped.indexOf("file:///") == 0) {
					sFileDropped = sFileDropped.substring(("file:///").length());
				}
			}

			if ((eDnDType == DnDType.DRAG &&
					((dtDragEvent.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && !dtDragEvent.isDataFlavorSupported(DataFlavor.stringFlavor)) ||
							dtDragEvent.isDataFlavorSupported(DataFlavor.stringFlavor))) ||
				eDnDType == DnDType.DROP &&
					((dtDropEvent.isDataFlavorSupported(DataFlavor.javaFileListFlavor) && !dtDropEvent.isDataFlavorSupported(DataFlavor.stringFlavor)) ||
							dtDropEvent.isDataFlavorSupported(DataFlavor.stringFlavor))) {	           
				String sFileExtension = "";
				// For "a.png?x=1" the extension "png" ends at the question mark; when the question
				// mark comes before the last dot, the extension stays empty and the path is
				// rejected.
				if (!sFileDropped.contains("?")) {
					// With no dot, lastIndexOf gives -1, so the whole string is taken as the
					// extension.
					sFileExtension = sFileDropped.substring(sFileDropped.lastIndexOf(".") + 1, sFileDropped.length());
				} 
				else if (sFileDropped.indexOf("?") > sFileDropped.lastIndexOf(".")) {	//URL with a query string
					sFileExtension = sFileDropped.substring(sFileDropped.lastIndexOf(".") + 1, sFileDropped.indexOf("?"));
				}					

				sFileExtension = sFileExtension.toLowerCase();
				
				boolean bFileExtensionIsSupported = false;
				for (String s : fileExtensions) {
					if (s.equals(sFileExtension)) {
						bFileExtensionIsSupported = true;
						break;
					}
				}

				//filepath for the image of a supported file type only 
				if (bFileExtensionIsSupported == true) {
					return sFileDropped;
				}
	        }
			
			// An empty string means "not usable"; the callers test for it rather than for null.
			return "";
			
		}
		catch (UnsupportedFlavorException xUFE) {
			Common.logException(xUFE);
			return "";
		}
		catch (IOException xIOE) {			
			Common.logException(xIOE);
			return "";
		}
	}
	
	public void addListener(SpnxDragNDropFileListener l) {
		listeners.add(l);
	}
	
	public void removeListener(SpnxDragNDropFileListener l) {
		listeners.remove(l);
	}
	
	private void fileDropped(String filePath) {
		for(SpnxDragNDropFileListener l: listeners) l.fileDropped(filePath);
	}	

	private void correctDataEnter() {
		for(SpnxDragNDropFileListener l: listeners) l.correctDataDragEnter();
	}	

	private void wrongDataEnter() {
		for(SpnxDragNDropFileListener l: listeners) l.wrongDataDragEnter();
	}	

	private void dragDataExit() {
		for(SpnxDragNDropFileListener l: listeners) l.dragExit();
	}	
	
	public void setFileExtensions(String[] extensions) {
		// Lowercased copy, so later changes to the caller's array have no effect; a null array
		// throws.
		fileExtensions = new String[extensions.length];
		int i = 0;
		for (String s : extensions) {
			fileExtensions[i++] = s.toLowerCase();
		}
	}
}
