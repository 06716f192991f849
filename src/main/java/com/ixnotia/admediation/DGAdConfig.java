package com.ixnotia.admediation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the priority list, first entry on top:
 * [{"platform":"vungle","ecpm":5.0},{"platform":"unity","ecpm":3.2}]
 */
public final class DGAdConfig {

    private DGAdConfig() {
    }

    /**
     * The index of the platform's entry, ignoring case; priorities.length() when it has none.
     */
    public static int priorityOfPlatform(JSONArray priorities, String platform) {
        for (int i = 0; i < priorities.length(); ++i) {
            JSONObject entry = priorities.optJSONObject(i);
            if (null != entry && entry.optString("platform").equalsIgnoreCase(platform)) {
                return i;
            }
        }
        return priorities.length();
    }

    /**
     * The platform's "ecpm", 0 when it has no entry or no eCPM.
     */
    public static float getPlatformEcpm(JSONArray priorities, String platform) {
        int pos = priorityOfPlatform(priorities, platform);
        if (pos < priorities.length()) {
            return (float) priorities.optJSONObject(pos).optDouble("ecpm", 0);
        }
        return 0;
    }
}
