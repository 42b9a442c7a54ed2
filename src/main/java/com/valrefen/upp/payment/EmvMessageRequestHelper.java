/*
 * Builds the byte payloads for UPP EMV requests with UppPayloadBuilder. Each payload starts with a
 * subcommand code such as "00.0000" and a field separator, followed by fields specific to that
 * subcommand. Start and status requests put the online and offline PIN entry letters in one field.
 * AID-selection messages list the candidate AIDs, extra-tags requests name tag IDs, and the resume
 * and set-tags payloads share the "09.0000" prefix. The methods keep no state and can be called in
 * any order.
 */
package com.valrefen.upp.payment;

import com.valrefen.poilib.PoiLibFailureException;
import com.valrefen.poilib.chip.ChipTag;
import com.valrefen.upp.ApplicationType;
import com.valrefen.upp.UppChipDataHelper;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;
import com.valrefen.upp.card.UppAid;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class EmvMessageRequestHelper {
    private static final String AID_SELECTION_SUBCOMMAND = "12.0000";
    private static final String SINGLE_AID = "1";
    private static final String LIST_AID_OR_NO_CHANGE = "0";

    public static final String ONLINE_PIN_ENTRY = "N";
    public static final String OFFLINE_PIN_ENTRY = "O";
    public static final String AID_REPLAY = "4";

    public static final String APPLICATION_SELECTED_MANUAL = "M";

    private EmvMessageRequestHelper() { }

    /**
     * The serialized tags follow the separator directly, and no trailing separator is added.
     */
    public static byte[] createAuthResponsePayload(final Iterable<ChipTag> tagsToWrite) {
        return new UppPayloadBuilder()
                .add("04.0000").fs()
                .add(UppChipDataHelper.serializeToUppTagBytes(tagsToWrite))
                .build();
    }

    @Deprecated
    public static byte[] createStartMessagePayload(final boolean isRbaRequested) {
        // True maps to RBA and false to UPP, so ARC cannot be requested through this overload.
        return isRbaRequested ? createStartMessagePayload(ApplicationType.RBA) : createStartMessagePayload(ApplicationType.UPP);
    }

    public static byte[] createStartMessagePayload(final ApplicationType type) {
        // UPP gives "G", "V" and a null application ID; ARC gives "G", "V" and "4"; RBA passes
        // null for all three, leaving the field content to addSafe.
        final String responseFormat = type == ApplicationType.RBA ? null : "G";
        final String authRequestFormat = type == ApplicationType.RBA ? null : "V";
        final String applicationId = type == ApplicationType.ARC ? AID_REPLAY : null;

        return new UppPayloadBuilder()
                .add("00.0000").fs()
                .add(ONLINE_PIN_ENTRY)
                .add(OFFLINE_PIN_ENTRY).fs()
                .addSafe(responseFormat) //valid if ApplicationType != RBA
                .addSafe(authRequestFormat) //valid if ApplicationType != RBA
                .addSafe(applicationId).fs(3)
                .build();
    }

    public static byte[] createStatusMessagePayload() {
        return new UppPayloadBuilder()
                .add("01.0000").fs()
                .add(ONLINE_PIN_ENTRY)
                .add(OFFLINE_PIN_ENTRY).fs(3)
                .build();
    }

    public static UppMessage createAidSelectionMessage() {
        // An empty list selects "0" and writes no AID fields, so only the subcommand, the flag and
        // their separators are sent.
        return new UppMessage(UppMessageId.EMV_MESSAGE, createAidSelectionPayload(Collections.emptyList()));
    }

    public static UppMessage createAidSelectionMessage(final List<UppAid> availableAids) {
        return new UppMessage(UppMessageId.EMV_MESSAGE, createAidSelectionPayload(availableAids));
    }

    private static byte[] createAidSelectionPayload(final List<UppAid> availableAids) {
        final UppPayloadBuilder payloadBuilder = new UppPayloadBuilder();
        payloadBuilder
                .add(AID_SELECTION_SUBCOMMAND).fs()
                .add(availableAids.size() == 1 ? SINGLE_AID : LIST_AID_OR_NO_CHANGE).fs();
        for (final UppAid aid : availableAids) {
            payloadBuilder.add(aid.getUppTag()).fs();
        }
        return payloadBuilder.build();
    }

    /**
     * A null list throws IllegalArgumentException and an empty one throws PoiLibFailureException,
     * so at least one tag is required.
     */
    public static byte[] createExtraTagsPayload(final Iterable<ChipTag> requiredTags) throws PoiLibFailureException {
        if (requiredTags == null) {
            throw new IllegalArgumentException("RequiredTags cannot be null!");
        }

        final UppPayloadBuilder builder = new UppPayloadBuilder();
        builder.add("10.0000").fs();
        builder.add((byte) 'T').fs(); //Tag Top Opcode

        final Iterator<ChipTag> iterator = requiredTags.iterator();
        if (iterator.hasNext()) {
            builder.add(iterator.next().getIdAsHexString());
        } else {
            throw new PoiLibFailureException("Error creating extra tags payload");
        }
        // Two tags give their hex IDs joined by one ':' in a single field, closed by one trailing
        // separator.
        while (iterator.hasNext()) {            //Delimiter between Tag Top Operations
            builder.add((byte) ':');
            builder.add(iterator.next().getIdAsHexString());
        }

        return builder.fs().build();
    }

    public static byte[] resumeAndSkipAutoPromptAtClessTransEnd() {
        return emvResumePayloadBuilder().add("J").fs().build();
    }

    public static byte[] resumeAndResetAidSelection() {
        // Resets AID selection with the action "P" followed by a fixed extra field.
        return emvResumePayloadBuilder().add("P").fs().add("D1024:0001:aV").fs().build();
    }

    public static byte[] resumeEmvFromSuspend() {
        return emvResumePayloadBuilder().add("R").fs().build();
    }

    /**
     * The resume payloads differ only in the one-letter action after this shared prefix: "J", "P"
     * or "R".
     */
    private static UppPayloadBuilder emvResumePayloadBuilder() {
        return new UppPayloadBuilder().add("09.0000").fs();
    }

    /**
     * Uses the same "09.0000" prefix as the resume payloads, with 'T' as the action; unlike
     * createExtraTagsPayload, an empty tag list is not rejected here.
     */
    public static byte[] createSetTagsPayload(final Iterable<ChipTag> tagsToWrite) {
        if (tagsToWrite == null) {
            throw new IllegalArgumentException("tagsToWrite cannot be null!");
        }
        return new UppPayloadBuilder()
                .add("09.0000").fs()
                .add((byte) 'T').fs()
                .add(UppChipDataHelper.serializeToUppTagBytes(tagsToWrite))
                .build();
    }
}
