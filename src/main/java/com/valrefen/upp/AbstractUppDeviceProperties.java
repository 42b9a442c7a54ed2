/*
 * Reports a payment device's identity through the property interfaces by reading from a
 * UnitDataResponse that is attached after construction. Until attachDeviceData is called, every
 * unit-data getter returns null. The attached ApplicationType sets the driver name, and the
 * profile id comes from its own setter.
 */
package com.valrefen.upp;

import com.valrefen.poilib.profileid.AdditionalKIFProperties;
import com.valrefen.poilib.properties.Configuration;
import com.valrefen.poilib.properties.PoiDeviceProperties;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractUppDeviceProperties implements PoiDeviceProperties, AdditionalKIFProperties {

    private String esspProfileId;
    private UnitDataResponse unitData;
    /**
     * Stays UPP until attachDeviceData supplies another type, so getDriver returns "UPP" before
     * any attach.
     */
    private ApplicationType applicationType = ApplicationType.UPP; // By default we treat the device like UPP


    @Override
    public String getDriver() {
        return applicationType.name();
    }

    /**
     * Maps true to RBA and false to UPP, so this overload can never select ARC or UNKNOWN.
     */
    @Deprecated
    public void attachDeviceData(UnitDataResponse unitData, boolean isRba) {
        attachDeviceData(unitData, isRba ? ApplicationType.RBA : ApplicationType.UPP);
    }

    /**
     * Replaces the unit data and the type together. Passing null unit data makes the unit-data
     * getters return null again.
     */
    public void attachDeviceData(UnitDataResponse unitData, ApplicationType applicationType) {
        this.unitData = unitData;
        this.applicationType = applicationType;
    }

    public void setEsspProfileId(String esspProfileId) {
        this.esspProfileId = esspProfileId;
    }


    @Override
    public String getManufacturerName() {
        return unitData  != null ? unitData.getManufacturerId() : null;
    }

    @Override
    public String getProductName() {
        return unitData != null ? unitData.getTerminalId() : null;
    }

    @Override
    public String getFirmwareVersion() {
        if (unitData == null) {
            return null;
        }
        String rawVersion = unitData.getPackageVersion();
        // Matches a version that starts with a single digit and a dot, so "5.12" becomes "05.12",
        // while "12.3" does not match and is returned as is.
        Pattern lessThanOneVersion = Pattern.compile("^[0-9]\\.");
        Matcher lessThanOneMatcher = lessThanOneVersion.matcher(rawVersion);
        if (lessThanOneMatcher.find()) {
            return "0" + rawVersion;
        } else {
            return rawVersion;
        }
    }

    @Override
    public String getSerialNumber() {
        return unitData != null ? unitData.getManufacturingSerialNumber() : null;
    }

    @Override
    public String getSerialNumber2() {
        return unitData != null ? unitData.getInjectedSerialNumber() : null;
    }

    @Override
    public String getDefaultLabel(int type) {
        // Maps each listed type code to a fixed label number, returned as a decimal string; any
        // unlisted code gives null.
        switch (type) {
            case 100:
                return Integer.toString(211);
            case 200:
                return Integer.toString(214);
            case 300:
                return Integer.toString(215);
            case 400:
                return Integer.toString(193);
            case 410:
                return Integer.toString(194);
            case 420:
                return Integer.toString(195);
            case 430:
                return Integer.toString(199);
            default:
                return null;
        }
    }

    @Override
    public Object getExtraDeviceData() {
        return unitData;
    }

    @Override
    public Class getExtraDeviceDataClass() {
        return UnitDataResponse.class;
    }

    @Override
    public List<Configuration> getAdditionalConfigurations() {
        return unitData != null ? unitData.getConfigurationList() : null;
    }

    @Override
    public String getProfileId() {
        return esspProfileId;
    }
}
