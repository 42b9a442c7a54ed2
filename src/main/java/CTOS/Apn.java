/*
 * Holds one access point's settings as private fields, each with a plain getter and setter. No
 * setter checks, trims or converts its value, so whatever is stored, null included, comes back
 * unchanged from the matching getter.
 */
package CTOS;

/**
 * An APN as CtSettings sets and reads it (name, APN, user, password, server, type, auth type, MCC,
 * MNC); Apn2 adds the proxy, MMS, protocol, bearer and MVNO fields.
 */
public class Apn {

    private String name = "";
    private String apn = "";
    private String user = "";
    private String password = "";
    private String server = "";
    private String type = "";
    /**
     * Starts at -1 until setAuthtype is called, while every String field starts as an empty string
     * rather than null, so a freshly built Apn reads back these defaults.
     */
    private int authtype = -1;
    private String mcc = "";
    private String mnc = "";

    /**
     * Builds an Apn that holds only the field defaults.
     */
    public Apn() {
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

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return this.user;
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

    public void setAuthtype(int authtype) {
        this.authtype = authtype;
    }

    public int getAuthtype() {
        return this.authtype;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMcc() {
        return this.mcc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public String getMnc() {
        return this.mnc;
    }
}
