/*
 * Holds client identity and connection settings as an immutable object, filled either from XML
 * through Simple XML or in code through FreewayConfigBuilder. Every field is final and optional,
 * so a setting absent from the XML or never set on the builder stays null. Reading XML goes
 * through the private constructor, whose annotated parameters Simple pairs with the elements by
 * name. Code paths use builder(), the chained setters and build(), which end in that same
 * constructor. toBuilder() copies every field into a new builder so an altered copy can be made
 * without touching the original.
 */
package com.valrefen.network.freeway;

import java.net.URL;

import org.simpleframework.xml.Element;

public class FreewayConfig {

    /**
     * required = false means a missing element leaves the field null instead of failing the read;
     * the same holds for every field below.
     */
    @Element(required = false)
    final String esKey;

    @Element(required = false)
    final String clientAppUser;

    /**
     * Deprecated, but still read from XML, written out, copied by toBuilder() and passed through
     * build() like any other field.
     */
    @Deprecated
    @Element(required = false)
    final String clientAppVersion;

    /**
     * Also deprecated, and carried through the same read, write and copy paths as
     * clientAppVersion.
     */
    @Deprecated
    @Element(required = false)
    final String clientAppName;

    @Element(required = false)
    final String clientSellingSystemVersion;

    @Element(required = false)
    final String clientSellingSystem;

    @Element(required = false)
    final String clientSellingMiddlewareVersion;

    @Element(required = false)
    final String clientSellingMiddleware;

    /**
     * The explicit element names equal the field names, so they still line up with the constructor
     * parameters of the same names.
     */
    @Element(name = "applicationName", required = false)
    final String applicationName;

    @Element(name = "applicationVersion", required = false)
    final String applicationVersion;

    @Element(required = false)
    final String environment;

    @Element(required = false)
    final String language;

    /**
     * Kept as plain text, unlike the two URL fields below, so it is never parsed or checked as a
     * URL.
     */
    @Deprecated
    @Element(required = false)
    final String deviceManagementPortalUrl;

    /**
     * When read through a BaseXmlSerializer, this text goes through its URL converter, which gives
     * null for malformed text rather than failing, so a bad value here looks the same as an absent
     * one.
     */
    @Element(required = false)
    final URL freewayServiceUrl;

    @Element(required = false)
    final URL cardStorServiceUrl;

    @Element(required = false)
    final String storeID;

    @Element(required = false)
    final String terminalID;

    private FreewayConfig(@Element(name = "esKey") String esKey,
                          @Element(name = "clientAppUser") String clientAppUser,
                          @Element(name = "clientAppVersion") String clientAppVersion,
                          @Element(name = "clientAppName") String clientAppName,
                          @Element(name = "clientSellingSystemVersion") String clientSellingSystemVersion,
                          @Element(name = "clientSellingSystem") String clientSellingSystem,
                          @Element(name = "clientSellingMiddlewareVersion") String clientSellingMiddlewareVersion,
                          @Element(name = "clientSellingMiddleware") String clientSellingMiddleware,
                          @Element(name = "applicationName") String applicationName,
                          @Element(name = "applicationVersion") String applicationVersion,
                          @Element(name = "environment") String environment,
                          @Element(name = "language") String language,
                          @Element(name = "deviceManagementPortalUrl") String deviceManagementPortalUrl,
                          @Element(name = "freewayServiceUrl") URL freewayServiceUrl,
                          @Element(name = "cardStorServiceUrl") URL cardStorServiceUrl,
                          @Element(name = "storeID") String storeID,
                          @Element(name = "terminalID") String terminalID) {
        this.esKey = esKey;
        this.clientAppUser = clientAppUser;
        this.clientAppVersion = clientAppVersion;
        this.clientAppName = clientAppName;
        this.clientSellingSystemVersion = clientSellingSystemVersion;
        this.clientSellingSystem = clientSellingSystem;
        this.clientSellingMiddlewareVersion = clientSellingMiddlewareVersion;
        this.clientSellingMiddleware = clientSellingMiddleware;
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
        this.environment = environment;
        this.language = language;
        this.deviceManagementPortalUrl = deviceManagementPortalUrl;
        this.freewayServiceUrl = freewayServiceUrl;
        this.cardStorServiceUrl = cardStorServiceUrl;
        this.storeID = storeID;
        this.terminalID = terminalID;
    }

    /**
     * The returned builder starts with every field null; set only what is needed, then call
     * build().
     */
    public static FreewayConfigBuilder builder() {
        return new FreewayConfigBuilder();
    }

    /**
     * Copies all seventeen fields, including the deprecated ones, so calling build() on the result
     * with no changes gives a config with the same values. The URL references are passed on as
     * they are, not recreated.
     */
    public FreewayConfigBuilder toBuilder() {
        return new FreewayConfigBuilder().esKey(this.esKey).clientAppUser(this.clientAppUser).clientAppVersion(this.clientAppVersion).clientAppName(this.clientAppName).clientSellingSystemVersion(this.clientSellingSystemVersion).clientSellingSystem(this.clientSellingSystem).clientSellingMiddlewareVersion(this.clientSellingMiddlewareVersion).clientSellingMiddleware(this.clientSellingMiddleware).applicationName(this.applicationName).applicationVersion(this.applicationVersion).environment(this.environment).language(this.language).deviceManagementPortalUrl(this.deviceManagementPortalUrl).freewayServiceUrl(this.freewayServiceUrl).cardStorServiceUrl(this.cardStorServiceUrl).storeID(this.storeID).terminalID(this.terminalID);
    }

    /**
     * These accessors return stored values unchanged, and any of them may return null when that
     * setting was never supplied.
     */
    public String esKey() {
        return this.esKey;
    }

    public String clientAppUser() {
        return this.clientAppUser;
    }

    /**
     * Deprecated accessors still return whatever was read or set, so older callers keep working.
     */
    @Deprecated
    public String clientAppVersion() {
        return this.clientAppVersion;
    }

    @Deprecated
    public String clientAppName() {
        return this.clientAppName;
    }

    public String clientSellingSystemVersion() {
        return this.clientSellingSystemVersion;
    }

    public String clientSellingSystem() {
        return this.clientSellingSystem;
    }

    public String clientSellingMiddlewareVersion() {
        return this.clientSellingMiddlewareVersion;
    }

    public String clientSellingMiddleware() {
        return this.clientSellingMiddleware;
    }

    public String applicationName() {
        return this.applicationName;
    }

    public String applicationVersion() {
        return this.applicationVersion;
    }

    public String environment() {
        return this.environment;
    }

    public String language() {
        return this.language;
    }

    @Deprecated
    public String deviceManagementPortalUrl() {
        return this.deviceManagementPortalUrl;
    }

    /**
     * May be null, either because it was never set or because the XML held text the URL converter
     * could not parse.
     */
    public URL freewayServiceUrl() {
        return this.freewayServiceUrl;
    }

    /**
     * Has the same null cases as freewayServiceUrl.
     */
    public URL cardStorServiceUrl() {
        return this.cardStorServiceUrl;
    }

    public String storeID() {
        return this.storeID;
    }

    public String terminalID() {
        return this.terminalID;
    }

    /**
     * A mutable collector for the config's values. Each setter overwrites the previous value and
     * returns this same builder for chaining. build() may be called more than once, and each call
     * makes a new config from the values held at that moment, so later setter calls do not change
     * configs already built.
     */
    public static class FreewayConfigBuilder {
        private String esKey;
        private String clientAppUser;
        private String clientAppVersion;
        private String clientAppName;
        private String clientSellingSystemVersion;
        private String clientSellingSystem;
        private String clientSellingMiddlewareVersion;
        private String clientSellingMiddleware;
        private String applicationName;
        private String applicationVersion;
        private String environment;
        private String language;
        private String deviceManagementPortalUrl;
        private URL freewayServiceUrl;
        private URL cardStorServiceUrl;
        private String storeID;
        private String terminalID;

        /**
         * Package-private, so code outside the package can get a builder only from builder() or
         * toBuilder().
         */
        FreewayConfigBuilder() {
        }

        public FreewayConfigBuilder esKey(String esKey) {
            this.esKey = esKey;
            return this;
        }

        public FreewayConfigBuilder clientAppUser(String clientAppUser) {
            this.clientAppUser = clientAppUser;
            return this;
        }

        /**
         * Deprecated setters remain so old settings can still be set and carried into the built
         * config.
         */
        @Deprecated
        public FreewayConfigBuilder clientAppVersion(String clientAppVersion) {
            this.clientAppVersion = clientAppVersion;
            return this;
        }

        @Deprecated
        public FreewayConfigBuilder clientAppName(String clientAppName) {
            this.clientAppName = clientAppName;
            return this;
        }

        public FreewayConfigBuilder clientSellingSystemVersion(String clientSellingSystemVersion) {
            this.clientSellingSystemVersion = clientSellingSystemVersion;
            return this;
        }

        public FreewayConfigBuilder clientSellingSystem(String clientSellingSystem) {
            this.clientSellingSystem = clientSellingSystem;
            return this;
        }

        public FreewayConfigBuilder clientSellingMiddlewareVersion(String clientSellingMiddlewareVersion) {
            this.clientSellingMiddlewareVersion = clientSellingMiddlewareVersion;
            return this;
        }

        public FreewayConfigBuilder clientSellingMiddleware(String clientSellingMiddleware) {
            this.clientSellingMiddleware = clientSellingMiddleware;
            return this;
        }

        public FreewayConfigBuilder applicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public FreewayConfigBuilder applicationVersion(String applicationVersion) {
            this.applicationVersion = applicationVersion;
            return this;
        }

        public FreewayConfigBuilder environment(String environment) {
            this.environment = environment;
            return this;
        }

        public FreewayConfigBuilder language(String language) {
            this.language = language;
            return this;
        }

        @Deprecated
        public FreewayConfigBuilder deviceManagementPortalUrl(String deviceManagementPortalUrl) {
            this.deviceManagementPortalUrl = deviceManagementPortalUrl;
            return this;
        }

        /**
         * Null is accepted and simply leaves the built config without this URL.
         */
        public FreewayConfigBuilder freewayServiceUrl(URL freewayServiceUrl) {
            this.freewayServiceUrl = freewayServiceUrl;
            return this;
        }

        public FreewayConfigBuilder cardStorServiceUrl(URL cardStorServiceUrl) {
            this.cardStorServiceUrl = cardStorServiceUrl;
            return this;
        }

        public FreewayConfigBuilder storeID(String storeID) {
            this.storeID = storeID;
            return this;
        }

        public FreewayConfigBuilder terminalID(String terminalID) {
            this.terminalID = terminalID;
            return this;
        }

        /**
         * Passes the fields in the constructor's parameter order. Most are Strings, so swapping
         * two of them would still compile but would put values into the wrong fields.
         */
        public FreewayConfig build() {
            return new FreewayConfig(this.esKey, this.clientAppUser, this.clientAppVersion, this.clientAppName, this.clientSellingSystemVersion, this.clientSellingSystem, this.clientSellingMiddlewareVersion, this.clientSellingMiddleware, this.applicationName, this.applicationVersion, this.environment, this.language, this.deviceManagementPortalUrl, this.freewayServiceUrl, this.cardStorServiceUrl, this.storeID, this.terminalID);
        }

        /**
         * Lists every builder field by name, including the deprecated ones and esKey; unset values
         * print as the text null.
         */
        public String toString() {
            return "FreewayConfig.FreewayConfigBuilder(esKey=" + this.esKey + ", clientAppUser=" + this.clientAppUser + ", clientAppVersion=" + this.clientAppVersion + ", clientAppName=" + this.clientAppName + ", clientSellingSystemVersion=" + this.clientSellingSystemVersion + ", clientSellingSystem=" + this.clientSellingSystem + ", clientSellingMiddlewareVersion=" + this.clientSellingMiddlewareVersion + ", clientSellingMiddleware=" + this.clientSellingMiddleware + ", applicationName=" + this.applicationName + ", applicationVersion=" + this.applicationVersion + ", environment=" + this.environment + ", language=" + this.language + ", deviceManagementPortalUrl=" + this.deviceManagementPortalUrl + ", freewayServiceUrl=" + this.freewayServiceUrl + ", cardStorServiceUrl=" + this.cardStorServiceUrl + ", storeID=" + this.storeID + ", terminalID=" + this.terminalID + ")";
        }
    }
}
