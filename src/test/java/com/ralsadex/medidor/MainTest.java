/*
 * Robolectric checks of the launcher. After App.start it shows the title, the version line and
 * five menu rows, each of which starts its own screen. A fresh Main built directly asks for
 * location permission, then for storage once the first request is answered.
 */
package com.ralsadex.medidor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void startShowsFiveRowsAndVersionAndEachRowOpensItsScreen() {
        Main main = App.start();
        assertEquals("Medidor", main.getTitle().toString());
        assertEquals("Versión 2.0.11 - Build: 23.06.28", ((TextView) main.findViewById(R.id.et_version)).getText().toString());
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        assertEquals(5, menu.getAdapter().getCount());
        // The row text starts with a space before the label.
        TextView row = (TextView) menu.getAdapter().getView(4, null, menu).findViewById(R.id.txt_opmenu);
        assertEquals(" Sincronizar", row.getText().toString());

        // The row order the menu must keep: zones, points, accounts, receipts query, sync. The
        // other test classes open screens by these positions.
        Class<?>[] screens = {SeleZonas.class, SelePuntos.class, SeleCtaCte.class, CobranzaConsulta.class, Sync.class};
        for (int i = 0; i < screens.length; i++) {
            App.clickRow(menu, i);
            // App.next is given the expected activity class for each row in turn; the cast lets
            // one Class array hold different Activity subclasses.
            App.next(main, (Class<android.app.Activity>) screens[i]);
        }
    }

    @Test
    public void firstStartAsksForLocationAndOnceAnsweredForStorage() {
        String names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
        // Built with Robolectric directly, so the permission flow of a first start can be watched.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Permission requests appear as activities started for result, with the asked names in the
        // REQUEST_PERMISSIONS_NAMES extra.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, asked.getStringArrayExtra(names)[0]);
        // The answer reuses the asked names and sets -1, the denied value, for both results. A
        // denial still moves on to the next request.
        shadowOf(main).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent().putExtra(names, asked.getStringArrayExtra(names))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {-1, -1}));   // both denied
        asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.getStringArrayExtra(names)[0]);
    }
}
