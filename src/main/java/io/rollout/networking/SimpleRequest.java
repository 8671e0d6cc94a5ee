/*
 * Immutable-looking Request value built from a method, path, body bytes and a property map.
 */
package io.rollout.networking;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SimpleRequest implements Request{

    private Method method;
    private String path;
    private byte[] bodyContent;
    protected Map<String, String> requestProperties;

    public SimpleRequest(Method method, String path, byte[] bodyContent, Map<String, String> requestProperties){

        this.method = method;
        this.path = path;
        this.bodyContent = bodyContent;
        // A null map is replaced by an empty HashMap, so getRequestProperties never returns null.
        // A non-null map is stored as given, so later changes by the caller remain visible.
        if (requestProperties == null)
            this.requestProperties = new HashMap<>();
        else
            this.requestProperties = requestProperties;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public Method getMethod() {
        return method;
    }

    @Override
    public byte[] getBodyContent() throws IOException {
        return bodyContent;
    }

    @Override
    public Map<String, String> getRequestProperties() {
        // Callers get a read-only view. Writes through it throw UnsupportedOperationException, but
        // they still see changes made to the underlying map.
        return Collections.unmodifiableMap(requestProperties);
    }
}
