/*
 * Browses account rows from the ctacte table and opens the collection screen for the selected
 * client. The zone spinner, filled from the distinct zones in that table, and the search text
 * narrow the query that mostrarDatos rebuilds. The shared static General.col_ctacte chooses both
 * the search column and the sort order. getCtaCte stores the client code in General.cod_client and
 * passes name, address and meter as a JSON string extra. Returning from that screen reloads the
 * list.
 */
package com.ralsadex.medidor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralsadex.lib.Utiles;

import org.json.JSONObject;

public class SeleCtaCte extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    ListView lvGrilla;
    Spinner cboZona;
    Button btnBuscar;
    EditText edBuscar;
    NTCustomAdapterCtaCte selectedAdapter;
    String sql;
    Cursor result;

    /**
     * Six rows indexed by General.col_ctacte: label for the hint and SQL column for search and
     * ordering.
     */
    String[][] columnas = { { "Socio", "ctacte.razon_soci" },
                            { "Conexion", "ctacte.cod_client" },
                            { "Zona", "ctacte.cod_zona" },
                            { "Domicilio", "ctacte.domicilio" },
                            { "Orden Medicion", "ctacte.ntcp_orden_medicion"},
                            { "Orden Factura", "ctacte.ntcp_orden_factura"}
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ctacte);
        Utiles.setActivityTitle(this , "Cuenta Corriente");

        cboZona = (Spinner) findViewById(R.id.cboZona);
        // Spinner entries come from the distinct zone code/name pairs, plus an extra first entry
        // labelled "<Todas>".
        Utils.fillSpinner(cboZona, "select distinct cod_zona, nombre_zon from ctacte", "<Todas>");

        btnBuscar = (Button) findViewById(R.id.btnBuscarCtaCte);
        btnBuscar.setOnClickListener(this);

        edBuscar = (EditText) findViewById(R.id.edBuscarCtaCte);

        lvGrilla = (ListView) findViewById(R.id.lvGridCtaCte);
        lvGrilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                selectedAdapter.setSelectedPosition(position);
            }
        });

        registerForContextMenu(lvGrilla);

        // Reset the sort column before the first query, since mostrarDatos indexes columnas with
        // it.
        General.col_ctacte = 0;
        mostrarDatos();

    }

    @Override
    public void onDestroy() {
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
     * Recibe el resultado de la Activity de Cobranza
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Same code getCtaCte uses for Cobranza; on OK the sort and search are cleared, and the
        // list reloads either way.
        if (requestCode == 57616) {
            if (resultCode == Activity.RESULT_OK) {
                General.col_ctacte = 0;
                edBuscar.setText("");
            }
            mostrarDatos();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Does nothing when no row is selected (-1) or the adapter item is null; column lookups that
     * fail are caught and only logged.
     */
    public void getCtaCte() {
        int pos = selectedAdapter.getSelectedPosition();

        if (pos != -1) {
            Cursor result = (Cursor) selectedAdapter.getItem(pos);

            if (result != null) {
                try {
                    General.cod_client = result.getString(result.getColumnIndex("cod_client"));

                    // Display fields are bundled as a JSON string under the "JSON" extra; the
                    // client code itself travels through General.cod_client.
                    JSONObject myJson = new JSONObject();
                    myJson.put("razon_soci", result.getString(result.getColumnIndex("razon_soci")));
                    myJson.put("domicilio", result.getString(result.getColumnIndex("domicilio")));
                    myJson.put("ntcp_cod_medidor", result.getString(result.getColumnIndex("ntcp_cod_medidor")));

                    Intent myIntent = new Intent(this.getApplicationContext(), Cobranza.class);
                    myIntent.putExtra("JSON", myJson.toString());
                    startActivityForResult(myIntent, 57616);

                } catch (Exception e) {
                    Utils.debug("SelCtaCte Error", e.getMessage());
                }
            }
        }
    }

    /**
     * Se muestra el contenido de la grilla con los datos en la BD
     */
    public void mostrarDatos() {
        String codigo_zona;
        String[] args = null;

        // Listener detached during the rebuild and reattached afterwards, as in the other list
        // screens.
        cboZona.setOnItemSelectedListener(null);
        codigo_zona = ((RegSpinner) cboZona.getSelectedItem()).key;

        // Muestra el texto para Buscar
        edBuscar.setHint("Buscar por " + columnas[General.col_ctacte][0]);

        // distinct collapses rows identical in all selected columns; the non-empty cod_client
        // condition drops blank codes and gives later clauses a WHERE to append "and" to.
        sql = "select distinct cod_client, razon_soci, domicilio, cod_zona, nombre_zon, telefono_1, telefono_2, telefono_movil, " +
                " ntcp_cod_medidor, ntcp_orden_medicion, ntcp_orden_factura, ntcp_latitud, ntcp_longitud from ctacte where cod_client <> '' ";

        // Case variants of the text are bound as three LIKE parameters, matched with OR against
        // the chosen column.
        if (edBuscar.getText().length() > 0) {
            String campoBuscar = edBuscar.getText().toString();
            sql = sql + " and ((" + columnas[General.col_ctacte][1] + " like ?) or (" +
                    columnas[General.col_ctacte][1] + " like ?) or (" +
                    columnas[General.col_ctacte][1] + " like ?))";
            args = new String[] { "%" + campoBuscar + "%", "%" + campoBuscar.toUpperCase() + "%",
                    "%" + campoBuscar.toLowerCase() + "%" };
        }

        // A zone filter is added unless the selected key equals the literal compared here.
        if (!codigo_zona.equals("<pl>"))
            sql = sql + " and cod_zona = '" + codigo_zona + "'";

        sql = sql + " order by " + columnas[General.col_ctacte][1];

        // First call has no cursor yet; the resulting exception is ignored.
        try {
            result.close();
        } catch (Exception e) {

        }

        result = General.db.rawQuery(sql, args);
        result.moveToFirst();

        selectedAdapter = new NTCustomAdapterCtaCte(this, result);
        lvGrilla.setAdapter(selectedAdapter);

        // Selecciona todo
        edBuscar.selectAll();
        cboZona.setOnItemSelectedListener(this);

        // Preselect the first row so the options menu acts on it without a tap.
        if (result.getCount() > 0)
            selectedAdapter.setSelectedPosition(0);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int options_menu = 0;

        switch(v.getId()) {
            case R.id.lvGridCtaCte:
                options_menu = R.array.menu_ctacte;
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
        // The menu item id is used directly as a columnas index, so the menu_ctacte array must not
        // have more than six entries or mostrarDatos goes out of bounds.
        General.col_ctacte = item.getItemId();
        mostrarDatos();

        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // Changing zone reloads the list.
        if (parent == cboZona) mostrarDatos();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ctacte, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_ctacte:
                getCtaCte();
                break;
            // Returning from the map leaves the list unchanged, since onActivityResult only acts
            // on 57616.
            case R.id.action_gmap:
                Intent sActivity = new Intent(this, GMapsV2.class);
                startActivityForResult(sActivity, 57632);
                break;
        }

        return true;
    }

}
