/*
 * Collects a model's name, type and condition, either from a JSON object or from single setters,
 * and build passes whatever is set, null for unset fields.
 */
package io.rollout.remoteconfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class RoxRemoteConfigurationModelBuilder {

    private String name;
    private RoxRemoteConfiguration.Type type;
    private String condition;

    public RoxRemoteConfigurationModelBuilder withJsonObject(JSONObject jsonObject) throws JSONException {
        name = jsonObject.getString("name");
        // Upper-casing with Locale.ROOT maps JSON "int" to INT; an unknown name makes valueOf
        // throw IllegalArgumentException.
        type = RoxRemoteConfiguration.Type.valueOf(jsonObject.getString("type").toUpperCase(Locale.ROOT));
        condition = jsonObject.getString("conditions");
        return this;
    }

    public RoxRemoteConfigurationModelBuilder withName(String name){
        this.name = name;
        return this;
    }

    public RoxRemoteConfigurationModelBuilder withType(String type){
        // No case conversion here, so the text must already read "INT", not "int".
        this.type = RoxRemoteConfiguration.Type.valueOf(type);
        return this;
    }

    public RoxRemoteConfigurationModelBuilder withCondition(String condition){
        this.condition = condition;
        return this;
    }

    public RoxRemoteConfigurationModel build() {
        return new RoxRemoteConfigurationModel(name, type, condition);
    }
}
