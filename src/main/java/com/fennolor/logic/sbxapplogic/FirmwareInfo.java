/*
 * Static string fields hold one firmware entry for the whole process; each starts as an empty
 * string, not null, and nothing here sets or checks them.
 */
package com.fennolor.logic.sbxapplogic;

/**
 * The firmware server's entry for the speaker's family, as the last firmware check read it from
 * the <ProductInfo> attributes of the firmware info XML.
 */
public class FirmwareInfo {
    public static String productName = "";
    public static String version = "";
    public static String severity = "";
    public static String language = "";
    public static String path = "";
    public static String fileSize = "";
    public static String descriptionUrl = "";
}
