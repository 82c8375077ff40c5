/*
 * Tells whether a JSON field is present, not null and non-empty as a string. A JSONException is
 * printed and the answer stays false.
 */
package com.belvotia.sakti.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JUtils {
    public boolean has(JSONObject json, String name) {
        boolean has = false;
        try {
            if (json.has(name) && !json.isNull(name)) {
                String value = json.getString(name);
                if (!value.isEmpty()) {
                    has = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return has;
    }
}
