/*
 * Holds SQL fragments for column types, a separator and a primary-key clause; every fragment
 * except the comma starts with a space.
 */
package com.galravo.pelrano.Model.maps;

public class IDBConstants {
	static final String TYPE_TEXT = " TEXT";
	static final String TYPE_REAL = " REAL";
	static final String TYPE_INTEGER = " INTEGER";
	static final String COMMA_SEP = ",";
	static final String INDEX_PRIMARY_KEY = " PRIMARY KEY";

}
