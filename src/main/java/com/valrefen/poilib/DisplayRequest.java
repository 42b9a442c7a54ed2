package com.valrefen.poilib;

/**
 * A form to show on a device: its name, its content and the labels on it.
 */
public class DisplayRequest<T> {
    private final String formName;
    private final T content;
    private final PoiLabelCollection labels;

    public DisplayRequest(final String formName, final T content, final PoiLabelCollection labels) {
        this.formName = formName;
        this.content = content;
        this.labels = labels;
    }

    public String getFormName() {
        return formName;
    }

    public T getContent() {
        return content;
    }

    public PoiLabelCollection getLabels() {
        return labels;
    }
}
