/*
 * Defines three fixed integer request codes, each exposed through a final field and a getter.
 */
package vmos.vitamojo.common;

public enum INTENT_REQ_ID {

    REQUEST_CODE(101),
    REQUEST_CODE_REFUND(1002),
    REQUEST_CODE_PAYMENT(1001);


    public final int INTENT_REQ_ID;

    INTENT_REQ_ID(int id) {
        this.INTENT_REQ_ID = id;
    }

    public int getIntentReqId() {
        return INTENT_REQ_ID;
    }
}
