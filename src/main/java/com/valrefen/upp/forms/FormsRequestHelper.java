package com.valrefen.upp.forms;

import com.valrefen.poilib.AuthorizationStatus;
import com.valrefen.poilib.PaymentOptions;
import com.valrefen.poilib.PoiDeviceProgressMessage;
import com.valrefen.poilib.PoiLabel;
import com.valrefen.poilib.PoiLabelCollection;
import com.valrefen.poilib.tip.PromptForTipRequest;
import com.valrefen.upp.UppContext;
import com.valrefen.upp.UppMessage;
import com.valrefen.upp.UppMessageId;
import com.valrefen.upp.UppPayloadBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Helper methods for creating forms related requests.
 */
public final class FormsRequestHelper {
    private FormsRequestHelper() {
    }

    /**
     * Create a view file request which views a hosted file on the screen.
     * @param fileName The name of the file to view
     * @return A <c>UppMessage</c> with a GET FILE CONTENTS message id
     */
    public static UppMessage createViewFormFileRequest(String fileName) {
        // A null fileName becomes "/HOST/null" through string concatenation. For example,
        // "logo.bmp" gives "/HOST/logo.bmp".
        String hostedFilePath =  "/HOST/" + fileName;

        // The two leading bytes, 0x01 then 0x00, are written before the path and must keep that
        // order.
        return new UppMessage(UppMessageId.GET_FILE_CONTENTS,
                new UppPayloadBuilder()
                        .add(0x01)
                        .add(0x00)
                        .add(hostedFilePath)
                        .build());
    }


    /**
     * Create a form entry request.
     *
     * @param formName The name of the form to show.
     * @return A <c>UppMessage</c> with a FORM ENTRY message id
     */
    public static UppMessage createEntryRequest(String formName) {
        return createEntryRequest(formName, null, null);
    }

    /**
     * Create a form entry request.
     *
     * @param formName    The name of the form to show.
     * @param labelCollection A collection of labels to show on the form.
     * @return A <c>UppMessage</c> with a FORM ENTRY message id
     */
    public static UppMessage createEntryRequest(String formName, PoiLabelCollection labelCollection) {
        // Every label in the collection is sent, in collection order. Unlike getLabelEdits, names
        // are not filtered against a fixed list.
        List<FormElement> formEdits = new ArrayList<FormElement>();

        if (labelCollection != null) {
            for (PoiLabel label : labelCollection.getAll()) {
                formEdits.add(new FormElement(label.getName(), FormIdType.TEXT, label.getValue()));
            }
        }

        return createEntryRequest(formName, formEdits, null);
    }

    /**
     * Create a form entry request.
     *
     * @param formName The name of the form to show.
     * @param edits    A list of form elements to edit on the form.
     * @return A <c>UppMessage</c> with a FORM ENTRY message id
     */
    public static UppMessage createEntryRequest(String formName, List<FormElement> edits) {
        return createEntryRequest(formName, edits, null);
    }

    /**
     * Create a form entry request.
     *
     * @param formName   The name of the form to show.
     * @param edits      A list of form elements to edit on the form.
     * @param timeoutSec Timeout for the form, or null for none.
     * @return A <c>UppMessage</c> with a FORM ENTRY message id
     */
    public static UppMessage createEntryRequest(String formName, List<FormElement> edits, Integer timeoutSec) {
        return new UppMessage(UppMessageId.FORM_ENTRY, createEntryRequestPayload(formName, edits, timeoutSec));
    }

    /**
     * Layout is form name, separator, element edits, then an optional separator plus
     * "t,<seconds>". For example, timeoutSec 3 appends "t,3". A null timeout adds nothing after
     * the edits.
     */
    private static byte[] createEntryRequestPayload(String formName, List<FormElement> edits, Integer timeoutSec) {
        UppPayloadBuilder payloadBuilder = new UppPayloadBuilder()
                .add(formName)
                .fs();

        payloadBuilder.add(createFormEditPayload(edits));

        if (timeoutSec != null) {
            payloadBuilder.fs().add("t," + timeoutSec.toString());
        }

        return payloadBuilder.build();
    }

    /**
     * paymentOptions must be non-null. readOnly reaches every edit here, because getLabelEdits
     * only produces TEXT elements.
     */
    public static UppMessage showAmountOnCardRead(PaymentOptions paymentOptions, boolean activateOnscreenHostLabelControl, boolean readOnly){
        return new UppMessage(UppMessageId.UPDATE_FORM, createFormEditPayload(getLabelEdits(paymentOptions.getLabels(), activateOnscreenHostLabelControl),readOnly));
    }

    public static UppMessage resetAllLabels(boolean activateOnscreenHostLabelControl){
        // Each label is overwritten with a single space rather than removed from the form.
        return new UppMessage(UppMessageId.UPDATE_FORM, createFormEditPayload(hideLabels(activateOnscreenHostLabelControl ? PoiLabel.ALL_LABEL_NAMES_DYNAMIC_POI : PoiLabel.ALL_LABEL_NAMES)));
    }

    /**
     * Output order follows the fixed name list, not the collection. Labels whose names are not in
     * the list are dropped. A null collection yields an empty list.
     */
    private static List<FormElement> getLabelEdits(PoiLabelCollection labelCollection, boolean activateOnscreenHostLabelControl){
        List<FormElement> formEdits = new ArrayList<FormElement>();

        PoiLabelCollection labels = labelCollection != null ? labelCollection : PoiLabelCollection.EMPTY;

        for (String name : activateOnscreenHostLabelControl ? PoiLabel.ALL_LABEL_NAMES_DYNAMIC_POI : PoiLabel.ALL_LABEL_NAMES) {
            PoiLabel label = labels.get(name);

            if (label != null) {
                formEdits.add(new FormElement(label.getName(), FormIdType.TEXT, label.getValue()));
            }
        }

        return formEdits;
    }

    public static UppMessage createFormEditRequest(PoiLabelCollection labelCollection) {
        // This always filters with the dynamic label name list, whatever the caller's setting.
        List<FormElement> formEdits = getLabelEdits(labelCollection, true);

        return createFormEditRequest(formEdits);
    }

    /**
     * Create a form edit request.
     *
     * @param edits A list of form elements that should be edited.
     * @return A <c>UppMessage</c> with a UPDATE FORM message id
     */
    public static UppMessage createFormEditRequest(List<FormElement> edits) {
        return new UppMessage(UppMessageId.UPDATE_FORM, createFormEditPayload(edits));
    }

    /**
     * This updates progress on the context as a side effect before the message is built.
     */
    public static UppMessage showTransactionEndPrompt(UppContext uppContext, AuthorizationStatus status) {
        int promptIndex;

        // Approval is tested first, so any approved status gets prompt 21 even if later branches
        // would also match.
        if (status.isApproved()) {
            uppContext.updateProgress(PoiDeviceProgressMessage.APPROVED);
            promptIndex = 21;
        } else if (status == AuthorizationStatus.ONLINE_DECLINE_INVALID_PIN) {
            uppContext.updateProgress(PoiDeviceProgressMessage.INVALID_PIN);
            promptIndex = 300;
        } else {
            uppContext.updateProgress(PoiDeviceProgressMessage.DECLINED);
            promptIndex = 22;
        }

        // Line item transactions get no timeout; all others close after 3 seconds.
        return FormsRequestHelper.createEntryRequest(
                uppContext.isRbaDevice() ? "MSG.K3Z" : "MSGTHICK.K3Z",
                Collections.singletonList(new FormElement("PROMPTLINE1", FormIdType.TEXT, String.valueOf(promptIndex))),
                uppContext.isLineItemTransaction()? null : Integer.valueOf(3));
    }

    public static UppMessage showCancelledPrompt(UppContext uppContext) {
        uppContext.updateProgress(PoiDeviceProgressMessage.CANCELLED);

        int promptIndex = 353;
        return FormsRequestHelper.createEntryRequest(
                "MSGTHICK.K3Z",
                Collections.singletonList(new FormElement("PROMPTLINE1", FormIdType.TEXT, String.valueOf(promptIndex))),
                uppContext.isLineItemTransaction() ? null : Integer.valueOf(3));
    }

    /**
     * This returns only the payload, not a wrapped message, and sets no timeout.
     */
    public static byte[] getMessagePromptPayload(String message) {
        return createEntryRequestPayload("MSGTHICK.K3Z",
                Collections.singletonList(new FormElement("PROMPTLINE1", FormIdType.TEXT, message)),
                null);
    }

    /**
     * Create a signature request.
     *
     * @param formName The name of the form to show.
     * @param maxLen   The maximum length of the signature data. Defaults to 165 if 0 or less
     * @return A <c>UppMessage</c> with a SIGNATURE message id
     */
    public static UppMessage createSignatureRequest(String formName, int maxLen) {
        String requestFormName = formName == null ? "SIGN.K3Z" : formName;
        // For example, maxLen 0 or -5 becomes 165, while 200 stays 200.
        int requestMaxLen = maxLen <= 0 ? 165 : maxLen;

        // The length goes before the separator and the form name after it.
        return new UppMessage(UppMessageId.SIGNATURE,
                new UppPayloadBuilder()
                        .add(requestMaxLen)
                        .fs()
                        .add(requestFormName)
                        .build());
    }

    public static UppMessage showDebitCreditSelect(PaymentOptions paymentOptions, boolean activateOnscreenHostLabelControl){
        List<FormElement> formEdits = new ArrayList<FormElement>();

        formEdits.add(new FormElement("PROMPTLINE1", FormIdType.TEXT, Integer.toString(6)));
        formEdits.add(new FormElement("btn4", FormIdType.BUTTON, Integer.toString(105)));
        formEdits.add(new FormElement("btn6", FormIdType.BUTTON, Integer.toString(104)));

        // With host label control on, null is passed, so getLabelEdits finds no labels and adds
        // nothing. Only the fixed prompt and buttons are sent.
        if (paymentOptions != null){
            formEdits.addAll(getLabelEdits(activateOnscreenHostLabelControl ? null : paymentOptions.getLabels(), activateOnscreenHostLabelControl));
        }

        return createEntryRequest("EACCOUNT.K3Z", formEdits);
    }

    public static UppMessage showEbtSelect(){
        List<FormElement> formEdits = new ArrayList<FormElement>();

        formEdits.add(new FormElement("PROMPTLINE1", FormIdType.TEXT, Integer.toString(308)));
        formEdits.add(new FormElement("btn4", FormIdType.BUTTON, Integer.toString(107)));
        formEdits.add(new FormElement("btn6", FormIdType.BUTTON, Integer.toString(108)));

        return createEntryRequest("EACCOUNT.K3Z", formEdits);
    }

    public static UppMessage showConfirmAmount(){
        List<FormElement> formEdits = new ArrayList<FormElement>();

        formEdits.add(new FormElement("PROMPTLINE1", FormIdType.TEXT, Integer.toString(10)));
        formEdits.add(new FormElement("btn4", FormIdType.BUTTON, Integer.toString(118)));
        formEdits.add(new FormElement("btn6", FormIdType.BUTTON, Integer.toString(113)));

        return createEntryRequest("ECONFIRM.K3Z", formEdits);
    }

    private static byte[] createFormEditPayload(List<FormElement> edits) {
        return createFormEditPayload(edits, false);
    }
    /**
     * A button yields up to two entries: visibility first, then its text if present. For example,
     * btn4 with text "105" gives "B" "btn4" "," "S", a separator, then "B" "btn4" "," "105", a
     * separator. A text element gives one entry, such as "T" "PROMPTLINE1" "," "21". A null or
     * empty list gives an empty payload.
     */
    private static byte[] createFormEditPayload(List<FormElement> edits, boolean readOnly) {
        UppPayloadBuilder payloadBuilder = new UppPayloadBuilder();

        if (edits != null && edits.size() > 0) {
            for (FormElement name : edits) {
                // buttonVisibility is read only on this branch, because it is null for non-button
                // elements.
                if (name.idType == FormIdType.BUTTON) {
                    payloadBuilder.add(name.idType.id)
                            .add(name.id)
                            .add(",")
                            .add(name.buttonVisibility.name())
                            .fs();

                    if (name.text != null) {
                        payloadBuilder.add(name.idType.id)
                                .add(name.id)
                                .add(",")
                                .add(name.text)
                                .fs();
                    }
                } else {
                    payloadBuilder.add(name.idType.id)
                            .add(name.id)
                            .add(",")
                            .add(name.text, readOnly)
                            .fs();
                }
            }
        }

        return payloadBuilder.build();
    }

    /**
     * Show a button on the form.
     *
     * @param name The name of the button form element to unhide
     * @return A <c>FormElement</c> that describes what button should unhidden
     */
    public static FormElement showButton(String name) {
        // The text is null, so only the visibility entry is emitted.
        return new FormElement(name, FormIdType.BUTTON, null);
    }

    private static FormElement hiddenLabel(String name) {
        return new FormElement(name, FormIdType.TEXT, " ");
    }

    private static List<FormElement> hideLabels(Collection<String> names) {
        final List<FormElement> formEdits = new ArrayList<FormElement>();

        for (String name : names) {
            formEdits.add(hiddenLabel(name));
        }

        return formEdits;
    }

    /**
     * An edit to a single element on a form.
     */
    public static class FormElement {
        /**
         * The id of the form element to edit.
         */
        private final String id;

        /**
         * The type of form element to edit.
         */
        private final FormIdType idType;

        /**
         * The new text to put on the form.
         */
        private final String text;

        /**
         * The visibility of the form element to show.
         * <p>
         * Should be "S" for show or "H" for hide.
         */
        private final ButtonVisibility buttonVisibility;

        public FormElement(String id, FormIdType idType, String text) {
            this.id = id;
            this.idType = idType;
            this.text = text;
            // Buttons always start as S from this constructor, and there is no way to set H here.
            // Other element types keep null.
            this.buttonVisibility = idType == FormIdType.BUTTON ? ButtonVisibility.S : null;
        }
    }

    public enum FormIdType {
        TEXT("T"),
        BUTTON("B"),
        IMAGE("I");

        final String id;

        FormIdType(String id) {
            this.id = id;
        }
    }

    public enum ButtonVisibility {S, H}

    public static UppMessage showTipPrompt(PromptForTipRequest tipRequest, boolean activateOnscreenHostLabelControl) {
        List<FormElement> formEdits = new ArrayList<FormElement>();

        formEdits.add(new FormElement("btn1", FormIdType.BUTTON, tipRequest.getTip1() + "%"));
        formEdits.add(new FormElement("btn2", FormIdType.BUTTON, tipRequest.getTip2() + "%"));
        formEdits.add(new FormElement("btn3", FormIdType.BUTTON, tipRequest.getTip3() + "%"));
        formEdits.add(new FormElement("btn4", FormIdType.BUTTON, Integer.toString(115)));

        // With host label control on, tip request labels are ignored and no label edits are added.
        formEdits.addAll(getLabelEdits(activateOnscreenHostLabelControl ? null : tipRequest.getLabels(), activateOnscreenHostLabelControl));

        return createEntryRequest("TIPPRMPT.K3Z", formEdits);
    }

    public static UppMessage showArcNumEntryTip() {
        List<FormElement> edits = new ArrayList<>();
        // The entry field starts with empty text.
        edits.add(new FormElement("txtcur1", FormIdType.TEXT, ""));

        return FormsRequestHelper.createEntryRequest("NUMENTRY_TIP.K3Z", edits);
    }
}
