/*
 * Shows a marker for each connection in the current zone that has nonzero coordinates, colored by
 * its reading state, and returns the tapped marker's meter code to the caller. onCreate gets the
 * map, enables location and compass, and calls mostrarDatos. The options menu either changes the
 * map type or sets tipo and calls mostrarDatos again, which clears the map and redraws every
 * marker. Tapping an info window ends the activity with RESULT_OK.
 */
package com.ralsadex.medidor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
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
import com.ralsadex.lib.Utiles;

public class GMapsV2 extends AppCompatActivity implements	
													GoogleMap.OnMapClickListener,
													GoogleMap.OnMarkerClickListener,  
													GoogleMap.OnInfoWindowClickListener {
	
    private GoogleMap mapa;
    /**
     * Filter set from the options menu: 0 all, 1 without reading, 2 with reading, 3 with reading
     * not exported, 4 with reading exported.
     */
    private int tipo = 0; 
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.gmapsv2);
      Utiles.setActivityTitle(this, "Mapas");

      mapa = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
	  
        try {
      		// A SecurityException, raised without location permission, is ignored so the map still
      		// opens without the my-location layer.
      		mapa.setMyLocationEnabled(true);  
    	}
    	catch (SecurityException se)
    	{

    	}

		mapa.getUiSettings().setCompassEnabled(true);

		
		mapa.setOnInfoWindowClickListener(this);

		mostrarDatos();

    }

    private void mostrarDatos(){
    	
    	// Clearing first stops markers from piling up each time the filter changes.
    	mapa.clear();

    	// Camera target kept only if the query returns no rows; otherwise it ends as the last
    	// marker's position.
    	LatLng UBICACION = new LatLng(-34.617499, -68.345122);
    	
    	//Posible ubicacion de los CLIENTES    	
    	String sql = "select conexion.*, ifnull(medicion.estado,0) as estado, "+
    				"ifnull(medicion.final,0) as lectura "+
				"from conexion " +
				"  left join medicion on medicion.cod_client = conexion.cod_client "+
				"where conexion.ntcp_latitud <> 0 " +
    				"  and conexion.ntcp_longitud <> 0 "+
    				"  and conexion.cod_zona = '"+ General.cod_zona + "'" ;

		// A tipo outside 0 to 4 adds no condition and shows all, like 0.
		switch(tipo){
		case 0:
			//Todos
			break;
		case 1:
			//Sin Lectura
			sql += " and ifnull(medicion.final,0) = 0";
			break;
		case 2:
			//Con Lectura
			sql += " and ifnull(medicion.final,0) > 0";
			break;
		case 3:
			//Con Lectura Sin Exportar
			sql += " and ifnull(medicion.final,0) > 0 and ifnull(medicion.estado,0) = 0";
			break;
		case 4:
			//Con Lectura Exportada
			sql += " and ifnull(medicion.final,0) > 0 and ifnull(medicion.estado,0) = 1";
			break;
		}

		sql += " order by conexion.ntcp_orden_medicion";
		Cursor cur = General.db.rawQuery(sql, null);
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			double latitud = cur.getDouble(cur.getColumnIndex("ntcp_latitud"));
			double longitud = cur.getDouble(cur.getColumnIndex("ntcp_longitud"));
    		
    		UBICACION = new LatLng(latitud, longitud); //Latitud, Longitud 

    		Marker marcador = mapa.addMarker(new MarkerOptions()
    										.position(UBICACION)
    										.title(cur.getString(cur.getColumnIndex("razon_soci")))
    										.snippet(cur.getString(cur.getColumnIndex("ntcp_cod_medidor")))
    										.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue))
    										);

			// Pins start blue for no reading; a reading above 0 turns them green when estado is 0
			// and red otherwise. Example: lectura 1250 with estado 1 gives red.
			if(cur.getFloat(cur.getColumnIndex("lectura")) > 0) {
				if (cur.getInt(cur.getColumnIndex("estado")) == 0) {
					marcador.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_green));
				}else{
					marcador.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red));
				}
			}

			cur.moveToNext();
		}
		cur.close();


	
		// Centers on the last drawn marker at zoom 15.
		mapa.moveCamera(CameraUpdateFactory.newLatLngZoom(UBICACION, 15));
    	    	
    }



	@Override
	public void onInfoWindowClick(Marker marker) {

		// The snippet holds the ntcp_cod_medidor set when the marker was built, returned to the
		// caller as the medidor extra.
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);

		intent.putExtra("medidor",marker.getSnippet() );

		finish();
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gmapsv2, menu);		
		return true;
	}  
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch ( item.getItemId() )
		{
			case R.id.menu_setHybrid:
				mapa.setMapType( GoogleMap.MAP_TYPE_HYBRID );
				break;
				
			case R.id.menu_setNormal:
				mapa.setMapType( GoogleMap.MAP_TYPE_NORMAL );
				break;
				
			case R.id.menu_setSatellite:
				mapa.setMapType( GoogleMap.MAP_TYPE_SATELLITE );
				break;
				
			case R.id.menu_setTerrain:
				mapa.setMapType( GoogleMap.MAP_TYPE_TERRAIN );
				break;

			// The filter options store tipo and redraw; the map-type options only switch the tile
			// style and keep the markers.
			case R.id.menu_verTodas:
				tipo = 0;
				mostrarDatos();
				break;

			case R.id.menu_verSinLectura:
				tipo = 1;
				mostrarDatos();
				break;

			case R.id.menu_verConLectura:
				tipo = 2;
				mostrarDatos();
				break;

			case R.id.menu_verConLecturaSin:
				tipo = 3;
				mostrarDatos();
				break;

			case R.id.menu_verConLecturaExp:
				tipo = 4;
				mostrarDatos();
				break;
		}
				
		return true;		
		
	}

	@Override
	public void onMapClick(LatLng latLng) {
		
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}


}
