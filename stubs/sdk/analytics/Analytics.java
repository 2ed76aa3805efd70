// Stand-in for an outside analytics SDK: only the members the app calls.
package analytics;

import android.content.Context;

public class Analytics {
    private static Analytics instance;

    public static Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public AnalyticsTracker newTracker(String trackingId) {
        return new AnalyticsTracker(trackingId);
    }
}
