/*
 * Lets the user reorder a panel's child components vertically by dragging them with the mouse. The
 * singleton keeps one DragController per parent panel, and each controller puts one mouse listener
 * and one mouse-motion listener on every child. When the dragged child's top or bottom edge enters
 * a neighbour, the controller records both start positions and slides the neighbour the other way
 * in proportion to the drag. It swaps the two once the drag passes the neighbour, or on a release
 * past half the neighbour's height. Children added later get listeners only when a ChangeEvent
 * whose source is their parent reaches stateChanged.
 */
package com.zennenia.tc.ui_tools;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Acts as a ChangeListener so that a ChangeEvent from a registered parent panel makes that
 * parent's controller attach listeners to children added since.
 */
public class DragAndDropService implements ChangeListener {
    private DragAndDropService() {}
    public static final DragAndDropService instance = new DragAndDropService();

    /**
     * Holds at most one controller per parent, as addDragController checks with equals before
     * adding.
     */
    List<DragController> controllers = new ArrayList<>();
    @Override
    public void stateChanged(ChangeEvent e) {
        // Removals are collected and applied after the loop because removing from an ArrayList
        // during a for-each over it throws ConcurrentModificationException.
        List<DragController> toRemove = new ArrayList<>();
        for (DragController controller : controllers) {
            if(controller.parent == e.getSource())
                controller.stateChanged(e);
            // Controllers whose parent field is null are dropped.
            if(controller.parent == null){
                toRemove.add(controller);
            }
        }
        for (DragController controller : toRemove) {
            controllers.remove(controller);
        }
    }

    /**
     * Per-parent drag state: between drags the coordinates are -1 and targetComponent is null, and
     * a non-null targetComponent means a neighbour is currently being pushed aside.
     */
    private class DragController implements ChangeListener {
        JComponent parent;
        Callback callback;
        MouseListener mouseListener;
        MouseMotionListener mouseMotionListener;
        Point startPoint;
        private Component targetComponent;

        private int targetY = -1;
        private int targetX = -1;
        private int sourceY = -1;
        private int sourceX = -1;
        /**
         * The scaled values are swap destinations adjusted for different heights: moving up, the
         * neighbour lands at sourceY plus the height difference so its bottom meets the dragged
         * child's old bottom; moving down, the dragged child lands at targetY plus the difference
         * so its bottom meets the neighbour's old bottom.
         */
        private int scaledTargetY = -1;
        private int scaledSourceY = -1;
        /**
         * Neighbour height divided by dragged height; the neighbour moves passedWay / stepBorder
         * pixels, so with heights 30 and 40 (0.75) a 15-pixel drag moves it 20 pixels.
         */
        private double stepBorder = 0;
        /**
         * Set when a swap is committed during the drag, which clears the target, so that the
         * release still reports the new positions.
         */
        private boolean swapped = false;

        DragController(JComponent parent, Callback callback) {
            this.parent = parent;
            this.callback = callback;
            mouseListener = new MouseListener() {
                @Override
                public void mouseClicked(MouseEvent e) {
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    parent.setCursor(new Cursor(Cursor.MOVE_CURSOR));
                    // startPoint is in the pressed child's own coordinates; later events add the
                    // mouse's vertical offset from it to the child's y, so the grab point stays
                    // under the cursor.
                    startPoint = e.getPoint();
                    parent.setComponentZOrder(e.getComponent(), 0); //Drag component on top
                    parent.repaint();
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    parent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    if(targetComponent != null){
                        // y is where this event would put the child, and passedWay is how far its
                        // leading edge has gone into the neighbour: the top edge upward from
                        // sourceY, or the bottom edge downward past targetY.
                        int y = e.getComponent().getY() + (e.getY() - startPoint.y);
                        int passedWay;
                        if(sourceY > targetY){
                            passedWay = sourceY - y;
                        } else{
                            passedWay = y + e.getComponent().getHeight() - targetY;
                        }
                        // More than half the neighbour's height commits the swap, e.g. a 30-pixel
                        // neighbour needs over 15 pixels; otherwise both return to their start
                        // positions.
                        if(passedWay > targetComponent.getHeight()/2){
                            targetComponent.setLocation(sourceX,scaledSourceY);
                            e.getComponent().setLocation(targetX,scaledTargetY);
                        } else{
                            targetComponent.setLocation(targetX,targetY);
                            e.getComponent().setLocation(sourceX, sourceY);
                        }
                        callback.onPositionsChanged();
                    } else if(swapped){
                        callback.onPositionsChanged();
                    }
                    swapped = false;
                    cleanCords();
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    parent.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    parent.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            };

            mouseMotionListener = new MouseMotionListener() {
                @Override
                public void mouseDragged(MouseEvent e) {
                    //Update component location
                    Point newLocation = e.getComponent().getLocation();
                    newLocation.x = e.getComponent().getX();
                    // The same offset rule as on release, then clamped inside the parent: with
                    // parent height 200 and child height 40, a y of 180 becomes 160 and -5 becomes
                    // 0.
                    newLocation.y = e.getComponent().getY() + (e.getY() - startPoint.y);
                    //Check with parent borders
                    newLocation.y = Math.min(newLocation.y + e.getComponent().getHeight(), parent.getHeight()) - e.getComponent().getHeight();
                    newLocation.y = Math.max(newLocation.y,0);

                    Component source = e.getComponent();
                    //Dragging next component
                    if(targetComponent != null) {
                        //Dragged past the target: swap positions
                        if ((targetY < sourceY && newLocation.y <= targetY) || (targetY > sourceY && newLocation.y >= scaledTargetY)) {
                            // Moving up swaps once the dragged top reaches the neighbour's top;
                            // moving down swaps once it reaches scaledTargetY, where its bottom
                            // meets the neighbour's old bottom.
                            targetComponent.setLocation(sourceX, scaledSourceY);
                            source.setLocation(targetX, scaledTargetY);
                            // The child snaps to its new slot instead of following the mouse, and
                            // clearing the coordinates lets the next event choose a new neighbour
                            // from the updated layout.
                            newLocation = source.getLocation();
                            cleanCords();
                            swapped = true;
                            //Dragged back to the start: restore positions
                        } else if ((targetY < sourceY && newLocation.y >= sourceY) || (targetY > sourceY && newLocation.y <= sourceY)){
                            targetComponent.setLocation(targetX, targetY);
                            source.setLocation(sourceX, sourceY);
                            // With the target cleared, the next drag event searches for a
                            // neighbour again.
                            cleanCords();

                        } else{
                            //Dragging below targetComponent in moving direction
                            if(newLocation.y > targetY && newLocation.y < targetY + targetComponent.getHeight()){
                                // Moving up: the neighbour shifts down by the distance the child
                                // has risen divided by stepBorder, kept within limits.
                                int sourcePassed = sourceY - newLocation.y;
                                int y = targetY + (int) (sourcePassed / stepBorder);
                                y = checkLimitsTargetY(source, y);
                                targetComponent.setLocation(targetX,y);
                            //Dragging upper targetComponent in moving direction
                            } else if(newLocation.y > sourceY && newLocation.y < sourceY + source.getHeight()){
                                // Moving down: sourcePassed is how far the child's bottom has
                                // passed the neighbour's top, and the neighbour shifts up by that
                                // divided by stepBorder.
                                int sourcePassed = newLocation.y + source.getHeight() - targetY;
                                int y = targetY - (int) (sourcePassed / stepBorder);
                                y = checkLimitsTargetY(source, y);
                                targetComponent.setLocation(targetX, y);
                            }
                        }
                    }
                    //Find target next target component
                    else {
                        // Takes the first other child, in container order, that the new position
                        // overlaps: one above whose bottom is below the new top, or one below
                        // whose top is above the new bottom.
                        for (int i = 0; i < parent.getComponentCount(); i++) {
                            Component component = parent.getComponent(i);
                            if (source != component){
                                //Drag component on earlier one
                                if(source.getY() > component.getY() && component.getY() + component.getHeight() > newLocation.y){
                                    // E.g. dragged height 40 at y 100 and neighbour height 30 at y
                                    // 50 give scaledSourceY 110, so after a swap the neighbour
                                    // spans 110 to 140, ending where the dragged child ended.
                                    int size_difference = source.getHeight() - component.getHeight();
                                    targetY = component.getY();
                                    targetX = component.getX();
                                    sourceY = source.getY();
                                    sourceX = source.getX();
                                    scaledTargetY = component.getY();
                                    scaledSourceY = source.getY() + size_difference;
                                    targetComponent  = component;
                                    stepBorder = (double)targetComponent.getHeight()/source.getHeight();
                                    int passedWay = sourceY - newLocation.y;
                                    // The neighbour starts moving on the same event that selected
                                    // it.
                                    targetComponent.setLocation(targetX, targetY + (int) (passedWay / stepBorder));
                                    break;
                                //Drag component on later one
                                }else if(source.getY() < component.getY() && newLocation.y + source.getHeight() > component.getY()){
                                    int size_difference = component.getHeight() - source.getHeight();
                                    //Save target component and cords
                                    targetY = component.getY();
                                    targetX = component.getX();
                                    sourceY = source.getY();
                                    sourceX = source.getX();
                                    scaledTargetY = component.getY() + size_difference;
                                    scaledSourceY = source.getY();
                                    targetComponent  = component;
                                    //Save relations
                                    stepBorder = (double)targetComponent.getHeight()/source.getHeight();
                                    int passedWay = newLocation.y + source.getHeight() - targetY;
                                    targetComponent.setLocation(targetX, targetY - (int) (passedWay / stepBorder));
                                    break;

                                }
                            }
                        }
                    }
                    // Applied last so the dragged child ends at the clamped or snapped position.
                    e.getComponent().setLocation(newLocation);
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                }
            };
            addVerticalMouseListeners(parent, callback);

        }

        /**
         * Returns to the idle state; swapped is left alone so a mid-drag swap is still reported on
         * release.
         */
        private void cleanCords(){
            targetY = -1;
            targetX = -1;
            sourceY = -1;
            sourceX = -1;
            scaledTargetY = -1;
            scaledSourceY = -1;
            targetComponent = null;
        }

        /**
         * Keeps the neighbour between the two start positions: moving down, within sourceY to
         * targetY plus its height; moving up, within targetY to sourceY plus the dragged height.
         */
        private int checkLimitsTargetY(Component source, int y) {
            if(targetY > sourceY) {
                y = Math.min(y, targetY + targetComponent.getHeight());
                y = Math.max(y, sourceY);
            }else{
                y =  Math.min(y, sourceY + source.getHeight());
                y = Math.max(y, targetY);
            }
            return y;
        }

        /**
         * Checks by identity for this controller's own listeners on each child, so the repeated
         * calls from stateChanged never register either one twice.
         */
        private void addVerticalMouseListeners(JComponent parent, Callback callback) {
            for (int i = 0; i < parent.getComponentCount(); i++) {
                boolean containListener = false;
                for(int j = 0; j < parent.getComponent(i).getMouseListeners().length;j++){
                    if(parent.getComponent(i).getMouseListeners()[j] == mouseListener)
                        containListener = true;
                }
                if(!containListener)
                    parent.getComponent(i).addMouseListener(mouseListener);
                containListener = false;
                for(int j = 0; j < parent.getComponent(i).getMouseMotionListeners().length;j++){
                    if(parent.getComponent(i).getMouseMotionListeners()[j] == mouseMotionListener)
                        containListener = true;
                }
                if(!containListener)
                    parent.getComponent(i).addMouseMotionListener(mouseMotionListener);
            }
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            addVerticalMouseListeners(parent, callback);
        }
    }
    public interface Callback {
        void onPositionsChanged();
    }
    /**
     * Does nothing if a controller for an equal parent exists, so the first callback given for a
     * parent is kept.
     */
    public void addDragController(JComponent parent, Callback callback) {
        if (controllers.stream().noneMatch(el -> el.parent.equals(parent)))
            controllers.add(new DragController(parent, callback));
    }

    /**
     * Listeners come off only the parent's current children, matched by identity with each removed
     * controller's listener objects.
     */
    public void removeDragController(JComponent parent) {
        List<DragController> controllerList = controllers.stream().filter(dragController -> parent == dragController.parent).collect(Collectors.toList());
        controllerList.forEach(el->{
            Arrays.stream(parent.getComponents()).forEach(e -> e.removeMouseListener(el.mouseListener));
            Arrays.stream(parent.getComponents()).forEach(e -> e.removeMouseMotionListener(el.mouseMotionListener));
        });
        controllers.removeAll(controllerList);
    }
}
