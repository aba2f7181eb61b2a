/*
 * Shows one water-meter connection at a time, chosen by General.cod_client, for on-site reading.
 * It loads the conexion row joined with its medicion row into three pager pages (data, notes,
 * photo). The user can enter one or two readings and an observation, take a photo, store the GPS
 * fix, and save. Saving deletes and reinserts the medicion row, then moves to the next pending
 * connection in the zone. When a photo is required, grabarDatos launches the camera and sets
 * grabando_datos, and onActivityResult resumes the save once the picture is stored.
 */
package com.ralsadex.medidor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsadex.lib.Utiles;
import com.ralsadex.medidor.cameraview.PhotoActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LecturaV2 extends AppCompatActivity  implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = "Lectura";
    /**
     * The three pages are inflated once in onCreate and kept here; the adapter hands these same
     * instances to the pager instead of creating new views.
     */
    private ViewPager viewPager;
    private LinearLayout page1;
    private LinearLayout page2;
    private LinearLayout page3;

    TextView etCodigo, etSocio, etOrden, etMedidor, etDomicilio, etGMap, etConsumo, etFechaUltima, etLecturaUltima, etFecha, etObs;
    TextView etLecturaUltima2, etConsumo2;
    EditText edLectura, edLectura2, edObservacion;
    private ImageView imgFoto;

    /**
     * Direction codes for getProximaLectura; only C_ANTERIOR is tested there, so any other value
     * moves forward.
     */
    private static final int C_ANTERIOR = 1;
    private static final int C_PROXIMO = 2;
    /**
     * Matched in onActivityResult to recognise the PhotoActivity result.
     */
    static final int REQUEST_TAKE_PHOTO = 1000;
    /**
     * Set from the camera result before deleteImageFile runs, which deletes the file at this path.
     */
    String currentPhotoPath;

    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Last GPS fix, written by GeoUpdateHandler and left at 0 until the first update arrives;
     * grabarGPS treats a 0 in either coordinate as no fix, while grabarDatos stores the values as
     * they are.
     */
    double latitude = 0;
    double longitude = 0;

    /**
     * JPEG bytes of the current photo, loaded from medicion.foto in mostrarDatos or built from the
     * camera file; null means there is no photo.
     */
    private byte[] foto = null;

    /**
     * True only while a save is waiting for a required photo; onActivityResult reruns grabarDatos
     * when it is set and clears it if the camera is cancelled.
     */
    private boolean grabando_datos = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lectura);
        Utiles.setActivityTitle(this, "Lectura");

        // Inflated without a parent because MainPageAdapter attaches them to the pager later.
        page1 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.lectura_datos, null);
        page2 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.lectura_notas, null);
        page3 = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.lectura_foto, null);

        viewPager = (ViewPager) findViewById(R.id.pager);
        MainPageAdapter adapter = new MainPageAdapter();
        adapter.addFragment("Datos");
        adapter.addFragment("Notas");
        adapter.addFragment("Foto");
        viewPager.setAdapter(adapter);
        // With exactly three pages this limit keeps every page attached, so none is removed while
        // the user swipes between tabs.
        viewPager.setOffscreenPageLimit(3);

        // Give the TabLayout the ViewPager
        TabLayout tabLayout =  (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);


        // Acquire a reference to the system Location Manager
        locationListener = new GeoUpdateHandler();
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Zero minimum time and distance means every GPS update overwrites latitude and
            // longitude; without permission the coordinates simply stay at 0.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

        } catch (SecurityException ex) {
            // Sin permiso de ubicación: se sigue sin GPS
        }


        // Must run after the pages are inflated, because it looks up all the fields inside them.
        iniciarPantalla();


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener added in onCreate so updates stop reaching this activity.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    /**
     * Writes straight into the activity fields, so only the most recent fix is kept.
     */
    private class GeoUpdateHandler implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        @Override
        public void onProviderDisabled(String provider) { }
        @Override
        public void onProviderEnabled(String provider) { }
        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) { }
    }

    private void iniciarPantalla(){

        // iniciarPantalla depends on all three pages having been inflated first.
        if (page1 == null) return;
        if (page2 == null) return;
        if (page3 == null) return;

        etSocio = (TextView) page1.findViewById(R.id.etSocio);
        etCodigo = (TextView) page1.findViewById(R.id.etCodigo);
        etOrden = (TextView) page1.findViewById(R.id.etOrden);
        etMedidor = (TextView) page1.findViewById(R.id.etMedidor);
        etDomicilio = (TextView) page1.findViewById(R.id.etDomicilio);
        etGMap = (TextView) page1.findViewById(R.id.etGMap);
        etConsumo = (TextView) page1.findViewById(R.id.etConsumo);
        etConsumo2 = (TextView) page1.findViewById(R.id.etConsumo2);
        etFechaUltima = (TextView) page1.findViewById(R.id.etFechaUltima);
        etLecturaUltima = (TextView) page1.findViewById(R.id.etLecturaUltima);
        etLecturaUltima2 = (TextView) page1.findViewById(R.id.etLecturaUltima2);
        etFecha = (TextView) page1.findViewById(R.id.etFecha);
        edLectura = (EditText) page1.findViewById(R.id.edLectura);
        edLectura.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Recomputes the displayed consumption on every edit as current minus previous reading,
        // clamped at zero: previous 1200 and typed 1250 shows 50, and typed 1100 shows 0. This
        // display is not what gets saved; grabarDatos computes its own value.
        edLectura.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                int lecturaUltima = Utiles.getInt(etLecturaUltima.getText().toString());
                int lecturaActual = Utiles.getInt(edLectura.getText().toString());

                int consumo = (lecturaActual - lecturaUltima);
                if (consumo < 0) {
                    consumo = 0;
                }

                etConsumo.setText(Integer.toString(consumo));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        edLectura2 = (EditText) page1.findViewById(R.id.edLectura2);
        edLectura2.setInputType(InputType.TYPE_CLASS_NUMBER);

        // Same calculation for the second meter, feeding etConsumo2 from etLecturaUltima2.
        edLectura2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                int lecturaUltima2 = Utiles.getInt(etLecturaUltima2.getText().toString());
                int lecturaActual2 = Utiles.getInt(edLectura2.getText().toString());

                int consumo2 = (lecturaActual2 - lecturaUltima2);
                if (consumo2 < 0) {
                    consumo2 = 0;
                }
                etConsumo2.setText(Integer.toString(consumo2));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        etObs = (TextView) page2.findViewById(R.id.etObservacion);
        edObservacion = (EditText) page2.findViewById(R.id.edObservacion);


        imgFoto = (ImageView) page3.findViewById(R.id.foto);
        // Clears the photo and any pending save before mostrarDatos loads the current connection.
        foto = null;

        grabando_datos = false;

        mostrarDatos();

    }

    /**
     * Lists the zone's connections in measuring order, keeping those with no final reading and
     * estado 0, plus the current one so it can always be found. The loop walks to the current row
     * and steps one row back or forward. Example: with rows A, B, C and current B, previous gives
     * A and next gives C; next from C, or not finding the current row at all, finishes the
     * activity.
     */
    private void getProximaLectura(int cual){
        String order_anterior_siguiente = "order by conexion.ntcp_orden_medicion";


        // The clause on conexion.cod_client keeps the current record in the list even after it has
        // been saved with a final reading.
        String SQL = "select conexion.cod_client from conexion " +
                " left join medicion on conexion.cod_client = medicion.cod_client " +
                "where conexion.cod_zona = ? " +
                " and ( ( ifnull(medicion.final,0) = 0 and ifnull(medicion.estado,0) = 0 )   or conexion.cod_client = ? ) "+
                order_anterior_siguiente;

        Cursor c = General.db.rawQuery(SQL, new String[]{String.valueOf(General.cod_zona), String.valueOf(General.cod_client)});

        while (c.moveToNext()) {
            if ( c.getString(0).equals(General.cod_client) ){
                if (cual == C_ANTERIOR) {
                    // Moves from the matched row itself, so this is the neighbour in measuring
                    // order.
                    if ( c.moveToPrevious() ) {
                        General.cod_client = c.getString(0);
                        c.close();
                        mostrarDatos();
                        return;
                    }else
                        break;
                }else {
                    if ( c.moveToNext() ) {
                        General.cod_client = c.getString(0);
                        c.close();
                        mostrarDatos();
                        return;
                    }else
                        break;
                }
            }

        }
        c.close();

        // There is no neighbour in the chosen direction, so the screen closes and returns
        // RESULT_OK to the caller.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Stores the last GPS fix on the current connection and shows it in etGMap; with no fix yet it
     * does nothing.
     */
    private void grabarGPS(){

        if (latitude == 0 || longitude == 0){
            return;
        }

        etGMap.setText(Double.toString(latitude)+", "+Double.toString(longitude));
        String SQL = "update conexion " +
                "set ntcp_latitud = "+Double.toString(latitude)+" , ntcp_longitud = "+Double.toString(longitude)+ " " +
                "where cod_client = ?";
        General.db.execSQL(SQL, new Object[]{String.valueOf(General.cod_client)});
    }

    /**
     * Reloads every field for General.cod_client and jumps back to the Datos tab. Editability is
     * first reset to the defaults (reading and notes enabled, second reading disabled) and only
     * refined if the row exists; with no row, the other fields keep their previous values.
     */
    private void mostrarDatos() {

        viewPager.setCurrentItem(0);

        SimpleDateFormat format_fecha_hora = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        edLectura.setEnabled(true);
        edObservacion.setEnabled(true);
        edLectura2.setEnabled(false);

        String SQL = "select conexion.*, " +
                "  medicion.fecha_inicial, medicion.inicial, medicion.fecha, medicion.final, medicion.observacion, ifnull(medicion.estado,0) as medicion_estado, " +
                "  medicion.inicial_2, medicion.final_2, " +
                "medicion.foto from conexion " +
                " left join medicion on conexion.cod_client = medicion.cod_client " +
                "where conexion.cod_client = ?";

        Cursor c = General.db.rawQuery(SQL, new String[]{String.valueOf(General.cod_client)});

        if (c.moveToNext()) {

            etCodigo.setText(c.getString(c.getColumnIndex("cod_client")));
            etOrden.setText(c.getString(c.getColumnIndex("ntcp_orden_medicion")));
            etMedidor.setText(c.getString(c.getColumnIndex("ntcp_cod_medidor")));
            etDomicilio.setText(c.getString(c.getColumnIndex("domicilio")));
            etSocio.setText(c.getString(c.getColumnIndex("cod_socio")) + " - " + c.getString(c.getColumnIndex("razon_soci")));
            etObs.setText(c.getString(c.getColumnIndex("observacio")));
            etGMap.setText(Double.toString(c.getDouble(c.getColumnIndex("ntcp_latitud"))) + ", " + Double.toString(c.getDouble(c.getColumnIndex("ntcp_longitud"))));
            // Defaults to the current time; it is replaced below when the measurement has a start
            // date.
            etFechaUltima.setText (format_fecha_hora.format(new Date()));

            // A start date written with dashes is read as yyyy-MM-dd HH:mm:ss and shown as
            // dd/MM/yyyy HH:mm:ss; any other non-empty text is shown unchanged. A null or
            // unparsable value is only logged, and the label keeps the current time.
            try {
                String fecha_inicial = c.getString(c.getColumnIndex("fecha_inicial"));
                if (fecha_inicial.length() > 0) {
                    if (fecha_inicial.contains("-")) {
                        Date date_inc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fecha_inicial);
                        SimpleDateFormat format_fecha_inc = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        etFechaUltima.setText(format_fecha_inc.format(date_inc));
                    } else {
                        etFechaUltima.setText(fecha_inicial);
                    }
                }
            } catch (Exception e) {
                Utils.debug(TAG, "Error al leer fecha inicial "+c.getString(c.getColumnIndex("fecha_inicial")));
            }

            etLecturaUltima.setText(Utiles.FormatFloat(c.getDouble(c.getColumnIndex("inicial")), "0"));
            etLecturaUltima2.setText(Utiles.FormatFloat(c.getDouble(c.getColumnIndex("inicial_2")), "0"));

            SimpleDateFormat format_fecha = new SimpleDateFormat("dd/MM/yyyy");
            etFecha.setText (format_fecha.format(new Date()));

            edLectura.setText("");
            // A stored final reading of 0 or less leaves the field empty so a fresh reading is
            // typed.
            double final_lectura = c.getDouble(c.getColumnIndex("final"));
            if (final_lectura > 0){
                edLectura.setText(Utiles.FormatFloat(final_lectura, "0"));
            }

            edLectura2.setText("");
            double final_lectura2 = c.getDouble(c.getColumnIndex("final_2"));
            if (final_lectura2 > 0){
                edLectura2.setText(Utiles.FormatFloat(final_lectura2, "0"));
            }

            edObservacion.setText(c.getString(c.getColumnIndex("observacion")));

            // Lectura bloqueada, x eso no estamos editando...
            boolean lectura_habilitada = (c.getInt(c.getColumnIndex("medicion_estado")) == 0);

            edLectura.setEnabled(lectura_habilitada);
            edObservacion.setEnabled(lectura_habilitada);

            // The second reading is editable only when the connection is flagged for double
            // reading and the record is not locked.
            boolean doble_lectura = (c.getInt(c.getColumnIndex("ntcp_doble_lectura")) == 1);
            edLectura2.setEnabled(lectura_habilitada && doble_lectura);

            // Loads the stored photo, or none when the column is null, and shows it on the Foto
            // page.
            foto = c.getBlob(c.getColumnIndex("foto"));
            verFoto();
        }
        c.close();
    }

    /**
     * Suggests a reading equal to the stored initial reading plus General.consumo_minimo. Example:
     * inicial 1200 and consumo_minimo 10 gives 1210. It does nothing when the field is locked, and
     * it only writes when no final reading has been stored, replacing whatever was typed.
     */
    private void calcularLectura(){

        if ( edLectura.isEnabled() == false )return;

        // Verificar que no se hubiera escrito algo...
            String SQL = "select conexion.*, " +
                    "medicion.fecha_inicial, medicion.inicial, medicion.fecha, medicion.final, medicion.observacion, ifnull(medicion.estado,0) as medicion_estado from conexion " +
                    " left join medicion on conexion.cod_client = medicion.cod_client " +
                    "where conexion.cod_client = ?";

            Cursor c = General.db.rawQuery(SQL, new String[]{String.valueOf(General.cod_client)});

            if (c.moveToNext()) {
                double final_lectura = c.getDouble(c.getColumnIndex("final"));
                if (final_lectura == 0){

                    double lectura_calculada = c.getDouble(c.getColumnIndex("inicial")) + General.consumo_minimo;
                    edLectura.setText(Utiles.FormatFloat(lectura_calculada, "0"));
                }
            }
            c.close();


    }

    /**
     * Returns true when the reading is stored or was already closed, which lets the caller move to
     * the next connection. It returns false to stay on the screen, either after a validation
     * message or while waiting for a required photo.
     */
    private boolean grabarDatos() {

        // Verificar vendedor válido -------------------------------------------------------------------------------------------------------
        String SQL = "select count(*) as TT from gva23 where cod_vended = ?";
        // The save needs General.cod_vended to exist in gva23.
        if (contarRegistros(SQL, new String[]{String.valueOf(General.cod_vended)}) == 0) {
            Utiles.showMessage(this, "Código Vendedor Inválido");
            return false;
        }

        // Lectura ya cerrada (estado = 1): no se vuelve a grabar
        SQL = "select count(*) as TT from medicion where ifnull(estado,0) = 1 and cod_client = ?";
        // A closed record is left untouched, but it still returns true so the save action
        // advances.
        if (contarRegistros(SQL, new String[]{String.valueOf(General.cod_client)}) != 0) {
            return true;
        }
        //---------------------------------------------------------------------------------------------------------------------------------

        double lectura_actual;
        double lectura_anterior;
        double consumo;

        double lectura_actual2;
        double lectura_anterior2;
        double consumo2;

        lectura_anterior = Utiles.getNum(etLecturaUltima.getText().toString());
        lectura_actual =   Utiles.getNum(edLectura.getText().toString());

        lectura_anterior2 = Utiles.getNum(etLecturaUltima2.getText().toString());
        lectura_actual2 =   Utiles.getNum(edLectura2.getText().toString());

        // Example with previous 1200: 1150 and 0 are rejected, while 1250 passes on to the
        // consumption check.
        if (lectura_actual < lectura_anterior || lectura_actual <= 0){
            Utiles.showMessage(this, "Lectura Inválida");
            return false;
        }

        consumo = (lectura_actual - lectura_anterior );
        // Example with consumo_maximo 100 and previous 1200: 1350 gives 150 and is rejected.
        // Readings above 1999999999 are rejected regardless of consumption.
        if ( consumo > General.consumo_maximo || lectura_actual > 1999999999 ) {
            Utiles.showMessage(this, "Lectura Inválida");
            return false;
        }

        grabando_datos = false;
        // Launches the camera and returns false; onActivityResult calls this method again after
        // the photo is stored, because grabando_datos is true.
        if (foto == null && General.exige_foto == 1) {
            grabando_datos = true;
            getFoto();
            return false;
        }

        // Taken from the second-meter fields as they stand.
        consumo2 = (lectura_actual2 - lectura_anterior2 );

        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String fecha_actual = formato.format(new Date());

        String informacion_legal = "";
        // A semicolon-joined line holding the client, start-date label, save time, previous and
        // current readings for both meters, and the observation, stored in the log column.
        informacion_legal = General.cod_client+";"+etFechaUltima.getText().toString()+";"+fecha_actual+";"+etLecturaUltima.getText()+";"+edLectura.getText()+";"+etLecturaUltima2.getText()+";"+edLectura2.getText()+";"+edObservacion.getText();

        // Borrar datos de posible lectura anterior
        SQL = "delete from medicion where cod_client = ?";
        // Deleting first keeps one medicion row per client, since the insert below always adds a
        // new row.
        General.db.execSQL(SQL, new Object[]{String.valueOf(General.cod_client)});

        SQLiteStatement insertStmt = General.db.compileStatement("insert into medicion " +
                "( cod_client, observacion, fecha_inicial, inicial, fecha, final, cod_vended, " +
                "latitud, longitud, estado, inicial_2, final_2, consumo, consumo_2, log, foto ) " +
                "values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
        insertStmt.clearBindings();

        insertStmt.bindString(1, General.cod_client);
        insertStmt.bindString(2, edObservacion.getText().toString());

        insertStmt.bindString(3, etFechaUltima.getText().toString());
        insertStmt.bindDouble(4, lectura_anterior);

        insertStmt.bindString(5, fecha_actual);
        insertStmt.bindDouble(6, lectura_actual);

        insertStmt.bindString(7, General.cod_vended);
        insertStmt.bindDouble(8,  latitude);
        insertStmt.bindDouble(9,  longitude);

        // Estado 0 keeps the saved record editable and still reachable by navigation.
        insertStmt.bindLong(10, 0);

        insertStmt.bindDouble(11, lectura_anterior2);
        insertStmt.bindDouble(12, lectura_actual2);

        insertStmt.bindDouble(13, consumo );
        insertStmt.bindDouble(14, consumo2 );

        insertStmt.bindString(15, informacion_legal);
        // When no photo exists, parameter 16 stays unbound after clearBindings and is stored as
        // null.
        if (foto != null){
            insertStmt.bindBlob(16, foto);
        }

        insertStmt.executeInsert();
        insertStmt.close();

        return true;
    }

    /**
     * Returns the first column of the first row, or 0 when the query yields no rows; the finally
     * block closes the cursor on both paths.
     */
    private int contarRegistros(String sql, String[] args) {
        Cursor c = General.db.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.lectura, menu);
        return true;
    }

    /**
     * Save advances to the next connection only when grabarDatos returns true; the other actions
     * each call one helper.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_previous:
                getProximaLectura(C_ANTERIOR);
                break;
            case R.id.action_next:
                getProximaLectura(C_PROXIMO);
                break;
            case R.id.action_save:
                if (grabarDatos()) {
                    getProximaLectura(C_PROXIMO);
                }
                break;
            case R.id.action_photo:
                getFoto();
                break;
            case R.id.action_read:
                calcularLectura();
                break;
            case R.id.action_gps:
                grabarGPS();
                break;
        }
        return true;
    }



    /**
     * PhotoActivity is expected to return the path of the picture in the Filename extra, which
     * onActivityResult reads.
     */
    void getFoto() {
        Intent intent = new Intent(Main.GlobalContext, PhotoActivity.class);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled camera drops the save that asked for the photo.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode != RESULT_OK) grabando_datos = false;

        if (requestCode == REQUEST_TAKE_PHOTO  && resultCode == RESULT_OK ) {

            // Reads the temporary image path returned by PhotoActivity.
            currentPhotoPath = data.getStringExtra("Filename");
            File file =  new File(currentPhotoPath);

            // If the file is missing, the current photo is left unchanged.
            if (!file.exists()) return;

            FileInputStream mFileInputStream = null;
            BufferedInputStream mBufferedInputStream = null;
            try {
                mFileInputStream = new FileInputStream(file);
                mBufferedInputStream = new BufferedInputStream(mFileInputStream);

                Bitmap bitmap = BitmapFactory.decodeStream(mBufferedInputStream);
                if (bitmap.getWidth() > 512 || bitmap.getHeight() > 512) {
                    // Se lleva el lado que corresponda a 512 manteniendo la proporción
                    if (bitmap.getWidth() >= bitmap.getHeight()) {
                        // Example: a 2048x1536 picture gives percent 25, so newHeight is 384 and
                        // the result is 512x384; a 1536x2048 picture becomes 384x512.
                        float percent = (float) 512 * 100 / bitmap.getWidth();
                        int newHeight = (int) (bitmap.getHeight() * percent / 100);

                        bitmap = Bitmap.createScaledBitmap(bitmap, 512, newHeight, true);
                    }else{
                        float percent = (float) 512 * 100 / bitmap.getHeight();
                        int newWidth = (int) (bitmap.getWidth() * percent / 100);

                        bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, 512, true);
                    }
                }

                // The picture is stored as a greyscale JPEG at quality 100 in the foto field,
                // which is what grabarDatos inserts.
                Bitmap foto_gray_scale = androidGrayScale(bitmap);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                foto_gray_scale.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                foto = stream.toByteArray();

                if (mBufferedInputStream != null) {
                    mBufferedInputStream.close();
                }
                if (mFileInputStream != null) {
                    mFileInputStream.close();
                }

                // The temporary file is no longer needed after decoding; a failed delete is only
                // logged.
                if ( !deleteImageFile() ){
                    Log.e(TAG, "Error al borrar temporal " + currentPhotoPath);
                }

                verFoto();

                Log.e(TAG, "grabando_datos: "+grabando_datos);
                // Resumes the save that asked for the photo and, if it succeeds, moves on to the
                // next connection.
                if (grabando_datos) {
                    if (grabarDatos()) {
                        getProximaLectura(C_PROXIMO);
                    }
                }

            } catch (Exception e) {
                // Any failure while decoding or scaling is only logged; foto keeps its last
                // assigned value.
                com.ralsadex.lib.Utils.debug("Utiles", "Error Fondo: " + e.toString());
            }
        }
    }

    /**
     * Deletes the file at currentPhotoPath and returns whether the delete succeeded.
     */
    private Boolean deleteImageFile() {
        // Get the file
        File imgFile = new  File(currentPhotoPath);

        // Delete the image
        boolean deleted = imgFile.delete();
        return deleted;
    }

    /**
     * Clearing the image first means a null foto leaves the Foto page empty instead of showing the
     * previous connection's photo.
     */
    private void verFoto(){
        // Asignar imagen a la pantalla
        imgFoto.setImageBitmap(null);
        if (foto == null) return;

        Bitmap bitmap = BitmapFactory.decodeByteArray(foto, 0, foto.length);
        imgFoto.setImageBitmap(bitmap);
    }

    /**
     * A colour matrix with saturation 0 draws the source into a new ARGB_8888 bitmap of the same
     * size, so the pixels become grey while the dimensions stay the same.
     */
    private Bitmap androidGrayScale(Bitmap sourceBitmap) {
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);

        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
        Bitmap dest = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        paint.setColorFilter(cf);
        canvas.drawBitmap(sourceBitmap, 0, 0, paint);

        return dest;
    }

    /**
     * Serves the three prebuilt pages; each page view is its own key, so isViewFromObject compares
     * identity. getCount is fixed at 3 and getPageTitle indexes the titles list, so addFragment
     * must be called three times before the adapter is set.
     */
    private class MainPageAdapter extends PagerAdapter {
        private final List<String> mFragmentTitleList = new ArrayList<>();

        void addFragment(String title) {
            mFragmentTitleList.add(title);
        }

        @Override
        public boolean isViewFromObject(View view, Object key) {
            return view == key;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LinearLayout layout = null;
            switch (position) {
                case 0:
                    layout = page1;
                    break;
                case 1:
                    layout = page2;
                    break;
                case 2:
                    layout = page3;
                    break;

            }
            // Adds the kept page to the pager and returns it as its key.
            container.addView(layout, 0);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object key) {
            // Only detaches the view; the page stays referenced in page1 to page3, so it can be
            // added again later.
            container.removeView((View) key);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


}
