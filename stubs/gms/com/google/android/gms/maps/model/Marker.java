// Stand-in for Google Play services (not available here; see README):  a marker on the map; its fields are public so that a test can read them and,
// playing the user, drag it.
package com.google.android.gms.maps.model;

public class Marker {
    public LatLng position;
    public final String title, snippet;
    public BitmapDescriptor icon;
    public final boolean draggable;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        draggable = options.draggable;
    }

    public String getSnippet() { return snippet; }
    public LatLng getPosition() { return position; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }
}
