/*
 * Loads the pinpad UI's localized strings from the "PinpadText" resource bundle for the given
 * locale. Every key is read into a read-only property while the object is constructed, so a
 * missing key makes construction throw a MissingResourceException instead of failing later. One
 * method fills in the cashback-limit message.
 */
package com.valrefen.poi.ui.sdk

import java.util.Locale
import java.util.ResourceBundle

/**
 * a class to handle texts in pinpad UI.
 * @param[locale]: Locale.
 */
class PinpadText(locale: Locale) {
  /**
   * getBundle falls back through the locale's candidate chain to the base bundle, and throws only
   * when no bundle is found at all.
   */
  private val res : ResourceBundle = ResourceBundle.getBundle("PinpadText", locale)

  val enterExpDate: String = res.getString("enter_exp_date")
  val enterCvv: String = res.getString("enter_cvv")
  val enterPan: String = res.getString("enter_pan")
  val enterPin: String = res.getString("enter_pin")
  val invalidPin: String = res.getString("invalid_pin")
  val enterCashback: String = res.getString("enter_cashback")
  val ok: String = res.getString("ok")
  val cancel: String = res.getString("cancel")
  val submit: String = res.getString("submit")
  val credit: String = res.getString("credit")
  val debit: String = res.getString("debit")
  val selectPaymentType: String = res.getString("select_payment_type")
  val selectTip: String = res.getString("select_tip")
  val other: String = res.getString("other")
  val tip: String = res.getString("tip")
  val noTip: String = res.getString("no_tip")
  val cashback: String = res.getString("cashback")
  val none: String = res.getString("none")
  val selectChoiceOfPayment: String = res.getString("select_your_choice_of_payment")
  val chequing: String = res.getString("Chequing")
  val savings: String = res.getString("Savings")
  val selectAccount: String = res.getString("select_account")

  fun getCashbackLimitExceeded(currency: String, maxCashbackAmountFormatted: String): String {
    // The template gets currency as its first argument and the formatted maximum as its second;
    // String.format uses the default locale, not the constructor's.
    return String.format(res.getString("cashback_limit_exceeded"), currency, maxCashbackAmountFormatted)
  }
}
