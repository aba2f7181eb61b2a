/*
 * Lets the user build, view and save a named route of geographic points, measuring the meters
 * between consecutive points on a map. onCreate builds a two-page pager (form data and map),
 * subscribes to location updates and then calls iniciarPantalla, which loads any stored route for
 * General.id_punto into the static list rsData. Every edit to rsData is followed by calculo, which
 * clears the map and redraws markers, polyline and total distance from rsData. Such edits are a
 * long press on the map, the GPS menu action, dragging a marker or tapping its info window. The
 * save action writes the header and the points to the puntos_enc and puntos_det tables, then
 * closes the screen.
 */
package com.ralsadex.medidor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralsadex.lib.Utiles;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Registers itself as the map's click, long-click, marker-click and info-window listener; the
 * spinner callbacks are left empty.
 */
public class Puntos extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMapLongClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener {

    final Context context = this;
    private static final String TAG = "Puntos";
    EditText edFecha, edObservacion, edTitulo;
    TextView etMetros, etGps;
    TextView etGpsEstado;
    String sql ;
    private GoogleMap mapa;
    /**
     * Points of the route in drawing and saving order; static, so it is shared by every instance
     * and replaced by iniciarPantalla.
     */
    static ArrayList<TempData> rsData;
    /**
     * Starting camera position: the last known fix, or a fixed fallback coordinate.
     */
    LatLng current_point;
    /**
     * Latest fix from GeoUpdateHandler; latitude and longitude stay 0 until the first update,
     * which the GPS menu action treats as having no fix.
     */
    double latitude = 0;
    double longitude = 0;
    double altitud = 0;
    double velocidad=0;
    double precision =0;

    /**
     * Identifier of the stored route; empty means none yet, and grabarDatos then generates one.
     */
    String uuid = "";

    /**
     * Views for the two pager tabs, inflated once here and handed out by MainPageAdapter.
     */
    private LinearLayout page1, page2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.puntos);
        Utiles.setActivityTitle(this, "Puntos");

        LayoutInflater inflater = LayoutInflater.from(this);
        page1 = (LinearLayout) inflater.inflate(R.layout.puntos_datos,null);
        inflater = LayoutInflater.from(this);
        page2 = (LinearLayout) inflater.inflate(R.layout.puntos_mapa,null);

        // Pages are prebuilt views rather than fragments; with two pages, a limit of 2 keeps both
        // instantiated while swiping.
        ViewPager vp = (ViewPager) findViewById(R.id.pager);
        Puntos.MainPageAdapter adapter = new MainPageAdapter();
        adapter.addFragment("Datos");
        adapter.addFragment("Mapa");
        vp.setAdapter(adapter);
        vp.setOffscreenPageLimit(2);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(vp);
        tabLayout.getTabAt(0).setIcon(R.mipmap.ic_action_edit_white);
        tabLayout.getTabAt(1).setIcon(R.mipmap.ic_action_map_white);

        // The fields live inside the inflated pages, so they are looked up on page1 and page2, not
        // on the activity.
        edTitulo = (EditText) page1.findViewById(R.id.edTituloPT);
        edObservacion = (EditText) page1.findViewById(R.id.edObservacionPT);
        edFecha = (EditText) page1.findViewById(R.id.edFechaPT);
        // The date is display-only; iniciarPantalla or the stored record fills it.
        edFecha.setEnabled(false);
        edFecha.setFocusable(false);

        etGps =(TextView) page2.findViewById(R.id.etGpsPT);
        etGpsEstado = (TextView) page2.findViewById(R.id.etGpsEstadoPT);
        etMetros = (TextView) page2.findViewById(R.id.etMetrosPT);

        locationManager =
                (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean GPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean NetworkEnabled = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Utils.debug(TAG,"GPSEnabled = " + GPSEnabled) ;
        Utils.debug(TAG,"NetworkEnabled = " + NetworkEnabled) ;

        // network_provider records whether any provider is on; when false, the GPS menu action
        // makes up points instead of reading a fix.
        if (!GPSEnabled && !NetworkEnabled){
            network_provider = false;
            etGpsEstado.setText("Sin GPS");
        }else{
            network_provider = true;
            try {
                // GPS is preferred and network is used only when GPS is off; a time and distance
                // of 0 ask for every update.
                if (GPSEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, 0, (float) 0.0,
                            geoUpdateHandler);
                    etGpsEstado.setText("GPS Activo");
                } else {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER, 0, (float) 0.0,
                            geoUpdateHandler);
                    etGpsEstado.setText("Internet Activo");
                }
            }catch (SecurityException e){}
        }

        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map_pt);
        // setMyLocationEnabled needs location permission; without it the my-location layer is
        // skipped and setup continues.
        mapa = mapFragment.getMap();
        try {
            mapa.setMyLocationEnabled(true);
        }catch (SecurityException e){}
        mapa.getUiSettings().setCompassEnabled(true);
        mapa.setOnMapClickListener(this);
        mapa.setOnMarkerClickListener(this);
        mapa.setOnInfoWindowClickListener(this);
        mapa.setOnMapLongClickListener(this);

        // Only the end of a drag matters: the marker is matched to its point by the hash code
        // stored in calculo, the point takes the new position, and calculo redraws the route and
        // recomputes the distances.
        mapa.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDrag(Marker marker) {
            }
            @Override
            public void onMarkerDragEnd(Marker marker) {
                for (int xx = 0; xx < rsData.size(); xx++ ) {
                    if (marker.hashCode() == rsData.get(xx).hashCode) {
                        rsData.get(xx).latitude = marker.getPosition().latitude;
                        rsData.get(xx).longitude = marker.getPosition().longitude;
                        calculo();
                        break;
                    }
                }
                calculo();
            }
        });

        // The starting camera position prefers a GPS last-known fix, then a network one, then a
        // fixed coordinate.
        Location location = null;

        try {
            if(GPSEnabled){
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            if(NetworkEnabled && location == null){
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        }catch (SecurityException e){}

        try {
            if (location != null) {
                current_point = new LatLng(location.getLatitude(),
                        location.getLongitude());
            } else {
                current_point = new LatLng(-34.617499, -68.345122);
            }
            mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(current_point, 15));
        }catch (SecurityException e){}

        // Runs after the map is set up, because calculo draws on it.
        iniciarPantalla();
    }

    /**
     * Adapter over the two prebuilt pages; titles come from addFragment in call order, so that
     * order must match position 0 for page1 and 1 for page2.
     */
    private class MainPageAdapter extends PagerAdapter {
        private final List<String> mFragmentTitleList = new ArrayList<String>();

        void addFragment(String title) {
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LinearLayout pagerLayout = null;
            switch(position) {
                case 0: pagerLayout = page1;
                    break;
                case 1: pagerLayout = page2;
                    break;
            }
            // getCount limits positions to the two cases above.
            container.addView(pagerLayout, 0);

            return pagerLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            container.removeView((View)view);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys, because instantiateItem returns the view itself.
            return view == object;
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops location updates so the listener no longer writes to this activity's fields and
        // views once it is gone.
        locationManager.removeUpdates(geoUpdateHandler);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaves directly when there are no points; otherwise asks first, and confirming finishes
        // without saving.
        if (rsData.size() <= 0) {
            super.onBackPressed();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Mensaje")
                    .setMessage("¿Cancela?")
                    .setNegativeButton("No", null)
                    .setPositiveButton("Si",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create().show();
        }
    }

    /**
     * Resets the screen for General.id_punto: clears the title, stamps today's date, starts an
     * empty rsData, loads the stored route (overwriting the title and date when one exists) and
     * draws it.
     */
    public void iniciarPantalla() {

        edTitulo.setText("");
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
        edFecha.setText(dateFormatter.format(new Date()));
        rsData = new ArrayList<TempData>();
        mostrarDatos();
        calculo();

    }

    /**
     * Rebuilds the whole map from rsData. Each point's metros is the distance from the previous
     * point (0 for the first), the total is their sum, and each new marker's hash code is written
     * back to its point so the drag and info-window handlers can find it. Example: three points
     * 120 m and 80 m apart give metros 0, 120 and 80 and the text Metros: 200.
     */
    private void calculo() {

        double latA = 0. ;
        double longA = 0. ;
        long dist = 0 ;
        long distancia = 0;
        // Clearing drops the old markers, so the hash codes from the previous pass no longer match
        // any marker until the loop below refreshes them.
        mapa.clear();
        // Camera target: the fallback coordinate, replaced by current_point, then by each point in
        // turn, so the last point wins.
        LatLng punto = new LatLng(-34.617499, -68.345122);
        if (current_point != null) {
            punto = current_point;
        }
        Marker marker;
        PolylineOptions options = new PolylineOptions();
        options.color(Color.BLUE);
        options.width(2);

        for (int x = 0; x < rsData.size(); x++ ) {

            if (x > 0) {
                dist = Utiles.getDistanceMeters(latA, longA, rsData.get(x).latitude, rsData.get(x).longitude);
            }else{
                dist = 0;
            }
            rsData.get(x).metros = dist;

            punto = new LatLng(rsData.get(x).latitude, rsData.get(x).longitude);
            options.add(punto);

            marker = mapa.addMarker(new MarkerOptions().position(punto)
                    .title("M = " + Long.toString(dist))
                    .snippet("Tap aquí para remover")
                    .draggable(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue)));
            rsData.get(x).hashCode = marker.hashCode();

            distancia = distancia + dist;
            // Kept as the previous point for the next segment.
            latA = rsData.get(x).latitude;
            longA = rsData.get(x).longitude;

        }

        // A polyline is drawn only when there is at least one point.
        if (rsData.size() > 0) {
            mapa.addPolyline(options);
        }

        mapa.moveCamera(CameraUpdateFactory.newLatLng(punto));

        etMetros.setText("Metros: " + distancia);

    }

    /**
     * Appends the stored route for General.id_punto to rsData, so rsData must already exist. The
     * header row gives uuid, date, title and note; the detail rows come in renglon order. If no
     * header exists, nothing is loaded and uuid stays empty.
     */
    private void mostrarDatos() {

        TempData TD;
        Cursor cEnc, cDet;

        uuid = "";
        sql = "select uuid, fecha, titulo, observacion from puntos_enc where id_punto = " + Integer.toString(General.id_punto);
        cEnc = General.db.rawQuery(sql, null);
        if (cEnc.moveToNext()) {

            uuid = cEnc.getString(0);
            // A null uuid column becomes empty so the check in grabarDatos can use equals.
            if (uuid==null) { uuid = ""; }
            edFecha.setText(cEnc.getString(1));
            edTitulo.setText(cEnc.getString(2));
            edObservacion.setText(cEnc.getString(3));

            sql = "select longitud, latitud, observacion, altitud, precision, velocidad from puntos_det where id_punto = " + Integer.toString(General.id_punto) + " order by renglon";
            cDet = General.db.rawQuery(sql, null);
            // With no detail rows isAfterLast is already true, so the loop does not run.
            cDet.moveToFirst();

            while (!cDet.isAfterLast()) {
                TD = new TempData();
                TD.observacion = cDet.getString(cDet.getColumnIndex("observacion"));
                TD.latitude = cDet.getDouble(cDet.getColumnIndex("latitud"));
                TD.longitude = cDet.getDouble(cDet.getColumnIndex("longitud"));
                TD.altitud = cDet.getDouble(cDet.getColumnIndex("altitud"));
                TD.precision = cDet.getDouble(cDet.getColumnIndex("precision"));
                TD.velocidad = cDet.getDouble(cDet.getColumnIndex("velocidad"));
                rsData.add(TD);
                cDet.moveToNext();
            }
            cDet.close();
        }
        cEnc.close();


    }

    /**
     * Validates, then replaces the stored route: deletes the header and detail rows of
     * General.id_punto and inserts them again from the form and rsData, so renglon is renumbered 1
     * to n in list order. Returns false without writing when the title or the points are missing.
     */
    private boolean grabarDatos() {

        if (edTitulo.getText().toString().equals("")) {
            Utiles.showMessage(this, "Falta Título");
            return false;
        }
        if (rsData.size()==0) {
            Utiles.showMessage(this, "Faltan Puntos");
            return false;
        }

        // 0 marks a new route: when the query yields a row, the id becomes the highest stored id
        // plus one (7 gives 8), and it stays in General.id_punto for later saves.
        if (General.id_punto == 0) {
            General.id_punto = 1;
            sql = "select max(id_punto) as max_id from puntos_enc";
            Cursor c = General.db.rawQuery(sql, null);
            if (c.moveToNext()) {
                General.id_punto = c.getInt(0) + 1;
            }
            c.close();
        }

        // The uuid is kept across saves and only generated for a route that never had one.
        if (uuid.equals("")){
            uuid = UUID.randomUUID().toString().toUpperCase();
        }
        Utils.debug(TAG,"uuid = " + uuid);

        if(General.id_punto > 0){

            General.db.execSQL("delete from puntos_enc where id_punto = " + Integer.toString(General.id_punto));
            General.db.execSQL("delete from puntos_det where id_punto = " + Integer.toString(General.id_punto));

            // The numeric id is concatenated, while the date, title and note go through bind
            // arguments.
            sql = "insert into puntos_enc ( id_punto, uuid, estado, fecha, titulo, observacion ) values (" +
                    " " + Integer.toString(General.id_punto) + " , ? , 0 , ? , ? , ? )";

            Utils.debug(TAG,sql);
            General.db.execSQL(sql, new Object[]{uuid, edFecha.getText().toString(),
                    edTitulo.getText().toString(), edObservacion.getText().toString()});

            for (int x = 0; x < rsData.size(); x++) {

                // Coordinates and metrics are written as literal numbers; only uuid and the note
                // are bound.
                sql =  "insert into puntos_det ( id_punto, renglon, uuid, observacion, latitud, longitud, metros, altitud, velocidad, precision ) values (" +
                        " " + Integer.toString(General.id_punto) +
                        " , " + Integer.toString(x + 1) +
                        " , ?" +
                        " , ?" +
                        " , " + Double.toString(rsData.get(x).latitude) +
                        " , " + Double.toString(rsData.get(x).longitude) +
                        " , " + Double.toString(rsData.get(x).metros) +
                        " , " + Double.toString(rsData.get(x).altitud) +
                        " , " + Double.toString(rsData.get(x).velocidad) +
                        " , " + Double.toString(rsData.get(x).precision) +
                        " )";

                Utils.debug(TAG,sql);
                General.db.execSQL(sql, new Object[]{uuid, rsData.get(x).observacion});
            }


        }else{
            return false;
        }
        return true;
    }

//region mapa
    @Override
    public void onMapClick(LatLng latLng) {
        // A tap only recenters the map; points are added with a long press.
        mapa.animateCamera(CameraUpdateFactory.newLatLng(latLng));
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default handling, which opens the info window and
        // centers on the marker.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Tapping the info window removes the matching point; calculo then recomputes the
        // distances of its neighbors.
        for (int xx = 0; xx < rsData.size(); xx++ ) {
            if (marker.hashCode() == rsData.get(xx).hashCode) {
                rsData.remove(xx);
                calculo();
                break;
            }
        }
    }

    @Override
    public void onMapLongClick(LatLng point) {
        Utils.debug(TAG,"onMapLongClick");
        TempData TD = new TempData();
        TD.observacion = "";
        TD.latitude = point.latitude;
        TD.longitude = point.longitude;
        TD.altitud = altitud;
        TD.precision = precision;
        TD.velocidad = velocidad;
        rsData.add(TD);
        calculo();

    }

//endregion

//region menu


    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.punto, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_gps:

                // Without a location provider, a random point inside a fixed area is used
                if (!network_provider) {
                    // The latitude falls between -34.630380 and -34.595343, the longitude between
                    // -68.340760 and -68.323568.
                    latitude = -34.630380 + (Math.random() *  0.035037);
                    longitude = -68.340760 + (Math.random() *  0.017192);
                }

                // Zero coordinates mean no fix has arrived yet, so nothing is added.
                if ((latitude !=0) && (longitude !=0)) {
                    TempData TD = new TempData();
                    TD.observacion = "";
                    TD.latitude = latitude;
                    TD.longitude = longitude;
                    TD.altitud = altitud;
                    TD.precision = precision;
                    TD.velocidad = velocidad;
                    rsData.add(TD);
                    calculo();

                }
                break;

            case R.id.action_save:
                // The screen closes only after a successful save; a failed check keeps it open
                // with a message.
                if (grabarDatos()){
                    finish();
                }
                break;
        }
        return true;

    }
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {}
    public void onNothingSelected(AdapterView<?> parent) {}



    /**
     * One point of the route. hashCode holds the hash of the marker drawn for it in the latest
     * calculo pass, and metros is the distance from the previous point.
     */
    public static class TempData {
        int hashCode;
        double latitude = 0;
        double longitude = 0;
        double metros = 0;
        double altitud = 0;
        double velocidad = 0;
        double precision = 0;
        String observacion = "";
    }

    LocationManager locationManager;
    final GeoUpdateHandler geoUpdateHandler = new GeoUpdateHandler();

    /**
     * Stores each new fix in the activity fields read by the GPS action and the long press, and
     * shows it with six decimals.
     */
    class GeoUpdateHandler implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            altitud = location.getAltitude();
            velocidad = location.getSpeed();
            precision = location.getAccuracy();
            etGps.setText(String.format("%.6f",latitude) + ", " + String.format("%.6f",longitude)) ;
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }
    }
    /**
     * Set in onCreate; static, so it is shared across instances.
     */
    static boolean network_provider;
//endregion
}
