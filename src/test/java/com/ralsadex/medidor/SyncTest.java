/*
 * Runs each network task from Main against a local sync server, with a fresh server process and a
 * fresh Main per test. Tests open Sync as row 4 of Main's menu, press a task's button, confirm any
 * dialogs and wait until the progress dialog closes. syncAsSeller1 is the shared setup: it seeds
 * seller 1, points the parameters at the server's port and runs the connections sync. Button
 * states carry an order: pending local readings or receipts disable the connections or account
 * buttons until they are exported, and the tests check this before and after each run.
 */
package com.ralsadex.medidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Each network task, from Main against the stand-in server of stubs/server, through TCPConn and Tea. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * A new server is created before each test, so its port differs per test.
     */
    SyncServer server;
    Main main;

    @Before
    public void start() throws Exception {
        server = new SyncServer();
        main = App.start();
    }

    @After
    public void stop() throws Exception {
        // Runs after every test, including failing ones, so no server process is left behind.
        server.stop();
    }

    private Sync openSync() {
        // Sync is reached by its position in the menu list, so reordering the menu breaks this
        // helper.
        App.clickRow((ListView) main.findViewById(R.id.menu_list), 4);
        return App.next(main, Sync.class);
    }

    private void run(final Sync sync, int button) throws Exception {
        Button b = (Button) sync.findViewById(button);
        // Tests only run a task whose button the screen has enabled, so a task blocked by pending
        // data fails here instead of running.
        assertTrue(b.isEnabled());
        b.performClick();
        App.idle();
        // The connections sync asks for confirmation twice; idling between the clicks lets the
        // second dialog appear before it is accepted.
        if (button == R.id.btnSyncCN) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            App.idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // The task is done when its progress dialog closes; App.waitFor keeps polling until then.
        App.waitFor(() -> !sync.dialog.isShowing());
    }

    /** Seller 1 (zones 01 and 02) chosen in Parametros, then Sync connections. */
    private Sync syncAsSeller1() throws Exception {
        App.sql("insert into gva23 values ('1', 'JUAN')");
        // Seller 1 is saved together with the server's port, so every later task reaches this
        // test's server.
        App.parametros(main, server.port, "1");
        Sync sync = openSync();
        run(sync, R.id.btnSyncCN);
        return sync;
    }

    @Test
    public void testConnectionReportsSuccessAndTheErrorWhenNothingListens() throws Exception {
        App.menu(main, R.id.menu_param);
        Parametros param = App.next(main, Parametros.class);
        ((EditText) param.findViewById(R.id.edPuertoTCP)).setText(Integer.toString(server.port));
        param.findViewById(R.id.btnTestLocal).performClick();
        App.waitFor(() -> "Conexion con Servidor 127.0.0.1 Correcta".equals(App.toast()));

        ((EditText) param.findViewById(R.id.edPuertoTCP)).setText(Integer.toString(SyncServer.freePort()));
        param.findViewById(R.id.btnTestLocal).performClick();
        App.waitFor(() -> "Error al conectar con Servidor 127.0.0.1".equals(App.toast()));
        // The next expected toast is the same text as the last one, so the old toast is cleared
        // first; otherwise the wait would pass at once.
        ShadowToast.reset();
        ((EditText) param.findViewById(R.id.edPuertoTCP)).setText("");
        param.findViewById(R.id.btnTestLocal).performClick();
        App.waitFor(() -> "Error al conectar con Servidor 127.0.0.1".equals(App.toast()));
    }

    @Test
    public void findServerFillsServerAndPortFromTheBroadcastReply() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;   // 127.0.0.1, as Android stores it
        dhcp.netmask = 0x000000FF;     // 255.0.0.0
        shadowOf((WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        App.menu(main, R.id.menu_param);
        final Parametros param = App.next(main, Parametros.class);
        ((EditText) param.findViewById(R.id.edServidorTCP)).setText("");
        param.findViewById(R.id.btnFindLocal).performClick();
        // The wait is on the port field because it is filled only when the reply arrives.
        App.waitFor(() -> ((EditText) param.findViewById(R.id.edPuertoTCP)).getText().toString().equals(Integer.toString(server.port)));
        assertEquals("127.0.0.1", ((EditText) param.findViewById(R.id.edServidorTCP)).getText().toString());
    }

    @Test
    public void syncConnectionsReplacesSellersConnectionsAndReadingsAndSavesTheSettings() throws Exception {
        // A connection in zone 09, outside seller 1's zones, shows the sync replaces the table
        // rather than adding to it.
        App.sql("insert into conexion (cod_client, cod_zona) values ('VIEJA', '09')");
        Sync sync = syncAsSeller1();
        assertTrue(((TextView) sync.findViewById(R.id.etLogSync)).getText().toString().contains("Correcto Conexiones [ 7 ]"));
        // Only one seller was seeded, so two rows mean the sellers table was loaded from the
        // server.
        assertEquals(2, App.count("select count(*) from gva23"));
        assertEquals(7, App.count("select count(*) from conexion"));
        assertEquals(0, App.count("select count(*) from conexion where cod_client = 'VIEJA'"));
        // App.count is used here to read one value, the initial reading, and not only row counts.
        assertEquals(530, App.count("select inicial from medicion where cod_client = '000102'"));
        assertEquals(0, App.count("select count(*) from medicion where ifnull(final,0) > 0"));
        // Starting Main again reloads the settings the sync saved into param.
        Main again = App.start();
        assertEquals(2.5, General.consumo_minimo, 0);
        assertEquals(120.75, General.consumo_maximo, 0);
        assertEquals(2, General.copias_recibo);
        assertTrue(General.typ_recibo.startsWith("COOPERATIVA"));
        assertEquals(1, App.count("select count(*) from param where cod_vended = '1' and recibo_edita_fecha = 1"));
    }

    @Test
    public void readingsSavedInLecturaReachTheServerAndComeBackAsTheLastReading() throws Exception {
        syncAsSeller1();
        LecturaV2 lectura = App.openReading(App.openZone(main, 0), "000101");
        ((EditText) lectura.findViewById(R.id.edLectura)).setText("1250");
        App.menu(lectura, R.id.action_save);
        Sync sync = openSync();
        // A saved, unexported reading disables the connections sync, which would otherwise replace
        // it.
        assertFalse(sync.findViewById(R.id.btnSyncCN).isEnabled());
        run(sync, R.id.btnSyncLE);
        // Exporting marks the reading with state 1, and the buttons then swap: connections
        // enabled, readings disabled.
        assertEquals(1, App.count("select estado from medicion where cod_client = '000101'"));
        assertTrue(sync.findViewById(R.id.btnSyncCN).isEnabled());
        assertFalse(sync.findViewById(R.id.btnSyncLE).isEnabled());

        run(sync, R.id.btnSyncCN);
        // After a new connections sync, the exported reading 1250 comes back as the initial
        // reading, and no row keeps state 1.
        assertEquals(1250, App.count("select inicial from medicion where cod_client = '000101'"));
        assertEquals(0, App.count("select count(*) from medicion where ifnull(estado,0) = 1"));
    }

    @Test
    public void exportedPointsAreStoredOnTheServer() throws Exception {
        // With no points stored, the export button starts disabled.
        assertFalse(syncAsSeller1().findViewById(R.id.btnSyncPT).isEnabled());
        // One header and two detail rows share the uuid U-1, so the remote count can be checked
        // against two.
        App.sql("insert into puntos_enc values (1, 'U-1', 0, '17/12/2026', 'RUTA', '')",
                "insert into puntos_det values (1, 1, 'U-1', '', -34.61, -68.34, 0, 0, 0, 0)",
                "insert into puntos_det values (1, 2, 'U-1', '', -34.62, -68.34, 1112, 0, 0, 0)");
        Sync sync = openSync();
        run(sync, R.id.btnSyncPT);
        assertEquals(1, App.count("select estado from puntos_enc"));
        // This Utils queries the server's database, so a count of 2 shows both detail rows arrived
        // there.
        Cursor remote = Utils.cursorSQL("select count(*) as n from puntos_det where uuid = 'U-1'");
        remote.moveToFirst();
        assertEquals(2, remote.getInt(0));
    }

    @Test
    public void updateCurrentAccountsBringsTheSellersZonesDocuments() throws Exception {
        Sync sync = syncAsSeller1();
        run(sync, R.id.btnSyncCtaCte);
        assertEquals(5, App.count("select count(*) from ctacte"));
        assertEquals(850, App.count("select importe_total_1 from ctacte where cod_client = '000102'"));
    }

    @Test
    public void exportedReceiptsConfirmedByTheServerAreRemoved() throws Exception {
        syncAsSeller1();
        // The company name holds &, < and >, characters with special meaning in XML and HTML, to
        // show it passes through export and remote queries unchanged.
        App.sql("insert into recibo_enc (uuid, cod_vended, cod_client, razon_soci, fecha, importe, estado) values ('R-1', '1', '000101', 'PEREZ & HIJOS <SRL>', '17/12/2026', 800, 0)",
                "insert into recibo_det values ('R-1', 1, 'FC', '0001-00001001', '10/10/2026', 1000, 800, 0)");
        Sync sync = openSync();
        // Unexported receipts keep the account update disabled until they are sent.
        assertFalse(sync.findViewById(R.id.btnSyncCtaCte).isEnabled());
        run(sync, R.id.btnSyncCobranza);
        // Both receipt tables must be empty, so a receipt counts as confirmed only when header and
        // details are gone.
        assertEquals(0, App.count("select count(*) from recibo_enc") + App.count("select count(*) from recibo_det"));
        assertTrue(sync.findViewById(R.id.btnSyncCtaCte).isEnabled());
        // The lib Utils reads the server's copy; the amount comes back as the text "800".
        Cursor remote = com.ralsadex.lib.Utils.cursorSQL("select cobro from recibo_det where uuid = 'R-1'");
        remote.moveToFirst();
        assertEquals("800", remote.getString(0));
        remote = Utils.cursorSQL("select razon_soci, domicilio from recibo_enc where importe < 1000", true);   // logged, then read
        assertFalse(remote.isClosed());
        assertTrue(remote.moveToFirst());
        assertEquals("PEREZ & HIJOS <SRL>", remote.getString(0));
        // domicilio was not set in the local insert, so it stays null on the server.
        assertTrue(remote.isNull(1));
    }

    @Test
    public void remoteQueryOfBothUtilsReturnsTheServersRows() throws Exception {
        // Seller 0 is saved only to point both Utils at this server's port.
        App.parametros(main, server.port, "0");
        String sql = "select cod_vended, nombre_ven from gva23 where inhabilita = 0 order by cod_vended";
        Cursor xml = Utils.cursorSQL(sql);
        Cursor json = com.ralsadex.lib.Utils.cursorSQL(sql);
        // Both Utils must return the same rows: two active sellers, with ANA GOMEZ last when
        // ordered by cod_vended.
        for (Cursor c : new Cursor[] {xml, json}) {
            assertEquals(2, c.getCount());
            c.moveToLast();
            assertEquals("ANA GOMEZ", c.getString(c.getColumnIndex("nombre_ven")));
        }
    }
}
