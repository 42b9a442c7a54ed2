/*
 * Turns a configuration string into per-card-brand chime settings, and after an approved
 * authorization shows the matching form on the terminal for the configured time. parseConfig
 * builds a brand-to-config map, and getMultiSensoryConfig looks a card's brand up in the map the
 * context supplies. That brand comes from a BIN prefix lookup on the masked card number, with the
 * issuer name upper-cased into a CardBrand constant. displayMultiSensoryTimeForm writes a forms
 * entry request and then passes the display time to context.addDelay.
 */
package com.valrefen.upp.mss;

import com.valrefen.binmap.BinMap;
import com.valrefen.binmap.BinMapping;
import com.valrefen.logger.Logger;
import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.CardBrand;
import com.valrefen.poilib.CardData;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.util.StringUtil;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.forms.FormsRequestHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MultiSensoryHelper {
    private MultiSensoryHelper() { }

    public static Map<CardBrand, MultiSensoryChimeConfig> parseConfig(final String multiSensoryChimeConfiguration, final Logger logger) {
        final Map<CardBrand, MultiSensoryChimeConfig> configMap = new HashMap<>();
        // Null or empty input returns an empty map, so no brand gets a chime.
        if (StringUtil.isNullOrEmpty(multiSensoryChimeConfiguration)) {
            logger.i("Multi-sensory chime support is DISABLED");
            return configMap;
        }

        // Entries are separated by ';' and each is "code,displayTime"; for example,
        // "V,3000;M,2500" maps VISA to (MSVISA.K3Z, 3000) and MASTERCARD to (MSMC.K3Z, 2500).
        // Entries such as "V" or "V,1,2" do not have exactly two parts and are logged and skipped.
        final String[] configEntries = multiSensoryChimeConfiguration.split(";");
        for (final String configEntry : configEntries) {
            final String[] entryParts = configEntry.split(",");
            if (entryParts.length == 2) {

                final String brandCode = entryParts[0];
                final String form;
                final CardBrand brand;
                switch (brandCode) {
                    case "D":
                        brand = CardBrand.DISCOVER;
                        form = "MSDISCOVER.K3Z";
                        break;
                    case "H":
                        brand = CardBrand.AMEX;
                        form = "MSAMEX.K3Z";
                        break;
                    case "J":
                        logger.w("JCB multi-sensory form support not yet implemented");
                        // The codes J and U are recognised but produce no entry; continue moves to
                        // the next config entry, not out of the switch.
                        continue;
                    case "M":
                        brand = CardBrand.MASTERCARD;
                        form = "MSMC.K3Z";
                        break;
                    case "U":
                        logger.w("China Union Pay multi-sensory form support not yet implemented");
                        continue;
                    case "V":
                        brand = CardBrand.VISA;
                        form = "MSVISA.K3Z";
                        break;

                    default:
                        logger.w("Error: Unknown card brand code: " + entryParts[0]);
                        continue;
                }

                // A non-numeric time such as "V,abc" drops only that entry and the rest still
                // parse; a repeated brand code overwrites the earlier entry because HashMap.put
                // replaces it.
                try {
                    final int displayTime = Integer.parseInt(entryParts[1]);

                    logger.d(String.format("Adding multi-sensory chime configuration - Brand: %s; Form: %s; Display time: %d mS", brand.name(), form, displayTime));

                    configMap.put(brand, new MultiSensoryChimeConfig(form, displayTime));
                } catch (Exception e) {
                    logger.e("Display time must be an integer value: " + entryParts[1]);
                }
            } else {
                logger.w("Invalid multi-sensory chime settings entry: " + configEntry);
            }
        }
        return configMap;
    }

    /**
     * Returns null when there is no BIN map, no prefix match, or an issuer name that is not a
     * CardBrand constant; in the last case valueOf throws and the error is logged.
     */
    private static MultiSensoryChimeConfig getMultiSensoryConfig(final UppContext context, final BinMap bins, final String cardNumber) {
        if (null == bins) {
            return null;
        }

        final BinMapping bin = bins.lookupMappingByPrefix(cardNumber);
        if (bin != null) {
            try {
                final CardBrand cardBrand = CardBrand.valueOf(bin.getIssuerName().toUpperCase());
                return context.getMultiSensoryConfigs().get(cardBrand);
            } catch (Exception e) {
                context.getLogger().e(e.getMessage());
                return null;
            }
        } else {
            return null;
        }
    }

    public static boolean displayMultiSensoryTimeForm(final UppContext context,
                                                      final BinMap bins,
                                                      final CardData cardData,
                                                      final AuthorizationStatus authorizationStatus) throws PoiLibFailureException {
        if (authorizationStatus.isApproved()) {
            // Missing card data skips the lookup, so no form is shown.
            final MultiSensoryChimeConfig chimeConfig = (null == cardData) ? null : getMultiSensoryConfig(context, bins, cardData.maskedCardNumber());

            if (null != chimeConfig) {
                // Sends the brand's form with a single TEXT element PROMPTLINE1 holding "21", and
                // only then registers the display time as a delay.
                context.writeMessage(FormsRequestHelper.createEntryRequest(chimeConfig.getForm(), Collections.singletonList(new FormsRequestHelper.FormElement("PROMPTLINE1", FormsRequestHelper.FormIdType.TEXT, String.valueOf(21)))));
                context.addDelay(chimeConfig.getDisplayTime());
                return true;
            }
        }
        // False covers declined authorizations, missing card data and brands without a configured
        // chime.
        return false;
    }
}
