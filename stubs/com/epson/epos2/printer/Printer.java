// Stand-in for the Epson ePOS2 SDK (not served by any registry): a plain printer that lets the app run.
package com.epson.epos2.printer;

import android.content.Context;

import com.epson.epos2.Epos2Exception;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Keeps the commands of a job in a buffer; sendData takes the job and reports the result to
 * the receive listener on another thread, as the SDK does. Code 0 is success.
 */
public class Printer {
    private static final int ERR_ILLEGAL = 5;
    private static final int ERR_CONNECT = 2;

    private final List<String> commandBuffer = new ArrayList<>();
    private volatile String target;
    private volatile ReceiveListener listener;

    public Printer(int printerSeries, int lang, Context context) {
    }

    public void connect(String target, int timeout) throws Epos2Exception {
        if (target == null || target.isEmpty()) {
            throw new Epos2Exception(ERR_CONNECT);
        }
        if (this.target != null) {
            throw new Epos2Exception(ERR_ILLEGAL);
        }
        this.target = target;
    }

    public void disconnect() throws Epos2Exception {
        if (target == null) {
            throw new Epos2Exception(ERR_ILLEGAL);
        }
        target = null;
    }

    public PrinterStatusInfo getStatus() {
        return new PrinterStatusInfo(target != null);
    }

    public void setReceiveEventListener(ReceiveListener listener) {
        this.listener = listener;
    }

    public synchronized void clearCommandBuffer() {
        commandBuffer.clear();
    }

    public synchronized void addTextAlign(int align) throws Epos2Exception {
        commandBuffer.add("align:" + align);
    }

    public synchronized void addText(String data) throws Epos2Exception {
        commandBuffer.add("text:" + data);
    }

    public synchronized void addFeedLine(int line) throws Epos2Exception {
        commandBuffer.add("feed:" + line);
    }

    public synchronized void addPulse(int drawer, int time) throws Epos2Exception {
        commandBuffer.add("pulse:" + drawer + "," + time);
    }

    public void sendData(int timeout) throws Epos2Exception {
        if (target == null) {
            throw new Epos2Exception(ERR_ILLEGAL);
        }
        final PrinterStatusInfo status = getStatus();
        final String jobId = UUID.randomUUID().toString();
        new Thread(() -> {
            ReceiveListener current = listener;
            if (current != null) {
                current.onPtrReceive(this, 0, status, jobId);
            }
        }, "EposReceive").start();
    }
}
