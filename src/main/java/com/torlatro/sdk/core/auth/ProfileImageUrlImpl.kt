/*
 * Expands the template's [size] placeholder to l, m and s for the three sizes.
 */
package com.torlatro.sdk.core.auth

internal data class ProfileImageUrlImpl(val template: String) : User.ProfileImageUrl
{
    override val large = template.replace("[size]", "l")
    override val medium = template.replace("[size]", "m")
    override val small = template.replace("[size]", "s")
}
