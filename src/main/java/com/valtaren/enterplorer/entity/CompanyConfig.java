package com.valtaren.enterplorer.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Company-wide mobile settings from the management server: online document preview, private DNS
 * for the proxy-less SDP path, and the app update offer. A block the server leaves out stays null.
 */
public class CompanyConfig {

    public DocOnlinePreview docOnlinePreview;
    public PrivateDNS privateDNS;
    public AppUpdate appUpdate;

    public static final class DocOnlinePreview {
        public boolean enable;
        public DocSetting docSetting;

        public static final class DocSetting {
            /**
             * The document conversion server.
             */
            public String url;
            /**
             * File extensions that are previewed, for example "docx".
             */
            public List<String> formats;
        }
    }

    public static final class PrivateDNS {
        public ArrayList<ItemDNS> itemDNS;

        public static final class ItemDNS {
            public String domain;
            public ArrayList<String> ipList;
        }
    }

    public static final class AppUpdate {
        /**
         * Whether an update is offered.
         */
        public boolean value;
        public UpdateSetting updateSetting;

        public static final class UpdateSetting {
            public Android android;

            public static final class Android {
                /**
                 * "versionCode-versionName", for example "72-2.1.0".
                 */
                public String apkVersion;
                public String apkMd5;
                public String downloadURL;
                public String fileName;
            }
        }
    }
}
