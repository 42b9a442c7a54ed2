package com.torlatro.android.entities

import java.util.Locale

/**
 * The signed-in merchant's configuration from the backend; [userInfoHash] changes whenever
 * [userInfo] does.
 */
data class UserConfig(
    val userInfo: UserInfo,
    val userInfoHash: String,
    val transactionConfig: TransactionConfig? = null,
)

/**
 * The merchant account: its id, e-mail, the locale texts on the reader use, and its country and
 * currency.
 */
data class UserInfo(
    val userUUID: String,
    val emailAddress: String?,
    val terminalLocale: Locale,
    val countryId: CountryId?,
    val currencyId: CurrencyId?,
    val profileImageUrl: String? = null,
)
