/*
 * Robolectric tests of meter reading. They cover the zone list, the SeleClientes connection list
 * with its state filters, search and sort, and the LecturaV2 reading screen with its checks,
 * navigation, GPS and required photo. They also cover the connections and readings maps and the
 * barcode scanner. seed() starts Main, inserts a seller, five connections and three medicion rows,
 * and sets the consumption bounds and the photo rule in the static General fields. Screens opened
 * for result are handed back with App.giveResult, after which the list applies what came back.
 * Photo and scanner flows are played by building the target activity from the started intent.
 */
package com.ralsadex.medidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralsadex.medidor.barcode.BarcodeCaptureActivity;
import com.ralsadex.medidor.cameraview.PhotoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.OutputStream;

/** Meter readings: zones, connections, the reading screen, photo, GPS, maps and barcode. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    /**
     * Launcher activity from App.start, rebuilt by seed() before each test.
     */
    Main main;

    @Before
    public void seed() {
        main = App.start();
        // Zone 01 has four connections and zone 02 has one, and ntcp_doble_lectura = 1 on 000102
        // and 000104 enables a second reading field. In medicion, 000101 has an open reading
        // (estado 0) and 000102 a closed one (estado 1). 000103 has only a start value of 90 with
        // no final and a null estado, and 000104 has no row. Only the 000101 reading carries
        // non-zero coordinates.
        App.sql("insert into gva23 values ('1', 'JUAN')",
                "insert into conexion (cod_client, razon_soci, domicilio, cod_zona, nombre_zon, cod_socio, observacio, ntcp_orden_medicion, ntcp_cod_medidor, ntcp_latitud, ntcp_longitud, ntcp_doble_lectura) values "
                        + "('000101', 'GARCIA MARIA', 'SAN MARTIN 120', '01', 'CENTRO', 'S101', '', 1, 'M-1001', -34.6151, -68.3403, 0), "
                        + "('000102', 'LOPEZ JUAN', 'SAN MARTIN 180', '01', 'CENTRO', 'S102', '', 2, 'M-1002', -34.6158, -68.3411, 1), "
                        + "('000103', 'FERNANDEZ ROSA', 'BELGRANO 45', '01', 'CENTRO', 'S103', 'PERRO', 3, 'M-1003', -34.6166, -68.3420, 0), "
                        + "('000104', 'DIAZ PEDRO', 'BELGRANO 99', '01', 'CENTRO', 'S104', '', 4, 'M-1004', -34.6172, -68.3432, 1), "
                        + "('000201', 'SOSA LUIS', 'RUTA 143', '02', 'NORTE', 'S201', '', 1, 'M-2001', -34.6012, -68.3350, 0)",
                "insert into medicion (cod_client, inicial, final, estado, fecha_inicial, latitud, longitud) values ('000101', 1200, 1250, 0, '', -34.6, -68.3), ('000102', 480, 530, 1, '', 0, 0), "
                        + "('000103', 90, 0, null, '2026-10-30 10:10:00', null, null)");
        General.cod_vended = "1";
        // consumo_minimo also sets the proposed reading: from 90 it proposes 90 + 10 = 100. A
        // reading of 700 from 90 gives 610, above consumo_maximo, and is rejected.
        General.consumo_minimo = 10;
        General.consumo_maximo = 500;
        // Photos are optional unless a test turns this on.
        General.exige_foto = 0;
    }

    /**
     * Opens the connections of the zone at that list position through the shared App helper.
     */
    private SeleClientes openZone(int position) {
        return App.openZone(main, position);
    }

    private static ListView list(SeleClientes clientes) {
        return (ListView) clientes.findViewById(R.id.lvGridC);
    }

    private static String code(ListView list, int position) {
        return App.code(list, position);
    }

    private LecturaV2 openReading(SeleClientes clientes, String code) {
        return App.openReading(clientes, code);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Filter positions as the tests use them: 0 pending readings, 1 open readings, 2 closed
     * readings, 3 all.
     */
    private static void filter(SeleClientes clientes, int position) {
        ((Spinner) clientes.findViewById(R.id.cboTipo)).setSelection(position);
        App.idle();
    }

    @Test
    public void zonesAreListedOnceSearchedAndOpenTheirConnections() {
        // Menu row 0 opens the zone list.
        App.clickRow((ListView) main.findViewById(R.id.menu_list), 0);
        SeleZonas zonas = App.next(main, SeleZonas.class);
        ListView list = (ListView) zonas.findViewById(R.id.lvGridZona);
        // Five connections but only two rows, because each zone appears once.
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) zonas.findViewById(R.id.edBuscarZona)).setText("nor");
        // The search matches 'nor' against the zone name regardless of case.
        zonas.findViewById(R.id.btnBuscarZona).performClick();
        list = (ListView) zonas.findViewById(R.id.lvGridZona);
        assertEquals(1, list.getAdapter().getCount());
        App.clickRow(list, 0);
        SeleClientes clientes = App.next(zonas, SeleClientes.class);
        // The header shows the zone code in brackets before the zone name.
        assertEquals("Zona: [02] NORTE", text(clientes, R.id.etZona));
        assertEquals("000201", code(list(clientes), 0));
    }

    @Test
    public void connectionsAreFilteredByStateSearchedAndSortedWithStateIcons() {
        SeleClientes clientes = openZone(0);
        assertEquals(2, list(clientes).getAdapter().getCount());   // Sin Lectura: 000103, 000104
        filter(clientes, 1);
        // Filter 1 leaves the only open reading, 000101.
        assertEquals("000101", code(list(clientes), 0));
        assertEquals(1, list(clientes).getAdapter().getCount());
        filter(clientes, 2);
        assertEquals("000102", code(list(clientes), 0));
        ImageView icon = (ImageView) list(clientes).getAdapter().getView(0, null, list(clientes)).findViewById(R.id.it_estado);
        // A closed reading is drawn with the estado_3 icon.
        assertEquals(R.drawable.estado_3, shadowOf(icon.getDrawable()).getCreatedFromResId());
        filter(clientes, 3);
        assertEquals(4, list(clientes).getAdapter().getCount());

        clientes.onContextItemSelected(new RoboMenuItem(1));   // Socio
        assertEquals("000104", code(list(clientes), 0));         // DIAZ first
        ((EditText) clientes.findViewById(R.id.edBuscarC)).setText("lopez");
        // With the sort set to Socio, the search matches that field, and the hint says so.
        clientes.findViewById(R.id.btnBuscarC).performClick();
        assertEquals(1, list(clientes).getAdapter().getCount());
        assertEquals("Buscar por Socio", ((EditText) clientes.findViewById(R.id.edBuscarC)).getHint().toString());
    }

    @Test
    public void savingAReadingChecksItStoresItAndMovesToTheNextPending() {
        SeleClientes clientes = openZone(0);
        LecturaV2 lectura = openReading(clientes, "000103");
        // The last reading is the start value from medicion, with its date reformatted to
        // dd/MM/yyyy.
        assertEquals("90", text(lectura, R.id.etLecturaUltima));
        assertEquals("30/10/2026 10:10:00", text(lectura, R.id.etFechaUltima));
        EditText reading = (EditText) lectura.findViewById(R.id.edLectura);
        // 000103 has ntcp_doble_lectura 0, so the second field is disabled.
        assertFalse(lectura.findViewById(R.id.edLectura2).isEnabled());

        General.cod_vended = "7";
        reading.setText("150");
        // Consumption updates as the reading is typed: 150 - 90 = 60.
        assertEquals("60", text(lectura, R.id.etConsumo));
        App.menu(lectura, R.id.action_save);
        // Seller 7 is not in gva23.
        assertEquals("Código Vendedor Inválido", App.toast());
        General.cod_vended = "1";
        // 80 falls below the last reading of 90, and 700 gives a consumption of 610, above
        // consumo_maximo; 0 is refused as well. Each one leaves the screen on 000103.
        for (String wrong : new String[] {"80", "0", "700"}) {
            reading.setText(wrong);
            App.menu(lectura, R.id.action_save);
            assertEquals(wrong, "Lectura Inválida", App.toast());
            assertEquals("000103", text(lectura, R.id.etCodigo));
        }
        reading.setText("150");
        App.menu(lectura, R.id.action_save);
        // The saved row keeps estado 0 and records the seller code.
        assertEquals(1, App.count("select count(*) from medicion where cod_client = '000103' and final = 150 and consumo = 60 and estado = 0 and cod_vended = '1'"));
        // After saving, the screen moves to the next pending connection.
        assertEquals("000104", text(lectura, R.id.etCodigo));
        assertTrue(lectura.findViewById(R.id.edLectura2).isEnabled());   // ntcp_doble_lectura = 1
    }

    @Test
    public void aClosedReadingCannotBeEdited() {
        SeleClientes clientes = openZone(0);
        filter(clientes, 2);
        // Filter 2 lists the closed reading of 000102.
        LecturaV2 lectura = openReading(clientes, "000102");
        assertEquals("530", text(lectura, R.id.edLectura));
        // A closed reading shows its value with both fields disabled.
        assertFalse(lectura.findViewById(R.id.edLectura).isEnabled());
        assertFalse(lectura.findViewById(R.id.edLectura2).isEnabled());
    }

    @Test
    public void previousAndNextMoveAmongPendingAndCloseAtTheEnds() {
        SeleClientes clientes = openZone(0);
        LecturaV2 lectura = openReading(clientes, "000103");
        // The start intent is kept so the result can be handed back to the list.
        Intent started = lectura.getIntent();
        App.menu(lectura, R.id.action_read);
        assertEquals("100", text(lectura, R.id.edLectura));   // proposed: 90 + consumo_minimo
        // Next and previous move among the pending connections 000103 and 000104.
        App.menu(lectura, R.id.action_next);
        assertEquals("000104", text(lectura, R.id.etCodigo));
        App.menu(lectura, R.id.action_previous);
        assertEquals("000103", text(lectura, R.id.etCodigo));
        // Previous on the first pending connection closes the screen with RESULT_OK.
        App.menu(lectura, R.id.action_previous);
        assertTrue(lectura.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lectura).getResultCode());

        // The filter and search are changed before the result comes back, to show that the result
        // resets them.
        filter(clientes, 3);
        ((EditText) clientes.findViewById(R.id.edBuscarC)).setText("x");
        App.giveResult(clientes, started, lectura);
        // After the result, the filter is back on the item whose key is '1', and the list again
        // holds both pending connections despite the search text.
        assertEquals("1", ((RegSpinner) ((Spinner) clientes.findViewById(R.id.cboTipo)).getSelectedItem()).key);
        assertEquals(2, list(clientes).getAdapter().getCount());
    }

    @Test
    public void gpsPositionOfTheConnectionIsSavedFromTheCurrentFix() {
        LecturaV2 lectura = openReading(openZone(0), "000103");
        // A fix is simulated before the GPS action, so the screen already holds it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.7);
        fix.setLongitude(-68.4);
        shadowOf((LocationManager) lectura.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf((LocationManager) lectura.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        App.idle();
        App.menu(lectura, R.id.action_gps);
        // The position is shown as latitude, comma, longitude.
        assertEquals("-34.7, -68.4", text(lectura, R.id.etGMap));
        // The fix is written to the connection row.
        assertEquals(1, App.count("select count(*) from conexion where cod_client = '000103' and ntcp_latitud = -34.7 and ntcp_longitud = -68.4"));
        App.lastScreen.pause().stop().destroy();
        assertTrue(shadowOf(lectura.locationManager).getLocationUpdateListeners().isEmpty());   // the GPS is released
    }

    /** Plays the camera app: writes a 900 x 1600 (portrait) colour JPEG where PhotoActivity asked for it. */
    private static void takePhoto(LecturaV2 lectura) throws Exception {
        // Saving or the photo action starts PhotoActivity for result, and the test builds it from
        // that intent.
        Intent started = shadowOf(lectura).getNextStartedActivityForResult().intent;
        PhotoActivity photo = org.robolectric.Robolectric.buildActivity(PhotoActivity.class, started).setup().get();
        // PhotoActivity in turn asks the camera app for a capture with an output Uri.
        Intent capture = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap image = Bitmap.createBitmap(900, 1600, Bitmap.Config.ARGB_8888);
        // A single strong red, so the grey conversion is easy to check.
        image.eraseColor(Color.rgb(200, 30, 30));
        android.net.Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The JPEG goes into the app folder under the Uri's last path segment.
        OutputStream out = new java.io.FileOutputStream(new java.io.File(com.ralsadex.lib.Utiles.getFolder(photo), uri.getLastPathSegment()));
        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The capture result is delivered to PhotoActivity first, then its own result is passed
        // back to the reading screen.
        shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, null);
        App.giveResult(lectura, started, photo);
    }

    @Test
    public void requiredPhotoIsAskedFirstThenStoredScaledAndGrayAndTheReadingSaved() throws Exception {
        // A photo is required from here on.
        General.exige_foto = 1;
        LecturaV2 lectura = openReading(openZone(0), "000103");
        ((EditText) lectura.findViewById(R.id.edLectura)).setText("120");
        App.menu(lectura, R.id.action_save);
        // The save starts the photo screen first, and cancelling it leaves nothing saved.
        shadowOf(lectura).receiveResult(shadowOf(lectura).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        App.menu(lectura, R.id.action_next);
        ((EditText) lectura.findViewById(R.id.edLectura)).setText("200");
        // action_photo takes a photo without saving a reading: afterwards the screen is still on
        // 000104, and no row exists for it.
        App.menu(lectura, R.id.action_photo);
        takePhoto(lectura);                                          // the cancelled save is not resumed here
        assertEquals("000104", text(lectura, R.id.etCodigo));
        assertEquals(0, App.count("select count(*) from medicion where cod_client = '000104'"));
        App.menu(lectura, R.id.action_previous);
        ((EditText) lectura.findViewById(R.id.edLectura)).setText("120");
        // The second save starts the photo screen, and the reading is stored only once the photo
        // comes back.
        App.menu(lectura, R.id.action_save);
        assertEquals(0, App.count("select count(*) from medicion where cod_client = '000103' and final = 120"));
        takePhoto(lectura);
        assertEquals("000104", text(lectura, R.id.etCodigo));
        Cursor c = General.db.rawQuery("select foto from medicion where cod_client = '000103' and final = 120", null);
        assertTrue(c.moveToFirst());
        Bitmap stored = BitmapFactory.decodeByteArray(c.getBlob(0), 0, c.getBlob(0).length);
        c.close();
        // The stored photo is scaled down keeping its ratio: 900 × 1600 scaled by 0.32 gives 288 ×
        // 512.
        assertEquals(288, stored.getWidth());
        assertEquals(512, stored.getHeight());
        // Grey check: the red, green and blue of a sample pixel agree within 2, allowing for JPEG
        // rounding.
        int pixel = stored.getPixel(100, 100);
        assertEquals(Color.red(pixel), Color.green(pixel), 2);
        assertEquals(Color.red(pixel), Color.blue(pixel), 2);
    }

    @Test
    public void connectionsMapColoursByStateFiltersAndReturnsTheMeterToSearch() {
        SeleClientes clientes = openZone(0);
        // The map action opens the zone's connections for result.
        App.menu(clientes, R.id.action_gmap);
        Intent started = shadowOf(clientes).peekNextStartedActivityForResult().intent;
        GMapsV2 mapa = App.next(clientes, GMapsV2.class);
        GoogleMap map = ((MapFragment) mapa.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // One marker per zone-01 connection.
        assertEquals(4, map.markers.size());
        // Colour follows the reading state in the seeded order: green for the open reading of
        // 000101, red for the closed one of 000102, blue for 000103 with none saved.
        assertEquals(R.drawable.pin_green, map.markers.get(0).icon.resourceId);
        assertEquals(R.drawable.pin_red, map.markers.get(1).icon.resourceId);
        assertEquals(R.drawable.pin_blue, map.markers.get(2).icon.resourceId);
        // Keeping only connections without a reading leaves 000103 and 000104.
        App.menu(mapa, R.id.menu_verSinLectura);
        assertEquals(2, map.markers.size());
        App.menu(mapa, R.id.menu_setHybrid);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType);

        // After that filter, marker 1 is the meter M-1004 of 000104.
        Marker m1004 = map.markers.get(1);
        map.onInfoWindowClick.onInfoWindowClick(m1004);
        // The meter code comes back as the result and is placed in the search, which narrows the
        // list to 000104.
        App.giveResult(clientes, started, mapa);
        assertEquals("M-1004", ((EditText) clientes.findViewById(R.id.edBuscarC)).getText().toString());
        assertEquals(1, list(clientes).getAdapter().getCount());
        assertEquals("000104", code(list(clientes), 0));
    }

    @Test
    public void scannedMeterCodeComesBackAndIsSearched() throws Exception {
        SeleClientes clientes = openZone(0);
        App.menu(clientes, R.id.action_code);
        Intent started = shadowOf(clientes).peekNextStartedActivityForResult().intent;
        BarcodeCaptureActivity scanner = App.next(clientes, BarcodeCaptureActivity.class);
        // The scanner's camera is a private field, read by reflection so a preview frame can be
        // fed to it.
        java.lang.reflect.Field field = BarcodeCaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The QR is a square whose side is the preview height, so it fits inside the frame. Its
        // text has the meter code on the first line.
        BitMatrix qr = new QRCodeWriter().encode("M-1002\nSAN MARTIN 180", BarcodeFormat.QR_CODE, size.height, size.height);
        // Sized as an NV21 preview frame: a full luma plane plus half as much chroma. For example,
        // 640 × 480 × 3 / 2 = 460800 bytes, and the chroma part stays zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luma plane is drawn: 0 for dark modules, and 255 for light modules and
                // for columns to the right of the code.
                frame[y * size.width + x] = (byte) (x < qr.getWidth() && qr.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Decoding a code finishes the scanner.
        assertTrue(scanner.isFinishing());
        App.giveResult(clientes, started, scanner);
        // Only the first line of the code text comes back as the search.
        assertEquals("M-1002", ((EditText) clientes.findViewById(R.id.edBuscarC)).getText().toString());
        assertEquals("000102", code(list(clientes), 0));
    }

    @Test
    public void readingsMapMarksWhereEachReadingWasTaken() {
        // The map reads its zone from General.cod_zona.
        General.cod_zona = "01";
        // Built directly from an intent, not from a menu.
        GMapsV2Log mapa = org.robolectric.Robolectric.buildActivity(GMapsV2Log.class, new Intent(main, GMapsV2Log.class)).setup().get();
        GoogleMap map = ((MapFragment) mapa.getFragmentManager().findFragmentById(R.id.map)).getMap();
        // Of the three readings in zone 01, only 000101 has non-zero, non-null coordinates, and it
        // is the single marker expected.
        assertEquals(1, map.markers.size());
        assertEquals(-34.6, map.markers.get(0).getPosition().latitude, 0);
        assertEquals(R.drawable.pushpin_2, map.markers.get(0).icon.resourceId);
    }
}
