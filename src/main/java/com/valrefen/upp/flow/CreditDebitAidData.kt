package com.valrefen.upp.flow

import com.valrefen.upp.card.UppAid

/** Data class for automatically sorted credit/debit [UppAid] values */
data class CreditDebitAidData(val creditAid: UppAid, val debitAid: UppAid)
