/*
 * Every failure becomes a ConfigurationException whose FetcherError tells the fetch handler why.
 * The two steps are separate methods so that ConfigurationFetcher can look for data in the parsed
 * object before create runs. The signature is checked on the raw data string before that string is
 * parsed, so the payload is read only after it is verified.
 */
package io.rollout.configuration;

import io.rollout.client.FetcherError;
import io.rollout.client.Settings;
import io.rollout.flags.models.ExperimentModel;
import io.rollout.models.TargetGroup;
import io.rollout.reporting.DeviceProperties.PropertyType;
import io.rollout.security.ISignatureVerifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the configuration JSON: {"data": "<payload>", "signature": ..., "signedDate": ms}. parse
 * checks that it is JSON, create checks the signature and the app key and reads the payload.
 */
public class ConfigurationFactory {

    private final ISignatureVerifier signatureVerifier;
    private final Settings settings;

    public ConfigurationFactory(ISignatureVerifier signatureVerifier, Settings settings) {
        this.signatureVerifier = signatureVerifier;
        this.settings = settings;
    }

    public JSONObject parse(String json) throws ConfigurationException {
        // Whitespace-only text counts as empty: "  " gives EmptyJson, while "abc" gives
        // CorruptedJson below.
        if (json == null || json.trim().isEmpty()) {
            throw new ConfigurationException(FetcherError.EmptyJson, "Empty configuration", null);
        }
        try {
            return new JSONObject(json);
        } catch (JSONException ex) {
            throw new ConfigurationException(FetcherError.CorruptedJson, "Configuration is not JSON", ex);
        }
    }

    public Configuration create(JSONObject json) throws ConfigurationException {
        Object data = json.opt("data");
        // A missing data field, or a non-string one such as a nested object, is reported as
        // CorruptedJson.
        if (!(data instanceof String)) {
            throw new ConfigurationException(FetcherError.CorruptedJson, "Configuration has no data", null);
        }

        boolean verified;
        try {
            // A missing signature is passed as optString's default, not null. Any exception from
            // the verifier is wrapped as SignatureVerificationError.
            verified = signatureVerifier.verifySigning((String) data, json.optString("signature"));
        } catch (Exception ex) {
            throw new ConfigurationException(FetcherError.SignatureVerificationError, "Signature verification failed", ex);
        }
        if (!verified) {
            throw new ConfigurationException(FetcherError.SignatureVerificationError, "Signature verification failed", null);
        }

        try {
            JSONObject payload = new JSONObject((String) data);

            // Checked only when the environment asks for it; the payload's application must then
            // equal the settings key exactly.
            if (settings.getRolloutEnvironment().shouldValidateApiKey()
                    && !payload.optString("application").equals(settings.getRoxKey())) {
                // This is thrown inside the try, but the catch below takes only JSONException, so
                // the MismatchAppKey reason survives.
                throw new ConfigurationException(FetcherError.MismatchAppKey, "Configuration is for another app key", null);
            }

            // signedDate is optional. When it is present but not a number, getLong throws and the
            // whole configuration is reported as CorruptedJson.
            Date signedDate = json.has("signedDate") ? new Date(json.getLong("signedDate")) : null;
            return new Configuration(experiments(payload.optJSONArray("experiments")),
                    targetGroups(payload.optJSONArray("targetGroups")), signedDate);
        } catch (JSONException ex) {
            // This catch also covers JSONExceptions from the helpers below, such as an experiment
            // with no id, so one bad entry rejects the whole configuration.
            throw new ConfigurationException(FetcherError.CorruptedJson, "Configuration payload is corrupted", ex);
        }
    }

    private static List<ExperimentModel> experiments(JSONArray array) {
        List<ExperimentModel> experiments = new ArrayList<>();
        // A missing experiments array gives an empty list rather than an error; targetGroups works
        // the same way.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject experiment = array.getJSONObject(i);
            JSONArray flagsArray = experiment.getJSONArray("flags");
            List<String> flags = new ArrayList<>();
            for (int j = 0; j < flagsArray.length(); j++) {
                flags.add(flagsArray.getString(j));
            }
            experiments.add(new ExperimentModel(experiment.getString("id"), experiment.getString("name"),
                    experiment.getString("condition"), flags,
                    experiment.optString("stickinessProperty", "rox." + PropertyType.DISTINCT_ID)));
        }
        return experiments;
    }

    private static List<TargetGroup> targetGroups(JSONArray array) {
        List<TargetGroup> targetGroups = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject targetGroup = array.getJSONObject(i);
            targetGroups.add(new TargetGroup(targetGroup.getString("id"), targetGroup.getString("condition")));
        }
        return targetGroups;
    }

    /**
     * A configuration that cannot be applied, with the reason reported to the fetch handler.
     */
    public static class ConfigurationException extends Exception {
        /**
         * Carried to the fetch handler. ConfigurationFetcher also sends signature failures to its
         * error reporter.
         */
        private final FetcherError reason;

        ConfigurationException(FetcherError reason, String message, Throwable cause) {
            super(message, cause);
            this.reason = reason;
        }

        public FetcherError getReason() {
            return reason;
        }
    }
}
