/*
 * Defines twenty property-key strings for merchant-defined fields, numbered 1 to 20, and maps a
 * key back to its bare number through getXmlId. getXmlId compares the key against the current
 * values of the public static fields, so the mapping follows whatever those fields hold at call
 * time. The class keeps no other state.
 */
package com.tellalix;

public class MerchantDefinedFieldsKeys
{
    /**
     * These fields are public static but not final, so any code can reassign them, and getXmlId
     * reads them on every call rather than comparing against fixed literals.
     */
    public static String MerchantDefinedField01 = "cardeasexml.merchantdefinedfield.1";
    public static String MerchantDefinedField02 = "cardeasexml.merchantdefinedfield.2";
    public static String MerchantDefinedField03 = "cardeasexml.merchantdefinedfield.3";
    public static String MerchantDefinedField04 = "cardeasexml.merchantdefinedfield.4";
    public static String MerchantDefinedField05 = "cardeasexml.merchantdefinedfield.5";
    public static String MerchantDefinedField06 = "cardeasexml.merchantdefinedfield.6";
    public static String MerchantDefinedField07 = "cardeasexml.merchantdefinedfield.7";
    public static String MerchantDefinedField08 = "cardeasexml.merchantdefinedfield.8";
    public static String MerchantDefinedField09 = "cardeasexml.merchantdefinedfield.9";
    public static String MerchantDefinedField10 = "cardeasexml.merchantdefinedfield.10";
    public static String MerchantDefinedField11 = "cardeasexml.merchantdefinedfield.11";
    public static String MerchantDefinedField12 = "cardeasexml.merchantdefinedfield.12";
    public static String MerchantDefinedField13 = "cardeasexml.merchantdefinedfield.13";
    public static String MerchantDefinedField14 = "cardeasexml.merchantdefinedfield.14";
    public static String MerchantDefinedField15 = "cardeasexml.merchantdefinedfield.15";
    public static String MerchantDefinedField16 = "cardeasexml.merchantdefinedfield.16";
    public static String MerchantDefinedField17 = "cardeasexml.merchantdefinedfield.17";
    public static String MerchantDefinedField18 = "cardeasexml.merchantdefinedfield.18";
    public static String MerchantDefinedField19 = "cardeasexml.merchantdefinedfield.19";
    public static String MerchantDefinedField20 = "cardeasexml.merchantdefinedfield.20";
    
    /**
     * Package-private lookup that tests the key against fields 01 to 20 in order with equals. It
     * returns the matching number with no leading zero: "cardeasexml.merchantdefinedfield.7" gives
     * "7", and the key for field 10 gives "10". Matching is exact and case-sensitive, so an
     * upper-case or space-padded variant of a key returns null.
     */
    static String getXmlId(String key)
    {
        // A null key returns null before any equals call, which would otherwise throw
        // NullPointerException.
        if (key == null)
        {
            return null;
        }
        
        // Checking order matters only if two fields hold the same string; in that case the
        // lower-numbered field wins.
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField01))
        {
            return "1";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField02))
        {
            return "2";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField03))
        {
            return "3";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField04))
        {
            return "4";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField05))
        {
            return "5";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField06))
        {
            return "6";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField07))
        {
            return "7";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField08))
        {
            return "8";
        }
        
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField09))
        {
            return "9";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField10))
        {
            return "10";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField11))
        {
            return "11";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField12))
        {
            return "12";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField13))
        {
            return "13";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField14))
        {
            return "14";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField15))
        {
            return "15";
        }
        
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField16))
        {
            return "16";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField17))
        {
            return "17";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField18))
        {
            return "18";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField19))
        {
            return "19";
        }
        
        if (key.equals(MerchantDefinedFieldsKeys.MerchantDefinedField20))
        {
            return "20";
        }
        
        // A string that matches none of the twenty fields returns null rather than throwing.
        return null;
    }
}
