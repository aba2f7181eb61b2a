/*
 * Robolectric tests of GPS routes: the SelePuntos list with its export-state filter and sort menu,
 * the Puntos editor for new and existing routes, the GMapsV2PT route map, deletion, and the
 * NTCustomAdapterGps row layout. open() starts Main, seeds three route headers and two detail
 * points, and opens the list from menu row 1. Route screens are started for result from the list;
 * tests take them with App.next and hand their result back with App.giveResult so the list
 * reloads. Map behaviour is driven through the test GoogleMap's marker lists and listener fields,
 * and stored rows are checked with App.count.
 */
package com.ralsadex.medidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** GPS points: the list, new and edited routes, the route map and deleting a route. */
@RunWith(RobolectricTestRunner.class)
public class PointsTest {
    /**
     * Launcher activity, rebuilt by open() before each test.
     */
    Main main;
    SelePuntos puntos;

    @Before
    public void open() {
        main = App.start();
        // Header values are positional: id_punto, uuid, estado, fecha, titulo and one more text
        // column. Route 2 is the only exported one (estado 1) and owns both detail points, which
        // lie 0.01 degree of latitude apart with 0 and 1109 metres.
        App.sql("insert into puntos_enc values (1, 'U-1', 0, '01/12/2026', 'BETA', ''), (2, 'U-2', 1, '05/12/2026', 'ALFA', ''), (3, 'U-3', 0, '03/12/2026', 'GAMMA', '')",
                "insert into puntos_det values (2, 1, 'U-2', '', -34.61, -68.34, 0, 0, 0, 0), (2, 2, 'U-2', '', -34.62, -68.34, 1109, 0, 0, 0)");
        // Menu row 1 opens the points list.
        App.clickRow((ListView) main.findViewById(R.id.menu_list), 1);
        puntos = App.next(main, SelePuntos.class);
    }

    private ListView list() {
        return (ListView) puntos.findViewById(R.id.lvGridPT);
    }

    /**
     * Adapter items are Cursors at the row, and titulo is read by column name.
     */
    private String title(int position) {
        Cursor row = (Cursor) list().getAdapter().getItem(position);
        return row.getString(row.getColumnIndex("titulo"));
    }

    /**
     * getMap returns the test GoogleMap, whose markers, polylines and listener fields the tests
     * read and invoke directly.
     */
    private static GoogleMap map(Activity activity, int id) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(id)).getMap();
    }

    /**
     * The metres label is looked up from the window root, reached through the pager.
     */
    private static String metros(Puntos p) {
        return ((TextView) ((View) p.findViewById(R.id.pager)).getRootView().findViewById(R.id.etMetrosPT)).getText().toString();
    }

    @Test
    public void listFiltersByExportStateAndSortsFromItsContextMenu() {
        // The default filter shows the two routes with estado 0.
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("BETA", title(0));
        ((Spinner) puntos.findViewById(R.id.cboTipo)).setSelection(1);
        App.idle();
        // Filter 1 leaves the exported route, drawn with the estado_3 icon.
        assertEquals("ALFA", title(0));
        ImageView icon = (ImageView) list().getAdapter().getView(0, null, list()).findViewById(R.id.pt_estado);
        assertEquals(R.drawable.estado_3, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ((Spinner) puntos.findViewById(R.id.cboTipo)).setSelection(2);
        App.idle();
        // Filter 2 shows all three routes.
        assertEquals(3, list().getAdapter().getCount());

        ContextMenuBuilder menu = new ContextMenuBuilder(puntos);
        // The context menu is built by hand with a null target view, and position 0 is passed in
        // the menu info.
        puntos.onCreateContextMenu(menu, list(), new AdapterView.AdapterContextMenuInfo(null, 0, 0));
        assertEquals(3, menu.size());
        assertEquals("Fecha", menu.getItem(1).getTitle().toString());
        puntos.onContextItemSelected(menu.getItem(2));   // ID
        assertEquals("BETA", title(0));
        puntos.onContextItemSelected(menu.getItem(1));   // Fecha
        // Sorting by date puts second the route whose fecha lies between the other two.
        assertEquals("GAMMA", title(1));
    }

    @Test
    public void newRouteTakesPointsMeasuresThemAndIsSavedAfterItsChecks() {
        // Both providers are off, so the GPS action has no fix to use.
        LocationManager lm = (LocationManager) puntos.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        puntos.findViewById(R.id.btnAddPT).performClick();
        // The start intent is kept so the result can be delivered back to the list at the end.
        Intent started = shadowOf(puntos).peekNextStartedActivityForResult().intent;
        Puntos route = App.next(puntos, Puntos.class);
        GoogleMap map = map(route, R.id.map_pt);

        App.menu(route, R.id.action_save);
        assertEquals("Falta Título", App.toast());
        ((EditText) ((View) route.findViewById(R.id.pager)).findViewById(R.id.edTituloPT)).setText("RED NORTE");
        // The checks run in order: the title first, then the points.
        App.menu(route, R.id.action_save);
        assertEquals("Faltan Puntos", App.toast());

        App.menu(route, R.id.action_gps);   // no provider: a random point in the fixed area
        LatLng random = map.markers.get(0).getPosition();
        // The random point must fall inside the fixed box checked here.
        assertTrue(random.latitude >= -34.630380 && random.latitude <= -34.595343);
        assertTrue(random.longitude >= -68.340760 && random.longitude <= -68.323568);
        // Each long click appends a point; at this spot, 0.01 degree of latitude is about 1109 m.
        map.onMapLongClick.onMapLongClick(new LatLng(-34.60, -68.33));
        map.onMapLongClick.onMapLongClick(new LatLng(-34.61, -68.33));
        assertEquals(3, map.markers.size());
        // A marker's title is the metres from the previous point. The third marker lies 0.01
        // degree from the second, which gives 1109.
        assertEquals("M = 1109", map.markers.get(2).title);
        // All points share one polyline.
        assertEquals(1, map.polylines.size());

        map.onInfoWindowClick.onInfoWindowClick(map.markers.get(0));   // removes the random point
        // With the random point gone, the total is 0 for the new first point plus 1109.
        assertEquals("Metros: 1109", metros(route));
        map.markers.get(1).position = new LatLng(-34.62, -68.33);
        // Dragging the last point to -34.62 doubles the gap to 0.02 degree, and the drag end
        // recomputes the total to 2219.
        map.onMarkerDrag.onMarkerDragEnd(map.markers.get(1));
        assertEquals("Metros: 2219", metros(route));

        // Back asks for confirmation. The dialog is left open, and the save below still runs.
        route.onBackPressed();
        assertEquals("¿Cancela?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        App.menu(route, R.id.action_save);
        assertTrue(route.isFinishing());
        // The new route takes id 4, the next after the seeded 1 to 3, with estado 0.
        assertEquals(1, App.count("select count(*) from puntos_enc where id_punto = 4 and titulo = 'RED NORTE' and estado = 0"));
        // The stored segment metres add up to the displayed total.
        assertEquals(2219, App.count("select sum(metros) from puntos_det where id_punto = 4"));
        // Returning the result refreshes the list, which now holds three estado 0 routes.
        App.giveResult(puntos, started, route);
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void gpsItemAddsTheCurrentFixWhenAProviderIsOn() {
        LocationManager lm = (LocationManager) puntos.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is on, and the simulated fix below is what the GPS action must use.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        puntos.findViewById(R.id.btnAddPT).performClick();
        Puntos route = App.next(puntos, Puntos.class);
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.61);
        fix.setLongitude(-68.33);
        // The fix is delivered and idled before the menu action, so the screen already holds it.
        shadowOf(lm).simulateLocation(fix);
        App.idle();
        App.menu(route, R.id.action_gps);
        LatLng added = map(route, R.id.map_pt).markers.get(0).getPosition();
        assertEquals(-34.61, added.latitude, 0);
        assertEquals(-68.33, added.longitude, 0);
        View page = ((View) route.findViewById(R.id.pager)).getRootView();
        // The status label reports the provider as active.
        assertEquals("GPS Activo", ((TextView) page.findViewById(R.id.etGpsEstadoPT)).getText().toString());
        // App.lastScreen drives the controller of the last opened screen through its teardown.
        App.lastScreen.pause().stop().destroy();
        assertTrue(shadowOf(route.locationManager).getLocationUpdateListeners().isEmpty());   // the GPS is released
    }

    @Test
    public void editedRouteLoadsAndKeepsItsIdAndUuid() {
        ((Spinner) puntos.findViewById(R.id.cboTipo)).setSelection(1);
        App.idle();
        // With only the exported route listed, the edit action opens route 2.
        App.menu(puntos, R.id.action_edit);
        Puntos route = App.next(puntos, Puntos.class);
        // Metres are loaded from the stored detail points: 0 + 1109.
        assertEquals("Metros: 1109", metros(route));
        EditText title = (EditText) ((View) route.findViewById(R.id.pager)).findViewById(R.id.edTituloPT);
        assertEquals("ALFA", title.getText().toString());
        title.setText("ALFA 2");
        App.menu(route, R.id.action_save);
        // Saving an edited route updates it in place, with the same id_punto and uuid and the new
        // title.
        assertEquals(1, App.count("select count(*) from puntos_enc where id_punto = 2 and uuid = 'U-2' and titulo = 'ALFA 2'"));
        // Its two detail points stay under the same id and uuid.
        assertEquals(2, App.count("select count(*) from puntos_det where id_punto = 2 and uuid = 'U-2'"));
    }

    @Test
    public void routeMapShowsSegmentMetresTheLineAndRedPinsOnceExported() {
        ((Spinner) puntos.findViewById(R.id.cboTipo)).setSelection(1);
        App.idle();
        // The map action opens the exported route, the only one listed.
        App.menu(puntos, R.id.action_gmap);
        Intent started = shadowOf(puntos).peekNextStartedActivityForResult().intent;
        GMapsV2PT mapa = App.next(puntos, GMapsV2PT.class);
        GoogleMap map = map(mapa, R.id.map);
        assertEquals(2, map.markers.size());
        // Each marker title shows that point's stored segment metres.
        assertEquals("M = 0", map.markers.get(0).title);
        assertEquals("M = 1109", map.markers.get(1).title);
        // Markers of an exported route use the red pin.
        assertEquals(R.drawable.pin_red, map.markers.get(1).icon.resourceId);
        // One polyline runs through both points.
        assertEquals(2, map.polylines.get(0).points.size());
        map.onInfoWindowClick.onInfoWindowClick(map.markers.get(1));
        // Tapping an info window returns that point's renglon as the result.
        assertEquals("2", shadowOf(mapa).getResultIntent().getStringExtra("renglon"));
        App.giveResult(puntos, started, mapa);
    }

    @Test
    public void routeIsDeletedAfterConfirmation() {
        // No row is clicked; the test expects route 1, first in the default list, to be removed.
        App.menu(puntos, R.id.action_del);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // "Si"
        App.idle();
        assertEquals(0, App.count("select count(*) from puntos_enc where id_punto = 1"));
        // Only route 3 remains under the default filter.
        assertEquals(1, list().getAdapter().getCount());
    }

    @Test
    public void gpsAdapterListsRoutePoints() {
        // The adapter is fed an in-memory list, so no database rows are needed.
        ArrayList<Puntos.TempData> points = new ArrayList<Puntos.TempData>();
        Puntos.TempData p = new Puntos.TempData();
        p.observacion = "POSTE 12";
        p.latitude = -34.6037221;
        p.longitude = -68.34;
        p.metros = 100;
        points.add(p);
        NTCustomAdapterGps adapter = new NTCustomAdapterGps(main, points);
        View row = adapter.getView(0, null, null);
        // The row number is the 1-based position padded to three digits.
        assertEquals("001", ((TextView) row.findViewById(R.id.pt_renglon)).getText().toString());
        assertEquals("POSTE 12", ((TextView) row.findViewById(R.id.pt_observacion)).getText().toString());
        // Coordinates show six decimals, joined by a comma.
        assertEquals("-34.603722, -68.340000", ((TextView) row.findViewById(R.id.pt_gps)).getText().toString());
        // Metres print as a double followed by mts.
        assertEquals("100.0mts", ((TextView) row.findViewById(R.id.pt_mts)).getText().toString());
    }
}
