/*
 * Reports whether the current device is in sandbox mode by looking up its distinct id in the
 * "mode" object under a payload's "devices" key. The constructor keeps that object, and isSandbox
 * reads it on each call.
 */
package io.rollout.configuration.devices;

import io.rollout.reporting.DeviceProperties;

import org.json.JSONException;
import org.json.JSONObject;

public class TestDevicesParser {


    private final String MODE = "mode";
    private final String SANDBOX = "sandbox";
    private final String DEVICES = "devices";
    private final JSONObject devices;
    private final DeviceProperties deviceProperties;

    public TestDevicesParser(JSONObject jsonObject, DeviceProperties deviceProperties) throws JSONException {

        // A payload without "devices" leaves this null, and isSandbox then returns false.
        devices = jsonObject.has(DEVICES) ? jsonObject.getJSONObject(DEVICES) : null;
        this.deviceProperties = deviceProperties;
    }

    public boolean isSandbox() throws JSONException {
        if(devices != null && devices.has(MODE)  && devices.getJSONObject(MODE) != null) {
            String distinctId = deviceProperties.getDistinctId();
            JSONObject internalDevices = devices.getJSONObject(MODE);
            // Matches by suffix, so a value like "test-sandbox" counts; an id missing from the map
            // gives false.
            if(internalDevices.has(distinctId) && internalDevices.getString(distinctId).endsWith(SANDBOX)) {
                return true;
            }
            else
                return false;
        }
        return false;
    }
}
