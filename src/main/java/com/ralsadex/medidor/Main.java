/*
 * Shows the app's main menu as a list of five options with icons, where tapping a row opens the
 * activity for its position. onCreate opens the shared General state, reads parameters and shows
 * the version line, and onDestroy closes General again. On Android M and later it asks for
 * location first and then storage, because only one permission request may be pending at a time.
 * The options menu opens the about and parameters screens or a file dialog. A result with request
 * code 10000 restores the database from the returned file name.
 */
package com.ralsadex.medidor;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.lib.Utiles;

public class Main extends AppCompatActivity {

	public Context context = null;
	/**
	 * Static handle to the most recently created Main, assigned in every onCreate.
	 */
	public static Context GlobalContext;
	static final String TAG = "MEDIDOR";

	ListView lvMenu;
	String[] mOpciones;
	/**
	 * The click switch below maps positions 0 to 4 to activities, so reordering options_array or
	 * these icons changes which screen a row opens.
	 */
	Integer[] imageId = {R.mipmap.op_clientes,
			R.mipmap.op_puntos_gps,
			R.mipmap.op_cobranza,
			R.mipmap.op_consulta,
			R.mipmap.op_sincronizar};

	TextView nt, etVersion;

	public static String MAIN_VERSION = "";

	ImageView img;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		Utiles.setActivityTitle(Main.this, getResources().getText(R.string.app_name).toString());

		this.context = this;
		GlobalContext = this;

		// Opened before anything below reads General, such as build_version and leerParametros;
		// onDestroy closes it.
		General.open();

		mOpciones = getResources().getStringArray(R.array.options_array);
		CustomList adaptadorCustomList = new CustomList(this, mOpciones, imageId);
		lvMenu = (ListView) findViewById(R.id.menu_list);
        lvMenu.setAdapter(adaptadorCustomList);
       	lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
       	      @Override
       	      public void onItemClick(AdapterView<?> parent, View view,
       	          int position, long id) {

       	    	    // Positions outside 0 to 4 fall through the switch and open nothing.
       	    	    switch(position)
       		    	{
       		            case 0: startActivity(new Intent(context, SeleZonas.class));                     break;
       		            case 1: startActivity(new Intent(context, SelePuntos.class));           		 break;
       		            case 2: startActivity(new Intent(context, SeleCtaCte.class)); 					 break;
       		            case 3: startActivity(new Intent(context, CobranzaConsulta.class));              break;
       		            case 4: startActivity(new Intent(context, Sync.class));                   		 break;
       		        }
       	      }

       	    });

		// Appends ".11" to the app_version resource, so "2.3" becomes "2.3.11"; it is static so
		// other classes can read it once Main has been created.
		MAIN_VERSION = getResources().getString(R.string.app_version) + ".11";
       	img = (ImageView)findViewById(R.id.imageView1);
		nt = (TextView) findViewById(R.id.et_web);

		etVersion = (TextView) findViewById(R.id.et_version);
		etVersion.setText("Versión " + MAIN_VERSION + " - Build: " + General.build_version);

		General.leerParametros();

		// Despite its name, this only requests location permission on M and later, and it runs
		// before the storage check so the location request goes out first.
		showGMap();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// While the location request is pending this one is dropped, so the answer to it
			// asks for storage again. PERMISSIONS_WRITE gets no follow-up.
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			{
				String[] permissions = new String[1];
				permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;

				requestPermissions(permissions, General.PERMISSIONS_WRITE);
			}
		}

	}

	@Override
	public void onDestroy()
	{
		// General is closed before the superclass teardown, mirroring General.open() in onCreate.
		General.close();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.mainmenu, menu);
	    return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
    	switch (item.getItemId())
    	{
    		case R.id.menu_acercade:  startActivity(new Intent(this, AcercaDe.class));   	break;
    		case R.id.menu_param:     startActivity(new Intent(this, Parametros.class)); 	break;
    		case R.id.menu_restore_db:    Utiles.openFileDialog(this, "ntmedidor_"); 			break;
    	}

    	// Returns true for every item, including unmatched ids, so the menu event is always
    	// treated as handled.
    	return true;
    }

	 @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent result)
		 {
	        switch(requestCode)
	        {
	        	// Code 9999 only logs the returned "Filename" extra.
	        	case 9999:
	        		if (resultCode == RESULT_OK)
	        		{
	        			Log.e(TAG,"Photo: " + result.getStringExtra("Filename"));
	        		}
	        		break;

	        	// Code 10000 passes the "fileName" extra to General.restaurarBaseDatos; a
	        	// cancelled or failed result does nothing.
	        	case 10000:
	        		if (resultCode == RESULT_OK)
	        		{
	        		    String fileName = result.getStringExtra("fileName");
	    				General.restaurarBaseDatos(fileName);
	        		}

	        		break;
	        }
	    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Storage is asked for once location is answered, since only one request may be pending.
		if (requestCode == General.PERMISSIONS_LOCATION && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, General.PERMISSIONS_WRITE);

		// Only the first grant result is checked. For PERMISSIONS_LOCATION that is ACCESS_FINE_LOCATION.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			// Only a granted location request acts here; showGMap then finds the permission
			// present and requests nothing more.
			switch(requestCode)
			{
				case General.PERMISSIONS_LOCATION:
					showGMap();
					break;
			}
		}
	}

	private void showGMap()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// A request is made only when both fine and coarse are denied, so a device that
			// already has coarse alone is not asked for fine.
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				String[] permissions = new String[2];
				permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;
				permissions[1] = Manifest.permission.ACCESS_COARSE_LOCATION;

				requestPermissions(permissions, General.PERMISSIONS_LOCATION);
			}
		}
	}

}
