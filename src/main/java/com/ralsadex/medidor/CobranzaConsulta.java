/*
 * Lists collection receipts from recibo_enc, joined with each client's name and phones from
 * ctacte, filtered by three spinners for export state, date and client, and shows the row count
 * and the summed importe. onCreate fills the spinners and calls mostrarDatos, which reruns the
 * whole query whenever a spinner changes. A long press on a row opens a context menu whose handler
 * reads that row's uuid and phone. Print, PDF and WhatsApp act at once, while deletions set
 * BORRAR_ACCION and ask for the general password; the handler's success message leads to
 * borrarDatos, a confirmation dialog, then borrarRecibos and a refresh.
 */
package com.ralsadex.medidor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralsadex.lib.NTCursor;
import com.ralsadex.lib.Utiles;

import java.util.ArrayList;

public class CobranzaConsulta extends AppCompatActivity 
	implements  	View.OnClickListener,
					AdapterView.OnItemSelectedListener {
    
	TextView etRegistros, etTotal;
	Spinner cboEstado, cboFecha, cboCliente;
	ListView lvGrilla;
	/**
	 * Cursor behind the list adapter; it stays open while shown, and is closed before each requery
	 * in mostrarDatos and in onDestroy.
	 */
	Cursor result;
	/**
	 * uuid is set in onContextItemSelected and read later by msgWS, borrarDatos and borrarRecibos,
	 * so it must still hold the chosen receipt when the password dialog returns.
	 */
	String sql, uuid;
	NTCustomAdapterVerRecibo selectedAdapter;
	/**
	 * Rows of label and key for the state spinner; mostrarDatos parses the key as an int, where 0
	 * and 1 add a state filter and -1 adds none.
	 */
	String[][] opcion_estado = { {"Pendientes","0"},{"Exportados","1"},{"Todos","-1",} };

	/**
	 * BORRAR_TODOS deletes every receipt and BORRAR_REGISTRO the receipt in uuid. It is set in
	 * onContextItemSelected before the password request, and read once the deletion is confirmed.
	 */
	int BORRAR_ACCION = -1;

	/**
	 * Only CLAVE_GENERAL_CORRECTA leads to the delete confirmation. Any other message is consumed and
	 * ignored.
	 */
	Handler handler = new Handler( new Handler.Callback() {		
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == General.CLAVE_GENERAL_CORRECTA) {
	        	borrarDatos();
			}
			return true;
		}
	});

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.cobranza_consulta);
        
        Utiles.setActivityTitle(this, "Consulta Cobranza");       


		cboEstado = (Spinner)  findViewById(R.id.cboEstadoRec);
		cboFecha = (Spinner)  findViewById(R.id.cboFechaRec);
		cboCliente = (Spinner)  findViewById(R.id.cboClienteRec);

		Utils.fillSpinner(cboEstado, opcion_estado);

		sql = "select DISTINCT fecha, fecha from recibo_enc order by fecha";
		Utils.fillSpinner(cboFecha, "select DISTINCT fecha, fecha from recibo_enc order by fecha", "<TODOS>");

		// DISTINCT in the inner query and in the outer one keeps a single spinner entry per client
		// code and name pair, and the left join keeps receipt clients that have no ctacte row.
		sql ="select DISTINCT recibo_enc.cod_client, cc.razon_soci from recibo_enc " +
				"  left join ( select DISTINCT cod_client, razon_soci from ctacte ) as cc on cc.cod_client = recibo_enc.cod_client "+
				"order by recibo_enc.cod_client";
		Utils.fillSpinner(cboCliente, sql  , "<TODOS>"); 


        etRegistros = (TextView) findViewById(R.id.etRegCR);
        etTotal = (TextView) findViewById(R.id.etTotalCobranza);

        LinearLayout li = (LinearLayout) findViewById(R.id.pnGrillaCR);
        li.setWillNotDraw(false);
        
        lvGrilla = (ListView) findViewById(R.id.lvGridCR);
        
        // A tap only marks the row in the adapter; onContextItemSelected later acts on that marked
        // position.
        lvGrilla.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedAdapter.setSelectedPosition(position);
            }
        });
        
		registerForContextMenu(lvGrilla);        

        // Runs last because mostrarDatos reads all three spinners and writes both TextViews, which
        // must already be found.
        mostrarDatos();

    }
    
    @Override
    public void onDestroy()
    {
    	// result is assigned by the mostrarDatos call in onCreate, so it is set by the time the
    	// activity is destroyed.
    	result.close();
    	super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    }

    public void mostrarDatos(){

		// Listeners are detached during the refresh and reattached at its end, so nothing calls
		// mostrarDatos again while it is still running.
		cboEstado.setOnItemSelectedListener(null);
		cboFecha.setOnItemSelectedListener(null);
		cboCliente.setOnItemSelectedListener(null);


		// Each spinner item is a RegSpinner whose key carries the filter value used below.
		int estado = Utiles.getInt(((RegSpinner)cboEstado.getSelectedItem()).key) ;
		String fecha = ((RegSpinner)cboFecha.getSelectedItem()).key ;
		String cliente = ((RegSpinner)cboCliente.getSelectedItem()).key ;

		// Base query: the left join keeps receipts whose client has no ctacte row, and rows with
		// client code 000000 are always excluded.
		sql = "select recibo_enc.*, cc.razon_soci, cc.telefono_1, "+
					"cc.telefono_2, cc.telefono_movil from recibo_enc" +
					"  left join ( select DISTINCT cod_client, razon_soci, "+
					"telefono_1, telefono_2, telefono_movil from ctacte ) as cc on cc.cod_client = recibo_enc.cod_client "+
					"where recibo_enc.cod_client <> '000000' ";
		String where = "";
		// Date and client values are bound as ? arguments in the same order their conditions are
		// appended, which keeps args aligned with the placeholders.
		ArrayList<String> args = new ArrayList<String>();
		if (estado == 0){
			where += "  and IFNULL(recibo_enc.estado,0) = 0";
		}else if (estado == 1){
			where += "  and IFNULL(recibo_enc.estado,0) = 1";
		}

		if (!fecha.equals("<pl>")){
			where += " and recibo_enc.fecha = ?";
			args.add(fecha);
		}

		if (!cliente.equals("<pl>")){
			where += " and recibo_enc.cod_client = ?";
			args.add(cliente);
		}


		sql += where;


		sql += " order by recibo_enc.fecha, recibo_enc.cod_client";
		// The previous cursor is closed before the new one replaces it; the adapter created below
		// is then built on the new cursor.
		if (result != null) result.close();
		result = General.db.rawQuery(sql, args.toArray(new String[0]));    	
		result.moveToFirst();
    	
		// NTCursor reads the same cursor by column name, so summing moves result's position; that
		// is why result is rewound again before the adapter receives it.
		NTCursor r = new NTCursor(result);    	

		double dbTotal = 0;
		

		r.moveToFirst();
		// Example: rows with importe 100, 250.5 and 49.5 give dbTotal 400.0; with no rows the
		// cursor starts after the last row and the total stays 0.
		while (!r.isAfterLast()) {
			dbTotal += r.getDouble("importe");
			r.moveToNext();
        }    	
    	
        result.moveToFirst();
        
        selectedAdapter = 	new NTCustomAdapterVerRecibo(this, result);
        
        lvGrilla.setAdapter(selectedAdapter);

		etRegistros.setText("Registros: " + result.getCount() );
		etTotal.setText("Total: " + Utiles.FormatoMoneda(dbTotal, General.decimales_tot) );

		cboEstado.setOnItemSelectedListener(this);
		cboFecha.setOnItemSelectedListener(this);
		cboCliente.setOnItemSelectedListener(this);
    	
    }

	/**
	 * accion BORRAR_TODOS empties both tables and ignores uuid. Any other value deletes only the header and
	 * detail rows matching uuid.
	 */
	public void borrarRecibos(int accion, String uuid){

		if (accion == General.BORRAR_TODOS){

			//Elimina todos los recibos
			General.db.execSQL("delete from recibo_enc");
			General.db.execSQL("delete from recibo_det");
		}else{

			//Elimina el recibo
			General.db.execSQL("delete from recibo_enc where uuid = ?", new Object[]{ uuid });
			General.db.execSQL("delete from recibo_det where uuid = ?", new Object[]{ uuid });

		}

	}
	
    /**
     * Runs from the handler after a correct password; an empty uuid, as set by the delete-all
     * option, selects the delete-all wording. Confirming deletes using the stored BORRAR_ACCION
     * and then requeries, so the list, count and total reflect the removal.
     */
    public void borrarDatos(){

		String msg;
		if (uuid.equals("")){
			msg = "¿Borra Todos?";
		}else{
			msg = "¿Borra Recibo?";
		}
    	new AlertDialog.Builder(this)
		.setTitle("Mensaje")
		.setMessage(msg)
		.setNegativeButton("Si", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

			borrarRecibos(BORRAR_ACCION, uuid);
				mostrarDatos();
			}
		})
    	.setPositiveButton("No",null)
    	.show();
    	
    }


	/**
	 * Does nothing when there is no phone or the WhatsApp package is not installed; otherwise it
	 * passes the current uuid and the phone on.
	 */
	void msgWS(String fono){
		if(fono.equals("")){
			return;
		}

		if(!isWhatsappInstalled()) {
			return;
		}
		General.pdfReciboWS( uuid, fono, this);
	}

	/**
	 * Looks the package up by name; a NameNotFoundException means it is not installed.
	 */
	private boolean isWhatsappInstalled() {
		PackageManager pm = getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}	
	
    /**
     * The long-pressed row is marked first so onContextItemSelected acts on it. Item ids are the
     * indexes in menu_consulta_cobranza: 0 print, 1 PDF, 2 WhatsApp, 3 delete one, 4 delete all.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    	if (v.getId()==R.id.lvGridCR) { 
    		//Opciones de la grilla de recibos
    		
    		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    		selectedAdapter.setSelectedPosition(info.position);
    		Cursor c = (Cursor) selectedAdapter.getItem( info.position );
    		if (c!=null){
    			menu.setHeaderTitle("Recibo de " + c.getString(c.getColumnIndex("razon_soci")));
    		}
    		
    		String[] menuItems = getResources().getStringArray(R.array.menu_consulta_cobranza);
    		for (int i = 0; i<menuItems.length; i++) {
    			menu.add(Menu.NONE, i, i, menuItems[i]);
    		}		
    		
    	}
    	
	}


    /**
     * The phone is the first non-empty of telefono_movil, telefono_1 and telefono_2; e.g. a null
     * mobile and an empty telefono_1 pick telefono_2. A final null becomes empty so msgWS can
     * compare it.
     */
    public boolean onContextItemSelected(MenuItem item) {
    	String fono;
        int menuItemIndex = item.getItemId();
        
		int selected = selectedAdapter.getSelectedPosition();
		uuid = "";
		fono = "";

		if (selected != -1) {
			Cursor c = (Cursor) selectedAdapter.getItem( selected );
			if (c!=null){
				uuid = c.getString(c.getColumnIndex("uuid"));
				fono = c.getString(c.getColumnIndex("telefono_movil"));
				if ((fono==null) || (fono.equals(""))){
					fono = c.getString(c.getColumnIndex("telefono_1"));
				}

				if ((fono==null) || (fono.equals(""))){
					fono = c.getString(c.getColumnIndex("telefono_2"));
				}

				if (fono==null) fono = "";

			}
		}
     
        
		// Nothing runs without a selected row, delete-all included, even though that option
		// empties uuid afterwards.
		if (!uuid.equals("")){

			if (menuItemIndex == 0) {
				General.imprimirRecibo(uuid, this);
			}else if (menuItemIndex == 1) {
				General.pdfRecibo(uuid, this);
			} else if (menuItemIndex == 2) {
				msgWS(fono);
			} else if (menuItemIndex == 3) {
				//borrar un item
				BORRAR_ACCION = General.BORRAR_REGISTRO;
				General.getClaveGeneral(handler, this);
			}else if (menuItemIndex ==  4){
				//borrar todos
				BORRAR_ACCION = General.BORRAR_TODOS;
				// An empty uuid makes borrarDatos ask the delete-all question.
				uuid = "";
				General.getClaveGeneral(handler, this);
			}
		}
        
        return true;
    }    
    
    //**************************************************************************************	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		
		// A change in any of the three spinners reruns the query with all current filter values.
		if ((parent == cboEstado) || (parent == cboFecha) || (parent == cboCliente)) { 
			mostrarDatos();
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	//**************************************************************************************	    
    
	@Override
	public void onClick(View v) {
	}       

}
