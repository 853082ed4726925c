/*
 * Splits each cluster's layout range into equal sub-slots and writes every element's start and
 * length into its own range. The cluster's range comes from the first element of its first stack.
 * A fraction of one slot, set by the group's spacing, is skipped at the front. The sub-slot index
 * comes from the element's parent in CLUSTER mode, or from its stack's position otherwise.
 */
package chart.layout;

import chart.element.ClusterElement;
import chart.element.Element;
import chart.model.Cluster;
import chart.model.GroupMode;
import chart.model.Layout;
import chart.model.SeriesGroup;
import chart.model.Stack;
import chart.render.Range;

public class ClusterLayout extends Layout {
    @Override
    public void arrangeClusters(SeriesGroup group, int clusterCount) {
        for (Cluster cluster : group.getClusters()) {
            Stack stack = cluster.getStacks().get(0);
            ClusterElement firstElement = (ClusterElement) stack.getElements().get(0);

            // This is the first element's own range object, which the inner loop later overwrites.
            // That is why the start and sizes are computed before the loop.
            Range clusterLayoutSlot = firstElement.range;
            if (clusterLayoutSlot == null) {
                continue;                    
            }
            
            double clusterSlotSize = clusterLayoutSlot.length / clusterCount;

            int count;
            if (group.getMode() == GroupMode.CLUSTER) {
                count = group.getItems().size();
            } else {
                count = cluster.getStacks().size();
            }
            
            // Example: length 100 and clusterCount 2 give clusterSlotSize 50. Spacing 0.1 then
            // moves the start 5 past clusterLayoutSlot.start.
            double clusterStartPosition = (clusterLayoutSlot.start + clusterSlotSize * group.getSpacing());
            // Continuing the example, count 4 gives slotSize 12.5. An element with index 2 then
            // starts 5 + 25 = 30 past the cluster start.
            double slotSize = clusterSlotSize / count;
            
            
            for (Stack s : cluster.getStacks()) {
                for (Element e : s.getElements()) {
                    ClusterElement element = (ClusterElement) e;
                    int index;                                             
                    
                    if (group.getMode() == GroupMode.CLUSTER) {                      
                        index = element.getParent().index();
                    } else {
                        // Outside CLUSTER mode each stack gets its own sub-slot.
                        index = cluster.getStacks().indexOf(s);
                    }
                    
                    Range elementLayoutSlot = element.range;
                    if (elementLayoutSlot != null) {
                        elementLayoutSlot.start = clusterStartPosition + (index * slotSize);
                        elementLayoutSlot.length = slotSize; 
                        
                    }
                }
            }
        }
    }
}
