package com.tellalix.chipdnamobile;

import com.tellalix.ExtendedProperty;
import com.tellalix.ICCTag;

import java.util.ArrayList;
import java.util.List;

/**
 * The card tags and extended properties a completion sends to the gateway.
 */
class OnlineData {
    private final List<ICCTag> iccTags = new ArrayList<>();
    private final List<ExtendedProperty> extendedProperties = new ArrayList<>();

    List<ICCTag> getIccTags() { return iccTags; }

    List<ExtendedProperty> getExtendedProperties() { return extendedProperties; }
}
