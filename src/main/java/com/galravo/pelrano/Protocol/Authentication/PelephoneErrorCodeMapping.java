/*
 * Translates remote error codes to local ones through a static lookup table with a single entry,
 * 18 to -7. Unknown codes fall back to -1, or to the caller's default in the two-argument form.
 * For example, getLocalCode(18) gives -7, getLocalCode(5) gives -1, and getLocalCode(5, null)
 * gives null.
 */
package com.galravo.pelrano.Protocol.Authentication;

import android.util.SparseArray;

import com.galravo.Protocol.IResponseErrorErrorCodes;

public class PelephoneErrorCodeMapping implements IResponseErrorErrorCodes {

	public static SparseArray<Integer> mappingToLocal = new SparseArray<Integer>();

	static {
		mappingToLocal.put(18, -7);
	}

	public static Integer getLocalCode(final int pelephoneCode) {
		return getLocalCode(pelephoneCode, -1 );
	}

	public static Integer getLocalCode(final int pelephoneCode, Integer defaultVal) {
		Integer local = mappingToLocal.get(pelephoneCode);

		return local != null ? local : defaultVal;
	}
}
