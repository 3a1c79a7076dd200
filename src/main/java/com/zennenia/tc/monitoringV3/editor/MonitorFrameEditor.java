/*
 * Provides a Swing canvas for laying out the items of a MonFrame. Every item's borders live in a
 * 0–100 percent space, which is scaled to the panel's pixel size for drawing and hit-testing. The
 * panel is its own mouse, motion and key listener and forwards every event to the current
 * ActionType constant, which holds the behaviour of one editing mode: selecting, moving and
 * resizing with edge snapping, drawing a new item of a given type, linking items with event
 * arrows, or removing. All modes share the editor's fields (selected index, resize flags, drag
 * start, arrow start, rectangle being drawn), so setActionType resets them on a mode change. paint
 * redraws everything from the frame on each repaint, and registered listeners hear of selection
 * changes and additions through a null event.
 */
package com.zennenia.tc.monitoringV3.editor;

import com.zennenia.tc.Common;
import com.zennenia.tc.monitoringV3.sqlobjects.MonFrame;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem.EvSourceType;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem.ItemType;
import com.zennenia.tc.monitoringV3.sqlobjects.MonItem.VideoSource;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

/**
 * Items are tracked only by their index in currentFrame, so code that removes an item resets or
 * re-finds the stored indices afterwards.
 */
public class MonitorFrameEditor extends JPanel implements MouseListener,MouseMotionListener,KeyListener {

	// Визуальные константы
	private static final int zeroObjectSize=8; // Размер нулевого (новосозданного) объекта
	/**
	 * Measured in percent units, like item borders. The move branch of SELECT starts its best snap
	 * distance from this constant, while clickedIn tests against stickRadius, so Alt still
	 * switches snapping off during a move.
	 */
	private static final int defaultStickRadius=5; // Дефолтный радиус пристыковки (чтобы можно было её включить/выключить она хранится в переменной)
	/**
	 * Static, so it is shared by every editor instance. Holding Alt in SELECT mode sets it to 0,
	 * which leaves clickedIn's strict window empty; releasing Alt or calling setActionType
	 * restores it.
	 */
	private static int stickRadius=defaultStickRadius; // Радиус пристыковки (клавиша alt его временно отменяет). Изменять эту переменную.
	/**
	 * Measured in pixels, not percent. getMouseInObjectStatus accepts the mouse up to this far
	 * outside the item and treats a band twice this wide inside each edge as a resize handle.
	 * drawSelection draws squares of side twice this at the corners.
	 */
	private static final int angleSqrSize=4; // Размер квадратиков по углам при изменении размеров
	private static final int rectRoundSize=7; // Радиус закругления углов прямоугольников
	/**
	 * Measured in pixels; drawArrow draws each of the two head lines this long.
	 */
	private static final int arrowLen=20; // Длина наконечника стрелочки
	/**
	 * Measured in degrees between each head line and the shaft.
	 */
	private static final int arrowAngle=8; // Угол наконечника стрелочки
	/**
	 * paint overlays this icon on an item's type icon when the item fails any of its checks.
	 */
	private static final ImageIcon incorrectEvSourceImage = Common.createImageIcon("icon-common-cancel.gif");
	
	/**
	 * The fourth Color argument is alpha, so item fills and icons are translucent and items
	 * underneath stay visible where they overlap.
	 */
	private static final class Colors{
		public static final Color correctItemColor=new Color(150,150,255,120);
		public static final Color incorrectItemColor=new Color(255,150,150,120);
		public static final Color correctItemIconColor=new Color(150,150,255,200);
		public static final Color incorrectItemIconColor=new Color(255,150,150,200);
		public static final Color arrowColor=new Color(255,201,14);
		public static final Color incorrectArrowColor=new Color(255,50,50);
		public static final Color selectedObjectColor=new Color(50,255,50);
		public static final Color backgroundColor=new Color(180,180,255);
	}
	
	/**
	 * Each constant is one editing mode. Constants that carry an ItemType use the shared handlers
	 * below to draw a new item of that type. SELECT, PUT_ARROW and REMOVE override the handlers.
	 * NO_ACTION has no type and no overrides, so it ignores all input. Handlers receive the editor
	 * and change its fields directly.
	 */
	public static enum ActionType{
		NO_ACTION(null),
		SELECT(null){
			@Override
			public void onMouseDown(MonitorFrameEditor editor,MouseEvent e) {
				// Any press clears the right-click highlight; a non-left press only repaints, so
				// that highlight disappears.
				editor.contextMenuItem=-1;
				if(e.getButton()!=MouseEvent.BUTTON1) {
					editor.repaint();
					return;
				}
				// Reset first so that, when nothing is selected, the hit-test below runs.
				editor.resizeStatus=ResizeStatus.NOT_RESIZE;
				if(editor.selectedItem!=-1){
					// The current selection's handles and body are checked first, so a press on a
					// handle that pokes out over another item resizes the selection instead of
					// selecting that item. Only MOVE records a start point, because the resize
					// branch works from the absolute mouse position.
					editor.resizeStatus=ActionType.getMouseInObjectStatus(editor,e);
					if(editor.resizeStatus==ResizeStatus.MOVE){
						Rectangle borders=editor.currentFrame.getItem(editor.selectedItem).getBorders();
						editor.startMoveX=editor.convertToPercent(e.getX(),ConvertSide.WIDTH);
						editor.startMoveY=editor.convertToPercent(e.getY(),ConvertSide.HEIGHT);
						editor.startMoveBorders=new Rectangle(borders);
					}
				}
				// The press was outside the selection's area, so the item is re-selected by
				// hit-testing in percent space. The loop does not break, so among overlapping
				// items the one with the highest index wins, which is the one paint draws last.
				if(editor.resizeStatus==ResizeStatus.NOT_RESIZE){
					editor.selectedItem=-1;
					for(int i=0;i<editor.currentFrame.getItemCount();i++){
						if(editor.currentFrame.getItem(i).getBorders().contains(
								editor.convertToPercent(e.getX(),ConvertSide.WIDTH),
								editor.convertToPercent(e.getY(),ConvertSide.HEIGHT)))
							editor.selectedItem=i;
					}
					// A newly hit item can be dragged in the same gesture, without a second press.
					if(editor.selectedItem!=-1){
						editor.resizeStatus=ResizeStatus.MOVE;
						editor.startMoveX=editor.convertToPercent(e.getX(),ConvertSide.WIDTH);
						editor.startMoveY=editor.convertToPercent(e.getY(),ConvertSide.HEIGHT);
						editor.startMoveBorders=new Rectangle(editor.currentFrame.getItem(editor.selectedItem).getBorders());
					}
					// Listeners are told after every re-selection, even when the result is the
					// same item or no item.
					for(ActionListener l:editor.itemSelectedListeners){
						l.actionPerformed(null);
					}
				}
				editor.repaint();
			}
			
			@Override
			public void onMouseUp(MonitorFrameEditor editor,MouseEvent e) {
				if(e.getButton()!=MouseEvent.BUTTON1) return;
				// Releasing ends any move or resize, so the next move event only updates the
				// cursor.
				editor.resizeStatus=ResizeStatus.NOT_RESIZE;
			}
			
			@Override
			public void onMouseMove(MonitorFrameEditor editor,MouseEvent e) {
				// onMouseMove runs for both plain moves and drags, so the branch comes from editor
				// state, not from the buttons held. With no selection it gives cursor feedback.
				// With a selection and NOT_RESIZE it gives hover feedback. MOVE drags the item,
				// and any other value resizes it.
				if(editor.selectedItem==-1){
					// Ничего не выбрано
					int onObject=-1;
					for(int i=0;i<editor.currentFrame.getItemCount();i++){
						if(editor.currentFrame.getItem(i).getBorders().contains(
								editor.convertToPercent(e.getX(), ConvertSide.WIDTH),
								editor.convertToPercent(e.getY(), ConvertSide.HEIGHT))){
							onObject=i;break;
						}
					}
					if(onObject!=-1)
						ActionType.setFrameEditorCursor(editor,ResizeStatus.MOVE);
					else
						ActionType.setFrameEditorCursor(editor,ResizeStatus.NOT_RESIZE);
				}
				else if(editor.resizeStatus==ResizeStatus.NOT_RESIZE){
					// Выбран объект, но не меняем его размеры
					int mouseStatus=ActionType.getMouseInObjectStatus(editor,e);
					// Away from the selection's handles, the cursor shows MOVE over any other
					// item, tested in pixels here, and the default cursor elsewhere. The counter
					// reaching the item count means no item was hit.
					if(mouseStatus==ResizeStatus.NOT_RESIZE){
						int i;
						for(i=0;i<editor.currentFrame.getItemCount();i++){
							if(i==editor.selectedItem) continue;
							if(editor.convertToDrawRect(editor.currentFrame.getItem(i).getBorders()).contains(e.getX(),e.getY())){
								ActionType.setFrameEditorCursor(editor,ResizeStatus.MOVE);
								break;
							}
						}
						if(i==editor.currentFrame.getItemCount())
							ActionType.setFrameEditorCursor(editor,ResizeStatus.NOT_RESIZE);
					}
					else
						ActionType.setFrameEditorCursor(editor,mouseStatus);
				}
				else if(editor.resizeStatus==ResizeStatus.MOVE){
					// Перемещаем объект
					int dx = editor.convertToPercent(e.getX(),ConvertSide.WIDTH)-editor.startMoveX;
					// Offsets are measured from the press point and applied to startMoveBorders,
					// so rounding in convertToPercent does not build up over many move events.
					int dy = editor.convertToPercent(e.getY(),ConvertSide.HEIGHT)-editor.startMoveY;
					Rectangle borders=new Rectangle();
					borders.x=editor.startMoveBorders.x+dx;
					borders.y=editor.startMoveBorders.y+dy;
					borders.width=editor.startMoveBorders.width;
					borders.height=editor.startMoveBorders.height;
					
					// Clamps the rectangle into the frame while keeping its size; for example,
					// width 30 dragged to x 75 becomes x 70.
					if(borders.x<0) borders.x = 0;
					if(borders.y<0) borders.y = 0;
					if(borders.x+borders.width>100) borders.x=100-borders.width;
					if(borders.y+borders.height>100) borders.y=100-borders.height;
					
					// These hold the best snap distance per axis so far. A corner's snap wins only
					// if it is strictly closer, so on a tie the earlier corner's offset stays.
					int stickXLen=MonitorFrameEditor.defaultStickRadius;
					int stickYLen=MonitorFrameEditor.defaultStickRadius;
					// Snapping shifts the whole rectangle by one offset per axis, so its size
					// never changes while moving.
					int dxActual=0;
					int dyActual=0;
					StickedPoint movedPoint=null;
					int newXLen=0,newYLen=0;
					
					// Each of the four corners is snapped in turn, with the diagonally opposite
					// corner as the second point, so stickPoint tests edges against the
					// rectangle's full sides. Example: x 23, width 30, and another item's left
					// edge at 55 overlapping vertically. The top-right corner at 53 snaps to 55,
					// distance 2 beats 5, and dxActual 2 moves x to 25.
					movedPoint = ActionType.stickPoint(editor,borders.x,borders.y,
							borders.x+borders.width,borders.y+borders.height);
					// This is how far the corner would move on each axis; only axes that
					// stickPoint marked as snapped count.
					newXLen=Math.abs(borders.x-movedPoint.x);
					newYLen=Math.abs(borders.y-movedPoint.y);
					if(movedPoint.isStickedX() && stickXLen>newXLen){
						stickXLen=newXLen;
						dxActual=movedPoint.x-borders.x;
					}
					if(movedPoint.isStickedY() && stickYLen>newYLen){
						stickYLen=newYLen;
						dyActual=movedPoint.y-borders.y;
					}
					movedPoint = ActionType.stickPoint(editor,borders.x+borders.width,borders.y,
							borders.x,borders.y+borders.height);
					if(movedPoint!=null){
						newXLen=Math.abs(borders.x+borders.width-movedPoint.x);
						newYLen=Math.abs(borders.y-movedPoint.y);
						if(movedPoint.isStickedX() && stickXLen>newXLen){
							stickXLen=newXLen;
							dxActual=movedPoint.x-(borders.x+borders.width);
						}
						if(movedPoint.isStickedY() && stickYLen>newYLen){
							stickYLen=newYLen;
							dyActual=movedPoint.y-(borders.y);
						}
					}
					movedPoint = ActionType.stickPoint(editor,borders.x,borders.y+borders.height,
							borders.x+borders.width,borders.y);
					if(movedPoint!=null){
						newXLen=Math.abs(borders.x-movedPoint.x);
						newYLen=Math.abs(borders.y+borders.height-movedPoint.y);
						if(movedPoint.isStickedX() && stickXLen>newXLen){
							stickXLen=newXLen;
							dxActual=movedPoint.x-(borders.x);
						}
						if(movedPoint.isStickedY() && stickYLen>newYLen){
							stickYLen=newYLen;
							dyActual=movedPoint.y-(borders.y+borders.height);
						}
					}
					movedPoint = ActionType.stickPoint(editor,borders.x+borders.width,borders.y+borders.height,
							borders.x,borders.y);
					if(movedPoint!=null){
						newXLen=Math.abs(borders.x+borders.width-movedPoint.x);
						newYLen=Math.abs(borders.y+borders.height-movedPoint.y);
						if(movedPoint.isStickedX() && stickXLen>newXLen){
							stickXLen=newXLen;
							dxActual=movedPoint.x-(borders.x+borders.width);
						}
						if(movedPoint.isStickedY() && stickYLen>newYLen){
							stickYLen=newYLen;
							dyActual=movedPoint.y-(borders.y+borders.height);
						}
					}
					
					borders.x+=dxActual;
					borders.y+=dyActual;
					
					// Only the item's borders are written. startMoveBorders stays as recorded, so
					// the next event recomputes from the press.
					editor.currentFrame.getItem(editor.selectedItem).setBorders(borders);
					ActionType.setFrameEditorCursor(editor,ResizeStatus.MOVE);
				}
				else{
					// Меняем размеры выбранного объекта
					Rectangle borders = editor.currentFrame.getItem(editor.selectedItem).getBorders();
					// The item's current borders are read on each event, not those at the press,
					// so the fixed opposite side is wherever the previous event left it. The mouse
					// is clamped, so a drag outside the panel pins the edge at 0 or 100.
					int mouseX=editor.convertToPercent(e.getX(),ConvertSide.WIDTH);
					int mouseY=editor.convertToPercent(e.getY(),ConvertSide.HEIGHT);
					if(mouseX<0) mouseX=0;
					if(mouseX>100) mouseX=100;
					if(mouseY<0) mouseY=0;
					if(mouseY>100) mouseY=100;
		
					// stickedX and stickedY say whether stickedBorders already holds a value for
					// that axis, and stickXLen and stickYLen hold the closest snap seen. Up to
					// four corner blocks can run below.
					boolean stickedX=false,stickedY=false;
					int stickXLen=MonitorFrameEditor.defaultStickRadius,stickYLen=MonitorFrameEditor.defaultStickRadius;
					int newXLen=0,newYLen=0;
					Rectangle stickedBorders=new Rectangle();
					// (status | corner) == corner holds when the status has no bits outside that
					// corner. So dragging only the top side runs both the LT and RT blocks, a
					// corner drag runs just its own block, and NOT_RESIZE (-1) runs none. The
					// mouse is snapped with the opposite corner as the second point.
					if((editor.resizeStatus | ResizeStatus.RESIZE_ANGLE_LT)==ResizeStatus.RESIZE_ANGLE_LT){
						Point movedPoint=ActionType.stickPoint(
								editor,mouseX,mouseY,
								borders.x+borders.width,borders.y+borders.height
							);
						// Прилип
						if(movedPoint.x!=mouseX || movedPoint.y!=mouseY){
							// Он прилип. Важно знать, к чему он прилип: к стороне или к углу:
							newXLen=Math.abs(mouseX-movedPoint.x);
							newYLen=Math.abs(mouseY-movedPoint.y);
							// The first block that runs fills both axes. A later block replaces an
							// axis only if it snapped that axis strictly closer, because clearing
							// the flag makes its assignment below run again. A zero distance means
							// no snap on that axis and changes nothing.
							if(newXLen!=0 && stickXLen>newXLen){
								stickedX=false;
								stickXLen=newXLen;
							}
							if(newYLen!=0 && stickYLen>newYLen){
								stickedY=false;
								stickYLen=newYLen;
							}
						}
						if(!stickedX){
							// The left edge follows the point and the right edge stays. For
							// example, x 40, width 20 and point x 35 give width 25 at x 35.
							stickedBorders.width=borders.width-(movedPoint.x-borders.x);
							stickedBorders.x=movedPoint.x;
							stickedX=true;
						}
						if(!stickedY){
							stickedBorders.height=borders.height-(movedPoint.y-borders.y);
							stickedBorders.y=movedPoint.y;
							stickedY=true;
						}
					}
					// Top-right corner: the right edge and the top edge follow the point, while
					// the left and bottom edges stay.
					if((editor.resizeStatus | ResizeStatus.RESIZE_ANGLE_RT)==ResizeStatus.RESIZE_ANGLE_RT){
						Point movedPoint=ActionType.stickPoint(
								editor,mouseX,mouseY,
								borders.x,borders.y+borders.height
							);
						// Прилип
						if(movedPoint.x!=mouseX || movedPoint.y!=mouseY){
							// Он прилип. Важно знать, к чему он прилип: к стороне или к углу:
							newXLen=Math.abs(mouseX-movedPoint.x);
							newYLen=Math.abs(mouseY-movedPoint.y);
							if(newXLen!=0 && stickXLen>newXLen){
								stickedX=false;
								stickXLen=newXLen;
							}
							if(newYLen!=0 && stickYLen>newYLen){
								stickedY=false;
								stickYLen=newYLen;
							}
						}
						if(!stickedX){
							stickedBorders.width=movedPoint.x-borders.x;
							stickedBorders.x=borders.x;
							stickedX=true;
						}
						if(!stickedY){
							stickedBorders.height=borders.height-(movedPoint.y-borders.y);
							stickedBorders.y=movedPoint.y;
							stickedY=true;
						}
					}
					// Bottom-left corner: the left edge and the bottom edge follow the point,
					// while the top and right edges stay.
					if((editor.resizeStatus | ResizeStatus.RESIZE_ANGLE_LB)==ResizeStatus.RESIZE_ANGLE_LB){
						Point movedPoint=ActionType.stickPoint(
								editor,mouseX,mouseY,
								borders.x+borders.width,borders.y
							);
						// Прилип
						if(movedPoint.x!=mouseX || movedPoint.y!=mouseY){
							// Он прилип. Важно знать, к чему он прилип: к стороне или к углу:
							newXLen=Math.abs(mouseX-movedPoint.x);
							newYLen=Math.abs(mouseY-movedPoint.y);
							if(newXLen!=0 && stickXLen>newXLen){
								stickedX=false;
								stickXLen=newXLen;
							}
							if(newYLen!=0 && stickYLen>newYLen){
								stickedY=false;
								stickYLen=newYLen;
							}
						}
						if(!stickedX){
							stickedBorders.width=borders.width-(movedPoint.x-borders.x);
							stickedBorders.x=movedPoint.x;
							stickedX=true;
						}
						if(!stickedY){
							stickedBorders.height=movedPoint.y-borders.y;
							stickedBorders.y=borders.y;
							stickedY=true;
						}
					}
					// Bottom-right corner: only width and height change, anchored at the current x
					// and y.
					if((editor.resizeStatus | ResizeStatus.RESIZE_ANGLE_RB)==ResizeStatus.RESIZE_ANGLE_RB){
						Point movedPoint=ActionType.stickPoint(
								editor,mouseX,mouseY,
								borders.x,borders.y
							);
						// Прилип
						if(movedPoint.x!=mouseX || movedPoint.y!=mouseY){
							// Он прилип. Важно знать, к чему он прилип: к стороне или к углу:
							newXLen=Math.abs(mouseX-movedPoint.x);
							newYLen=Math.abs(mouseY-movedPoint.y);
							if(newXLen!=0 && stickXLen>newXLen){
								stickedX=false;
								stickXLen=newXLen;
							}
							if(newYLen!=0 && stickYLen>newYLen){
								stickedY=false;
								stickYLen=newYLen;
							}
						}
						if(!stickedX){
							stickedBorders.width=movedPoint.x-borders.x;
							stickedBorders.x=borders.x;
							stickedX=true;
						}
						if(!stickedY){
							stickedBorders.height=movedPoint.y-borders.y;
							stickedBorders.y=borders.y;
							stickedY=true;
						}
					}
					// По X не тянем - оставляем как было
					if((editor.resizeStatus & ResizeStatus.RESIZE_SIDE_LEFT)==0
							&& (editor.resizeStatus & ResizeStatus.RESIZE_SIDE_RIGHT)==0)
					{
						// A side drag also ran corner blocks that set the other axis from the
						// snapped mouse. This restores that axis from the item, so only the
						// dragged side moves.
						stickedBorders.x=editor.currentFrame.getItem(editor.selectedItem).getBorders().x;
						stickedBorders.width=editor.currentFrame.getItem(editor.selectedItem).getBorders().width;
					}
					// По Y не тянем - оставляем как было
					if((editor.resizeStatus & ResizeStatus.RESIZE_SIDE_TOP)==0
							&& (editor.resizeStatus & ResizeStatus.RESIZE_SIDE_BOTTOM)==0)
					{
						stickedBorders.y=editor.currentFrame.getItem(editor.selectedItem).getBorders().y;
						stickedBorders.height=editor.currentFrame.getItem(editor.selectedItem).getBorders().height;
					}
					// A drag past the opposite edge leaves a negative width or height. Normalising
					// flips it and swaps the side bits, so the next event drags the other side.
					// Example: x 40, width 20, RIGHT dragged to 30 gives width -10. That becomes x
					// 30, width 10, and the status turns into LEFT with 40 as the fixed edge.
					Rectangle newBorders = new Rectangle();
					newBorders.x=Math.min(stickedBorders.x,stickedBorders.x+stickedBorders.width);
					newBorders.y=Math.min(stickedBorders.y,stickedBorders.y+stickedBorders.height);
					newBorders.width=Math.abs(stickedBorders.width);
					newBorders.height=Math.abs(stickedBorders.height);
					if(newBorders.x!=stickedBorders.x)
						editor.resizeStatus=(editor.resizeStatus ^ (ResizeStatus.RESIZE_SIDE_LEFT|ResizeStatus.RESIZE_SIDE_RIGHT));
					if(newBorders.y!=stickedBorders.y)
						editor.resizeStatus=(editor.resizeStatus ^ (ResizeStatus.RESIZE_SIDE_TOP|ResizeStatus.RESIZE_SIDE_BOTTOM));
					// The cursor follows the status, which may just have been flipped.
					ActionType.setFrameEditorCursor(editor,editor.resizeStatus);
					// Совсем нулевой размер нам нужен только во время создания объекта мышкой
					if(newBorders.width==0){
						newBorders.width=1;
						if((editor.resizeStatus & ResizeStatus.RESIZE_SIDE_LEFT)!=0) newBorders.x--;
					}
					if(newBorders.height==0){
						newBorders.height=1;
						if((editor.resizeStatus & ResizeStatus.RESIZE_SIDE_TOP)!=0) newBorders.y--;
					}
					editor.currentFrame.getItem(editor.selectedItem).setBorders(newBorders);
				}
				editor.repaint();
			}
			
			@Override
			public void onKeyPressed(MonitorFrameEditor editor,KeyEvent e) {
				// Delete first clears every evSourceItem that points at the selected item by
				// reference. This has to happen before removeItem, while selectedItem still
				// indexes that item.
				if(e.getKeyCode()==KeyEvent.VK_DELETE){
					if(editor.selectedItem!=-1){
						// Удаляем выделенный объект
						// Если кто-то ссылается на удаляемый объект, то пусть не ссылается
						for(int i=0;i<editor.currentFrame.getItemCount();i++){
							if(editor.currentFrame.getItem(i).getEvSourceItem()==
									editor.currentFrame.getItem(editor.selectedItem)){
								editor.currentFrame.getItem(i).setEvSourceItem(null);
							}
						}
						editor.currentFrame.removeItem(editor.selectedItem);
						editor.selectedItem=-1;
						for(ActionListener l:editor.itemSelectedListeners){
							l.actionPerformed(null);
						}
						editor.repaint();
					}
				}
				else if(e.getKeyCode()==KeyEvent.VK_ALT){
					// Radius 0 makes clickedIn's strict range test fail, so no edges snap until
					// Alt is released or the mode changes.
					MonitorFrameEditor.stickRadius=0;
				}
			}
			
			@Override
			public void onKeyReleased(MonitorFrameEditor editor,KeyEvent e) {
				if(e.getKeyCode()==KeyEvent.VK_ALT){
					MonitorFrameEditor.stickRadius=MonitorFrameEditor.defaultStickRadius;
				}
			}
			
			@Override
			public void onMouseClick(MonitorFrameEditor editor,MouseEvent e) {
				// Only the right button opens the menu, and the last hit item in index order
				// becomes the target. Clicking on empty space leaves contextMenuItem at -1 and
				// shows nothing.
				if(e.getButton()!=MouseEvent.BUTTON3) return;
				editor.contextMenuItem=-1;
				for(int i=0;i<editor.currentFrame.getItemCount();i++){
					if(editor.currentFrame.getItem(i).getBorders().contains(
							editor.convertToPercent(e.getX(), ConvertSide.WIDTH),
							editor.convertToPercent(e.getY(), ConvertSide.HEIGHT)
							)){
						editor.contextMenuItem=i;
					}
				}
				// The repaint marks the target with a selection outline while the menu is open,
				// even when it is not the selected item.
				if(editor.contextMenuItem!=-1){
					editor.repaint();
					editor.rightClickPopupMenu.show(editor,e.getX(),e.getY());
				}
			}
			
			@Override
			public String getToolTip(){
				return Common.getStr("MonitoringV3.ViewEditor.ItemTypes.Tooltips.Select");
			}
		},
		/**
		 * Each of these modes creates an item of its type through the shared onMouseDown,
		 * onMouseMove and onMouseUp.
		 */
		PUT_CLOCK(ItemType.CLOCK),
		PUT_PHOTO(ItemType.PHOTO),
		PUT_EVENTS_LIST(ItemType.EVENTS_LIST),
		PUT_MAP(ItemType.MAP),
		PUT_VIDEO(ItemType.VIDEO),
		PUT_EMP_INFO(ItemType.EMP_INFO),
		PUT_TEXT_PANEL(ItemType.TEXT_PANEL),
		PUT_ACCESS_POINT_LIST(ItemType.ACCESS_POINT_LIST),
		PUT_WAYBILL(ItemType.WAYBILL),
		PUT_IMAGE(ItemType.IMAGE),
		PUT_EMPLOCATION_TABLE(ItemType.EMPLOCATION_TABLE),
		PUT_ALARM_MATRIX(ItemType.ALARM_MATRIX),
		PUT_BUTTON(ItemType.BUTTON),
		PUT_MAGNETIC_BOARD(ItemType.MAGNETIC_BOARD),
		PUT_FG_PHOTO(ItemType.FG_PHOTO),
		PUT_COUNT_EMPS_ZONE(ItemType.COUNT_EMPS_ZONE),
		PUT_LOCATION_EMPS_ZONE(ItemType.LOCATION_EMPS_ZONE),
		PUT_KEY_LOCKER(ItemType.KEY_LOCKER),
		PUT_PASS_COUNTER(ItemType.PASS_COUNTER),
		PUT_ECOS_EQUIPMENT(ItemType.ECOS_EQUIPMENT),
		PUT_ARROW(null){
			@Override
			public void onMouseMove(MonitorFrameEditor editor,MouseEvent e) {
				// In this mode selectedItem tracks the item under the cursor rather than a chosen
				// item, and it is re-evaluated on every move. The last match by index wins.
				int lastSelected=editor.selectedItem;
				editor.selectedItem=-1;
				for(int i=0;i<editor.currentFrame.getItemCount();i++){
					if(editor.currentFrame.getItem(i).getBorders().contains(
						editor.convertToPercent(e.getX(), ConvertSide.WIDTH),
						editor.convertToPercent(e.getY(), ConvertSide.HEIGHT))){
						editor.selectedItem=i;
					}
				}
				// While an arrow is being dragged, its loose end follows the mouse in pixels.
				// Otherwise the panel repaints only when the hovered item changes.
				if(editor.arrowStart!=-1){
					editor.arrowX2=e.getX();
					editor.arrowY2=e.getY();
					editor.repaint();
				}
				else if(editor.selectedItem!=lastSelected)
					editor.repaint();
			}
			
			@Override
			public void onMouseDown(MonitorFrameEditor editor,MouseEvent e) {
				if(e.getButton()!=MouseEvent.BUTTON1) return;
				// An arrow may start only on an item whose type can export events. A press on any
				// other item reports an error naming its type, and a press on empty space does
				// nothing.
				if(editor.selectedItem!=-1 && editor.currentFrame.getItem(editor.selectedItem).getItemType().canExportEvents()){
					editor.arrowStart=editor.selectedItem;
					editor.arrowX2=e.getX();
					editor.arrowY2=e.getY();
					editor.repaint();
				}
				else if(editor.selectedItem!=-1 && !editor.currentFrame.getItem(editor.selectedItem).getItemType().canExportEvents()){
					Common.error(
							editor.getParent(),
							Common.getStr("MonitoringV3.ViewEditor.FrameEditor.CantExportError",
									editor.currentFrame.getItem(editor.selectedItem).getItemType().getToolTip()
									)
							);
				}
			}
			
			@Override
			public void onMouseUp(MonitorFrameEditor editor,MouseEvent e) {
				if(e.getButton()!=MouseEvent.BUTTON1) return;
				// On release over a different item that can import events, the link is stored on
				// the target as its event source. Releasing over the start item or over empty
				// space just cancels.
				if(editor.arrowStart!=-1 && editor.selectedItem!=-1 && editor.selectedItem!=editor.arrowStart && 
						editor.currentFrame.getItem(editor.selectedItem).getItemType().canImportEvents()){
					// Добавили связь
					editor.currentFrame.getItem(editor.selectedItem).setEvSourceType(EvSourceType.OTHER_ITEM);
					if(editor.currentFrame.getItem(editor.selectedItem).getItemType() == ItemType.VIDEO){
						// Для видео явно указываем источник - события
						editor.currentFrame.getItem(editor.selectedItem).setVideoSource(VideoSource.EVENTS);
					}
					// The start item is stored as an object reference, not an index, which is why
					// deletion code clears these references by identity.
					editor.currentFrame.getItem(editor.selectedItem).setEvSourceItem(
							editor.currentFrame.getItem(editor.arrowStart));
				}
				else if(editor.arrowStart!=-1 && editor.selectedItem!=-1 && editor.selectedItem!=editor.arrowStart && 
						!editor.currentFrame.getItem(editor.selectedItem).getItemType().canImportEvents()){
					Common.error(
							editor.getParent(),
							Common.getStr("MonitoringV3.ViewEditor.FrameEditor.CantImportError",
									editor.currentFrame.getItem(editor.selectedItem).getItemType().getToolTip()
									)
							);
				}
				// Cleared on every left release, so the pending arrow disappears whatever the
				// outcome.
				editor.arrowStart=-1;
				editor.repaint();
			}
			
			@Override
			public String getToolTip(){
				return Common.getStr("MonitoringV3.ViewEditor.ItemTypes.Tooltips.Arrow");
			}
		},
		REMOVE(null){
			@Override
			public void onMouseMove(MonitorFrameEditor editor,MouseEvent e) {
				// As in PUT_ARROW, selectedItem is the hovered item here, and it is what a release
				// removes.
				int lastSelected=editor.selectedItem;
				editor.selectedItem=-1;
				for(int i=0;i<editor.currentFrame.getItemCount();i++){
					if(editor.currentFrame.getItem(i).getBorders().contains(
						editor.convertToPercent(e.getX(), ConvertSide.WIDTH),
						editor.convertToPercent(e.getY(), ConvertSide.HEIGHT))){
						editor.selectedItem=i;
					}
				}
				if(editor.selectedItem!=lastSelected)
					editor.repaint();
			}
			
			@Override
			public void onMouseUp(MonitorFrameEditor editor,MouseEvent e) {
				if(e.getButton()!=MouseEvent.BUTTON1) return;
				// References to the item are cleared before it is removed. The cursor position is
				// then hit-tested again, so the item now under it is highlighted without waiting
				// for a move.
				if(editor.selectedItem!=-1){
					// Если кто-то ссылается на удаляемый объект, то пусть не ссылается
					for(int i=0;i<editor.currentFrame.getItemCount();i++){
						if(editor.currentFrame.getItem(i).getEvSourceItem()==
								editor.currentFrame.getItem(editor.selectedItem)){
							editor.currentFrame.getItem(i).setEvSourceItem(null);
						}
					}
					editor.currentFrame.removeItem(editor.selectedItem);
					editor.selectedItem=-1;
					for(int i=0;i<editor.currentFrame.getItemCount();i++){
						if(editor.currentFrame.getItem(i).getBorders().contains(
							editor.convertToPercent(e.getX(), ConvertSide.WIDTH),
							editor.convertToPercent(e.getY(), ConvertSide.HEIGHT))){
							editor.selectedItem=i;
						}
					}
					editor.repaint();
				}
			}
			
			@Override
			public String getToolTip(){
				return Common.getStr("MonitoringV3.ViewEditor.ItemTypes.Tooltips.Remove");
			}
		};
		
		/**
		 * Null for modes that do not create items; the shared handlers check it and do nothing
		 * when it is null.
		 */
		private MonItem.ItemType type;
		ActionType(MonItem.ItemType itemType){
			this.type=itemType;
		}
		public MonItem.ItemType getItemType(){
			return type;
		}
		
		/**
		 * The press starts a zero-size rectangle at the snapped click point. The frame origin is
		 * passed as the second point, so the span tested for edge overlap runs from 0 to the
		 * click.
		 */
		public void onMouseDown(MonitorFrameEditor editor,MouseEvent e) {
			if(e.getButton()!=MouseEvent.BUTTON1) return;
			if(type!=null){
				// При щелчке мышью создаём прямоугольник, размеры которого изменяются по ходу движения мыши
				Point clicked=
						stickPoint(
								editor,
								editor.convertToPercent(e.getX(),ConvertSide.WIDTH),
								editor.convertToPercent(e.getY(),ConvertSide.HEIGHT),
								0,0
						);
				// newItemRect is in percent. onMouseMove and onMouseUp act only once it is set.
				editor.newItemRect=new Rectangle(clicked.x,clicked.y,0,0);
			}
		}
		
		/**
		 * Указать курсор на форме в зависимоти от того, как и к какому объекту относится
		 */
		private static void setFrameEditorCursor(MonitorFrameEditor editor, int status){
			// Only the exact single values below are mapped; any other status leaves the cursor as
			// it was.
			switch(status){
				case ResizeStatus.NOT_RESIZE:
					editor.setCursor(Cursor.getDefaultCursor());
					break;
				case ResizeStatus.MOVE:
					editor.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					break;
				case ResizeStatus.RESIZE_SIDE_TOP:
					editor.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
					break;
				case ResizeStatus.RESIZE_SIDE_LEFT:
					editor.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
					break;
				case ResizeStatus.RESIZE_SIDE_BOTTOM:
					editor.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
					break;
				case ResizeStatus.RESIZE_SIDE_RIGHT:
					editor.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
					break;
				case ResizeStatus.RESIZE_ANGLE_LT:
					editor.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
					break;
				case ResizeStatus.RESIZE_ANGLE_RT:
					editor.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
					break;
				case ResizeStatus.RESIZE_ANGLE_LB:
					editor.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
					break;
				case ResizeStatus.RESIZE_ANGLE_RB:
					editor.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
					break;
			}
		}
		
		/**
		 * Пристыковать точку
		 * @param x X заданной точки
		 * @param y Y заданной точки
		 * @param x1 X второй точки, по которой строится виртуальный прямоугольник
		 * @param y1 Y второй точки
		 */
		private static StickedPoint stickPoint(MonitorFrameEditor editor,int x,int y,int x1,int y1){
			// Searches the frame border and every item except the selected one, so a moved or
			// resized item never snaps to its own edges. Top and bottom edges can set y, and left
			// and right edges can set x. Each counts only when clickedIn finds it near the span
			// from x to x1, or from y to y1, and the closest edge per axis wins.
			MonFrame frame=editor.currentFrame;
			// An axis that is not near any edge keeps its input value and stays unmarked in the
			// result.
			StickedPoint result = new StickedPoint(x,y);
			int movedX=stickRadius+1; // Больше радиуса, чтобы приклеилась любая граница в пределах радиуса
			int movedY=stickRadius+1;
			for(int i=-1;i<frame.getItemCount();i++){
				if(editor.selectedItem!=-1 && editor.selectedItem==i) continue;
				Rectangle borders;
				if(i==-1)
					// Сами границы фрейма тоже можно приклеивать
					borders=new Rectangle(0,0,100,100);
				else
					borders = frame.getItem(i).getBorders();
				// Worked example with radius 5: y 47 and an item whose top is 50, with overlapping
				// horizontal spans, gives y 50 and movedY 3. A later bottom edge at 46 is closer,
				// at distance 1, and replaces it with 46.
				if(clickedIn(
						Math.min(x,x1),Math.abs(x1-x),
						y,
						borders.x,borders.width,
						borders.y)
					&& movedY>Math.abs(borders.y-y))
				{
					result.setY(borders.y);
					movedY=Math.abs(borders.y-y);
				}
				if(clickedIn(
						Math.min(x,x1),Math.abs(x1-x),
						y,
						borders.x,borders.width,
						borders.y+borders.height)
					&& movedY>Math.abs(borders.y+borders.height-y))
				{
					result.setY(borders.y+borders.height);
					movedY=Math.abs(borders.y+borders.height-y);
				}
				if(clickedIn(
						Math.min(y,y1),Math.abs(y1-y),
						x,
						borders.y,borders.height,
						borders.x)
					&& movedX>Math.abs(borders.x-x))
				{
					result.setX(borders.x);
					movedX=Math.abs(borders.x-x);
				}
				if(clickedIn(
						Math.min(y,y1),Math.abs(y1-y),
						x,
						borders.y,borders.height,
						borders.x+borders.width)
					&& movedX>Math.abs(borders.x+borders.width-x))
				{
					result.setX(borders.x+borders.width);
					movedX=Math.abs(borders.x+borders.width-x);
				}
			}
			return result;
		}
		
		/**
		 * Попали своим отрезком или точкой границы или её радиус окрестности в отрезок другой границы или её радиус окрестности?
		 */
		private static boolean clickedIn(int clickedX,int clickedXLen,int clickedY,int x,int len,int y)
		{
			// True when the other edge's coordinate y lies strictly within stickRadius of
			// clickedY, and the span starting at clickedX with length clickedXLen meets the span
			// starting at x with length len, widened by stickRadius. For example, with radius 5,
			// clickedY 20 and y 23 pass the first test because 15 < 23 < 25.
			if(y>clickedY-stickRadius && y<clickedY+stickRadius && (
					(clickedX>x-stickRadius && clickedX<x+len+stickRadius) || 
					(clickedX+clickedXLen>x-stickRadius && clickedX+clickedXLen<x+len+stickRadius) ||
					(clickedX<x+len+stickRadius && clickedX+clickedXLen>x-stickRadius)
					)
				) return true;
			return false;
		}
		
		/**
		 * Finishes creating an item. The drawn rectangle is normalised, clipped to the frame,
		 * added as an item of this mode's type, and selected.
		 */
		public void onMouseUp(MonitorFrameEditor editor,MouseEvent e) {
			if(e.getButton()!=MouseEvent.BUTTON1) return;
			if(type!=null){
				// A release without a matching press in this mode has no rectangle and is ignored.
				if(editor.newItemRect==null) return;
				Rectangle newItemRectMirror=new Rectangle();
				newItemRectMirror.x=Math.min(editor.newItemRect.x,editor.newItemRect.x+editor.newItemRect.width);
				newItemRectMirror.y=Math.min(editor.newItemRect.y,editor.newItemRect.y+editor.newItemRect.height);
				newItemRectMirror.width=Math.abs(editor.newItemRect.width);
				newItemRectMirror.height=Math.abs(editor.newItemRect.height);
				// A click without a drag gives zero size, which becomes zeroObjectSize and is
				// pulled back inside the frame; for example, a click at x 95 gives width 8 at x
				// 92.
				if(newItemRectMirror.width==0){
					newItemRectMirror.width=zeroObjectSize;
					// Интегрируем в границы фрейма
					if(newItemRectMirror.x+newItemRectMirror.width>100) newItemRectMirror.x=100-zeroObjectSize;
				}
				if(newItemRectMirror.height==0){
					newItemRectMirror.height=zeroObjectSize;
					// Интегрируем в границы фрейма
					if(newItemRectMirror.y+newItemRectMirror.height>100) newItemRectMirror.y=100-zeroObjectSize;
				}
				// The rectangle is then clipped to 0–100 on each axis, shrinking it rather than
				// moving it.
				if(newItemRectMirror.x<0) {newItemRectMirror.width+=newItemRectMirror.x;newItemRectMirror.x=0;}
				if(newItemRectMirror.x+newItemRectMirror.width>100) newItemRectMirror.width-=newItemRectMirror.x+newItemRectMirror.width-100;
				if(newItemRectMirror.y<0) {newItemRectMirror.height+=newItemRectMirror.y;newItemRectMirror.y=0;}
				if(newItemRectMirror.y+newItemRectMirror.height>100) newItemRectMirror.height-=newItemRectMirror.y+newItemRectMirror.height-100;
				// The item returned by addItem gets the borders, and newItemRect is cleared so the
				// preview stops.
				editor.currentFrame.addItem(type).setBorders(newItemRectMirror);
				editor.newItemRect=null;
				for(ActionListener l:editor.itemAddedListeners){
					l.actionPerformed(null);
				}
				// Selects the last index in the frame, then sets the cursor from that item's
				// handles under the mouse.
				editor.selectedItem=editor.currentFrame.getItemCount()-1;
				for(ActionListener l:editor.itemSelectedListeners){
					l.actionPerformed(null);
				}
				ActionType.setFrameEditorCursor(editor, ActionType.getMouseInObjectStatus(editor, e));
				editor.repaint();
			}
		}
		
		/**
		 * Only SELECT overrides this, so clicks do nothing in the other modes.
		 */
		public void onMouseClick(MonitorFrameEditor editor,MouseEvent e) {}
		
		/**
		 * During creation the far corner follows the snapped mouse, with the rectangle's start as
		 * the second point. Width and height go negative when the mouse is left of or above the
		 * start; only onMouseUp and paint normalise that.
		 */
		public void onMouseMove(MonitorFrameEditor editor,MouseEvent e) {
			if(type!=null){
				if(editor.newItemRect==null) return;
				Point clicked=stickPoint(editor,editor.convertToPercent(e.getX(), ConvertSide.WIDTH), editor.convertToPercent(e.getY(), ConvertSide.HEIGHT),
						editor.newItemRect.x,editor.newItemRect.y);
				editor.newItemRect.width = clicked.x-editor.newItemRect.x;
				editor.newItemRect.height = clicked.y-editor.newItemRect.y;
				editor.repaint();
			}
		}
		
		public void onKeyPressed(MonitorFrameEditor editor,KeyEvent e) {}

		public void onKeyReleased(MonitorFrameEditor editor,KeyEvent e) {}
		
		/**
		 * Совпадает ли курсор с одним из квадратиков на объекте?
		 */
		private static int getMouseInObjectStatus(MonitorFrameEditor editor, MouseEvent e){
			// Requires selectedItem to be a valid index and works in pixels. Inside the
			// selection's drawn rectangle, widened by angleSqrSize, the result is MOVE (0). Bands
			// of 2*angleSqrSize inside each edge add side bits with +=, which equals OR because
			// each bit is added at most once.
			int mouseStatus=ResizeStatus.NOT_RESIZE;
			Rectangle borders = editor.currentFrame.getItem(editor.selectedItem).getBorders();
			Rectangle drawBorders = editor.convertToDrawRect(borders);
			if(e.getX()>drawBorders.x-angleSqrSize && e.getX()<drawBorders.x+drawBorders.width+angleSqrSize &&
					e.getY()>drawBorders.y-angleSqrSize && e.getY()<drawBorders.y+drawBorders.height+angleSqrSize)
			{
				mouseStatus=ResizeStatus.MOVE;
				// On an item too narrow for separate bands, both left and right match and the half
				// the mouse is in decides. Example: drawn x 100, width 12, mouse at 110. 110 < 116
				// sets LEFT, 110 > 104 also matches the right band, and 110 > 106 swaps LEFT for
				// RIGHT.
				if(e.getX()<drawBorders.x+2*angleSqrSize)
					mouseStatus+=ResizeStatus.RESIZE_SIDE_LEFT;
				if(e.getX()>drawBorders.x+drawBorders.width-2*angleSqrSize)
					if((mouseStatus & ResizeStatus.RESIZE_SIDE_LEFT)!=0){
						// Одновременно и левая сторона, и правая сторона (узкий объект)
						if(e.getX()>drawBorders.x+drawBorders.width/2)
							// На правой половине - берём правую сторону
							mouseStatus=(mouseStatus ^ (ResizeStatus.RESIZE_SIDE_LEFT | ResizeStatus.RESIZE_SIDE_RIGHT));
					}
					else
						mouseStatus+=ResizeStatus.RESIZE_SIDE_RIGHT;
				if(e.getY()<drawBorders.y+2*angleSqrSize)
					mouseStatus+=ResizeStatus.RESIZE_SIDE_TOP;
				if(e.getY()>drawBorders.y+drawBorders.height-2*angleSqrSize)
					if((mouseStatus & ResizeStatus.RESIZE_SIDE_TOP)!=0){
						// Одновременно и верхняя сторона, и нижняя сторона (низкий объект)
						if(e.getY()>drawBorders.y+drawBorders.height/2)
							// В нижней половине - берём нижнюю сторону
							mouseStatus=(mouseStatus ^ (ResizeStatus.RESIZE_SIDE_TOP | ResizeStatus.RESIZE_SIDE_BOTTOM));
					}
					else
						mouseStatus+=ResizeStatus.RESIZE_SIDE_BOTTOM;
			}
			return mouseStatus;
		}
		
		/**
		 * Modes without an item type return an empty string unless they override this.
		 */
		public String getToolTip(){
			if(type!=null) return type.getToolTip();
			return "";
		}

	}
	
	/**
	 * Пристыкованная точка: помнит, по каким осям она была пристыкована
	 */
	private static class StickedPoint extends Point{
		/* Пристыкованные по X и Y */
		private boolean stickedX=false,stickedY=false;
		
		/**
		 * stickPoint returns this type; setX and setY record which axes were snapped, and the move
		 * branch checks those marks.
		 */
		public StickedPoint(int x,int y){
			super(x,y);
		}
		
		public void setX(int value){
			super.x=value;
			stickedX=true;
		}
		
		public void setY(int value){
			super.y=value;
			stickedY=true;
		}
		
		/**
		 * Пристыковалась ли по X?
		 */
		public boolean isStickedX(){
			return stickedX;
		}
		
		public boolean isStickedY(){
			return stickedY;
		}
	}
	
	/**
	 * При изменении размеров, что меняется?
	 */
	private static final class ResizeStatus{
		// Не меняем
		public static final int NOT_RESIZE=-1;
		// Степени двойки складываем
		public static final int RESIZE_SIDE_TOP=0x1;
		/**
		 * Side bits combine into corners and are tested with & and |. NOT_RESIZE is -1, with all
		 * bits set, so the subset test (status | corner) == corner never holds for it. MOVE is 0
		 * and has no bits.
		 */
		public static final int RESIZE_SIDE_BOTTOM=0x2;
		public static final int RESIZE_SIDE_LEFT=0x4;
		public static final int RESIZE_SIDE_RIGHT=0x8;
		// Углы - сочетания сторон
		public static final int RESIZE_ANGLE_LT=RESIZE_SIDE_LEFT | RESIZE_SIDE_TOP; // 100 +001 = 101
		public static final int RESIZE_ANGLE_RT=RESIZE_SIDE_RIGHT | RESIZE_SIDE_TOP; // 1000 + 0001 = 1001
		public static final int RESIZE_ANGLE_LB=RESIZE_SIDE_LEFT | RESIZE_SIDE_BOTTOM; // 100 + 010 = 110
		public static final int RESIZE_ANGLE_RB=RESIZE_SIDE_RIGHT | RESIZE_SIDE_BOTTOM; // 1000 + 0010 = 1010
		// Перемещается
		public static final int MOVE=0;
	}
	
	/**
	 * Picks which panel dimension convertToPercent divides by.
	 */
	private enum ConvertSide{
		WIDTH, HEIGHT
	}
	
	/**
	 * The frame being edited; it is null until setFrame is called, and paint draws nothing while
	 * it is null.
	 */
	private MonFrame currentFrame;
	private ActionType currentAction;
	
	//// Перемещение и изменение размеров
	/* Выбранный объект (может быть -1, если никакой) */
	private int selectedItem=-1;
	/* При мышковом редактировании - что меняется */
	private int resizeStatus;
	/* Начальная позиция мыши при изменении размеров объекта */
	private int startMoveX,startMoveY;
	/* Начальные границы двигаемого объекта */
	private Rectangle startMoveBorders;
	
	//// Редактирование стрелок
	private int arrowStart=-1;
	/**
	 * The loose end of the arrow being dragged, in panel pixels, unlike item borders, which are in
	 * percent.
	 */
	private int arrowX2,arrowY2;
	
	
	//// Правый клик по объекту. Должно быть отдельно, т.к. текущий режим может быть чем-то отнюдь не связанным с удалением 
	/* На ком щёлкнули правым щелчком? */
	private int contextMenuItem=-1;
	/* Контекстное меню. Состоит из единственного пункта - Удалить */
	private JPopupMenu rightClickPopupMenu;
	//// Редактирование прямоугольников
	private Rectangle newItemRect;
	
	/**
	 * Called with a null ActionEvent whenever the selection may have changed, so listeners get no
	 * details from the event itself.
	 */
	private Vector<ActionListener> itemSelectedListeners;
	/**
	 * Called with a null event after onMouseUp adds an item, before the new selection is
	 * announced.
	 */
	private Vector<ActionListener> itemAddedListeners;
	
	/**
	 * Starts in NO_ACTION, so input is ignored until setActionType is called. setFocusable lets
	 * the panel receive the Delete and Alt keys once mouseEntered requests focus.
	 */
	public MonitorFrameEditor(){
		super();
		currentAction = ActionType.NO_ACTION;
		addMouseListener(this);
		addMouseMotionListener(this);
		addKeyListener(this);
		setFocusable(true);
		itemSelectedListeners = new Vector<ActionListener>();
		itemAddedListeners = new Vector<ActionListener>();
		// Создаём контекстное меню
		rightClickPopupMenu = new JPopupMenu();
		JMenuItem deleteItem = new JMenuItem(Common.getStr("MonitoringV3.ViewEditor.FrameEditor.ContextMenu.Delete"));
		deleteItem.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				onDeleteClicked();
			}
		});
		rightClickPopupMenu.add(deleteItem);
		
		// Registration makes Swing ask getToolTipText, since no fixed tooltip text is ever set.
		ToolTipManager.sharedInstance().registerComponent(this);
	}
	
	/**
	 * При нажатии на кнопку "удалить"
	 */
	private void onDeleteClicked(){
		// Menu deletion targets contextMenuItem, which may differ from the selection. If another
		// item was selected, it is kept by reference, because removal shifts indices, and found
		// again afterwards, and listeners are not told. Otherwise the selection is treated as
		// changed and listeners are notified.
		boolean itemSelectionChanged = true;
		MonItem itemRef = null;
		if(selectedItem != -1 && selectedItem != contextMenuItem){
			itemSelectionChanged = false;
			itemRef = currentFrame.getItem(selectedItem);
		}
		selectedItem=-1;
		if(contextMenuItem != -1){
			// Если кто-то ссылался на этот объект, он не должен больше на него ссылаться
			for(int i=0;i<currentFrame.getItemCount();i++){
				if(currentFrame.getItem(i).getEvSourceItem() == currentFrame.getItem(contextMenuItem)){
					currentFrame.getItem(i).setEvSourceItem(null);
				}
			}
			currentFrame.removeItem(contextMenuItem);
			contextMenuItem=-1;
		}
		if(itemRef != null){
			// Восстанавливаем
			for(int i=0;i<currentFrame.getItemCount();i++){
				if(itemRef == currentFrame.getItem(i))
					selectedItem=i;
			}
		}
		if(itemSelectionChanged){
			for(ActionListener l:itemSelectedListeners){
				l.actionPerformed(null);
			}
		}
		repaint();
	}
	
	/**
	 * Указать текущий фрейм
	 */
	public void setFrame(MonFrame frame){
		this.currentFrame=frame;
		repaint();
	}
	
	/**
	 * Converts pixels to percent with truncation; for example, x 123 in a 400 px wide panel gives
	 * 30. Events outside the panel give values outside 0–100, which the move and resize branches
	 * clamp.
	 */
	private int convertToPercent(int x,ConvertSide side){
		Rectangle bounds = this.getBounds();
		if(side == ConvertSide.WIDTH)
			return (int)((double)(x*100)/bounds.width);
		else
			return (int)((double)(x*100)/bounds.height);
	}
	
	/**
	 * Converts percent to pixels with integer truncation; for example, 30 percent of 400 px is
	 * 120.
	 */
	private Rectangle convertToDrawRect(Rectangle rect){
		Rectangle result = new Rectangle();
		Rectangle bounds = this.getBounds();
		result.x = rect.x*bounds.width/100;
		result.y = rect.y*bounds.height/100;
		result.width = rect.width*bounds.width/100;
		result.height = rect.height*bounds.height/100;
		return result;
	}
	
	/**
	 * Draws in layers: background, items, the rectangle being created, event arrows, the arrow
	 * being dragged, and last the selection outlines, so the outlines stay on top.
	 */
	public void paint(Graphics g){
		Graphics2D g2D = (Graphics2D)g;
		if(currentFrame==null) return;
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Stroke px1 = new BasicStroke(1);
		Stroke px3 = new BasicStroke(3);
		Rectangle bounds = this.getBounds();
		g.setColor(Colors.backgroundColor);
		g.fillRect(0, 0, bounds.width, bounds.height);
		
		for(int i=0;i<currentFrame.getItemCount();i++){
			MonItem item = currentFrame.getItem(i);
			
			Rectangle borders = item.getBorders();
			// Определяем: корректно расположено или нет
			boolean intersect=false;
			// An item is drawn in the incorrect colour if it overlaps any other item.
			// Rectangle.intersects needs a shared area, so items snapped edge to edge still count
			// as correct.
			for(int j=0;j<currentFrame.getItemCount();j++){
				if(i!=j){
					Rectangle bordersJ=currentFrame.getItem(j).getBorders();
					if(borders.intersects(bordersJ)){
						intersect=true;
						break;
					}
				}
			}
			Image itemImage;
			if(intersect){
				// Некорректное расположение
				g.setColor(Colors.incorrectItemColor);
				itemImage=item.getItemType().getColorIcon(Colors.incorrectItemIconColor);
			}
			else{
				g.setColor(Colors.correctItemColor);
				itemImage=item.getItemType().getColorIcon(Colors.correctItemIconColor);
			}
			
			// Как только приросли до размеров нашей картинки, её рисуем
			boolean imageDraw=false;
			Rectangle drawRect = this.convertToDrawRect(borders);
			// The type icon is drawn only when the item is strictly larger than it in both
			// directions. The fill is painted over it, so the translucent fill tints the icon.
			if(itemImage!=null && drawRect.width>itemImage.getWidth(this) &&
					drawRect.height>itemImage.getHeight(this))
			{
				g.drawImage(itemImage, drawRect.x+1, drawRect.y+1, this);
				imageDraw=true;
			}
			g2D.setStroke(px1);
			g.fillRoundRect(drawRect.x+1, drawRect.y+1, drawRect.width-2, drawRect.height-2, rectRoundSize, rectRoundSize);
			g2D.setStroke(px3);
			g.drawRoundRect(drawRect.x+1, drawRect.y+1, drawRect.width-2, drawRect.height-2, rectRoundSize, rectRoundSize);
			// The status icon sits at the bottom-left of the type icon and is shown if any check
			// fails. The event-source check is skipped for BUTTON items, because && binds tighter
			// than ||.
			if(imageDraw){
				// Поверх картинки отмечаем, не прошёл ли элемент проверку (источник событий, формат, типы событий, изображение)
				if(!item.isCorrectEvSource() && item.getItemType() != ItemType.BUTTON ||
						!item.isCorrectTPFormat() || !item.isHaveSomeEventsType() || !item.isCorrectImage()){
					Image evSourceStatusImage = incorrectEvSourceImage.getImage();
					g.drawImage(evSourceStatusImage, drawRect.x+1, drawRect.y + itemImage.getHeight(this) - evSourceStatusImage.getHeight(this) + 1, this);
				}
			}
		}
		// Preview of the item being drawn. It is normalised and clipped like in onMouseUp but
		// without the zero-size fallback, and it is tested against all items because it is not in
		// the frame yet.
		if(newItemRect!=null){
			Rectangle newItemRectMirror=new Rectangle();
			newItemRectMirror.x=Math.min(newItemRect.x,newItemRect.x+newItemRect.width);
			newItemRectMirror.y=Math.min(newItemRect.y,newItemRect.y+newItemRect.height);
			newItemRectMirror.width=Math.abs(newItemRect.width);
			newItemRectMirror.height=Math.abs(newItemRect.height);
			if(newItemRectMirror.x<0) {newItemRectMirror.width+=newItemRectMirror.x;newItemRectMirror.x=0;}
			if(newItemRectMirror.x+newItemRectMirror.width>100) newItemRectMirror.width=100-newItemRectMirror.x;
			if(newItemRectMirror.y<0) {newItemRectMirror.height+=newItemRectMirror.y;newItemRectMirror.y=0;}
			if(newItemRectMirror.y+newItemRectMirror.height>100) newItemRectMirror.height=100-newItemRectMirror.y;
			// Определяем: корректно расположено или нет
			boolean intersect=false;
			for(int i=0;i<currentFrame.getItemCount();i++){
				Rectangle borders=currentFrame.getItem(i).getBorders();
				if(borders.intersects(newItemRectMirror)){
					intersect=true;
					break;
				}
			}
			Image itemImage;
			if(intersect){
				// Некорректное расположение
				g.setColor(Colors.incorrectItemColor);
				itemImage=currentAction.getItemType().getColorIcon(Colors.incorrectItemIconColor);
			}
			else{
				g.setColor(Colors.correctItemColor);
				itemImage=currentAction.getItemType().getColorIcon(Colors.correctItemIconColor);
			}
			// Как только приросли до размеров нашей картинки, её рисуем
			Rectangle drawRect = this.convertToDrawRect(newItemRectMirror);
			if(itemImage!=null && drawRect.width>itemImage.getWidth(this) &&
					drawRect.height>itemImage.getHeight(this))
				g.drawImage(itemImage, drawRect.x+1, drawRect.y+1, this);
			g2D.setStroke(px1);
			g.fillRoundRect(drawRect.x+1, drawRect.y+1, drawRect.width-2, drawRect.height-2, rectRoundSize, rectRoundSize);
			g2D.setStroke(px3);
			g.drawRoundRect(drawRect.x+1, drawRect.y+1, drawRect.width-2, drawRect.height-2, rectRoundSize, rectRoundSize);
		}
		
		// Рисуем стрелочки в соответствии с событиями
		for(int i=0;i<currentFrame.getItemCount();i++){
			MonItem item=currentFrame.getItem(i);
			// Arrows run from the centre of the event source to the centre of the item, coloured
			// by the item's checkArrow result.
			if(item.getEvSourceType()==EvSourceType.OTHER_ITEM){
				if(item.getEvSourceItem()==null) continue;
				Rectangle itemBorders = this.convertToDrawRect(item.getBorders());
				Rectangle evSourceBorders = this.convertToDrawRect(item.getEvSourceItem().getBorders());
				int x1=
						evSourceBorders.x+evSourceBorders.width/2;
				int y1=
						evSourceBorders.y+evSourceBorders.height/2;
				int x2=
						itemBorders.x+itemBorders.width/2;
				int y2=
						itemBorders.y+itemBorders.height/2;
				
				if(item.checkArrow())
					g.setColor(Colors.arrowColor);
				else
					g.setColor(Colors.incorrectArrowColor);
				g2D.setStroke(px3);
				drawArrow(g,x1,y1,x2,y2);
				
			}
		}
		// The arrow being dragged starts at the centre of its start item and ends at the mouse
		// pixel position.
		if(arrowStart!=-1){
			MonItem item=currentFrame.getItem(arrowStart);
			Rectangle evSourceBorders = this.convertToDrawRect(item.getBorders());
			int x1=
					evSourceBorders.x+evSourceBorders.width/2;
			int y1=
					evSourceBorders.y+evSourceBorders.height/2;
			int x2=arrowX2; int y2=arrowY2;
			g.setColor(Colors.arrowColor);
			drawArrow(g,x1,y1,x2,y2);
		}
		// Рисуем выделение поверх всех стрелок и объектов
		if(selectedItem!=-1)
			drawSelection(g2D,selectedItem);
		// The right-click target gets its own outline unless it is already the selection.
		if(contextMenuItem!=-1 && contextMenuItem!=selectedItem)
			drawSelection(g2D,contextMenuItem);
	}
	
	/**
	 * Обозначаем границы переданного объекта
	 */
	private void drawSelection(Graphics2D g2D,int itemId){
		// Draws a dashed rounded outline, plus four squares of side 2*angleSqrSize at the corners,
		// roughly where getMouseInObjectStatus places the resize handles.
		Stroke px2 = new BasicStroke(2);
		// The dash pattern draws 4 px of line, then leaves a 6 px gap.
		Stroke px2stroke = new BasicStroke(2,BasicStroke.CAP_SQUARE,BasicStroke.JOIN_ROUND,0,new float[] {4,6,4,6},0);
		Rectangle borders = currentFrame.getItem(itemId).getBorders();
		Rectangle drawRect = this.convertToDrawRect(borders);
		// выделенный объект сверху
		g2D.setStroke(px2stroke);
		g2D.setColor(Colors.selectedObjectColor);
		g2D.drawRoundRect(drawRect.x+1, drawRect.y+1, drawRect.width-1, drawRect.height-1, rectRoundSize, rectRoundSize);
		g2D.setStroke(px2);
		g2D.drawRect(drawRect.x-angleSqrSize+1,drawRect.y-angleSqrSize+1,2*angleSqrSize,2*angleSqrSize);
		g2D.drawRect(drawRect.x+drawRect.width-angleSqrSize-1,drawRect.y-angleSqrSize+1,2*angleSqrSize,2*angleSqrSize);
		g2D.drawRect(drawRect.x-angleSqrSize+1,drawRect.y+drawRect.height-angleSqrSize-1,2*angleSqrSize,2*angleSqrSize);
		g2D.drawRect(drawRect.x+drawRect.width-angleSqrSize-1,drawRect.y+drawRect.height-angleSqrSize-1,2*angleSqrSize,2*angleSqrSize);
	}
	
	private void drawArrow(Graphics g,int x1,int y1,int x2,int y2){
		// A zero-length arrow has no direction, so nothing is drawn.
		if(y2==y1 && x2==x1) return;
		g.drawLine(x1, y1, x2, y2);
		// alpha comes from the shaft's direction, and yMult restores the vertical sign that the
		// absolute value removes. Each head line is turned arrowAngle degrees off the shaft, back
		// toward the source. For example, a straight-down arrow gives alpha π and yMult -1, so the
		// head lines end about 2.8 px either side of the tip and 19.8 px above it.
		double alpha;
		// Horizontal shafts get alpha set directly. With equal y, yMult is -1, and a rightward
		// arrow gets head ends about 19.8 px left of the tip, 2.8 px above and below it.
		if(y2==y1){
			if(x2<x1) alpha=-Math.PI/2; else alpha=Math.PI/2;
		}
		else
			alpha = Math.PI-Math.atan((double)(x2-x1)/Math.abs(y2-y1));
		int yMult=(y1-y2)>0?1:-1; // Стрелка может быть направлена вверх или вниз (Math.atan не возвращает угол >90)
		g.drawLine(x2, y2,
				(int)(x2-arrowLen*Math.cos(alpha-(Math.PI/180)*(90-arrowAngle))),
				(int)(y2+yMult*arrowLen*Math.sin(alpha-(Math.PI/180)*(90-arrowAngle)))
				);
		g.drawLine(x2, y2,
				(int)(x2-arrowLen*Math.cos(alpha-(Math.PI/180)*(90+arrowAngle))),
				(int)(y2+yMult*arrowLen*Math.sin(alpha-(Math.PI/180)*(90+arrowAngle)))
				);
	}
	
	/**
	 * Paints the clip area into an offscreen image of the clip's size and copies it in one
	 * drawImage call, so the background and items appear together rather than in stages.
	 */
	public void update(Graphics g){
	      Image offscreen = null;
	      // получаем прямоугольник по которому идет отсечение
	      Rectangle box = g.getClipBounds();
	      // создаем промежуточный рисунок
	      offscreen = createImage(box.width, box.height);
	      // получаем графический контекст Graphics
	      Graphics offgc = offscreen.getGraphics();
	      // переносим начало отсчета координат в левый верхний угол отсекаемой области
	      // из-за этого перемещения вывод на экран должен производиться с учетом этого смещения
	      offgc.translate(-box.x, -box.y);
	      // вызываем paint для рисования во временном offscreen со смещением на x, y
	      paint(offgc);
	      // выводим полученный временный рисунок offscreen в графический контекст g, не забываем
	      // осуществить смещение, чтобы из абсолютного - перейти в относительные координаты,
	      // для которых и задавался paint - c границами: box.x, box.y, box.width, box.height
	      g.drawImage(offscreen, box.x, box.y, this);
	}
	
	/**
	 * Switching mode clears the selection, right-click target, pending arrow and resize state, and
	 * restores snapping, since each mode gives these fields its own meaning. Selection listeners
	 * are then told.
	 */
	public void setActionType(ActionType action){
		currentAction=action;
		selectedItem=-1;
		contextMenuItem=-1;
		stickRadius=defaultStickRadius;
		arrowStart=-1;
		resizeStatus=ResizeStatus.NOT_RESIZE;
		if(action==ActionType.NO_ACTION)
			setCursor(Cursor.getDefaultCursor());
		else if(action==ActionType.SELECT)
			setCursor(Cursor.getDefaultCursor());
		else if(action==ActionType.REMOVE){
			// The custom cursor's hot spot is at (16,16) in the image.
			Cursor removeCursor = Toolkit.getDefaultToolkit().createCustomCursor(Common.createImageIcon("monitoringV3-removeItem-cursor.gif").getImage(),
					new Point(16,16),"Remove cursor");
			setCursor(removeCursor);
		}
		else
			setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		for(ActionListener l:itemSelectedListeners){
			l.actionPerformed(null);
		}
		repaint();
	}
	
	public void addItemSelectedListener(ActionListener l) {
		itemSelectedListeners.add(l);
	}
	
	public void addItemAddedListener(ActionListener l) {
		itemAddedListeners.add(l);
	}
	
	/**
	 * Only SELECT mode reports a selection, because in PUT_ARROW and REMOVE selectedItem is just
	 * the hovered item.
	 */
	public MonItem getSelectedItem(){
		if(currentAction==ActionType.SELECT && selectedItem!=-1)
			return currentFrame.getItem(selectedItem);
		else
			return null;
	}
	
	// Объект под курсором, для которого показывается подсказка (-1, если никакой)
	int toolTipObjectId=-1;
	// Подсказка - тип объекта под курсором
	public String getToolTipText(MouseEvent event) {
		// Hit-tests in percent space like the mode handlers, with the highest index winning. The
		// hit is stored in toolTipObjectId, which getToolTipLocation then reads.
		if(currentFrame==null) return null; // нет фрейма - нечего показывать
		int mouseX = convertToPercent(event.getX(),ConvertSide.WIDTH);
		int mouseY = convertToPercent(event.getY(),ConvertSide.HEIGHT);
		toolTipObjectId=-1;
		for(int i=0;i<currentFrame.getItemCount();i++){
			Rectangle itemBorders = currentFrame.getItem(i).getBorders();
			if(itemBorders.contains(mouseX, mouseY)){
				toolTipObjectId=i;
			}
		}
		if(toolTipObjectId!=-1){
			return currentFrame.getItem(toolTipObjectId).getItemType().getToolTip();
		}
		else
			return null;
	  }
	
	// Подсказка показывается чуть ниже курсора
	public Point getToolTipLocation(MouseEvent event){
		// Returning null lets Swing choose the default position when no item is under the cursor.
		if(toolTipObjectId!=-1)
			return new Point(event.getX(),event.getY()+20);
		else
			return null;
	}
	
	/**
	 * При клике делегируем работу операции соответствующего ActionType
	 */
	public void mouseClicked(MouseEvent e) {
		// Every listener method forwards to currentAction, so all mode behaviour lives in
		// ActionType.
		currentAction.onMouseClick(this, e);
	}

	public void mousePressed(MouseEvent e) {
		currentAction.onMouseDown(this, e);
	}

	public void mouseReleased(MouseEvent e) {
		currentAction.onMouseUp(this, e);
	}

	public void mouseEntered(MouseEvent e) {
		// Focus is taken on entry, so Delete and Alt reach keyPressed without a click.
		requestFocusInWindow();
	}

	public void mouseExited(MouseEvent e) {
		// Выбор объекта со стрелками не учитывает, что мышка вышла за пределы поля
		// Поэтому снимаем фокус
		if(selectedItem!=-1 && currentAction==ActionType.PUT_ARROW){
			selectedItem=-1;
			repaint();
		}
	}

	/**
	 * Drags and plain moves share one handler; modes tell them apart by their own state, such as
	 * resizeStatus, newItemRect or arrowStart.
	 */
	public void mouseDragged(MouseEvent e) {
		currentAction.onMouseMove(this, e);
		
	}

	public void mouseMoved(MouseEvent e) {
		currentAction.onMouseMove(this, e);
	}

	/**
	 * Typed keys are ignored; the modes react only to pressed and released key codes.
	 */
	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		currentAction.onKeyPressed(this, e);
	}

	public void keyReleased(KeyEvent e) {
		currentAction.onKeyReleased(this, e);
	}

	
}
