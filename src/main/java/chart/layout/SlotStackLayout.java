/*
 * Places the elements of each stack around the stack's first element, the anchor, along the axis
 * set by the arrange group's orientation. Every placed element is fed to an ArrangeHelper in
 * order. layout takes the first series item as the arrange group and dispatches to one of two
 * mirror-image passes. When a stack follows a non-terminal one, it is moved against the previous
 * anchor instead of keeping its own cross-axis position.
 */
package chart.layout;

import chart.arrange.ArrangeGroup;
import chart.arrange.ArrangeHelper;
import chart.common.Orientation;
import chart.core.LayoutPass;
import chart.element.SlotElement;
import chart.model.Cluster;
import chart.model.SeriesGroup;
import chart.model.Stack;
import chart.model.StackLayout;
import geometry.Rectangle;

import java.util.Iterator;
import java.util.List;

public class SlotStackLayout extends StackLayout {
    /**
     * Mirrored elements chain rightward from prev's right edge, and the rest chain leftward from
     * next's left edge. Example: an anchor at x 100 with width 20 puts a mirrored element of width
     * 15 at x 120 and a non-mirrored one at x 85.
     */
    private void arrangeHorizontal(SeriesGroup seriesGroup, ArrangeHelper arrangeHelper) {
        double slotHeight;
        double y;
        
        Iterator<Cluster> i = seriesGroup.getClusters().iterator();
        // last first-or-mirrored element placed; carried over to the next stack
        com.fenrato.widget.chart.engine.elementTree.c_2 prev = null;
        while (i.hasNext()) {
            Cluster cluster = i.next();
            
            // A value of -1 means no non-terminal stack precedes in this cluster, so stacks keep
            // their own y. It resets for every cluster.
            slotHeight = -1.0;
            
            Iterator<Stack> k = cluster.getStacks().iterator();
            while (k.hasNext()) {
                Stack currentStack = k.next();                
                
                SlotElement first = (SlotElement) currentStack.getElements().get(0);
                Rectangle slot = first.getLayoutSlot();
                
                y = slot.getY();
                
                // The && short-circuits while slotHeight is -1, which keeps the still-null prev
                // from being read on the first stack. The anchor only moves when its parent index
                // directly follows prev's. Example: slotHeight 40 and height 10 give y 30.
                if (slotHeight != -1.0 && first.getParent().index() - 1 == prev.getParent().index()) {
                    y = slotHeight - slot.getHeight();                        
                }
                
                first.arrange(new Rectangle(slot.getX(), y, slot.getWidth(), slot.getHeight()));
                
                arrangeHelper.beginStack(first);
                arrangeHelper.addElement(first);
                
                int count = currentStack.getElements().size();
                
                prev = first;
                com.fenrato.widget.chart.engine.elementTree.c_2 next = prev;
                for (int j = 1; j < count; j++) {
                    SlotElement element = (SlotElement) currentStack.getElements().get(j);
                    Rectangle elementSlot = element.getLayoutSlot();
                    
                    y = elementSlot.getY();
                    // Unlike the anchor, these elements move onto slotHeight whenever it is set,
                    // with no parent-index check.
                    if (slotHeight != -1.0) {
                        y = slotHeight - elementSlot.getHeight();                        
                    }
                    
                    double x;

                    if (element.mirrored) {
                        x = prev.getLayoutSlot().getRight();
                        prev = element;
                    } else {
                        x = next.getLayoutSlot().getX() - elementSlot.getWidth();    
                        next = element;
                    }
                    
                    element.arrange(new Rectangle(x, y, elementSlot.getWidth(), elementSlot.getHeight()));
                    
                    arrangeHelper.addElement(element);                                        
                }
                
                // A terminal anchor breaks the chain. Otherwise its arranged top becomes the edge
                // the next stack's anchor ends at.
                if (first.terminal) {
                    slotHeight = -1;
                } else {
                    slotHeight = first.getLayoutSlot().getY();
                }
            }
        }
    }
    
    /**
     * The same scheme turned ninety degrees. The next anchor starts at the previous anchor's right
     * edge. Mirrored elements end at prev's top edge, and the rest start at next's bottom edge.
     */
    private void arrangeVertical(SeriesGroup seriesGroup, ArrangeHelper arrangeHelper) {
        double slotWidth;
        double x;
        
        Iterator<Cluster> i = seriesGroup.getClusters().iterator();
        // last first-or-mirrored element placed; carried over to the next stack
        com.fenrato.widget.chart.engine.elementTree.c_2 prev = null;
        while (i.hasNext()) {
            Cluster cluster = i.next();
            
            slotWidth = -1.0;
            
            Iterator<Stack> k = cluster.getStacks().iterator();
            while (k.hasNext()) {
                Stack currentStack = k.next();                
                
                SlotElement first = (SlotElement) currentStack.getElements().get(0);
                
                Rectangle slot = first.getLayoutSlot();
                
                x = slot.getX();
                
                if (slotWidth != -1.0 && first.getParent().index() - 1 == prev.getParent().index()) {
                    x = slotWidth;                        
                }
                
                first.arrange(new Rectangle(x, slot.getY(), slot.getWidth(), slot.getHeight()));
                
                arrangeHelper.beginStack(first);
                arrangeHelper.addElement(first);
                
                int count = currentStack.getElements().size();
                
                prev = first;
                com.fenrato.widget.chart.engine.elementTree.c_2 next = prev;
                for (int j = 1; j < count; j++) {
                    SlotElement element = (SlotElement) currentStack.getElements().get(j);
                    Rectangle elementSlot = element.getLayoutSlot();
                    
                    x = elementSlot.getX();
                    if (slotWidth != -1.0) {
                        x = slotWidth;                        
                    }
                    
                    double y;

                    if (element.mirrored) {
                        y = prev.getLayoutSlot().getY() - elementSlot.getHeight();
                        prev = element;
                    } else {
                        y = next.getLayoutSlot().getBottom();    
                        next = element;
                    }
                    
                    element.arrange(new Rectangle(x, y, elementSlot.getWidth(), elementSlot.getHeight()));
                    
                    arrangeHelper.addElement(element);                                        
                }
                
                // The right edge of a non-terminal anchor becomes the x for the following stack,
                // while a terminal anchor resets it to -1.
                if (first.terminal) {
                    slotWidth = -1;
                } else {
                    slotWidth = first.getLayoutSlot().getRight();
                }
            }
        }
    }
    
    @Override
    public void layout(LayoutPass layoutPass, SeriesGroup seriesGroup) {
        List<?> items = seriesGroup.getItems();
        
        // An empty item list makes get(0) throw, and a null first item skips layout entirely.
        ArrangeGroup arrangeGroup = (ArrangeGroup) items.get(0);
        
        if (arrangeGroup == null) {
            return;
        }
        
        ArrangeHelper arrangeHelper = new ArrangeHelper(arrangeGroup);
        
        // Any orientation other than VERTICAL takes the horizontal pass.
        if (arrangeHelper.getOrientation() == Orientation.VERTICAL) {
            arrangeVertical(seriesGroup, arrangeHelper);     
        } else {
            arrangeHorizontal(seriesGroup, arrangeHelper);
        }
    }
}
