// Stand-in for Google Play services (not available here; see README):  it draws nothing; it keeps the markers, lines, camera and listeners it is
// given, in public fields, so that a test can look at them and fire the listeners as the user would.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Each setter and add method here only stores its argument, and the map never calls a listener
 * itself, so events happen only when a caller invokes a stored listener.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    public final UiSettings uiSettings = new UiSettings();
    public int mapType = MAP_TYPE_NORMAL;
    public boolean myLocationEnabled;
    public LatLng cameraTarget;
    public OnMapClickListener onMapClick;
    public OnMapLongClickListener onMapLongClick;
    public OnMarkerClickListener onMarkerClick;
    public OnInfoWindowClickListener onInfoWindowClick;
    public OnMarkerDragListener onMarkerDrag;

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    /**
     * Sets the target at once, just like moveCamera, unlike the real animateCamera, which moves
     * the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setOnMapClickListener(OnMapClickListener listener) { onMapClick = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { onMapLongClick = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClick = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { onInfoWindowClick = listener; }
    public void setOnMarkerDragListener(OnMarkerDragListener listener) { onMarkerDrag = listener; }
}
