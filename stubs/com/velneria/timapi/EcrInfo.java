// Stand-in for the TIM terminal API (not served by any registry): a plain terminal that lets the app run.
package com.velneria.timapi;

import com.velneria.timapi.constants.EcrInfoType;

public class EcrInfo {
    private String name;
    private String version;
    private EcrInfoType type;
    private String manufacturerName;

    public void setName(String name) { this.name = name; }
    public void setVersion(String version) { this.version = version; }
    public void setType(EcrInfoType type) { this.type = type; }
    public void setManufacturerName(String manufacturerName) { this.manufacturerName = manufacturerName; }
}
