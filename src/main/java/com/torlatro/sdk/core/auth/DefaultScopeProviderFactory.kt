/*
 * Supplies a ScopeProvider that maps each Scope through toAuthScopes.
 */
package com.torlatro.sdk.core.auth

import com.torlatro.sdk.commons.network.Scope

internal object DefaultScopeProviderFactory : () -> ScopeProvider
{
    override fun invoke(): ScopeProvider = ScopeProvider { scope: Scope -> scope.toAuthScopes() }
}
