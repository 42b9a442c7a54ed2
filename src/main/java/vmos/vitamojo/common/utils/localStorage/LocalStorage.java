/*
 * Reads and writes the page's localStorage in a WebView by building JavaScript snippets and
 * running them with evaluateJavascript. The public methods log and delegate to the inner
 * NewLocalStorage. It escapes keys and values into single-quoted JS literals and, for reads,
 * decodes the JSON-encoded result before handing it to the callback. Writes and clears run without
 * waiting for completion, and reads answer asynchronously.
 */
package vmos.vitamojo.common.utils.localStorage;

import android.util.Log;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONTokener;

public class LocalStorage implements LocalStorageInterface {
    private final WebView webView;

    public LocalStorage(WebView webView) {
        this.webView = webView;
        localStorage = new NewLocalStorage();
    }

    private final LocalStorageInterface localStorage;

    private class NewLocalStorage implements LocalStorageInterface {

        @Override
        public void set(String key, String data) {
            // Key and data are placed inside single-quoted literals, so both pass through
            // escapeJavaScriptString first.
            webView.evaluateJavascript("localStorage.setItem('" + escapeJavaScriptString(key) + "', '" + escapeJavaScriptString(data) + "');", null);
        }

        @Override
        public void get(String key, LocalStorageResultCallback callback) {
            webView.evaluateJavascript("localStorage.getItem('" + escapeJavaScriptString(key) + "')", value -> {
                String stringValue = null;

                // WebView reports the script's result as JSON, so a missing item comes back as the
                // text null, which becomes a Java null here.
                if (value != null && !value.equals("null")) {
                    stringValue = unescapeJsonString(value);
                }

                Log.d("Get Local Storage", key + ": " + stringValue);

                callback.onResult(stringValue);
            });
        }

        @Override
        public void clear() {
            webView.evaluateJavascript("localStorage.clear();", null);
        }

        private String escapeJavaScriptString(String input) {
            // Backslashes are doubled first so the backslashes added by the later replacements are
            // not doubled again; for example it's becomes it\'s.
            return input.replace("\\", "\\\\")
                        .replace("'", "\\'")
                        .replace("\n", "\\n")
                        .replace("\r", "\\r")
                        .replace("\"", "\\\"");
        }

        private String unescapeJsonString(String input) {
            // The result is a JSON string literal: its quotes go and its escapes are decoded.
            try {
                return (String) new JSONTokener(input).nextValue();
            } catch (JSONException e) {
                // Input that does not parse as JSON is passed back unchanged.
                return input;
            }
        }
    }

    @Override
    public void set(String key, String data) {
        Log.d("Set Local Storage", key + ": " + data);

        localStorage.set(key, data);
    }

    @Override
    public void get(String key, LocalStorageResultCallback callback) {
        localStorage.get(key, callback);
    }

    @Override
    public void clear() {
        localStorage.clear();
    }
}
