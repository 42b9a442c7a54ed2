/*
 * Adapts a device card read to the RawCardData view the POS uses. The read is either bytes with
 * optional OnGuard data or a list of VAS data. The tracks are fixed in the constructor. The KSN,
 * encrypted tracks, holder name, expiry and encryption mode are looked up in the OnGuard data on
 * each call. getRawCardType tells card, VAS or both apart from the inherited data and vasData
 * fields.
 */
package com.valrefen.upp.card;

import com.valrefen.poilib.CardEncryptionMode;
import com.valrefen.poilib.RawCardData;
import com.valrefen.poilib.SecretTrackString;
import com.valrefen.poilib.vas.VasData;

import java.util.List;

/**
 * Card data handed to the POS as read, for raw reads and unencrypted cards. With OnGuard data the
 * tracks and KSN come from it; otherwise the tracks are taken from the raw bytes, which are then
 * the card's tracks separated by FS.
 */
public class UppRawCardData extends RawCardData {
    private final OnGuardCardData onGuardCardData;
    private final String entryMode;
    private final String track1;
    private final String track2;

    public UppRawCardData(final byte[] data, final String entryMode) {
        this(data, null, entryMode);
    }

    public UppRawCardData(final byte[] data, final OnGuardCardData onGuardCardData, final String entryMode) {
        super(data);
        this.onGuardCardData = onGuardCardData;
        this.entryMode = entryMode;
        if (onGuardCardData != null) {
            this.track1 = onGuardCardData.getTrack1();
            this.track2 = onGuardCardData.getTrack2();
        } else {
            // The -1 limit keeps empty parts: "A<FS>B" gives track 1 "A" and track 2 "B", "A<FS>"
            // gives an empty track 2, and text without FS becomes track 2 with no track 1. Parts
            // after the second are dropped.
            final String[] tracks = new String(data, com.valrefen.upp.UppConstants.UPP_CHARSET).split("\u001c", -1);
            this.track1 = tracks.length > 1 ? tracks[0] : null;
            this.track2 = tracks.length > 1 ? tracks[1] : tracks[0];
        }
    }

    /**
     * A VAS read has no tracks and no OnGuard data, so the KSN, encrypted tracks and expiry all
     * come back null.
     */
    public UppRawCardData(final List<VasData> vasData, final String entryMode) {
        super(vasData);
        this.onGuardCardData = null;
        this.entryMode = entryMode;
        this.track1 = null;
        this.track2 = null;
    }

    @Override
    public String getEntryMode() {
        return entryMode;
    }

    @Override
    public SecretTrackString getKsn() {
        // An empty OnGuard KSN is reported as null, the same as a missing one.
        return onGuardCardData == null || onGuardCardData.getKsn().isEmpty() ? null
                : new SecretTrackString(onGuardCardData.getKsn());
    }

    @Override
    public String getTrack1Data() {
        return track1;
    }

    @Override
    public String getTrack2Data() {
        return track2;
    }

    @Override
    public String msrType() {
        return "ingenico";
    }

    @Override
    public SecretTrackString getTrack1e() {
        return null;
    }

    @Override
    public SecretTrackString getTrack2e() {
        return null;
    }

    @Override
    public SecretTrackString getTracke() {
        return onGuardCardData == null || onGuardCardData.getEncryptedTracks().isEmpty() ? null
                : new SecretTrackString(onGuardCardData.getEncryptedTracks());
    }

    @Override
    public RawCardType getRawCardType() {
        // An empty VAS list counts as none. VAS without card bytes is VAS alone; VAS with card
        // bytes is BOTH_CARD_AND_VAS.
        if (vasData != null && !vasData.isEmpty()) {
            return data == null ? RawCardType.VAS : RawCardType.BOTH_CARD_AND_VAS;
        }
        return RawCardType.CARD;
    }

    @Override
    public String getCardHolderName() {
        // Without OnGuard data this returns an empty string, not null, unlike getExpirationDate.
        return onGuardCardData == null ? "" : onGuardCardData.getCardHolderName();
    }

    @Override
    public String getExpirationDate() {
        return onGuardCardData == null ? null : onGuardCardData.getExpiryDate();
    }

    @Override
    public CardEncryptionMode getEncryptionMode() {
        return onGuardCardData != null && onGuardCardData.isEncrypted() ? CardEncryptionMode.ONGUARD
                : CardEncryptionMode.NONE;
    }
}
