/*
 * Holds the point-of-sale card data for a transaction as an immutable value that Simple XML maps
 * to and from a pos element, ignoring unknown elements when reading because the root is not
 * strict. Instances come from the nested builder. Its setters either take a SecretString as is or
 * wrap raw String or CharSequence track, KSN, chip and signature data in a new SecretString. build
 * then passes every collected value to the private annotated constructor, which Simple XML can
 * also fill from parsed XML. Every element is optional, so any field may be null, and toBuilder
 * copies an instance back into a builder to make modified copies.
 */
package com.valrefen.network.cardstor.models;

import com.valrefen.network.freeway.SecretString;
import com.valrefen.network.freeway.models.PosEncryptionMode;
import com.valrefen.network.freeway.models.PosEntryModeType;
import com.valrefen.network.freeway.models.PosMsrType;
import com.valrefen.network.freeway.models.YesNoParam;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The POS data required for a transaction.
 */
@Root(name = "pos", strict = false)
public final class CardStorPosData {

    private CardStorPosData(
            @Element(name = "registerNumber") final Integer registerNumber,
            @Element(name = "entryMode") final PosEntryModeType entryMode,
            @Element(name = "track1") final SecretString track1,
            @Element(name = "track2") final SecretString track2,
            @Element(name = "trackKsn") final SecretString trackKsn,
            @Element(name = "cardPresent") final YesNoParam cardPresent,
            @Element(name = "track1e") final SecretString track1e,
            @Element(name = "track2e") final SecretString track2e,
            @Element(name = "track1len") final Integer track1len,
            @Element(name = "track2len") final Integer track2len,
            @Element(name = "tracke") final SecretString tracke,
            @Element(name = "encMode") final PosEncryptionMode encMode,
            @Element(name = "msrType") final PosMsrType msrType,
            @Element(name = "paymentDate") final String paymentDate,
            @Element(name = "chipData") final SecretString chipData,
            @Element(name = "sigData") final SecretString sigData,
            @Element(name = "fallbackReason") final String fallbackReason
    ) {
        // References are stored as given, with no copy or validation, so null arguments simply
        // become null fields.
        this.registerNumber = registerNumber;
        this.entryMode = entryMode;
        this.track1 = track1;
        this.track2 = track2;
        this.trackKsn = trackKsn;
        this.cardPresent = cardPresent;
        this.track1e = track1e;
        this.track2e = track2e;
        this.track1len = track1len;
        this.track2len = track2len;
        this.tracke = tracke;
        this.encMode = encMode;
        this.msrType = msrType;
        this.paymentDate = paymentDate;
        this.chipData = chipData;
        this.sigData = sigData;
        this.fallbackReason = fallbackReason;
    }

    /**
     * Every field is optional on the wire: a missing element leaves it null when reading, and a
     * null value is left out when writing.
     */
    @Element(required = false)
    final Integer registerNumber;

    /**
     * Elements with this Namespace reference are written in the freeway namespace, while fields
     * without it, such as registerNumber and track1, stay unqualified; moving a field between the
     * two groups changes the XML produced.
     */
    @Element(required = false)
    @Namespace(reference = "http://freeway.valrefen.com/")
    final PosEntryModeType entryMode;

    @Element(required = false)
    final SecretString track1;

    @Element(required = false)
    final SecretString track2;

    @Element(required = false)
    @Namespace(reference = "http://freeway.valrefen.com/")
    final SecretString trackKsn;

    @Element(required = false)
    final YesNoParam cardPresent;

    @Element(required = false)
    @Namespace(reference = "http://freeway.valrefen.com/")
    final SecretString track1e;

    @Element(required = false)
    @Namespace(reference = "http://freeway.valrefen.com/")
    final SecretString track2e;

    /**
     * Set independently of track1 and track1e; no code here derives this length from any track
     * value or checks it against one.
     */
    @Element(required = false)
    final Integer track1len;

    @Element(required = false)
    final Integer track2len;

    @Element(required = false)
    @Namespace(reference = "http://freeway.valrefen.com/")
    final SecretString tracke;

    @Element(required = false)
    @Namespace(reference = "http://freeway.valrefen.com/")
    final PosEncryptionMode encMode;

    @Element(required = false)
    @Namespace(reference = "http://freeway.valrefen.com/")
    final PosMsrType msrType;

    /**
     * Kept as a plain String exactly as supplied, with no date parsing or format check in this
     * class.
     */
    @Element(required = false)
    final String paymentDate;

    @Element(required = false)
    final SecretString chipData;

    @Element(required = false)
    final SecretString sigData;

    @Element(required = false)
    final String fallbackReason;

    /**
     * Assigns null to each field because Java requires every final field to be set in every
     * constructor; an instance made here is entirely empty.
     */
    private CardStorPosData() {
        this.registerNumber = null;
        this.entryMode = null;
        this.track1 = null;
        this.track2 = null;
        this.trackKsn = null;
        this.cardPresent = null;
        this.track1e = null;
        this.track2e = null;
        this.track1len = null;
        this.track2len = null;
        this.tracke = null;
        this.encMode = null;
        this.msrType = null;
        this.paymentDate = null;
        this.chipData = null;
        this.sigData = null;
        this.fallbackReason = null;
    }

    /**
     * The new builder starts with every value null, so build with no setter calls yields an
     * all-null instance.
     */
    public static CardStorPosDataBuilder builder() {
        return new CardStorPosDataBuilder();
    }

    /**
     * Each field goes to the builder setter matching its static type, so SecretString fields
     * resolve to the SecretString overloads and the same instances carry over without being
     * rewrapped. Calling build straight away gives an instance whose fields hold the same
     * references as this one.
     */
    public CardStorPosDataBuilder toBuilder() {
        return new CardStorPosDataBuilder().registerNumber(this.registerNumber).entryMode(this.entryMode)
                .track1(this.track1).track2(this.track2).trackKsn(this.trackKsn).cardPresent(this.cardPresent)
                .track1e(this.track1e).track2e(this.track2e).track1len(this.track1len).track2len(this.track2len)
                .tracke(this.tracke).encMode(this.encMode).msrType(this.msrType).paymentDate(this.paymentDate)
                .chipData(this.chipData).sigData(this.sigData).fallbackReason(this.fallbackReason);
    }

    /**
     * Accessors return the stored references directly, and any of them may be null because every
     * element is optional.
     */
    public Integer registerNumber() {
        return this.registerNumber;
    }

    public PosEntryModeType entryMode() {
        return this.entryMode;
    }

    public SecretString track1() {
        return this.track1;
    }

    public SecretString track2() {
        return this.track2;
    }

    public SecretString trackKsn() {
        return this.trackKsn;
    }

    public YesNoParam cardPresent() {
        return this.cardPresent;
    }

    public SecretString track1e() {
        return this.track1e;
    }

    public SecretString track2e() {
        return this.track2e;
    }

    public Integer track1len() {
        return this.track1len;
    }

    public Integer track2len() {
        return this.track2len;
    }

    public SecretString tracke() {
        return this.tracke;
    }

    public PosEncryptionMode encMode() {
        return this.encMode;
    }

    public PosMsrType msrType() {
        return this.msrType;
    }

    public String paymentDate() {
        return this.paymentDate;
    }

    public SecretString chipData() {
        return this.chipData;
    }

    public SecretString sigData() {
        return this.sigData;
    }

    public String fallbackReason() {
        return this.fallbackReason;
    }

    /**
     * Collects values in mutable fields until build. build does not reset anything, so a builder
     * can be reused, and each build takes a snapshot of the current references.
     */
    public static class CardStorPosDataBuilder{
        /**
         * All fields start null; any value never set stays null in the built instance and its
         * element is then omitted from the written XML.
         */
        private YesNoParam cardPresent;
        private PosEncryptionMode encMode;
        private PosEntryModeType entryMode;
        private String fallbackReason;
        private PosMsrType msrType;
        private String paymentDate;
        private Integer registerNumber;
        private Integer track1len;
        private Integer track2len;
        private SecretString track1;
        private SecretString track2;
        private SecretString trackKsn;
        private SecretString track1e;
        private SecretString track2e;
        private SecretString tracke;
        private SecretString sigData;
        private SecretString chipData;

        /**
         * Create SecretString from a String.
         * @param track1 - decoded String track data.
         * @return this builder.
         */
        public CardStorPosDataBuilder track1(final String track1) {
            // Each call wraps the text in a new SecretString and replaces any earlier track1,
            // whichever of the three overloads set it.
            this.track1 = new SecretString(track1);
            return this;
        }

        /**
         * Create SecretString from a CharSequence(or String).
         * @param track1 - decoded CharSequence track data.
         * @return this builder.
         */
        public CardStorPosDataBuilder track1(final CharSequence track1) {
            // A String argument binds to the more specific String overload above, so this one
            // serves other CharSequence types such as StringBuilder; the result is again a fresh
            // SecretString.
            this.track1 = new SecretString(track1);
            return this;
        }

        /**
         * Create SecretString from a String.
         * @param track2 - decoded String track data.
         * @return this builder.
         */
        public CardStorPosDataBuilder track2(final String track2) {
            // Same wrapping rule as track1: a new SecretString per call, overwriting any previous
            // track2.
            this.track2 = new SecretString(track2);
            return this;
        }

        /**
         * Create SecretString from a CharSequence(or String).
         * @param track2 - decoded CharSequence track data.
         * @return this builder.
         */
        public CardStorPosDataBuilder track2(final CharSequence track2) {
            this.track2 = new SecretString(track2);
            return this;
        }

        /**
         * Create SecretString from a String.
         * @param trackKsn - String track KSN.
         * @return this builder.
         */
        public CardStorPosDataBuilder trackKsn(final String trackKsn) {
            // Wraps the KSN text the same way, so raw and pre-wrapped values end up in the single
            // trackKsn field.
            this.trackKsn = new SecretString(trackKsn);
            return this;
        }

        /**
         * Create SecretString from a CharSequence(or String).
         * @param trackKsn - CharSequence track KSN.
         * @return this builder.
         */
        public CardStorPosDataBuilder trackKsn(final CharSequence trackKsn) {
            this.trackKsn = new SecretString(trackKsn);
            return this;
        }

        /**
         * Create SecretString from a String.
         * @param track1e - String track data.
         * @return this builder.
         */
        public CardStorPosDataBuilder track1e(final String track1e) {
            this.track1e = new SecretString(track1e);
            return this;
        }

        /**
         * Create SecretString from a CharSequence(or String).
         * @param track1e - CharSequence track data.
         * @return this builder.
         */
        public CardStorPosDataBuilder track1e(final CharSequence track1e) {
            this.track1e = new SecretString(track1e);
            return this;
        }

        /**
         * Create SecretString from a String.
         * @param track2e - String track data.
         * @return this builder.
         */
        public CardStorPosDataBuilder track2e(final String track2e) {
            this.track2e = new SecretString(track2e);
            return this;
        }

        /**
         * Create SecretString from a CharSequence(or String).
         * @param track2e - CharSequence track data.
         * @return this builder.
         */
        public CardStorPosDataBuilder track2e(final CharSequence track2e) {
            this.track2e = new SecretString(track2e);
            return this;
        }

        /**
         * Create SecretString from a String.
         * @param tracke - String track data.
         * @return this builder.
         */
        public CardStorPosDataBuilder tracke(final String tracke) {
            // A later call to any tracke overload overwrites this value; the last setter called
            // before build wins.
            this.tracke = new SecretString(tracke);
            return this;
        }

        /**
         * Create SecretString from a CharSequence(or String).
         * @param tracke - CharSequence track data.
         * @return this builder.
         */
        public CardStorPosDataBuilder tracke(final CharSequence tracke) {
            this.tracke = new SecretString(tracke);
            return this;
        }

        /**
         * Create SecretString from a String.
         * @param sigData - String sigData data.
         * @return this builder.
         */
        public CardStorPosDataBuilder sigData(final String sigData) {
            // Signature data is wrapped in a new SecretString just like the track data.
            this.sigData = new SecretString(sigData);
            return this;
        }

        /**
         * Create SecretString from a CharSequence(or String).
         * @param sigData - CharSequence sigData data.
         * @return this builder.
         */
        public CardStorPosDataBuilder sigData(final CharSequence sigData) {
            this.sigData = new SecretString(sigData);
            return this;
        }

        /**
         * Create SecretString from a String.
         * @param chipData - String chipData data.
         * @return this builder.
         */
        public CardStorPosDataBuilder chipData(final String chipData) {
            // Chip data is wrapped in a new SecretString; passing a SecretString instead selects
            // the overload further down that stores it unchanged.
            this.chipData = new SecretString(chipData);
            return this;
        }

        /**
         * Create SecretString from a CharSequence(or String).
         * @param chipData - CharSequence chipData data.
         * @return this builder.
         */
        public CardStorPosDataBuilder chipData(final CharSequence chipData) {
            this.chipData = new SecretString(chipData);
            return this;
        }

        /**
         * Package-private, so code outside this package obtains a builder only through builder()
         * or toBuilder().
         */
        CardStorPosDataBuilder() {}

        public CardStorPosDataBuilder registerNumber(final Integer registerNumber) {
            this.registerNumber = registerNumber;
            return this;
        }

        public CardStorPosDataBuilder entryMode(final PosEntryModeType entryMode) {
            this.entryMode = entryMode;
            return this;
        }

        /**
         * Stores the given SecretString reference without wrapping or copying; toBuilder relies on
         * this overload to carry values over unchanged.
         */
        public CardStorPosDataBuilder track1(final SecretString track1) {
            this.track1 = track1;
            return this;
        }

        public CardStorPosDataBuilder track2(final SecretString track2) {
            this.track2 = track2;
            return this;
        }

        public CardStorPosDataBuilder trackKsn(final SecretString trackKsn) {
            this.trackKsn = trackKsn;
            return this;
        }

        public CardStorPosDataBuilder cardPresent(final YesNoParam cardPresent) {
            this.cardPresent = cardPresent;
            return this;
        }

        public CardStorPosDataBuilder track1e(final SecretString track1e) {
            this.track1e = track1e;
            return this;
        }

        public CardStorPosDataBuilder track2e(final SecretString track2e) {
            this.track2e = track2e;
            return this;
        }

        /**
         * Integers are taken as given, including null, and nothing here checks their range.
         */
        public CardStorPosDataBuilder track1len(final Integer track1len) {
            this.track1len = track1len;
            return this;
        }

        public CardStorPosDataBuilder track2len(final Integer track2len) {
            this.track2len = track2len;
            return this;
        }

        public CardStorPosDataBuilder tracke(final SecretString tracke) {
            this.tracke = tracke;
            return this;
        }

        public CardStorPosDataBuilder encMode(final PosEncryptionMode encMode) {
            this.encMode = encMode;
            return this;
        }

        public CardStorPosDataBuilder msrType(final PosMsrType msrType) {
            this.msrType = msrType;
            return this;
        }

        public CardStorPosDataBuilder paymentDate(final String paymentDate) {
            this.paymentDate = paymentDate;
            return this;
        }

        public CardStorPosDataBuilder chipData(final SecretString chipData) {
            this.chipData = chipData;
            return this;
        }

        public CardStorPosDataBuilder sigData(final SecretString sigData) {
            this.sigData = sigData;
            return this;
        }

        public CardStorPosDataBuilder fallbackReason(final String fallbackReason) {
            this.fallbackReason = fallbackReason;
            return this;
        }

        /**
         * The argument order must match the private constructor's parameter list exactly, since
         * several neighbouring parameters share a type and a swap would not fail to compile.
         * Calling build twice returns two distinct instances that share the same field references.
         */
        public CardStorPosData build() {
            return new CardStorPosData(this.registerNumber, this.entryMode, this.track1, this.track2,
                    this.trackKsn, this.cardPresent, this.track1e, this.track2e, this.track1len, this.track2len,
                    this.tracke, this.encMode, this.msrType, this.paymentDate, this.chipData, this.sigData,
                    this.fallbackReason);
        }

        @Override
        public String toString() {
            // String concatenation turns each null field into the text null, and each SecretString
            // field contributes whatever its own toString returns.
            return "CardStorPosData.CardStorPosDataBuilder(registerNumber=" + this.registerNumber + ", entryMode="
                    + this.entryMode + ", track1=" + this.track1 + ", track2=" + this.track2 + ", trackKsn="
                    + this.trackKsn + ", cardPresent=" + this.cardPresent + ", track1e=" + this.track1e
                    + ", track2e=" + this.track2e + ", track1len=" + this.track1len + ", track2len="
                    + this.track2len + ", tracke=" + this.tracke + ", encMode=" + this.encMode + ", msrType="
                    + this.msrType + ", paymentDate=" + this.paymentDate + ", chipData=" + this.chipData
                    + ", sigData=" + this.sigData + ", fallbackReason=" + this.fallbackReason + ")";
        }
    }
}
