/*
 * Script value for enumerator settings that keeps an integer value plus the tag strings read from
 * enumTags.
 */
package com.galravo.Syshelper.Scripts;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("ALL")
public class EnumScriptValue<T extends Enum> extends ScriptValue<Integer> {

    @Expose
    @SerializedName("enumTags")
    private String[] enumTags;

}
