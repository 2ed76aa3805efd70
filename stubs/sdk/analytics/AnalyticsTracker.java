// Stand-in for an outside analytics SDK: keeps what it is sent so tests can read it.
package analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalyticsTracker {
    public final List<Map<String, String>> sent = new ArrayList<Map<String, String>>();
    public String screenName;

    public AnalyticsTracker(String trackingId) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setAppName(String appName) {
    }

    public void setAppVersion(String appVersion) {
    }

    public void setAppId(String appId) {
    }

    public void send(Map<String, String> hit) {
        sent.add(hit);
    }
}
