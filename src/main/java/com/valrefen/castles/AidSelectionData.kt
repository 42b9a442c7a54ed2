/*
 * Holds the chosen candidate index together with the EMV candidate list and transaction type.
 */
package com.valrefen.castles

import CTOS.emv.EMVCandidateList
import com.valrefen.poilib.PaymentTransactionType

data class AidSelectionData(
    val selectedIndex: Int,
    val candidateList: EMVCandidateList,
    val transactionType: PaymentTransactionType,
)
