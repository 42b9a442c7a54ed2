/*
 * Builds one log entry made of a name, a level, a UTC creation timestamp and a set of keyed events
 * recorded through the report methods. Each report call wraps its argument in a private Event that
 * stamps its own epoch-millisecond time. toJSON nests the events under content.events. Any
 * reportError call switches the level from "log" to "error", and no method switches it back.
 */
package vmos.vitamojo.common.utils.DynatraceWrapper.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynatraceLoggerLog {
    private String logLevel = "log";
    private final String eventName;
    private final String timestamp;
    /**
     * With Event identity in a HashSet, repeated reports of the same key each stay as separate
     * events, in no fixed order.
     */
    private final Set<Event> events = new HashSet<>();
    
    public DynatraceLoggerLog(String eventName) {
        this.eventName = eventName;
        // Set once here, so the entry's timestamp is when it was created, not when it is sent.
        this.timestamp = this.createTimestamp();
    }
    
    public void reportValue(String key, String value) {
        this.events.add(new Event(key, value));
    }
    
    public void reportValue(String key, int value) {
        this.events.add(new Event(key, value));
    }
    
    public void reportValue(String key, long value) {
        this.events.add(new Event(key, value));
    }
    
    public void reportEvent(String key) {
        this.events.add(new Event(key));
    }
    
    public void reportError(String key, Throwable error) {
        this.logLevel = "error";
        this.events.add(new Event(key, error));
    }
    
    public void reportError(String key, int error) {
        this.logLevel = "error";
        this.events.add(new Event(key, error));
    }
    
    public JSONObject toJSON() throws JSONException {
        JSONObject object = new JSONObject();
        JSONArray eventsArray = new JSONArray();
        
        object.put("eventName", this.eventName);
        object.put("logLevel", this.logLevel);
        object.put("timestamp", this.timestamp);
        
        // An event whose toJSON throws is mapped to null rather than stopping the whole entry.
        this.events.stream().map((event) -> {
            try {
                return event.toJSON();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }).forEach(eventsArray::put);
        
        JSONObject content = new JSONObject();
        content.put("events", eventsArray);
        object.put("content", content);
        
        return object;
    }
    
    private String createTimestamp() {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // The pattern gives ISO-8601 UTC with milliseconds and a literal Z; Locale.US keeps the
        // digits ASCII whatever the device locale.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(tz);
        return df.format(new Date());
    }
    
    public String getEventName() {
        return this.eventName;
    }
    
    private static class Event {
        private final String key;
        /**
         * Initialized at construction, so each event records when it was reported rather than when
         * it is serialized.
         */
        private final long timestamp = System.currentTimeMillis();
        private String stringValue;
        private int intValue;
        private long longValue;
        private Throwable error;
        
        public Event(String key) {
            this.key = key;
        }
        
        public Event(String key, int value) {
            this.key = key;
            this.intValue = value;
        }
        
        public Event(String key, long value) {
            this.key = key;
            this.longValue = value;
        }
        
        public Event(String key, String value) {
            this.key = key;
            this.stringValue = value;
        }
        
        public Event(String key, Throwable error) {
            this.key = key;
            this.error = error;
        }
        
        public JSONObject toJSON() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("action", this.key);
            object.put("timestamp", this.timestamp);
            // Only one of value or error is written, chosen in this order. A zero int or long
            // counts as unset, so reportValue("count", 0) falls through to the last branch and
            // yields action "count" plus event "count" with no value.
            if (this.stringValue != null) {
                object.put("value", this.stringValue);
            } else if (this.intValue != 0) {
                object.put("value", this.intValue);
            } else if (this.longValue != 0) {
                object.put("value", this.longValue);
            } else if (this.error != null) {
                object.put("error", this.error);
            } else {
                object.remove("value");
                // With nothing set, the key is repeated under event, which is what reportEvent
                // produces.
                object.put("event", this.key);
            }
            return object;
        }
    }
}
