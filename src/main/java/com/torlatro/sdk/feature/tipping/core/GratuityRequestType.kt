package com.torlatro.sdk.feature.tipping.core

/**
 * Each subclass passes its own HEX_CODE, and it overrides minPAVersion and allowCents as its own
 * properties.
 */
sealed class GratuityRequestType(
    val hexCode: Int,
    open val minPAVersion: String,
    open val allowCents: Boolean,
) {
    /**
     * Parsed again from minPAVersion on every read; the result is not stored.
     */
    val minPAVersionCode get() = minPAVersion.toVersion()

    /**
     * Simple amount box that creates the exact tip amount to be paid.
     */
    class Total(
        override val minPAVersion: String,
        override val allowCents: Boolean = false,
    ) : GratuityRequestType(HEX_CODE, minPAVersion, allowCents) {

        override fun toString(): String {
            return "Total"
        }

        companion object {
            const val HEX_CODE = 0X00
        }
    }

    /**
     * Extra implies that an automatic total is calculated from the current value.
     */
    class Extra(
        override val minPAVersion: String,
        override val allowCents: Boolean = false,
    ) : GratuityRequestType(HEX_CODE, minPAVersion, allowCents) {
        override fun toString(): String {
            return "Extra"
        }

        companion object {
            const val HEX_CODE = 0x01
        }
    }

    /**
     * Percent implies that the percent UI will have a list of percentages and the final value
     * is calculated from the percentage and the current total value of the purchase.
     */
    class Percent(
        val options: List<Int>,
        override val minPAVersion: String,
        override val allowCents: Boolean = false,
    ) : GratuityRequestType(HEX_CODE, minPAVersion, allowCents) {
        override fun toString(): String {
            return "Percent"
        }

        /**
         * Only options are compared, so Percent instances that differ only in minPAVersion or
         * allowCents count as equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Percent) return false
            return options == other.options
        }

        override fun hashCode(): Int {
            return options.hashCode()
        }

        companion object {
            const val HEX_CODE = 0X02
        }
    }
}
