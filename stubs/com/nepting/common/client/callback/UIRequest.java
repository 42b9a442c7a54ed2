// Stand-in for the Nepting payment client SDK (not served by any registry): a plain terminal that lets the app run.
package com.nepting.common.client.callback;

public class UIRequest {
    private final String message;
    private final String[] labelList;

    public UIRequest(String message, String[] labelList) {
        this.message = message;
        this.labelList = labelList;
    }

    public String getMessage() { return message; }
    public String[] getLabelList() { return labelList; }
}
