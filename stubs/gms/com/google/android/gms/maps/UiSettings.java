// Stand-in for Google Play services (not available here; see README):  the map's UI settings.
package com.google.android.gms.maps;

public class UiSettings {
    public boolean compassEnabled;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
