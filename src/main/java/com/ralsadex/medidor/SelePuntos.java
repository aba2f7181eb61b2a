/*
 * Manages the saved points listed in puntos_enc: browse by export state and sort column, add,
 * edit, view on a map and delete. Unlike the other list screens, the sort index col_punto is a
 * field of this activity and is reset to 0 with each new instance. The add and edit paths both
 * open Puntos and pass the point id through General.id_punto: 0 for add, the selected row's id for
 * edit. Deletion asks for confirmation, removes the header and detail rows for that id and
 * reloads. mostrarDatos rebuilds the cursor and adapter after each change.
 */
package com.ralsadex.medidor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.ralsadex.lib.Utiles;

public class SelePuntos extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    ListView lvGrilla;
    Spinner spTipo;
    ImageButton btnAgregar;
    NTCustomAdapterPt selectedAdapter;
    String sql;
    Cursor result;
    /**
     * Index into columnas for ORDER BY, valid range 0..2, matching the context menu item ids.
     */
    int col_punto = 0;

    String[][] columnas = { { "Titulo", "titulo" },
                            { "Fecha", "fecha" },
                            { "ID", "id_punto" } };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.puntos_sel);
        Utiles.setActivityTitle(this , "Puntos");

        btnAgregar = (ImageButton) findViewById(R.id.btnAddPT);
        btnAgregar.setOnClickListener(this);

        spTipo = (Spinner) findViewById(R.id.cboTipo);
        // Keys read by mostrarDatos: "1" keeps rows whose estado is 0 or null, "2" estado 1, "0"
        // no filter.
        String[][] options = {{"Sin Exportar", "1"}, {"Exportado", "2"}, {"Todos", "0"}};
        Utils.fillSpinner(spTipo, options);

        lvGrilla = (ListView) findViewById(R.id.lvGridPT);
        lvGrilla.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                selectedAdapter.setSelectedPosition(position);
            }
        });
        registerForContextMenu(lvGrilla);
        mostrarDatos();

    }

    @Override
    public void onDestroy() {
        result.close();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        if (v == btnAgregar) {
            // Id 0 goes to Puntos for a new point; the edit action instead stores the selected
            // row's id.
            General.id_punto = 0;
            Intent myIntent = new Intent(this, Puntos.class);
            startActivityForResult(myIntent, 57872);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Recibe el resultado de la edicion del punto y del mapa
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Shared by the add and edit paths; the sort resets only on OK, but the list always
        // reloads.
        if (requestCode == 57872) {
            if (resultCode == Activity.RESULT_OK) {
                col_punto = 0;
            }
            mostrarDatos();
        }

        // Map result reloads only on OK with a returned intent.
        if (requestCode == 57888) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    col_punto = 0;
                    mostrarDatos();
                }
            }
        }

    }

    /**
     * Se muestra el contenido de la grilla con los datos en la BD
     */
    public void mostrarDatos() {

        String codigo_tipo;

        // Detached while rebuilding and reattached at the end.
        spTipo.setOnItemSelectedListener(null);
        codigo_tipo = ((RegSpinner) spTipo.getSelectedItem()).key;

        // With key "0" neither filter applies, so the query has no WHERE clause before ORDER BY.
        sql = "select id_punto, titulo, fecha, estado from puntos_enc";

        if (codigo_tipo.equals("1")) sql = sql + " where ifnull(estado,0) = 0";
        if (codigo_tipo.equals("2")) sql = sql + " where ifnull(estado,0) = 1";

        sql = sql + " order by " + columnas[col_punto][1];

        Utils.debug("SQL: ", sql);

        // Close the previous cursor; on the first call there is none and the exception is ignored.
        try {
            result.close();
        } catch (Exception e) {
        }

        result = General.db.rawQuery(sql, null);
        result.moveToFirst();

        selectedAdapter = new NTCustomAdapterPt(this, result);
        lvGrilla.setAdapter(selectedAdapter);

        // Preselect the first row; the spinner listener is reattached only after this.
        if (result.getCount() > 0) {
            selectedAdapter.setSelectedPosition(0);
        }

        spTipo.setOnItemSelectedListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int options_menu = 0;

        // Item ids are menu_punto array indices; onContextItemSelected accepts 0..2.
        switch (v.getId()) {
            case R.id.lvGridPT:
                options_menu = R.array.menu_punto;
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

        // Any other id is ignored but the event still counts as handled.
        switch (menuItemIndex) {
            case 0: col_punto = 0; mostrarDatos(); break;
            case 1: col_punto = 1; mostrarDatos(); break;
            case 2: col_punto = 2; mostrarDatos(); break;
        }

        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        if (parent == spTipo) mostrarDatos();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.punto_sel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_edit:
                // Edit works on the selected row's id_punto and reuses request code 57872, so the
                // list reloads on return.
                int pos = selectedAdapter.getSelectedPosition();

                if (pos != -1) {
                    Cursor result = (Cursor) selectedAdapter.getItem(pos);

                    if (result != null) {
                        try {
                            General.id_punto = result.getInt(result.getColumnIndex("id_punto"));
                            Intent myIntent = new Intent(this, Puntos.class);
                            startActivityForResult(myIntent, 57872);

                        } catch (Exception e) {
                            Utils.debug("SelPuntos Error", e.getMessage());
                        }
                    }
                }
                break;
            case R.id.action_gmap:
                // The selected point's id is handed to GMapsV2PT through General.id_punto; the
                // result comes back as 57888.
                int pos2 = selectedAdapter.getSelectedPosition();

                if (pos2 != -1) {
                    Cursor result2 = (Cursor) selectedAdapter.getItem(pos2);

                    if (result2 != null) {
                        try {
                            General.id_punto = result2.getInt(result2.getColumnIndex("id_punto"));
                            Intent myintent = new Intent(this, GMapsV2PT.class);
                            startActivityForResult(myintent, 57888);

                        } catch (Exception e) {
                            Utils.debug("SelPuntos Error", e.getMessage());
                        }
                    }
                }
                break;
            case R.id.action_del:
                int pos3 = selectedAdapter.getSelectedPosition();

                if (pos3 != -1) {
                    Cursor result = (Cursor) selectedAdapter.getItem(pos3);

                    if (result != null) {
                        try {
                            // Final so the dialog callback can use it after this method returns.
                            final int id_punto = result.getInt(result.getColumnIndex("id_punto"));

                            // The "Si" label is on the negative button and runs the delete; "No"
                            // has no listener and only dismisses, so nothing is deleted unless
                            // "Si" is pressed.
                            new AlertDialog.Builder(SelePuntos.this).setTitle("Mensaje").setMessage("¿Borra Registro?")
                                    .setNegativeButton("Si", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Header row first, then its detail rows, both matched
                                            // by the same id, followed by a reload so the grid
                                            // drops the row.
                                            General.db.execSQL("delete from puntos_enc where id_punto = " + Integer.toString(id_punto));
                                            General.db.execSQL("delete from puntos_det where id_punto = " + Integer.toString(id_punto));
                                            mostrarDatos();
                                        }
                                    }).setPositiveButton("No", null).show();

                        } catch (Exception e) {
                            Utils.debug("SelPuntos Error", e.getMessage());
                        }
                    }
                }
                break;
        }

        return true;
    }

}
