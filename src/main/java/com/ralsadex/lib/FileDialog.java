/*
 * Builds a one-column list from the names in the Utiles.getFolder folder that start with the
 * PREFIX extra, sorted in descending order. A tap answers with RESULT_OK and that file's full
 * path. The folder is read once, in onCreate, so files added later appear only when the screen is
 * opened again.
 */
package com.ralsadex.lib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Backup picker started by Utiles.openFileDialog: lists the files of the backup folder whose name
 * starts with the given prefix and returns the path of the one tapped as extra "fileName".
 */
public class FileDialog extends AppCompatActivity {
    static final String PREFIX = "prefix";
    /**
     * Request code that the caller's onActivityResult must match to tell this pick apart from its
     * other results.
     */
    static final int REQUEST = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utiles.setActivityTitle(this, "Restaurar Base");

        final File folder = Utiles.getFolder(this);
        String prefix = getIntent().getStringExtra(PREFIX);
        final List<String> names = new ArrayList<String>();
        // list() returns null when the folder cannot be read, and the loop condition treats that
        // as no files.
        String[] all = folder.list();
        for (int i = 0; all != null && i < all.length; i++) {
            if (all[i].startsWith(prefix)) names.add(all[i]);
        }
        // Utiles.exportDB names backups <name>_<yyyyMMdd_HHmmss>.db, so descending string order
        // puts the newest backup first.
        Collections.sort(names, Collections.reverseOrder());

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("fileName", new File(folder, names.get(position)).getPath());
                setResult(RESULT_OK, result);
                // Leaving with Back sets no result, so the caller then gets RESULT_CANCELED and no
                // intent.
                finish();
            }
        });
        setContentView(list);
    }
}
