/*
 * Translates provider return codes into app error codes through a fixed int-keyed table holding
 * one entry, 18 to -7.
 */
package com.galravo.pelrano.Protocol.Authentication;

import android.util.SparseArray;

public class ErrorCodeMapper {

    public static SparseArray<Integer> errorCodeMap = new SparseArray<Integer>();

    static {
        errorCodeMap.put(18, -7);
    }

    public static Integer getErrorCode(int nativeErrorCode){
        return getErrorCodeOrDefault(nativeErrorCode, -1);
    }

    /**
     * SparseArray.get returns null for a missing key, which selects the default; for example
     * getErrorCode(18) gives -7 and getErrorCode(0) gives -1.
     */
    public static Integer getErrorCodeOrDefault(int nativeErrorCode, Integer defaultCode){
        Integer result = errorCodeMap.get(nativeErrorCode);
        if(result == null){
            result = defaultCode;
        }
        return result;
    }

}
