/*
 * Records a payment receipt for the current client on two ViewPager pages. Page one lists the
 * client's current-account documents that have no recibo_det row yet, each with computed interest,
 * and lets the user check them. Page two takes the date, the amount collected and five legend
 * lines. The static list and fields are shared between both pages and calcularTotales, which
 * reruns whenever a checkbox toggles or the amount text changes. Save runs validarDatos and then
 * grabarDatos, which writes one recibo_enc header and a recibo_det row per checked document under
 * one UUID, prints the receipt and closes the screen.
 */
package com.ralsadex.medidor;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.lib.Utiles;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

public class Cobranza extends AppCompatActivity
		implements  View.OnClickListener,
				AdapterView.OnItemSelectedListener{

    Context context;

	private ViewPager viewPager;
	private LinearLayout page1, page2;
	/**
	 * Filled from the JSON intent extra; shown in the client label and written into the recibo_enc
	 * header.
	 */
	private String razon_soci, domicilio, medidor;

	/**
	 * total is the rounded sum of checked balances and valores the amount typed; both are set only
	 * by calcularTotales and read by validarDatos, grabarDatos and the total button.
	 */
	private double total, valores;
	
	// Pagina Uno
	static TextView etCliente, etSaldo, etTotal, etValores, etDiferencia;
	static ListView lista;
	static CobranzaCompAdapter selectedAdapter;
	/**
	 * Built in initPage1 and handed to CobranzaCompAdapter as the same list instance, so checkbox
	 * toggles in the adapter change the objects summed here.
	 */
	static ArrayList<TempData> rsData;
	
	// Pagina Dos
	static EditText edFecha, edCobro, edLeyenda1, edLeyenda2, edLeyenda3, edLeyenda4, edLeyenda5;
	static Button btnTotal;
	
	
	/**
	 * One current-account document; its balance is importe_vt - imputacion + interes, e.g. 1000 -
	 * 300 + 50 = 750.
	 */
	public static class TempData {
		String t_comp = "", n_comp = "";
		Date fecha_vto = null, alternativa_1 = null, fecha_vto_pan = null;
		double importe_vt = 0, importe_total_1 = 0, imputacion = 0, interes = 0;
		private boolean checked = false;
		public void setChecked(boolean opt) { checked = opt; }
		public boolean getChecked() { return checked; }
		public String getComprobante() { return t_comp + " " + n_comp; }
		public double getSaldo() { return importe_vt - imputacion + interes; }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cobranza);
		Utiles.setActivityTitle(this, "Cobranza");

		context = this;

		viewPager = (ViewPager) findViewById(R.id.pager);

        etCliente = (TextView) findViewById(R.id.et_cliente);
        etSaldo = (TextView) findViewById(R.id.et_saldo);
        etValores = (TextView) findViewById(R.id.et_valores);
        etTotal = (TextView) findViewById(R.id.et_total);
        etDiferencia = (TextView) findViewById(R.id.et_diferencia);

		iniciarPantalla();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	public void iniciarPantalla() {


		// Clearing the cached pages makes the new adapter inflate and initialise both pages again;
		// an offscreen limit of 2 keeps both pages alive while the user switches between them.
		page1 = null;
		page2 = null;
		viewPager.setAdapter(new MainPageAdapter());
		viewPager.setOffscreenPageLimit(2);


		razon_soci = "";
		domicilio = "";
		medidor = "";

        // If the extra is missing or a key is absent, the exception is swallowed and the fields
        // keep whatever was parsed before the failure, starting from the empty strings above.
        String jsonClie = getIntent().getStringExtra("JSON");
		try {

			JSONObject client = new JSONObject(jsonClie);
			razon_soci = client.getString("razon_soci");
			domicilio = client.getString("domicilio");
			medidor = client.getString("ntcp_cod_medidor");


        }catch (Exception ex){

        }

        String cliente = General.cod_client + " - " + razon_soci + "\n" + domicilio +
                "\n" + "Medidor: " + medidor;
        etCliente.setText(cliente);

	}
	

	/**
	 * Adds every document's balance into tSaldo but only checked ones into total; the "A Cuenta"
	 * value is amount minus total floored at zero, e.g. amount 120 and total 100 gives 20, amount
	 * 80 gives 0. It reads both rsData and edCobro, so both pages must have been instantiated
	 * before it runs.
	 */
	public void calcularTotales() {
		
		total = 0;
		double tSaldo = 0;
		
		for(int i=0; i<rsData.size(); i++) {
			if (rsData.get(i).getChecked()) {
				total += rsData.get(i).getSaldo();
			}
			tSaldo += rsData.get(i).getSaldo();
		}
		total = Utiles.RedondeoTG(total, General.decimales_tot);
		
		double iVal = Utiles.getNum(edCobro.getText().toString());
		double dif = iVal - total;
		if (dif < 0) dif = 0;
		valores = iVal;
		
		etSaldo.setText("Saldo Cta.Cte.: " + Utiles.FormatoMoneda(tSaldo, General.decimales_tot));
		etTotal.setText("Total Comprobantes: " + Utiles.FormatoMoneda(total, General.decimales_tot));
		etValores.setText("Total Cobro: " + Utiles.FormatoMoneda(iVal, General.decimales_tot));
		etDiferencia.setText("A Cuenta: " + Utiles.FormatoMoneda(dif, General.decimales_tot));
	}

	/**
	 * Checks run in order: date, amount, document selection and vendor code, stopping at the first
	 * failure. A date that is not valid is replaced by today and written back to the field.
	 */
	public boolean validarDatos() {
		calcularTotales();
		SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
		String stFecha = edFecha.getText().toString();
		if (!Utiles.isDate(stFecha)) {
            stFecha = Utiles.getCurrentDate();
        }
        Date fecha;
        edFecha.setText(stFecha);

        try {
            // Formatting and parsing today's date strips the time of day, so a receipt dated today
            // is not treated as later than today.
            fecha = sdfDate.parse(sdfDate.format(new Date()));
            Date diferencia = sdfDate.parse(stFecha);

            // A future date fails without showing any message.
            if (diferencia.after(fecha))
                return false;
        } catch (Exception e) { return false; }


		if (valores <= 0) {
			Utiles.showMessage(this, "Falta ingresar Importe");
			return false;
		}

		// When recibo_a_cuenta is nonzero these three checks are skipped, so any positive amount
		// passes, even with no document selected. Otherwise the amount must equal the total
		// exactly.
		if (total <= 0 && General.recibo_a_cuenta == 0) {
			Utiles.showMessage(this, "Seleccione un comprobante por favor");
			return false;
		}
		if (valores < total && General.recibo_a_cuenta == 0) {
			Utiles.showMessage(this, "Importe Inválido. Debe ser igual al total de comprobantes seleccionados.");
			return false;
		}
		if (valores > total && General.recibo_a_cuenta == 0) {
			Utiles.showMessage(this, "Importe Inválido. No se permite saldo a cuenta.");
			return false;
		}
		
		
		String query = "select count(*) as TT from gva23 where cod_vended = ?";
		int nCant = contarRegistros(query, new String[] { String.valueOf(General.cod_vended) });
		if (nCant == 0) {
			Utiles.showMessage(this, "Código de Vendedor inválido: " + General.cod_vended + " - Revisar Parámetros");
			return false;
		}
		return true;
	}

	/**
	 * Returns the first column of the first row, or 0 when the query yields no rows; the finally
	 * block closes the cursor even if reading it throws.
	 */
	private int contarRegistros(String query, String[] args) {
		Cursor rs = General.db.rawQuery(query, args);
		try {
			return rs.moveToFirst() ? rs.getInt(0) : 0;
		} finally {
			rs.close();
		}
	}

	private boolean grabarDatos() {

		// A single UUID links the header to all of its detail rows and is what the print routine
		// receives.
		String uuid = UUID.randomUUID().toString().toUpperCase();
		String leyenda_1, leyenda_2, leyenda_3, leyenda_4, leyenda_5;
		String stFecha;

		leyenda_1 = edLeyenda1.getText().toString().trim();
		leyenda_2 = edLeyenda2.getText().toString().trim();
		leyenda_3 = edLeyenda3.getText().toString().trim();
		leyenda_4 = edLeyenda4.getText().toString().trim();
		leyenda_5 = edLeyenda5.getText().toString().trim();

		stFecha = edFecha.getText().toString();

		// Same fallback to today as validarDatos, since the field could hold an invalid date.
		if (!Utiles.isDate(stFecha)) stFecha = Utiles.getCurrentDate();

		String query = "insert into " +
                "recibo_enc ( uuid, cod_vended, cod_client, razon_soci, domicilio, fecha, " +
                    "importe, leyenda_1, leyenda_2, leyenda_3, leyenda_4, " +
                    "leyenda_5, estado ) " +
				"values ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0 ) ";

		General.db.execSQL(query, new Object[] {
						uuid,
						General.cod_vended,
						General.cod_client,
						razon_soci,
						domicilio,
						stFecha,
						valores,
						leyenda_1,
						leyenda_2,
						leyenda_3,
						leyenda_4,
						leyenda_5 });

		int i, renglon = 1;
		for (i = 0; i < rsData.size(); i++) {
			if (rsData.get(i).getChecked()) {
				query = "insert into recibo_det ( uuid, " +
					"renglon, t_comp, n_comp, fecha_vto, importe_vt, " +
					"cobro, estado ) values ( ?, ?, ?, ?, ?, ?, ?, 0 ) ";

				// The cobro column gets each document's full balance including interest, not a
				// share of the amount entered.
				General.db.execSQL(query, new Object[] {
						uuid,
						renglon,
						rsData.get(i).t_comp,
						rsData.get(i).n_comp,
						Utiles.DateToString(rsData.get(i).fecha_vto),
						rsData.get(i).importe_vt,
						rsData.get(i).getSaldo() });
				renglon++;
			}
		}

		// Printing happens after both inserts; the method returns true whenever it gets this far.
		General.imprimirRecibo(uuid, this);
		
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cobranza_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// On page 0 only "next" is visible; on page 1 "previous" and "save" replace it. Below that
		// SDK level visibility is left untouched.
		if (Build.VERSION.SDK_INT > 11) {
			if (viewPager.getCurrentItem() < 1) {
				menu.findItem(R.id.action_previous).setVisible(false);
				menu.findItem(R.id.action_save).setVisible(false);
				menu.findItem(R.id.action_next).setVisible(true);
			}

			if (viewPager.getCurrentItem() > 0) {
				menu.findItem(R.id.action_previous).setVisible(true);
				menu.findItem(R.id.action_save).setVisible(true);
				menu.findItem(R.id.action_next).setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_save:
			if (validarDatos()) {
				if (grabarDatos()) {
					finish();
				}
			}
			break;
		case R.id.action_previous:
			// Going back resets the date to today and clears the amount; clearing fires the amount
			// watcher, which recomputes the totals.
			edFecha.setText(Utiles.getCurrentDate());
			edCobro.getText().clear();
			if (viewPager.getCurrentItem() > 0) {
				// Invalidating makes the system call onPrepareOptionsMenu again, so the buttons
				// match the page being shown.
				invalidateOptionsMenu();
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
			}
			break;
		case R.id.action_next:
			invalidateOptionsMenu();
			if (viewPager.getCurrentItem() < 2) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			}
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public void onClick(View view) {

	}
	
	
	/**
	 * Serves two fixed pages; each is inflated once and cached in page1/page2, so check marks and
	 * typed values survive when destroyItem removes the view and it is added back.
	 */
	class MainPageAdapter extends PagerAdapter {
	
		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, int position) {
			
			LinearLayout pg = null;
			switch (position) {
			case 0:
				if (page1 == null) {
					page1 = (LinearLayout) LayoutInflater.from(Cobranza.this)
							.inflate(R.layout.cobranza_comp, null);
					initPage1();
				}
				pg = page1;
				break;
			case 1:

				if (page2 == null) {
					page2 = (LinearLayout) LayoutInflater.from(Cobranza.this)
							.inflate(R.layout.cobranza_valores, null);
					initPage2();
				}
				pg = page2;
				break;
			}
			container.addView(pg, 0);
			return pg;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		
		/**
		 * Loads the client's ctacte rows in document and due-date order and skips any document
		 * that already appears in recibo_det under the same t_comp and n_comp, in any state.
		 */
		private void initPage1() {
			rsData = new ArrayList<TempData>();
			Date fecha_hoy = Utiles.StringToDate(Utiles.getCurrentDate());
			String query = "select * " +
					" from ctacte " +
					" where cod_client = ? " +
					" order by t_comp, n_comp, fecha_vto";
			
			// This cursor stays open while contarRegistros runs a second query for each row; it is
			// closed after the loop.
			Cursor rs = General.db.rawQuery(query, new String[] { String.valueOf(General.cod_client) });
			
			while (rs.moveToNext()) {
				query = "select count(*) as tt " +
						" from recibo_det " +
						" where t_comp = ? " +
						" and n_comp = ?";
				
				int nCant = contarRegistros(query, new String[] {
						String.valueOf(rs.getString(rs.getColumnIndex("t_comp"))),
						String.valueOf(rs.getString(rs.getColumnIndex("n_comp"))) });
				if (nCant == 0) {
					TempData data = new TempData();
					data.importe_vt = rs.getDouble(rs.getColumnIndex("importe_vt"));
					data.importe_total_1 = rs.getDouble(rs.getColumnIndex("importe_total_1"));
					data.fecha_vto = Utiles.StringToDate(rs.getString(rs.getColumnIndex("fecha_vto")), "yyyy-MM-dd HH:mm:ss");
					data.alternativa_1 = Utiles.StringToDate(rs.getString(rs.getColumnIndex("alternativa_1")), "yyyy-MM-dd HH:mm:ss");
					data.t_comp = rs.getString(rs.getColumnIndex("t_comp"));
					data.n_comp = rs.getString(rs.getColumnIndex("n_comp"));
					data.imputacion = rs.getDouble(rs.getColumnIndex("imputacion"));
					data.interes = 0;
					data.fecha_vto_pan = data.fecha_vto;
					
					// ALTERNATIVA 1
					// SI HOY ES MAYOR AL VTO Y EL VTO ALTERNATIVO ES POSTERIOR AL VTO
					if (fecha_hoy.after(data.fecha_vto) && data.alternativa_1.after(data.fecha_vto) && data.importe_total_1 > 0) {
						data.fecha_vto_pan = data.alternativa_1;
						data.interes = data.importe_total_1 - data.importe_vt;
					}
					
					// INTERES POR MORA
					if (General.interes_mora > 0 && fecha_hoy.after(data.fecha_vto_pan)) {
						long difference = fecha_hoy.getTime() - data.fecha_vto_pan.getTime();
						long days = difference /(1000 * 60 * 60 * 24);
						data.interes += Utiles.RedondeoTG(days * General.interes_mora * data.importe_vt, General.decimales_tot);
					}
					
					// REDONDEO DEL SALDO A MULTIPLO DE 5
					if (data.interes > 0) {
						double dInteres = data.importe_vt - data.imputacion + data.interes;
						int iInteres = (int)(dInteres);
						
						double dInt = dInteres - iInteres;
						if (dInt > 0) {							
							if (iInteres % 5 == 0) {
								iInteres = iInteres / 5 + 1;
							}
							else {
								iInteres = (iInteres / 5 + 1);
							}
							
							iInteres = iInteres * 5;
							data.interes = iInteres - (data.importe_vt - data.imputacion);
						}
					}
					
					rsData.add(data);
				}
				
			}/* fin while */
			rs.close();

			// Each checkbox toggle in a row calls back here to refresh the totals.
			selectedAdapter = new CobranzaCompAdapter(Cobranza.this, rsData);
			selectedAdapter.setCustomObjectListener(new CobranzaCompAdapter.DataCustomListener() {
                @Override
                public void onDataChanged() {
                    calcularTotales();
                }
            });
			lista = (ListView) page1.findViewById(R.id.lvComp);
			lista.setAdapter(selectedAdapter);
		}
		
		
		private void initPage2() {
			
			edFecha = (EditText) page2.findViewById(R.id.edFecha);
			edFecha.setText(Utiles.getCurrentDate());
			// The date can be edited only when recibo_edita_fecha is exactly 1.
			edFecha.setEnabled(General.recibo_edita_fecha == 1);
			
			edCobro = (EditText) page2.findViewById(R.id.edCobro);
			// Totals are recomputed on every change to the amount text, including changes made in
			// code.
			edCobro.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
		        	calcularTotales();
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			
			btnTotal = (Button) page2.findViewById(R.id.btnTotal);
			btnTotal.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The first call refreshes total; setting the text fires the watcher; the last
					// call recomputes from the text just set, so the amount becomes the formatted
					// total of the selected documents.
					calcularTotales();
					edCobro.setText(Utiles.FormatoMoneda(total, General.decimales_tot));
					calcularTotales();
				}
			});
			
			edLeyenda1 = (EditText) page2.findViewById(R.id.edLeyenda1);
			edLeyenda2 = (EditText) page2.findViewById(R.id.edLeyenda2);
			edLeyenda3 = (EditText) page2.findViewById(R.id.edLeyenda3);
			edLeyenda4 = (EditText) page2.findViewById(R.id.edLeyenda4);
			edLeyenda5 = (EditText) page2.findViewById(R.id.edLeyenda5);

			edLeyenda1.setText("");
			edLeyenda2.setText("");
			edLeyenda3.setText("");
			edLeyenda4.setText("");
			edLeyenda5.setText("");

			// Shows the first totals once page two's fields exist.
			calcularTotales();

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
