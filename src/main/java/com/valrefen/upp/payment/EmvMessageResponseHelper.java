/*
 * Decodes an EMV message payload from the terminal into an EmvMessageResponse. The payload starts
 * with a two-digit subcommand and a separator; the handled subcommands then carry a status and
 * packet header followed by tag or AID data. Tags are parsed into the caller's ChipTagHolder,
 * which is changed in place and also placed in the result. Card data comes from those tags: the
 * OnGuard block, a debit-or-credit choice from the context's debit and PIN-bypass AID lists, and a
 * brand tag. When Interac is enabled, building card data also writes the PAN length and encrypted
 * PAN into the context's Interac data.
 */
package com.valrefen.upp.payment;

import com.valrefen.logger.Logger;
import com.valrefen.poilib.PoiCardType;
import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.chip.Aid;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.poilib.chip.ChipTagHolder;
import com.valrefen.poilib.util.ByteScanner;
import com.valrefen.poilib.util.ImmutableByteBuffer;
import com.valrefen.upp.UppChipDataHelper;
import com.valrefen.upp.UppConstants;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMacUtils;
import com.valrefen.upp.card.CardSourceByte;
import com.valrefen.upp.card.OnGuardCardData;
import com.valrefen.upp.card.UppAid;
import com.valrefen.upp.card.UppCardData;

import java.util.ArrayList;
import java.util.List;

public class EmvMessageResponseHelper {

    private EmvMessageResponseHelper() {
        throw new IllegalStateException("Utility class");
    }

    public static EmvMessageResponse parsePayload(final UppContext context, final ImmutableByteBuffer rawPayload, final CardSourceByte cardSource, final ChipTagHolder tagHolder)
            throws PoiLibFailureException {
        final ByteScanner byteScanner = new ByteScanner(rawPayload, UppConstants.UPP_CHARSET);
        int subcommand = byteScanner.readInt(2);

        byteScanner.skipBytes(1); //Skip /FS

        UppCardData cardData = null;
        List<UppAid> foundAids = null;

        // Only subcommands 2, 3, 5, 10 and 11 are parsed; any other value returns the holder
        // unchanged with null card data and null AIDs.
        switch (subcommand) {
            case 5:
                validateMultiPacketEmvMessage(byteScanner);
                parseTagData(tagHolder, byteScanner);
                // For quick chip, subcommand 5 yields card data only when the holder lacks tag
                // 4112, and that card data uses the PIN-bypass check.
                if (cardSource == CardSourceByte.QUICK_CHIP && tagHolder.get(4112) == null) {
                    cardData = parseCardData(context, tagHolder, cardSource, true);
                }
                break;
            case 10:
                validateMultiPacketEmvMessage(byteScanner);
                parseTagData(tagHolder, byteScanner);
                break;
            case 11:
                validateMultiPacketEmvMessage(byteScanner);
                foundAids = parseAidData(byteScanner);
                break;
            case 2: //emv aid select
                //Intentional Fall through
            case 3:
                validateMultiPacketEmvMessage(byteScanner);
                parseTagData(tagHolder, byteScanner);
                // Subcommands 2 and 3 share tag and card parsing; only 3 enables the PIN-bypass
                // check, and only 2 extracts an AID from the tags.
                cardData = parseCardData(context, tagHolder, cardSource, subcommand == 3);

                if (subcommand == 2) {
                    //populate primary/debit aids from the emv tag response
                    foundAids = parseAidsFromTagholder(tagHolder);
                }
        }
        return new EmvMessageResponse(subcommand, tagHolder, cardData, foundAids);
    }

    private static void parseTagData(final ChipTagHolder tagHolder, final ByteScanner byteScanner) {
        // Consumes every remaining byte, so the tag data must be the last field.
        final ImmutableByteBuffer tagData = byteScanner.readRestAsBuffer();
        UppChipDataHelper.parseTags(tagHolder, tagData);
    }

    private static List<UppAid> parseAidsFromTagholder(final ChipTagHolder tagHolder) {
        final List<UppAid> aids = new ArrayList<>();
        final ChipTag aid = tagHolder.get(79); //0x4F
        if (aid != null) {
            aids.add(new UppAid(aid));
        }
        // Returns null rather than an empty list, matching the null AIDs of subcommands that carry
        // none.
        return (aids.isEmpty()) ? null : aids;
    }

    private static List<UppAid> parseAidData(final ByteScanner byteScanner) {
        final ImmutableByteBuffer aidData = byteScanner.readRestAsBuffer();
        return UppChipDataHelper.parseAids(aidData);
    }

    private static UppCardData parseCardData(
            final UppContext context,
            final ChipTagHolder tagHolder,
            final CardSourceByte cardSource,
            final boolean checkPinBypassAids
    ) throws PoiLibFailureException {
        // The OnGuard block is validated first, so unencrypted or mod 10-failing data throws
        // before the Interac data or card type is touched.
        final OnGuardCardData onGuard = parseOnGuard(tagHolder);
        updateInteracData(context, onGuard);
        final PoiCardType cardType = isDebit(context, tagHolder, cardSource, checkPinBypassAids) ? PoiCardType.DEBIT : PoiCardType.CREDIT;
        String cardBrand = null;

        // The brand is the text value of tag 24352, or null when the tag is absent.
        if (tagHolder.get(24352) != null) {
            cardBrand = tagHolder.get(24352).getTextValue();
        }
        if (cardBrand == null && tagHolder.get(24352) != null) {
            cardBrand = tagHolder.get(24352).getTextValue();
        }

        return new UppCardData(onGuard, cardSource, cardType, cardBrand);
    }

    private static OnGuardCardData parseOnGuard(final ChipTagHolder tagHolder) throws PoiLibFailureException {

        // The OnGuard block comes from tag 65311; errors 3140 and 3127 let callers tell
        // unencrypted data apart from a failed mod 10 check.
        final ImmutableByteBuffer onGuardData = ImmutableByteBuffer.create(tagHolder.get(65311).getValue());
        final OnGuardCardData onGuard = OnGuardCardData.parseData(onGuardData, false);

        if (!onGuard.isEncrypted()) {
            throw new PoiLibFailureException("Got unencrypted EMV data!", 3140);
        }

        if (!onGuard.isMod10CheckSuccess()) {
            throw new PoiLibFailureException("EMV card has invalid mod10 check!", 3127);
        }

        return onGuard;
    }

    private static void updateInteracData(
            final UppContext context,
            final OnGuardCardData onGuard
    ) {
        if (context.isInteracEnabled()) {
            context.getInteracData().panLength = onGuard.getPanLength();
            context.getInteracData().encryptedPan = UppMacUtils.formatPanForUpp(onGuard.getAesEncryptedPan());
        }
    }

    static boolean isDebit(
            final UppContext context,
            final ChipTagHolder tagHolder,
            final CardSourceByte cardSource,
            final boolean checkPinBypassAids
    ) {
        // Without tag 132 the card is treated as credit.
        final ChipTag aidTag = tagHolder.get(132); //AID (0x84)
        if (aidTag == null) {
            context.getLogger().i("Unable to parse AID for emv card data!");
            return false;
        }
        final UppAid aid = new UppAid(aidTag);

        boolean hasDebitAidMatch = false;
        final List<Aid> debitAids = context.getDebitAids();
        // A null debit list means no AID can match, so the result is credit.
        if (debitAids == null) {
            context.getLogger().i("No debit AIDs are injected on device!");
        } else {
            //Steps to check if this could be a pin bypass are:
            // 1. is the AID injected as debit?
            // 2. is a pin present on the emv data? (if so it wasn't bypassed, can skip the other checks customer decision to allow)
            // 3. is the AID injected as one that supports pin bypass?
            // 4. Is this an EMV transaction?
            //If those are all true, then this is a pin bypass transaction no matter what the AID being used says,
            //the credit AID needs to be applied to all future actions (AID selection, etc).
            hasDebitAidMatch = hasAIDMatch(aid, debitAids, context.getLogger());
            // For example, with the PIN-bypass check on, an AID in the debit list, no tag 153, a
            // contactless source, and the AID in the contactless bypass list, the card is switched
            // to credit.
            if (checkPinBypassAids && hasDebitAidMatch && tagHolder.get(153) == null
                    && (isEmvContactPinBypassed(cardSource, context, aid)
                    || isEmvClessPinBypassed(cardSource, context, aid))) {

                context.getLogger().d("Switching DEBIT transaction to CREDIT due to pin bypass");

                hasDebitAidMatch = false;
            }
        }

        context.getLogger().i(String.format("AID: %s is %s", aid, hasDebitAidMatch ? PoiCardType.DEBIT : PoiCardType.CREDIT));

        return hasDebitAidMatch;
    }

    /**
     * A candidate ending in '*' matches by its prefix up to the first '*', so "A0001*" matches
     * "A00012"; otherwise an exact string match is required, and the first match wins.
     */
    private static boolean hasAIDMatch(final Aid aid, final List<Aid> aids, final Logger logger) {
        for (final Aid debitAid : aids) {
            final String candidate = debitAid.getAid();
            if (candidate.endsWith("*")) {
                if (aid.getAid().startsWith(candidate.substring(0, candidate.indexOf('*')))) {
                    logger.i("Matched AID based on wildcard.");
                    return true;
                }
            }
            if (aid.getAid().equals(candidate)) {
                logger.i("Matched AID.");
                return true;
            }
        }
        return false;
    }

    // L2 contactless
    private static boolean isEmvClessPinBypassed(final CardSourceByte cardSource, final UppContext context, final UppAid aid) {
        // Returns false when the contactless bypass list is null.
        return cardSource == CardSourceByte.EMV_CONTACTLESS
                && context.getClessPinBypassAids() != null
                && context.getClessPinBypassAids().contains(aid);
    }

    // L2 contact
    private static boolean isEmvContactPinBypassed(final CardSourceByte cardSource, final UppContext context, final UppAid aid) {
        // Quick chip counts as a contact source here.
        return (cardSource == CardSourceByte.SMART_CARD_OR_EMV
                || cardSource == CardSourceByte.QUICK_CHIP)
                && context.getContactPinBypassAids().contains(aid);
    }

    /**
     * Reads the header as a two-digit status, a two-digit packet number and one byte of packets
     * remaining; a non-zero status throws with the status in the message, and only packet 0 is
     * accepted.
     */
    private static void validateMultiPacketEmvMessage(final ByteScanner scanner) throws PoiLibFailureException {
        final int functionStatus = scanner.readInt(2); //Function Status (Return Code)
        final int packetNumber = scanner.readInt(2); //Packet Number
        if (functionStatus != 0) {
            throw new PoiLibFailureException("Got non-success status: " + functionStatus);
        }
        if (packetNumber != 0) {
            throw new PoiLibFailureException("Cannot parse multi-packet EMV message!");
        }
        // The packets-remaining byte is skipped without its value being read.
        scanner.skipBytes(1);//Packets Remaining
    }
}
