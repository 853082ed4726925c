// Stand-in for the gauge library's tick placement enum, missing from the tree's copy of the gauge.
package com.fenrato.widget.scales;

/**
 * Where a scale draws its ticks: inside or outside its radius.
 */
public enum TickPlacement {
	INNER,
	OUTER
}
