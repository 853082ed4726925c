package com.fenrato.widget.indicators;

/**
 * Specifies range indicator cap styles.
 */
public enum CapStyle {
	/**
	 * The beginning and ending of the bar have rounded caps.
	 */
	ROUND,

	/**
	 * The beginning and ending of the bar are cut flat.
	 */
	EDGE
};
