/*
 * Kinds of script value, each paired with a Java class; VCALENDAR and TIME_SPAN have none.
 */
package com.galravo.Syshelper.Scripts;

public enum ScriptValueType {
    BOOLEAN(Boolean.class), INTEGER(Integer.class), STRING(String.class), VCALENDAR(null), ENUMERATOR(EnumScriptValue.class), TIME_SPAN(null);


    private final Class _clazz;

    ScriptValueType(Class clazz) {
        _clazz = clazz;
    }

}
