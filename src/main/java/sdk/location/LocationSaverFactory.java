/*
 * Returns a new LocationSaver on every call.
 */
package sdk.location;

import android.content.Context;

public class LocationSaverFactory {
    public static LocationSaver create(Context context) {
        return new LocationSaver();
    }
}
