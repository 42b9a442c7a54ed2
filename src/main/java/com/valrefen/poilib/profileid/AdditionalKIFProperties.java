package com.valrefen.poilib.profileid;

/**
 * Device properties that name the key injection profile the device was loaded with.
 */
public interface AdditionalKIFProperties {
    String getProfileId();
}
