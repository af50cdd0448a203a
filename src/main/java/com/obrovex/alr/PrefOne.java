/*
 * Holds one typed preference value together with its default, which is kept as text. The low four
 * bits of type choose which of the boolean, string, int or long fields is live, and the higher
 * bits are flags handed back by getTypeExt. Each constructor stores the default as text and then
 * calls setDefault, which parses it into the live field and resets the others; setRestoreValue
 * parses a stored string the same way. The plain setters write a field without checking the type.
 */
package com.obrovex.alr;

public class PrefOne {
    /**
     * Mask for the value kind: type 0x8002 gives getType 2 (integer) and getTypeExt 0x8000.
     */
    public final static int PREF_TYPE_MASK = 0x0f;

    public final static int PREF_TYPE_BOOLEAN = 0;
    public final static int PREF_TYPE_STRING = 1;
    public final static int PREF_TYPE_INTEGER = 2;
    public final static int PREF_TYPE_LISTINT = 3;
    public final static int PREF_TYPE_LONG = 4;

    /**
     * Flag bits above the mask; this class only passes them through getTypeExt and never acts on
     * them.
     */
    public final static int PREF_NOT_RESTORE = 0x8000;
    public final static int PREF_STYLE = 0x1000;
    public final static int PREF_VERSION = 0x2000;

    public final static int PREF_PROFILE_0 = 0x0010;
    public final static int PREF_PROFILE_1 = 0x0020;
    public final static int PREF_PROFILE_2 = 0x0040;
    public final static int PREF_PROFILE_3 = 0x0080;

    public static PrefOne getPrefOne(int type, String defValue) {
        return new PrefOne(type, defValue);
    }

    public static PrefOne getPrefOne(int type, int defValue) {
        return new PrefOne(type, defValue);
    }

    public static PrefOne getPrefOne(int type, long defValue) {
        return new PrefOne(type, defValue);
    }

    /**
     * The variants taking a name set ext_name; the others leave it null.
     */
    public static PrefOne getPrefOne(int type, String defValue, String  name) {
        return new PrefOne(type, defValue, name);
    }

    public static PrefOne getPrefOne(int type, int defValue, String name) {
        return new PrefOne(type, defValue, name);
    }

    public static PrefOne getPrefOne(int type, long defValue, String name) {
        return new PrefOne(type, defValue, name);
    }

    private final int type;
    private final String ext_name;
    /**
     * After setDefault or setRestoreValue only the field matching the type holds a value; the
     * others are reset to false, 0 or null.
     */
    private boolean bvalue;
    private String svalue;
    private int ivalue;
    private long lvalue;

    /**
     * The default is kept as text; the int and long constructors convert it with toString, so 255
     * is stored as "255".
     */
    private String defValue;

    /**
     * Clears the boolean and numeric values. A new default also becomes the string value; one
     * equal to the current default, ignoring case, leaves both unchanged.
     */
    public void replaceDefString(String value) {
        bvalue = false;
        ivalue = 0;
        lvalue = 0;

        if (defValue == null || !defValue.equalsIgnoreCase(value)) {
            svalue = value;
            defValue = value;
        }
    }

    /**
     * Parses defValue into the field chosen by the type. Kinds 5 to 15 match no case and leave
     * every field unchanged. For the boolean and numeric kinds defValue is dereferenced directly,
     * so it must not be null.
     */
    public void setDefault() {
        switch (type & PREF_TYPE_MASK) {
            case PREF_TYPE_BOOLEAN:
                bvalue = defValue.equalsIgnoreCase("true");
                ivalue = 0;
                lvalue = 0;
                svalue = null;
                break;
            case PREF_TYPE_STRING:
                bvalue = false;
                ivalue = 0;
                lvalue = 0;
                // A default equal to the current text apart from case keeps the current text:
                // svalue "ABC" stays "ABC" when the default is "abc".
                if (svalue == null || !svalue.equalsIgnoreCase(defValue)) {
                    svalue = defValue;
                }
                break;
            case PREF_TYPE_INTEGER:
                bvalue = false;
                // A lowercase "0x" prefix followed by at least one digit is read as hex, so "0x1f"
                // gives 31. Hex values above 7fffffff do not fit parseInt and throw
                // NumberFormatException. "0x" on its own falls to the decimal branch and throws as
                // well.
                if (defValue.length() > 2 && defValue.charAt(0) == '0' && defValue.charAt(1) == 'x') {
                    if (ivalue != Integer.parseInt(defValue.substring(2), 16)) ivalue = Integer.parseInt(defValue.substring(2), 16);
                } else if (ivalue != Integer.parseInt(defValue)) ivalue = Integer.parseInt(defValue);
                lvalue = 0;
                svalue = null;
                break;
            case PREF_TYPE_LISTINT:
                bvalue = false;
                // List values accept decimal text only, with no hex prefix.
                if (ivalue != Integer.parseInt(defValue)) ivalue = Integer.parseInt(defValue);
                lvalue = 0;
                svalue = null;
                break;
            case PREF_TYPE_LONG:
                bvalue = false;
                // Uses the same hex rule as the integer case, but with the long range.
                if (defValue.length() > 2 && defValue.charAt(0) == '0' && defValue.charAt(1) == 'x') {
                    lvalue = Long.parseLong(defValue.substring(2), 16);
                } else lvalue = Long.parseLong(defValue);
                ivalue = 0;
                svalue = null;
                break;
        }
    }

    /**
     * defValue has to be assigned before setDefault runs, because setDefault reads it.
     */
    public PrefOne(int type, String defValue) {
        ext_name = null;
        this.type = type;
        this.defValue = defValue;
        setDefault();
    }

    public PrefOne(int type, String defValue, String  name) {
        ext_name = name;
        this.type = type;
        this.defValue = defValue;
        setDefault();
    }

    public PrefOne(int type, int defValue) {
        ext_name = null;
        this.type = type;
        this.defValue = Integer.toString(defValue);
        setDefault();
    }

    public PrefOne(int type, int defValue, String  name) {
        ext_name = name;
        this.type = type;
        this.defValue = Integer.toString(defValue);
        setDefault();
    }

    public PrefOne(int type, long defValue) {
        ext_name = null;
        this.type = type;
        this.defValue = Long.toString(defValue);
        setDefault();
    }

    public PrefOne(int type, long defValue, String  name) {
        ext_name = name;
        this.type = type;
        this.defValue = Long.toString(defValue);
        setDefault();
    }

    public String getExtName() {
        return ext_name;
    }

    public int getTypeExt() {
        // Clears the four type bits so that only the flags remain.
        return type & (~PREF_TYPE_MASK);
    }

    public int getType() {
        return type & PREF_TYPE_MASK;
    }

    public boolean getBool() {
        return bvalue;
    }

    public void setBool(boolean v) {
        bvalue = v;
    }

    public int getInt() {
        return ivalue;
    }

    public long getLong() {
        return lvalue;
    }

    public void setInt(int v) {
        ivalue = v;
    }

    public void setLong(long v) {
        lvalue = v;
    }

    public String getString() {
        return svalue;
    }

    public void setString(String v) {
        svalue = v;
    }

    /**
     * Null is treated as empty text. That gives false for a boolean and "" for a string, but makes
     * every numeric parse throw NumberFormatException.
     */
    public void setRestoreValue(String value) {
        if (value == null) value = "";

        switch (type & PREF_TYPE_MASK) {
            case PREF_TYPE_BOOLEAN:
                bvalue = value.equalsIgnoreCase("true");
                ivalue = 0;
                lvalue = 0;
                svalue = null;
                break;
            case PREF_TYPE_STRING:
                bvalue = false;
                ivalue = 0;
                lvalue = 0;
                // Uses the same case-insensitive rule as setDefault, so the existing spelling is
                // kept.
                if (svalue == null || !svalue.equalsIgnoreCase(value)) {
                    svalue = value;
                }
                break;
            case PREF_TYPE_INTEGER:
                bvalue = false;
                // Hex and decimal handling is the same as in setDefault.
                if (value.length() > 2 && value.charAt(0) == '0' && value.charAt(1) == 'x') {
                    if (ivalue != Integer.parseInt(value.substring(2), 16)) ivalue = Integer.parseInt(value.substring(2), 16);
                } else if (ivalue != Integer.parseInt(value)) ivalue = Integer.parseInt(value);
                lvalue = 0;
                svalue = null;
                break;
            case PREF_TYPE_LISTINT:
                bvalue = false;
                if (ivalue != Integer.parseInt(value)) ivalue = Integer.parseInt(value);
                lvalue = 0;
                svalue = null;
                break;
            case PREF_TYPE_LONG:
                bvalue = false;
                if (value.length() > 2 && value.charAt(0) == '0' && value.charAt(1) == 'x') {
                    lvalue = Long.parseLong(value.substring(2), 16);
                } else lvalue = Long.parseLong(value);
                ivalue = 0;
                svalue = null;
                break;
        }
    }

}
