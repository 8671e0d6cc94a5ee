/*
 * Holds a single Configuration passed in at construction and returns that same reference from its
 * getter; the field is never reassigned afterwards.
 */
package io.rollout.configuration;

import java.net.MalformedURLException;

import org.json.JSONException;

public class ConfigurationContainer {

    private Configuration configuration;

    public ConfigurationContainer(Configuration configuration) throws JSONException, MalformedURLException {

        this.configuration = configuration;
    }

    public Configuration getConfiguration() {
        return this.configuration;
    }

}
