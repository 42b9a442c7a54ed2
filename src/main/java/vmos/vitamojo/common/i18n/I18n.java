/*
 * Looks up strings in one static JSON tree, which setTranslations replaces as a whole and empties
 * on bad input; any lookup failure yields "".
 */
package vmos.vitamojo.common.i18n;

import java.util.Map;

import org.json.JSONObject;

public class I18n {

    private static JSONObject translations = new JSONObject();

    public static String t(String key) {
        try {
            // The key is a colon-separated path: "menu:title" reads translations.menu.title, and
            // every part but the last must name a nested object.
            String[] keys = key.split(":");
            JSONObject value = translations;
            for (int i = 0; i < keys.length - 1; i++) {
                value = value.getJSONObject(keys[i]);
            }
            return value.getString(keys[keys.length - 1]);
        } catch (Exception e) {
            return "";
        }
    }

    public static String t(String key, Map<String, String> map) {
        try {
            String template = t(key);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Fills {{name}} placeholders: "Hi {{n}}" with n mapped to "Al" gives "Hi Al",
                // while a null map or null value gives "".
                template = template.replace("{{" + entry.getKey() + "}}", entry.getValue());
            }
            return template;
        } catch (Exception e) {
            return "";
        }
    }

    public static void setTranslations(String translationsStr) {
        try {
            translations = new JSONObject(translationsStr);
        } catch (Exception e) {
            translations = new JSONObject();
        }
    }
}
