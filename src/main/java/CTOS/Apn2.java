/*
 * Plain mutable holder for one set of twenty carrier connection settings, set either all at once
 * through the full constructor or one by one through setters and read back through getters.
 * Nothing is validated or derived, and a setter or the constructor will store null if given null.
 * Several accessor names differ from the field they touch: the Mms_proxy, Mms_port, Apn_protocol,
 * Apn_roaming_protocol, Apn_switch and Mvno_value pairs read and write mmsproxy, mmsport,
 * protocol, roaming_protocol, carrier_enabled and mvno_match_data respectively.
 */
package CTOS;

public class Apn2 {

    private String name = "";
    private String apn = "";
    private String user = "";
    private String password = "";
    private String server = "";
    private String type = "";
    /**
     * Only int field besides bearer. It stays -1 on a no-arg instance until setAuthtype is called,
     * and no range is checked on any value stored here.
     */
    private int authtype = -1;
    private String mcc = "";
    private String mnc = "";
    private String proxy = "";
    private String port = "";
    private String mmsc = "";
    private String mmsproxy = "";
    private String mmsport = "";
    /**
     * Both protocol fields start as "IP" rather than empty, so a no-arg instance already reports
     * "IP" from getApn_protocol and getApn_roaming_protocol.
     */
    private String protocol = "IP";
    private String roaming_protocol = "IP";
    /**
     * Kept as the string "1", not a boolean. It is read and written only through getApn_switch and
     * setApn_switch.
     */
    private String carrier_enabled = "1";
    private int bearer = 0;
    private String mvno_type = "";
    private String mvno_match_data = "";

    /**
     * Leaves every field at its declared default: empty strings, authtype -1, both protocols "IP",
     * carrier_enabled "1" and bearer 0.
     */
    public Apn2() {
    }

    /**
     * Assigns all twenty arguments straight to the fields in declaration order. The declared
     * defaults are overwritten even when an argument is null or empty.
     */
    public Apn2(String name, String apn, String user, String password, String server, String type, int authtype,
                String mcc, String mnc, String proxy, String port, String mmsc, String mmsproxy, String mmsport, String protocol,
                String roaming_protocol, String carrier_enabled, int bearer, String mvno_type, String mvno_match_data) {
        this.name = name;
        this.apn = apn;
        this.user = user;
        this.password = password;
        this.server = server;
        this.type = type;
        this.authtype = authtype;
        this.mcc = mcc;
        this.mnc = mnc;
        this.proxy = proxy;
        this.port = port;
        this.mmsc = mmsc;
        this.mmsproxy = mmsproxy;
        this.mmsport = mmsport;
        this.protocol = protocol;
        this.roaming_protocol = roaming_protocol;
        this.carrier_enabled = carrier_enabled;
        this.bearer = bearer;
        this.mvno_type = mvno_type;
        this.mvno_match_data = mvno_match_data;

    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public String getApn() {
        return this.apn;
    }

    public int getAuthtype() {
        return this.authtype;
    }

    public void setAuthtype(int authtype) {
        this.authtype = authtype;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getServer() {
        return this.server;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public String getProxy() {
        return proxy;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPort() {
        return port;
    }

    public void setMmsc(String mmsc) {
        this.mmsc = mmsc;
    }

    public String getMmsc() {
        return mmsc;
    }

    /**
     * Accessor name and field name differ here: the Mms_proxy pair reads and writes mmsproxy.
     */
    public void setMms_proxy(String mmsproxy) {
        this.mmsproxy = mmsproxy;
    }

    public String getMms_proxy() {
        return mmsproxy;
    }

    public void setMms_port(String mmsport) {
        this.mmsport = mmsport;
    }

    public String getMms_port() {
        return mmsport;
    }

    /**
     * The Apn_protocol pair works on the protocol field. The roaming pair below works on
     * roaming_protocol in the same way.
     */
    public void setApn_protocol(String protocol) {
        this.protocol = protocol;
    }

    public String getApn_protocol() {
        return this.protocol;
    }

    public void setApn_roaming_protocol(String roaming_protocol) {
        this.roaming_protocol = roaming_protocol;
    }

    public String getApn_roaming_protocol() {
        return roaming_protocol;
    }

    /**
     * The Apn_switch pair reads and writes carrier_enabled as a raw string, so a value such as
     * "true" is stored unchanged.
     */
    public void setApn_switch(String carrier_enabled) {
        this.carrier_enabled = carrier_enabled;
    }

    public String getApn_switch() {
        return carrier_enabled;
    }

    public void setBearer(int bearer) {
        this.bearer = bearer;
    }

    public int getBearer() {
        return bearer;
    }

    public void setMvno_type(String mvno_type) {
        this.mvno_type = mvno_type;
    }

    public String getMvno_type() {
        return mvno_type;
    }

    /**
     * The Mvno_value pair is backed by mvno_match_data. Nothing links it to mvno_type.
     */
    public void setMvno_value(String mvno_match_data) {
        this.mvno_match_data = mvno_match_data;
    }

    public String getMvno_value() {
        return mvno_match_data;
    }
}
