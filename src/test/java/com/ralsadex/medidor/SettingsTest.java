/*
 * Drives the about, parameters, backup and restore screens under Robolectric and checks what they
 * leave on screen, in the database and in General's static fields. Each test starts Main with
 * App.start, opens a screen through App.menu and takes the started activity with App.next. The
 * parameters test writes settings, overwrites General's fields by hand and starts Main again,
 * which shows the values are read back from the param table. The backup test saves a backup,
 * changes the data and settings, then restores through FileDialog and expects the earlier state.
 */
package com.ralsadex.medidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralsadex.lib.FileDialog;
import com.ralsadex.lib.Tea;
import com.ralsadex.lib.Utiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** About, parameters, backup and restore, from Main's options menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void aboutShowsTheVersionsAndUpdateOpensTheDownloadLink() {
        Main main = App.start();
        App.menu(main, R.id.menu_acercade);
        AcercaDe about = App.next(main, AcercaDe.class);
        String info = ((TextView) about.findViewById(R.id.txtAcercaDe)).getText().toString();
        // The expected version and build are literals, so this assertion must be updated with each
        // release.
        assertTrue(info.contains("Versión 2.0.11 - Build: 23.06.28"));
        assertTrue(info.contains("Versión Android " + Build.VERSION.RELEASE));
        about.findViewById(R.id.btnActualizar).performClick();
        // Only the action and the link's scheme and extension are checked; the host is not.
        Intent download = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().startsWith("https://") && download.getDataString().endsWith(".apk"));
    }

    @Test
    public void parametersAreSavedWithTheEncryptedPasswordAndReadBackOnTheNextStart() {
        Main main = App.start();
        // Rows are inserted as JUAN then ANA, and ANA is expected at position 1, so the spinner
        // keeps code or insertion order rather than sorting by name.
        App.sql("insert into gva23 values ('1', 'JUAN')", "insert into gva23 values ('2', 'ANA')");
        App.menu(main, R.id.menu_param);
        Parametros param = App.next(main, Parametros.class);
        Spinner sellers = (Spinner) param.findViewById(R.id.cboVendedor);
        assertEquals(2, sellers.getCount());
        assertEquals("ANA", sellers.getItemAtPosition(1).toString());
        App.parametros(main, 6000, "2");

        // A single param row must hold the chosen seller, the port and version 11.
        assertEquals(1, App.count("select count(*) from param where cod_vended = '2' and puerto = 6000 and version = 11"));
        android.database.Cursor row = General.db.rawQuery("select clave_parametros from param", null);
        row.moveToFirst();
        // The password is stored as a Tea-encrypted blob; decrypting with the same 16-byte key
        // gives it back, and trim strips trailing characters at or below a space before comparing.
        assertEquals("1234", new String(new Tea("1234567890123456".getBytes()).decrypt(row.getBlob(0))).trim());
        row.close();

        // These values differ from the saved ones, so the assertions after the restart can only
        // pass if Main reloads them from param.
        General.cod_vended = "0";
        General.puerto = 5500;
        General.clave_parametros = "";
        main.finish();
        App.start();
        assertEquals("2", General.cod_vended);
        assertEquals("127.0.0.1", General.servidor);
        assertEquals(6000, General.puerto);
        assertEquals("1234", General.clave_parametros);
    }

    @Test
    public void backupThenRestoreBringsTheDatabaseBack() {
        Main main = App.start();
        App.sql("insert into gva23 values ('1', 'ANTES')");
        App.parametros(main, 6000, "1");
        App.menu(main, R.id.menu_param);
        Parametros param = App.next(main, Parametros.class);
        // The backup is started from Parametros' options menu, and the toast text is matched
        // exactly.
        App.menu(param, R.id.action_back);
        assertEquals("Se generó correctamente el backtup de la base de datos", App.toast());
        String[] backups = Utiles.getFolder(main).list();
        // Exactly one file is expected, so the backup folder must start empty in each test.
        assertEquals(1, backups.length);
        assertTrue(backups[0].startsWith("ntmedidor_"));

        // Data and settings are changed after the backup so the restore can be seen to undo both.
        App.sql("delete from gva23", "insert into gva23 values ('2', 'DESPUES')");
        App.parametros(main, 7000, "2");
        App.menu(main, R.id.menu_restore_db);
        // Peeking leaves the pending request in place, so it can be paired later with the picker's
        // result in App.giveResult.
        Intent pick = shadowOf(main).peekNextStartedActivityForResult().intent;
        FileDialog picker = App.next(main, FileDialog.class);
        // The list is the first child of the picker's content view; row 0 is the only backup.
        App.clickRow((ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0), 0);
        // The picker returns the backup's full path, not just its name, in the "fileName" extra.
        assertEquals(new File(Utiles.getFolder(main), backups[0]).getPath(), shadowOf(picker).getResultIntent().getStringExtra("fileName"));
        App.giveResult(main, pick, picker);

        assertEquals(1, App.count("select count(*) from gva23 where nombre_ven = 'ANTES'"));
        assertEquals(0, App.count("select count(*) from gva23 where nombre_ven = 'DESPUES'"));
        // The restore also brings back the settings saved at backup time, port 6000 and seller 1,
        // not the 7000 and 2 set afterwards.
        assertEquals(6000, General.puerto);
        assertEquals("1", General.cod_vended);
    }
}
