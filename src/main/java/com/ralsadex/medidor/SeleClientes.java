/*
 * Lists the water connections of the zone held in General.cod_zona, joined with any reading row,
 * and lets the user open a reading, a map or a barcode scanner for them. Every refresh goes
 * through mostrarDatos, which rebuilds the SQL from three inputs: the state spinner, the search
 * text and the sort/search column index General.col_cliente. It then swaps in a new cursor and
 * adapter. That index is shared static state; onCreate, the context menu and the map and scanner
 * results all set it before they trigger a refresh. Results from child screens change the filters
 * first, so the list they reload reflects the new search.
 */
package com.ralsadex.medidor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.ralsadex.lib.Utiles;
import com.ralsadex.medidor.barcode.BarcodeCaptureActivity;

public class SeleClientes extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    ListView lvGrilla;
    Button btnBuscar;
    EditText edBuscar;
    Spinner spTipo;
    TextView etZona;
    /**
     * Replaced on every mostrarDatos call; its selected position is what getLectura and the
     * context menu act on.
     */
    NTCustomAdapterCl selectedAdapter;
    String sql;
    /**
     * Cursor owned by this activity and read by the current adapter, so it stays open while shown;
     * it is closed only before a replacement query and in onDestroy.
     */
    Cursor result;

    /**
     * Rows are indexed by General.col_cliente: column 0 is the label used in the search hint,
     * column 1 the SQL column used for both LIKE search and ORDER BY; the context menu item ids
     * 0..4 map onto these five rows.
     */
    String[][] columnas = { { "Orden", "conexion.ntcp_orden_medicion" },
                            { "Socio", "conexion.razon_soci" },
                            { "Conexion", "conexion.cod_client" },
                            { "Medidor", "conexion.ntcp_cod_medidor"},
                            { "Observacion", "conexion.observacio"} };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.cliente);
        Utiles.setActivityTitle(this , "Conexiones");

        spTipo = (Spinner) findViewById(R.id.cboTipo);
        btnBuscar = (Button) findViewById(R.id.btnBuscarC);
        btnBuscar.setOnClickListener(this);

        etZona = (TextView) findViewById(R.id.etZona);
        etZona.setText("Zona: [" + General.cod_zona + "] " + General.nombre_zon);

        lvGrilla = (ListView) findViewById(R.id.lvGridC);
        // A tap only marks the row as selected; opening the reading happens through the options
        // menu.
        lvGrilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                selectedAdapter.setSelectedPosition(position);
            }
        });

        // A long press on the grid opens the sort menu built in onCreateContextMenu.
        registerForContextMenu(lvGrilla);

        edBuscar = (EditText) findViewById(R.id.edBuscarC);

        // Keys become RegSpinner.key values read by mostrarDatos: "1" keeps rows with final and
        // estado both 0 or null, "2" final above 0 with estado 0, "3" final above 0 with estado 1,
        // "0" adds no filter.
        String[][] options = {{"Sin Lectura", "1"}, {"Con Lectura", "2"}, {"Exportado", "3"}, {"Todos", "0"}};
        Utils.fillSpinner(spTipo, options);

        // Must be a valid columnas index before the first query; 0 sorts by the order column.
        General.col_cliente = 0;
        mostrarDatos();

    }

    @Override
    public void onDestroy() {
        // Relies on mostrarDatos having run in onCreate, which guarantees result is not null here.
        result.close();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == btnBuscar) {
            mostrarDatos();
            Utiles.hideKeyboard(this);
        }
    }

    /**
     * Recibe el resultado de la lectura, del mapa y del lector de codigos
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Result of LecturaV2 started by getLectura: on OK the sort, state filter and search text
        // are reset to their defaults; the list is reloaded even on cancel so saved readings show
        // up.
        if (requestCode == 57616) {
            if (resultCode == Activity.RESULT_OK) {
                General.col_cliente = 0;
                Utils.setSpinner(spTipo, "1");
                edBuscar.setText("");
            }
            mostrarDatos();
        }

        // Map result: on OK with data the search switches to the meter column (index 3) with the
        // returned "medidor" extra and all states, so the chosen meter is listed.
        if (requestCode == 57632) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    General.col_cliente = 3;
                    Utils.setSpinner(spTipo, "0");
                    edBuscar.setText(intent.getStringExtra("medidor"));
                    mostrarDatos();
                }
            }
        }

        // Only the first line of the scanned value is used as the meter code, e.g. "M123\nextra"
        // searches for "M123"; any exception, such as a missing barcode extra, is swallowed and
        // leaves the list untouched.
        if (requestCode == General.RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (intent != null) {
                    Barcode barcode = intent.getParcelableExtra("Barcode");
                    try {
                        String[] data = barcode.displayValue.split("\n");
                        Log.e("SelClientes", "QR Code - Codigo Medidor: " + data[0]);
                        General.col_cliente = 3;
                        Utils.setSpinner(spTipo, "0");
                        edBuscar.setText(data[0]);
                        mostrarDatos();
                    } catch (Exception e) {
                        // No hacemos nada
                    }
                }
            }
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Publishes the selected row's cod_client in General.cod_client before starting LecturaV2;
     * position -1 means nothing is selected, and then nothing is launched.
     */
    public void getLectura() {
        int pos = selectedAdapter.getSelectedPosition();

        if (pos != -1) {
            Cursor result = (Cursor) selectedAdapter.getItem(pos);

            if (result != null) {
                try {
                    General.cod_client = result.getString(result.getColumnIndex("cod_client"));
                    Intent myIntent = new Intent(this, LecturaV2.class);
                    startActivityForResult(myIntent, 57616);
                }
                catch (Exception e) {
                    Utils.debug("SelClientes Error", e.getMessage());
                }
            }
        }
    }

    /**
     * Se muestra el contenido de la grilla con los datos en la BD
     */
    public void mostrarDatos() {
        String codigo_tipo;
        String[] args = null;

        // Muestra el texto para Buscar
        edBuscar.setHint("Buscar por " + columnas[General.col_cliente][0]);
        // Detach the spinner listener while rebuilding so selection changes during the rebuild do
        // not re-enter this method; it is reattached near the end.
        spTipo.setOnItemSelectedListener(null);
        codigo_tipo = ((RegSpinner) spTipo.getSelectedItem()).key;

        // Encabezado
        sql = "select conexion.razon_soci, conexion.cod_client, conexion.domicilio, conexion.telefono_1, conexion.cod_zona, " +
                " conexion.nombre_zon, conexion.ntcp_orden_medicion, conexion.ntcp_cod_medidor, conexion.cod_socio, " +
                " conexion.localidad, conexion.c_postal, conexion.e_mail, conexion.telefono_2, conexion.observacio, " +
                " medicion.fecha_inicial, medicion.inicial, medicion.fecha, ifnull(medicion.final,0) as final, " +
                " ifnull(medicion.estado,0) as estado from conexion " +
                " left join medicion on conexion.cod_client = medicion.cod_client " +
                " where conexion.cod_zona = '" + General.cod_zona + "'";

        if (codigo_tipo.equals("1")) sql = sql + " and ifnull(medicion.final,0) = 0 and ifnull(medicion.estado,0) = 0";
        if (codigo_tipo.equals("2")) sql = sql + " and ifnull(medicion.final,0) > 0 and ifnull(medicion.estado,0) = 0";
        if (codigo_tipo.equals("3")) sql = sql + " and ifnull(medicion.final,0) > 0 and ifnull(medicion.estado,0) = 1";

        // The search text is bound as three parameters in original, upper and lower case and any
        // match counts; e.g. "Pe" becomes "%Pe%", "%PE%", "%pe%".
        if (edBuscar.getText().length() > 0) {
            String campoBuscar = edBuscar.getText().toString();
            sql = sql + " and ((" + columnas[General.col_cliente][1] + " like ?) or (" +
                    columnas[General.col_cliente][1] + " like ?) or (" +
                    columnas[General.col_cliente][1] + " like ?))";
            args = new String[] { "%" + campoBuscar + "%", "%" + campoBuscar.toUpperCase() + "%",
                    "%" + campoBuscar.toLowerCase() + "%" };
        }
        // Results are ordered by the same column the search applies to.
        sql = sql + " order by " + columnas[General.col_cliente][1];

        // The previous cursor is closed before it is replaced; on the first call result is null
        // and the exception is ignored.
        try {
            result.close();
        } catch (Exception e) {

        }

        result = General.db.rawQuery(sql, args);
        result.moveToFirst();

        selectedAdapter = new NTCustomAdapterCl(this, result);
        lvGrilla.setAdapter(selectedAdapter);

        // Selecciona todo
        edBuscar.selectAll();
        spTipo.setOnItemSelectedListener(this);

        // Preselects the first row so options menu actions work without a tap; an empty result
        // leaves the adapter's own default selection.
        if (result.getCount() > 0)
            selectedAdapter.setSelectedPosition(0);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int options_menu = 0;

        // Item ids are the indices in the menu_cliente array, which onContextItemSelected maps
        // onto columnas rows.
        switch(v.getId()) {
            case R.id.lvGridC:
                options_menu = R.array.menu_cliente;
                AdapterView.AdapterContextMenuInfo aux = (AdapterView.AdapterContextMenuInfo) menuInfo;
                selectedAdapter.setSelectedPosition(aux.position);

                menu.setHeaderTitle("Ordenar Lista");

                String[] menuItems = getResources().getStringArray(options_menu);
                for (int i = 0; i < menuItems.length; i++) {
                    menu.add(Menu.NONE, i, i, menuItems[i]);
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();

        // Ids outside 0..4 change nothing but still report the event as handled.
        switch (menuItemIndex) {
            case 0: General.col_cliente = 0; mostrarDatos(); break;
            case 1: General.col_cliente = 1; mostrarDatos(); break;
            case 2: General.col_cliente = 2; mostrarDatos(); break;
            case 3: General.col_cliente = 3; mostrarDatos(); break;
            case 4: General.col_cliente = 4; mostrarDatos(); break;
        }

        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // Fires only while the listener is attached, i.e. outside mostrarDatos, so a user change
        // of state triggers one refresh.
        if (parent == spTipo) mostrarDatos();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cliente, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_read:
                getLectura();
                break;
            case R.id.action_gmap:
                Intent sActivity = new Intent(this, GMapsV2.class);
                startActivityForResult(sActivity, 57632);
                break;
            case R.id.action_code:
                // launch barcode activity.
                Intent intent = new Intent(this, BarcodeCaptureActivity.class);
                // Scanner settings passed as extras; the result arrives in onActivityResult under
                // General.RC_BARCODE_CAPTURE.
                intent.putExtra("AutoFocus", false);
                intent.putExtra("UseFlash", false);
                intent.putExtra("AutoCapture", true);
                startActivityForResult(intent, General.RC_BARCODE_CAPTURE);
                break;
        }

        return true;
    }

}
