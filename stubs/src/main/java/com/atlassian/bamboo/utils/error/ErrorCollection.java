/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.bamboo.utils.error;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ErrorCollection {
    /**
     * Bamboo's ErrorCollection is an interface; this stub class only keeps messages per field.
     */
    private final Map<String, List<String>> fieldErrors = new LinkedHashMap<String, List<String>>();

    public void addError(String field, String message) {
        if (!fieldErrors.containsKey(field)) {
            fieldErrors.put(field, new ArrayList<String>());
        }
        fieldErrors.get(field).add(message);
    }

    public Map<String, List<String>> getFieldErrors() {
        return fieldErrors;
    }
}
