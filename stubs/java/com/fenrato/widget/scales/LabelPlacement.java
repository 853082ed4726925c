// Stand-in for the gauge library's label placement enum, missing from the tree's copy of the gauge.
package com.fenrato.widget.scales;

/**
 * Where a scale draws its labels: inside or outside its radius.
 */
public enum LabelPlacement {
	INNER,
	OUTER
}
