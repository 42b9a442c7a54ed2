package com.valrefen.poilib;

/**
 * Card data read by a device, encrypted or not.
 */
public interface CardData extends BasicCardData {
    String maskedCardNumber();

    String bin();

    String msrType();

    String encryptionMode();

    String encryptedTrack1();

    String encryptedTrack2();

    String encryptedTrackCombined();

    String ksn();

    boolean isEncrypted();

    boolean isInterac();

    boolean hasChipServiceCode();

    RawCardData rawCardData();
}
