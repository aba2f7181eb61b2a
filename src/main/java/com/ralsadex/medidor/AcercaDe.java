/*
 * About screen that shows the app version, build number and Android release as HTML-formatted
 * text. When the update button is tapped, it opens a download link through an ACTION_VIEW intent.
 */
package com.ralsadex.medidor;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralsadex.lib.Utiles;

public class AcercaDe extends AppCompatActivity implements View.OnClickListener {
    TextView etInfo;
    Button btnActualizar;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.acercade);
        Utiles.setActivityTitle(this, "Acerca De");
        etInfo = (TextView) findViewById(R.id.txtAcercaDe);

        // Html.fromHtml renders the br and b tags as line breaks and bold text.
        String strInfo = "<br><b>Versión " + Main.MAIN_VERSION + " - Build: " + General.build_version + "</b> - Ejemplo Software"
                + "<br>" + "Todos los Derechos Reservados"
                + "<br>Versión Android " + Build.VERSION.RELEASE;

        etInfo.setText(Html.fromHtml(strInfo));
        btnActualizar = (Button) findViewById(R.id.btnActualizar);
        btnActualizar.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the update button registers this listener. The link opens in whichever installed
        // app handles ACTION_VIEW for https addresses.
        if (v == btnActualizar) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/download/medidor_movil/NTMobileMedidorV2.apk"));
            startActivity(i);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
