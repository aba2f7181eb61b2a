package com.ralsadex.medidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Test helper: starts the app and follows it from screen to screen as a user would. */
class App {

    /** Starts Main as a user who has granted the app's runtime permissions. */
    static Main start() {
        try {   // FileProvider keeps its roots in a static cache, which outlives each test's own folders
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    /** The controller of the screen that next() opened last, to destroy it. */
    static ActivityController<? extends Activity> lastScreen;

    /** Opens the screen that the given one has just started, with the intent it started. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        lastScreen = controller;
        return controller.get();
    }

    /** Hands the finished screen's result back to the screen that started it for a result. */
    static void giveResult(Activity parent, Intent started, Activity finished) {
        shadowOf(parent).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    static void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    static void clickRow(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        idle();
    }

    /** Waits (letting the main thread run) until the condition holds; the app's network work runs on threads. */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Opens Parametros from Main's menu, points the app at the server and the seller, and saves. */
    static void parametros(Main main, int port, String seller) {
        menu(main, R.id.menu_param);
        Parametros param = next(main, Parametros.class);
        ((android.widget.EditText) param.findViewById(R.id.edServidorTCP)).setText("127.0.0.1");
        ((android.widget.EditText) param.findViewById(R.id.edPuertoTCP)).setText(Integer.toString(port));
        Utils.setSpinner((android.widget.Spinner) param.findViewById(R.id.cboVendedor), seller);
        menu(param, R.id.action_save);
        org.junit.Assert.assertTrue(param.isFinishing());
    }

    /** Main's first row, then the zone at that position: its connections. */
    static SeleClientes openZone(Main main, int position) {
        clickRow((ListView) main.findViewById(R.id.menu_list), 0);
        SeleZonas zonas = next(main, SeleZonas.class);
        clickRow((ListView) zonas.findViewById(R.id.lvGridZona), position);
        return next(zonas, SeleClientes.class);
    }

    static String code(ListView list, int position) {
        android.database.Cursor row = (android.database.Cursor) list.getAdapter().getItem(position);
        return row.getString(row.getColumnIndex("cod_client"));
    }

    /** Selects the connection in the list and reads it (the Leer item). */
    static LecturaV2 openReading(SeleClientes clientes, String code) {
        ListView list = (ListView) clientes.findViewById(R.id.lvGridC);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (code(list, i).equals(code)) clickRow(list, i);
        }
        menu(clientes, R.id.action_read);
        return next(clientes, LecturaV2.class);
    }

    static int count(String sql) {
        return Utils.maxCodigo(sql);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static void sql(String... statements) {
        for (String statement : statements) General.db.execSQL(statement);
    }
}
