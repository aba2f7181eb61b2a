package com.ralsadex.medidor;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        TextView row = (TextView) menu.getAdapter().getView(4, null, menu).findViewById(R.id.txt_opmenu);
        assertEquals(" Sincronizar", row.getText().toString());

        Class<?>[] screens = {SeleZonas.class, SelePuntos.class, SeleCtaCte.class, CobranzaConsulta.class, Sync.class};
        for (int i = 0; i < screens.length; i++) {
            App.clickRow(menu, i);
            App.next(main, (Class<android.app.Activity>) screens[i]);
        }
    }
}
