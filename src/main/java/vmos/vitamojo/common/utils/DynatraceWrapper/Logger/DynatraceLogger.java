/*
 * Buffers log entries in memory and posts them as one JSON batch, with a shared map of global
 * columns, to a configured URL. Entries come in through log() and leave when an add pushes the
 * buffer past ten entries or when a background task fires every ten seconds. Both paths run
 * sendLogs under the buffer's lock, which builds the payload, starts an asynchronous POST and
 * empties the buffer. getInstance returns null until initInstance has run.
 */
package vmos.vitamojo.common.utils.DynatraceWrapper.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.chromium.net.CronetEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vmos.vitamojo.common.utils.DynatraceWrapper.Logger.api.SendLogsRequest;
import vmos.vitamojo.common.utils.ThreadManager;

public class DynatraceLogger {
    /**
     * DynatraceLoggerLog keeps Object identity, so only re-adding the same entry object collapses;
     * distinct entries with equal content are all kept.
     */
    private final HashSet<DynatraceLoggerLog> logs = new HashSet<>();
    private final HashMap<String, String> globalColumns = new HashMap<>();
    private final CronetEngine cronetEngine;
    private final String logsRequestUrl;
    private final String requestedFrom;
    /**
     * Volatile so the double-checked creation in initInstance publishes a fully built object to
     * other threads.
     */
    static volatile DynatraceLogger instance;

    private DynatraceLogger(CronetEngine cronetEngine, String logsRequestUrl, String requestedFrom) {
        this.cronetEngine = cronetEngine;
        this.logsRequestUrl = logsRequestUrl;
        this.requestedFrom = requestedFrom;
        
        // Schedule log resending, every 10 seconds
        Runnable task = () -> this.sendLogs();
        // The first run comes ten seconds after construction, and each later run starts ten
        // seconds after the previous one ends; a run with an empty buffer does nothing.
        ThreadManager.getDynatraceScheduler().scheduleWithFixedDelay(task, 10, 10, TimeUnit.SECONDS);
    }
    
    public void setGlobalColumn(String key, String value) {
        synchronized(globalColumns) {
            globalColumns.put(key, value);
        }
    }
    
    public void removeGlobalColumn(String key) {
        synchronized(globalColumns) {
            globalColumns.remove(key);
        }
    }
    
    public void log(DynatraceLoggerLog log) {
        synchronized(logs) {
            logs.add(log);
            
            // If saved more then 10 logs, send them
            if (logs.size() > 10) {
                // The check is strictly greater, so the eleventh entry triggers the flush;
                // sendLogs takes the same lock again, which Java monitors allow.
                this.sendLogs();
            }
        }
    }
    
    private void sendLogs() {
        synchronized(logs) {
            if (logs.isEmpty()) {
                return;
            }
            System.out.println("Sending logs");
            SendLogsRequest request = new SendLogsRequest(this.cronetEngine, this.logsRequestUrl, ThreadManager.getDynatraceExecutor());
            Map<String, String> headers = new HashMap<>();
            headers.put("requestedFrom", requestedFrom);
            // The payload is built and the buffer cleared while the lock is held, so a concurrent
            // log() waits rather than adding an entry between the two steps.
            request.sendLogs(headers, transformLogsToJSON());
            
            // Clear saved logs
            logs.clear();
        }
    }
    
    private JSONObject transformLogsToJSON() {
        JSONObject object = new JSONObject();
        JSONArray logsArray = new JSONArray();
        
        try {
            // An entry whose toJSON throws goes into the array as an empty string, and the other
            // entries are kept.
            this.logs.stream().map((log) -> {
                try {
                    return log.toJSON();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return "";
            }).forEach(logsArray::put);
            object.put("logs", logsArray);
            // Copying under the columns lock stops a concurrent setGlobalColumn from changing the
            // map mid-copy; this path takes the buffer lock first, then this one.
            synchronized(this.globalColumns) {
                object.put("columns", new JSONObject(this.globalColumns));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }
    
    public static DynatraceLogger getInstance() {
        return instance;
    }
    
    public static void initInstance(CronetEngine cronetEngine, String logsRequestUrl, String requestedFrom) {
        // Once an instance exists, later calls are ignored along with their arguments.
        if (instance == null) {
            synchronized(DynatraceLogger.class) {
                if (instance == null) {
                    instance = new DynatraceLogger(cronetEngine, logsRequestUrl, requestedFrom);
                }
            }
        }
    }

}
