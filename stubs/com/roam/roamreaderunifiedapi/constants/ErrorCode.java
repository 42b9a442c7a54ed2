// Stand-in for the ROAM reader unified API (not served by any registry): only the members the RUA driver uses.
package com.roam.roamreaderunifiedapi.constants;

public enum ErrorCode {
    CardBlocked, CardExpired, CardNotPresentOrNotFullyInserted, CardReaderBusy, CardReaderGeneralError, CardReaderNotConnected, CommandCancelledUponReceiptOfACancelWaitCommand, InvalidTrackData, PIN_BY_PASS, PIN_ENTRY_ABORTED, RevertedContactlessTransactionHasFailedButMayBeAttemptedOverAContactInterface, TimeoutExpired, InvalidParameter
}
