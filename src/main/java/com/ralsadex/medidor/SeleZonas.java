/*
 * Lists the distinct zones in the local table conexion and lets the user pick one to move on to
 * that zone's clients. The search box is matched against the column chosen by General.col_zona.
 * mostrarDatos runs once in onCreate and again each time the search button is pressed, replacing
 * the cursor and adapter each time. Tapping a row copies the zone's code and name into General,
 * then starts SeleClientes.
 */
package com.ralsadex.medidor;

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

import com.ralsadex.lib.Utiles;

public class SeleZonas extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener{

    String sql;
    Button btnBuscar;
    EditText edBuscar;
    ListView lvGrilla;

    /**
     * Cursor backing the list adapter; mostrarDatos closes the previous one before running a new
     * query, and onDestroy closes the last one.
     */
    Cursor result;

    // General.col_zona: 0=Descripción, 1=Código
    String[][] columnas={{"Descripcion","nombre_zon"},{"Codigo","cod_zona"}};

    /**
     * Rebuilt on every mostrarDatos call; the item click and the context menu both mark the chosen
     * position on it.
     */
    NTCustomAdapterZn selectedAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zona);
        Utiles.setActivityTitle(this, "Zonas");

        // definir botones
        btnBuscar = (Button) findViewById(R.id.btnBuscarZona);

        // definir edits
        edBuscar = (EditText) findViewById(R.id.edBuscarZona);

        btnBuscar.setOnClickListener(this);

        lvGrilla = (ListView) findViewById(R.id.lvGridZona);

        // Grilla: al tocar una zona se abren sus clientes
        lvGrilla.setOnItemClickListener(new AdapterView.OnItemClickListener()  
        {  
                @Override  
                public  void  onItemClick(AdapterView<?> parent,  View  view,  int  position,  long  id)  
                {
                    selectedAdapter.setSelectedPosition(position);
                    if (position!=-1) {
                        // Columns are read by name, so the order of columns in the select does not
                        // matter here.
                        Cursor item = (Cursor) selectedAdapter.getItem(position);
                        if (item!=null){
                            // The zone is stored in General before SeleClientes is started, so the
                            // values are already set when that screen opens.
                            General.cod_zona = item.getString(item.getColumnIndex("cod_zona"));
                            General.nombre_zon = item.getString(item.getColumnIndex("nombre_zon"));
                            startActivity(new Intent(SeleZonas.this, SeleClientes.class));
                        }
                    }
                }  
        });

        // Enables the long-press menu that onCreateContextMenu builds for the list.
        registerForContextMenu(lvGrilla);


        mostrarDatos();
    }

    @Override
    public void onClick(View v) {

        // Compared by identity because btnBuscar is the only view registered with this listener.
        if(btnBuscar==v){
            mostrarDatos();
            Utiles.hideKeyboard(this);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy(){
        result.close();

        super.onDestroy();
    }

    /**
     * Builds the query from the search text, runs it on General.db and binds the result to the
     * list.
     */
    public void mostrarDatos(){
        // LEER GRILLA

        // General.col_zona
        // 0=Descripción, 1=Código
        edBuscar.setHint("Buscar por "+columnas[General.col_zona][0]);

        sql ="select distinct cod_zona, nombre_zon from conexion ";
        String[] args = null;
        if (edBuscar.getText().length()>0) {
            String strBuscado = edBuscar.getText().toString();
            // Three LIKE patterns cover the text as typed, upper-cased and lower-cased; for "Nor"
            // the args are "%Nor%", "%NOR%", "%nor%". The text is bound as parameters, and only
            // the column name from columnas is spliced in.
            sql = sql + " where ((" + columnas[General.col_zona][1] + " like ?) or (" + columnas[General.col_zona][1] + " like ?) or (" + columnas[General.col_zona][1] + " like ?))";
            args = new String[]{"%" + strBuscado + "%", "%" + strBuscado.toUpperCase() + "%", "%" + strBuscado.toLowerCase() + "%"};
        }
        // Sorted on the same column the search uses.
        sql = sql + " order by "+columnas[General.col_zona][1];
        Utils.debug("SeleZonas SQL", sql);

        // The catch covers the first call from onCreate, when result has not been assigned yet.
        try {
            result.close();
        }catch (Exception ex){ // por si esta cerrado o no se inicializo
        }

        result  = General.db.rawQuery(sql, args);
        result.moveToFirst();

        selectedAdapter = new NTCustomAdapterZn(this,result);
        lvGrilla.setAdapter(selectedAdapter);
        // Selecting the search text lets the next typing replace it.
        edBuscar.selectAll();
    }
    //===========================================================================
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId()==R.id.lvGridZona) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            selectedAdapter.setSelectedPosition(info.position);
            menu.setHeaderTitle("Opciones");
            String[] menuItems = getResources().getStringArray(R.array.menu_zona);
            for (int i = 0; i<menuItems.length; i++) {
                // Each item's id and order equal its index in R.array.menu_zona.
                menu.add(Menu.NONE, i, i, menuItems[i]);

            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {

            // Reports every context item as handled, whichever one was chosen.
            return true;
    }
    //===========================================================================
}
