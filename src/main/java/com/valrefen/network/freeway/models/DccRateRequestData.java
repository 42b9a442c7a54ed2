/*
 * Holds the request for a DCC rate lookup, made of a bin, an amount and an optional encrypted
 * track 2 value, read from or written as a dccService XML element. Callers put it together through
 * the nested builder. Its build step hands the three values to the private three-argument
 * constructor, and toBuilder copies them back into a new builder so they can be changed. Every
 * constructor sets run to true, so shouldRun reports true for each instance.
 */
package com.valrefen.network.freeway.models;

import com.valrefen.network.freeway.SecretString;

import java.math.BigDecimal;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "dccService", strict = false)
public final class DccRateRequestData implements IServiceRequest {

    /**
     * Written as an attribute, and it is never false, since no constructor stores anything but
     * true.
     */
    @Attribute(name = "run", required = false)
    private final boolean run;

    @Element(name = "bin")
    String bin;

    @Element(name = "amount")
    BigDecimal amount;

    @Element(name = "encryptedTrack2", required = false)
    SecretString encryptedTrack2;

    private DccRateRequestData(@Element(name = "bin") String bin, @Element(name = "amount") BigDecimal amount,
            @Element(name = "encryptedTrack2") SecretString encryptedTrack2) {
        this.run = true;
        this.bin = bin;
        this.amount = amount;
        this.encryptedTrack2 = encryptedTrack2;
    }

    // Used when reading XML; the run attribute is always treated as true
    private DccRateRequestData(@Attribute(name = "run", required = false) boolean run,
            @Element(name = "bin") String bin, @Element(name = "amount") BigDecimal amount,
            @Element(name = "encryptedTrack2") SecretString encryptedTrack2) {
        this.run = true;
        this.bin = bin;
        this.amount = amount;
        this.encryptedTrack2 = encryptedTrack2;
    }

    /**
     * Leaves all three fields null. The three-argument call goes to the first constructor, the
     * only one that takes three parameters.
     */
    private DccRateRequestData() {
        this(null, null, null);
    }

    public static DccRateRequestDataBuilder builder() {
        return new DccRateRequestDataBuilder();
    }

    public String bin() {
        return bin;
    }

    public BigDecimal amount() {
        return amount;
    }

    public SecretString encryptedTrack2() {
        return encryptedTrack2;
    }

    @Override
    public boolean shouldRun() {
        return run;
    }

    /**
     * Passes the SecretString field itself, so the SecretString overload of encryptedTrack2 is
     * chosen rather than the String or CharSequence one, and the new builder holds that same
     * instance.
     */
    public DccRateRequestDataBuilder toBuilder() {
        return new DccRateRequestDataBuilder()
                .bin(this.bin)
                .amount(this.amount)
                .encryptedTrack2(this.encryptedTrack2);
    }

    public static class DccRateRequestDataBuilder {
        private String bin;
        private BigDecimal amount;
        private SecretString encryptedTrack2;

        DccRateRequestDataBuilder() {}

        /**
         * Wraps the raw text in a new SecretString. The CharSequence overload below does the same
         * for other character sequences.
         */
        public DccRateRequestDataBuilder encryptedTrack2(String encryptedTrack2) {
            this.encryptedTrack2 = new SecretString(encryptedTrack2);
            return this;
        }

        public DccRateRequestDataBuilder encryptedTrack2(CharSequence encryptedTrack2) {
            this.encryptedTrack2 = new SecretString(encryptedTrack2);
            return this;
        }

        public DccRateRequestDataBuilder bin(String bin) {
            this.bin = bin;
            return this;
        }

        public DccRateRequestDataBuilder amount(BigDecimal amount) {
            this.amount = amount;
            return this;
        }

        public DccRateRequestDataBuilder encryptedTrack2(SecretString encryptedTrack2) {
            this.encryptedTrack2 = encryptedTrack2;
            return this;
        }

        /**
         * No check runs here, so an unset bin, amount or encryptedTrack2 reaches the request as
         * null.
         */
        public DccRateRequestData build() {
            return new DccRateRequestData(bin, amount, encryptedTrack2);
        }

        /**
         * Joins the fields by string concatenation, so encryptedTrack2 appears as whatever
         * SecretString's own toString returns.
         */
        @Override
        public String toString() {
            return "DccRateRequestData.DccRateRequestDataBuilder(bin=" + bin + ", amount=" + amount
                    + ", encryptedTrack2=" + encryptedTrack2 + ")";
        }
    }

}
