/*
 * Mutable holder for the terminal's make, model and four feature flags. Flags stay false and make
 * and model stay null until they are set. Nothing is checked here.
 */
package com.tellalix.chipdnamobile;

/**
 * The terminal's features as sent to the gateway with a completion.
 */
class TerminalProperties {
    private String make;
    private String model;
    private boolean printer;
    private boolean screen;
    private boolean digitalSignature;
    private boolean onDeviceTipping;

    String getMake() { return make; }
    void setMake(String make) { this.make = make; }
    String getModel() { return model; }
    void setModel(String model) { this.model = model; }
    boolean hasPrinter() { return printer; }
    void setPrinter(boolean printer) { this.printer = printer; }
    boolean hasScreen() { return screen; }
    void setScreen(boolean screen) { this.screen = screen; }
    boolean hasDigitalSignature() { return digitalSignature; }
    void setDigitalSignature(boolean digitalSignature) { this.digitalSignature = digitalSignature; }
    boolean hasOnDeviceTipping() { return onDeviceTipping; }
    void setOnDeviceTipping(boolean onDeviceTipping) { this.onDeviceTipping = onDeviceTipping; }
}
