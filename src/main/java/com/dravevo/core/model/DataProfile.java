package com.dravevo.core.model;

import java.util.List;

/**
 * The "data" of sdk/v2/newLogin: the device's SDK token and id, the runtime server, the company
 * (with the log levels it collects) and the packaged JS applications with their scopes.
 */
public class DataProfile {
    public String deviceToken;
    public String uuid;
    /**
     * The server runtimes are downloaded from.
     */
    public String hubServer;
    public Company company;
    public DataJSApps dataJSApps;

    public static class Company {
        /**
         * The id the server knows the company by in SDK requests.
         */
        public String companyID;
        /**
         * Log levels ("debug", "info", "error", ...) the company collects.
         */
        public List<String> logInfos;
        public Decryption decryption;

        public static class Decryption {
            /**
             * The company's own id, which the request sums are computed over.
             */
            public String companyID;
        }
    }

    public static class DataJSApps {
        public IncrementalVersions incrementalVersions;

        public static class IncrementalVersions {
            public List<Application> applications;

            public static class Application {
                public String appId;
                public String scope;
            }
        }
    }
}
