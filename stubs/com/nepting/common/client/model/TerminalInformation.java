// Stand-in for the Nepting payment client SDK (not served by any registry): a plain terminal that lets the app run.
package com.nepting.common.client.model;

public class TerminalInformation {
}
