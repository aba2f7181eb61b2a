package com.ralsadex.medidor;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches Main under Robolectric, the app's host here, and prints what
 * the screen shows. Not part of the test run (its name is outside Surefire's patterns).
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {

    @Test
    public void show() {
        Main main = App.start();
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        StringBuilder screen = new StringBuilder("\n=== ").append(main.getTitle()).append(" ===\n");
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            screen.append(((TextView) menu.getAdapter().getView(i, null, menu).findViewById(R.id.txt_opmenu)).getText()).append('\n');
        }
        screen.append(((TextView) main.findViewById(R.id.et_version)).getText()).append('\n');
        System.out.println(screen);
    }
}
