package com.pt.ws;

/**
 * One firmware image offered by the web service (read from its JSON by Gson).
 */
public class Firmware {
    public String model;
    public String versionLabel;
    public Integer versionLevel;
    /** host/path of the image (fetched over https), or a full ftp:// URL */
    public String url;
    /** image type, sent to the tracker in FileTransferStart */
    public Long type;
}
