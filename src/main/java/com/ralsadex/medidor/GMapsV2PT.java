/*
 * Shows the stored points of the route selected in General.id_punto as pins on a Google map joined
 * by a blue line, and lets the user pick one point to return to the caller. onCreate gets the map
 * from the layout's fragment, turns on the location layer when permitted and calls mostrarDatos.
 * mostrarDatos reads the route's rows in renglon order and adds one marker per row, then the line.
 * Tapping a marker's info window ends the activity with that row's renglon as the result. The
 * options menu only switches the map type.
 */
package com.ralsadex.medidor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralsadex.lib.Utiles;

public class GMapsV2PT extends AppCompatActivity
        implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener 
{

    /**
     * Set once in onCreate from the map fragment; every other method uses it afterwards.
     */
    private GoogleMap mapa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gmapsv2);
        Utiles.setActivityTitle(this, "Mapas");

        mapa = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

        //Activo la capa de ubicación solo si tiene permisos
        try {
            // Without location permission this call throws SecurityException; the empty catch
            // leaves the layer off and lets the map load anyway.
            mapa.setMyLocationEnabled(true);
       } catch (SecurityException e) { }

        mapa.getUiSettings().setCompassEnabled(true);
        mapa.setOnInfoWindowClickListener(this);

        mostrarDatos();
    }


    private void mostrarDatos()
    {
        // Removes markers and lines from any earlier call so only this route is drawn.
        mapa.clear();
        // Camera target if the query returns no rows; otherwise each row overwrites it, so the
        // camera ends on the last point.
        LatLng latlong = new LatLng (-34.617499, -68.345122);  //centro por defecto

        PolylineOptions linea_poligonal = new PolylineOptions();
        linea_poligonal.color(Color.BLUE);
        linea_poligonal.width(2);

        String strSQL, strSQL_orden;
        strSQL = "select puntos_enc.titulo, puntos_enc.fecha, puntos_enc.estado, puntos_det.*  from puntos_enc   inner join puntos_det on puntos_enc.id_punto = puntos_det.id_punto" ;
        strSQL = strSQL + " where puntos_enc.id_punto = " + Integer.toString( General.id_punto ) ;
        // Ordering by renglon makes both the line and the per-marker distances follow the recorded
        // sequence.
        strSQL_orden = strSQL + " order by puntos_det.renglon"  ;

        Cursor dbcursor = General.db.rawQuery(strSQL_orden, null);

        double lat, lon;
        double lat_ant, lon_ant;
        String esmetros;
        lat_ant = 0;
        lon_ant = 0;
        // On an empty result moveToFirst leaves isAfterLast true, so the loop never runs and an
        // empty line is drawn.
        dbcursor.moveToFirst();
        while (!dbcursor.isAfterLast()) {

            lat = dbcursor.getDouble(dbcursor.getColumnIndex("latitud"));
            lon= dbcursor.getDouble(dbcursor.getColumnIndex("longitud"));
            latlong = new LatLng(lat, lon);

            // aqui calculo los metros recorridos
            if ( dbcursor.getInt(dbcursor.getColumnIndex("renglon")) > 1 ) {
                // The distance covers only the segment from the previous row, not a running total:
                // for renglon 1, 2, 3 the titles are M = 0, then metres from 1 to 2, then metres
                // from 2 to 3.
                esmetros = "M = " + Long.toString(Utiles.getDistanceMeters(lat_ant, lon_ant, lat, lon ));
            } else {
                esmetros = "M = 0";
            }

            linea_poligonal.add(latlong);
            // The snippet holds the renglon text that onInfoWindowClick sends back to the caller.
            Marker marcador = mapa.addMarker(new MarkerOptions()
                    .position(latlong)
                    .title(esmetros)
                    .snippet(dbcursor.getString(dbcursor.getColumnIndex("renglon")))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue))  );

            // estado comes from the route header, so it is the same for every row: either all pins
            // turn red or none do.
            if (dbcursor.getInt(dbcursor.getColumnIndex("estado")) != 0 )
                marcador.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red));

            //siguiente renglon
            dbcursor.moveToNext();
            // Saved after moveToNext from the local copies, so the next iteration measures from
            // this point.
            lat_ant = lat;
            lon_ant = lon;

        }   //of.while
        dbcursor.close();

        mapa.addPolyline(linea_poligonal);   //dibujar linea poligonal
        mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(latlong, 15));  //acercar camara al  ultimo punto

    }


    @Override
    public void onMapClick(LatLng latLng) {
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The caller receives RESULT_OK and a "renglon" extra holding the tapped marker's snippet.
        Intent iData = new Intent();
        setResult(Activity.RESULT_OK, iData);
        iData.putExtra("renglon", marker.getSnippet());

        finish();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gmapsv2, menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown item ids change nothing, yet true is still returned as handled.
        switch (item.getItemId()) {
            case R.id.menu_setNormal:
                mapa.setMapType ( GoogleMap.MAP_TYPE_NORMAL) ;
                break;
            case R.id.menu_setSatellite:
                mapa.setMapType ( GoogleMap.MAP_TYPE_SATELLITE) ;
                break;
            case R.id.menu_setTerrain:
                mapa.setMapType ( GoogleMap.MAP_TYPE_TERRAIN) ;
                break;
            case R.id.menu_setHybrid:
                mapa.setMapType ( GoogleMap.MAP_TYPE_HYBRID) ;
                break;
        }
        return true;
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker behaviour of centring and opening the
        // info window.
        return false;
    }
}
