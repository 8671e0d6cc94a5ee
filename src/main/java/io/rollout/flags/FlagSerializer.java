/*
 * Turns a flag into JSON with its name, default value and options. A null options array becomes an
 * empty one, and externalType is added only when useNewPlatform is set.
 */
package io.rollout.flags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlagSerializer {
    public JSONObject serialize(RoxStringBase flag, boolean useNewPlatform) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", flag.getName());
        json.put("defaultValue", flag.getDefaultValue());
        json.put("options", flag.getOptions() != null ? new JSONArray(flag.getOptions()) : new JSONArray());
        if (useNewPlatform) {
            json.put("externalType", "String");
        }
        return json;
    }
}
