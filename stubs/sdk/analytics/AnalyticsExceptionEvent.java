// Stand-in for an outside analytics SDK: builds an exception hit as a plain map.
package analytics;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsExceptionEvent {
    private final Map<String, String> hit = new HashMap<String, String>();

    public AnalyticsExceptionEvent setDescription(String description) {
        hit.put("description", description);
        return this;
    }

    public AnalyticsExceptionEvent setFatal(boolean fatal) {
        hit.put("fatal", String.valueOf(fatal));
        return this;
    }

    public AnalyticsExceptionEvent setCustomDimension(int index, String value) {
        hit.put("cd" + index, value);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(hit);
    }
}
