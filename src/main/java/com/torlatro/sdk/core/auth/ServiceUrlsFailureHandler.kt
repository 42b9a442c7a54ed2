/*
 * Turns any Throwable into a failed Result without recovery.
 */
package com.torlatro.sdk.core.auth

internal object ServiceUrlsFailureHandler : (Throwable) -> Result<ServiceUrls?>
{
    override fun invoke(e: Throwable): Result<ServiceUrls?> = Result.failure(e)
}
