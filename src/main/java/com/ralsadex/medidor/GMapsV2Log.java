/*
 * Shows a marker for each medicion in the current zone placed at the coordinates stored with that
 * medicion, and returns the tapped marker's meter code to the caller. onCreate sets up the map and
 * calls mostrarDatos once. The options menu here only changes the map type, so the marker set
 * stays the same while the activity is open. Tapping an info window ends the activity with
 * RESULT_OK.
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

public class GMapsV2Log extends AppCompatActivity implements	
													GoogleMap.OnMapClickListener,
													GoogleMap.OnMarkerClickListener,  
													GoogleMap.OnInfoWindowClickListener {
	
    private GoogleMap mapa;	
	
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
    	
    	mapa.clear();

    	// Camera target kept only when no medicion has coordinates; otherwise it ends as the last
    	// marker's position.
    	LatLng UBICACION = new LatLng(-34.617499, -68.345122);
    	
    	//Ubicacion registrada en cada medicion
    	String sql = "select conexion.*, ifnull(medicion.estado,0) as estado, " +
    				"ifnull(medicion.final,0) as lectura, "+
					" medicion.latitud, medicion.longitud "+
					"from medicion " +
					"  inner join conexion on medicion.cod_client = conexion.cod_client "+
					"where medicion.latitud <> 0 " +
					"  and medicion.longitud <> 0 "+
					"  and conexion.cod_zona = '"+ General.cod_zona + "'" +
					" order by conexion.ntcp_orden_medicion";

		Cursor cur = General.db.rawQuery(sql, null);
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			double latitud = cur.getDouble(cur.getColumnIndex("latitud"));
			double longitud = cur.getDouble(cur.getColumnIndex("longitud"));
    		
    		UBICACION = new LatLng(latitud, longitud); //Latitud, Longitud 

    		Marker marcador = mapa.addMarker(new MarkerOptions()
    										.position(UBICACION)
    										.title(cur.getString(cur.getColumnIndex("razon_soci")))
    										.snippet(cur.getString(cur.getColumnIndex("ntcp_cod_medidor")))
    													.icon(BitmapDescriptorFactory.fromResource(R.drawable.pushpin_1))
    										);

			// pushpin_1 marks no reading and pushpin_2 any reading above 0; the export state does
			// not change the pin.
			if(cur.getFloat(cur.getColumnIndex("lectura")) > 0) {
	    		marcador.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pushpin_2));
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
		getMenuInflater().inflate(R.menu.gmapsv2_log, menu);		
		return true;
	}  
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Only the four map types are handled; any other item is ignored but still reported as
		// handled.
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
