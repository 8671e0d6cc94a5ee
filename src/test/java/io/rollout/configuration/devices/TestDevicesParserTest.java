/*
 * Checks that TestDevicesParser reports sandbox only when devices.mode maps this device's distinct
 * id to "test-sandbox"; another mode value, another id or no devices object all give false.
 */
package io.rollout.configuration.devices;

import io.rollout.client.Settings;
import io.rollout.reporting.DeviceProperties;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TestDevicesParserTest {
    private final DeviceProperties device = new DeviceProperties(new Settings("0123456789abcdef01234567", null, true, true, true, true), "1.0.0", "Java");

    private boolean isSandbox(String json) {
        // The "ID" placeholder is replaced by the device's distinct id, which is known only at run
        // time.
        return new TestDevicesParser(new JSONObject(json.replace("ID", device.getDistinctId())), device).isSandbox();
    }

    @Test
    public void listedSandboxDeviceIsSandbox() {
        assertTrue(isSandbox("{\"devices\": {\"mode\": {\"ID\": \"test-sandbox\"}}}"));
    }

    @Test
    public void otherwiseNotSandbox() {
        assertFalse(isSandbox("{\"devices\": {\"mode\": {\"ID\": \"sandbox-off\"}}}"));
        assertFalse(isSandbox("{\"devices\": {\"mode\": {\"someone-else\": \"test-sandbox\"}}}"));
        assertFalse(isSandbox("{\"experiments\": []}"));
    }
}
