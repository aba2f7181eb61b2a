/*
 * Holds the app's shared static state: the open SQLite database, the settings kept in table param,
 * the current selections such as id_punto, and request and result codes. open must run first; it
 * opens the database and runs verificarBase, which applies raw-resource SQL scripts until
 * param.version reaches version_interna. leerParametros loads the settings into the static fields,
 * falling back to defaults, and grabarParametros writes them back as one row. The receipt helpers
 * fill the typ_recibo template from recibo_enc and recibo_det through getStrRecibo, then save it
 * as text or PDF and share or send the file. getClaveGeneral asks for the settings password and
 * reports the outcome through a Handler.
 */
package com.ralsadex.medidor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.ralsadex.lib.Tea;
import com.ralsadex.lib.Typs;
import com.ralsadex.lib.Utiles;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class General {
	static final String TAG = "GENERAL";
	
	public static final String build_version = "23.06.28";
	/**
	 * Schema version the code expects; verificarBase upgrades up to it and grabarParametros stores
	 * it in param.version.
	 */
	public static final int version_interna = 11;
	
	public static String servidor, usuario, clave, cod_vended;
	public static int puerto;
	static double consumo_minimo, consumo_maximo, interes_mora;
	static int col_zona, col_cliente, col_ctacte, exige_foto, recibo_edita_fecha, recibo_a_cuenta;
	/**
	 * decimales_tot is not stored in param; it fixes the decimals of every amount on a receipt.
	 */
	static int copias_recibo, decimales_tot = 2;
	public static String clave_parametros;
	static String typ_recibo = "";
	static int color_focus_1 = Color.BLACK;
	static int color_focus_2 = Color.DKGRAY;
	static int color_normal_1 = Color.BLACK;
	static int color_normal_2 = Color.DKGRAY;
	static int bgcolor_focus = Color.parseColor("#e3f2fd");
	static int bgcolor_normal = 0;
	
	static String cod_zona, nombre_zon, cod_client;
	/**
	 * Selected route; GMapsV2PT reads it to choose which points to draw.
	 */
	static int id_punto;

	/**
	 * Null until open runs; close and restaurarBaseDatos close it.
	 */
	public static SQLiteDatabase db;

	//tipo de borrado
	public static final int BORRAR_TODOS  = 0; //borrar todos los datos
	public static final int BORRAR_REGISTRO  = 1; //borrar registro individual

	//resultado de la verificación de la clave de parámetros
	public static final int CLAVE_GENERAL_CORRECTA = 10001;
	public static final int CLAVE_GENERAL_ERROR = 10002;

	//captura accio barCodeCapture
	public static final int RC_BARCODE_CAPTURE = 9001;

	public static final int PERMISSIONS_LOCATION = 101;
	public static final int PERMISSIONS_WRITE = 102;
	
	public static void open() {
		// Main.GlobalContext must already be set.
		db = (new DatabaseHelper(Main.GlobalContext)).getWritableDatabase();
		verificarBase();
	}
	
	public static void close() {
		db.close();
	}


	public static void verificarBase(){
		int versionBase;
		//Compruebo actualización version de base, necesito versionBase < version_interna
		String strSql = "select version from param";
		// Value Utils.maxCodigo returns for param.version.
		versionBase = Utils.maxCodigo(strSql);

		Log.e(TAG, "Version Interna: " + Integer.toString(version_interna));
		Log.e(TAG, "Version Base: " + Integer.toString(versionBase));

		try {
			// Example: a stored version of 8 with version_interna 11 runs actualizacion_9, _10 and
			// _11 in order and then sets 11; an up-to-date base runs nothing.
			if ( versionBase < version_interna ) {

				//Actualizar hasta la versión interna usando los scripts disponibles
				for (int i=versionBase+1; i<=version_interna; i++) {
					String archivoActual = "actualizacion_" + Integer.toString(i);
					Log.e(TAG, "Archivo: " + archivoActual);

					int resID;
					// The script is looked up by name, so a raw resource must exist for each
					// number in the range.
					resID = Main.GlobalContext.getResources().getIdentifier(archivoActual, "raw", Main.GlobalContext.getPackageName());
					InputStream inputStream = Main.GlobalContext.getResources().openRawResource(resID);
					BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
					String mLine;

					while ((mLine = reader.readLine()) != null) {
						//process line
						if ( mLine.length() > 0 && !mLine.substring(0,2).equals("/*")  ) {
							Log.e(TAG, mLine);
							db.execSQL(mLine);
						}
					}

					reader.close();
				}

				// Any exception in the scripts skips this update, so the stored version stays and
				// the next call starts again from versionBase+1.
				db.execSQL("update param set version = " + version_interna);
			}
		} catch (Exception e){
			// Errors are only logged, so open still returns with the database open.
			Utils.debug("GENERAL", "Error al verificar base: " + e.getMessage());
		}
}
					
		
	public static void leerParametros() {
		Cursor cr = db.rawQuery("select * from param where id_param = 1", null);
		
		// Only the row with id_param 1 is read.
		if (cr.moveToNext()) {							//si existe el registro, leer datos 
			cod_vended = cr.getString(cr.getColumnIndex("cod_vended"));
			servidor = cr.getString(cr.getColumnIndex("servidor"));
			puerto = cr.getInt(cr.getColumnIndex("puerto"));
			usuario = cr.getString(cr.getColumnIndex("usuario"));
			clave = cr.getString(cr.getColumnIndex("clave"));
			col_zona = cr.getInt(cr.getColumnIndex("col_zona"));
			col_cliente = cr.getInt(cr.getColumnIndex("col_cliente"));
			consumo_minimo = cr.getDouble(cr.getColumnIndex("consumo_minimo"));
			consumo_maximo = cr.getDouble(cr.getColumnIndex("consumo_maximo"));
			exige_foto = cr.getInt(cr.getColumnIndex("exige_foto"));
			interes_mora = cr.getDouble(cr.getColumnIndex("interes_mora"));
			recibo_edita_fecha = cr.getInt(cr.getColumnIndex("recibo_edita_fecha"));
			recibo_a_cuenta = cr.getInt(cr.getColumnIndex("recibo_a_cuenta"));
			copias_recibo = cr.getInt(cr.getColumnIndex("copias_recibo"));
			typ_recibo = cr.getString(cr.getColumnIndex("typ_recibo"));
			col_ctacte = cr.getInt(cr.getColumnIndex("col_ctacte"));
			
			try {
				// The password is stored as an encrypted blob; the decrypted bytes are trimmed. If
				// this fails, clave_parametros keeps its previous value, null on first use, which
				// getClaveGeneral treats as no password.
				byte[] clave = cr.getBlob(cr.getColumnIndex("clave_parametros"));
				byte[] decode = new Tea( "1234567890123456".getBytes() ).decrypt( clave );
				clave_parametros = ( new String(decode) ).trim();
			} catch (Exception e){
				Utils.debug("GENERAL", "Error al leer clave parámetros: " + e.getMessage());
			}
			
		} else {			
			// No stored row: built-in defaults, which grabarParametros later persists.
			cod_vended = "0";
			servidor = "127.0.0.1";
			puerto = 5500;
			usuario = "android";
			clave = "1234";
			col_zona = 0;
			col_cliente = 0;
			consumo_minimo = 0;
			consumo_maximo = 0;
			clave_parametros = "1234";
			exige_foto = 0;
			interes_mora = 0;
			recibo_edita_fecha = 0;
			recibo_a_cuenta = 0;
			copias_recibo = 0;
			typ_recibo = "";
			col_ctacte = 0;
		}
		
		cr.close();
	}
	
	public static boolean grabarParametros() {
		boolean ok = true;
		try {
			// Encrypting before the transaction means a failure here returns false with param
			// untouched.
			byte[] claveCifrada = new Tea( "1234567890123456".getBytes() ).encrypt( clave_parametros.getBytes() );
			db.beginTransaction();
			try {
				// Delete and insert share one transaction, so param ends with exactly one row or,
				// on failure, stays unchanged.
				db.execSQL("delete from param");
				
				String strSQL = "insert into param " +
							" ( id_param, cod_vended, servidor, puerto, usuario, clave, version, col_cliente, col_zona, consumo_minimo, consumo_maximo, exige_foto," +
							" interes_mora, recibo_edita_fecha, recibo_a_cuenta, copias_recibo, typ_recibo, col_ctacte, clave_parametros ) " +
							" values ( 1, ? , ";
				strSQL += " ? , " + puerto + " , ? , ? , " + version_interna + " , " + col_cliente + " , " + col_zona + " , "  +  
						" " + consumo_minimo + " , " + consumo_maximo + " , " + exige_foto + " , " + interes_mora + " , " + recibo_edita_fecha + " , " +
						" " + recibo_a_cuenta + " , " + copias_recibo + " , ? , " + col_ctacte + " , ? )";
				
				SQLiteStatement sqlst = db.compileStatement(strSQL);
				sqlst.clearBindings();
				//los textos se enlazan como parámetros
				sqlst.bindString(1, String.valueOf(cod_vended));
				sqlst.bindString(2, String.valueOf(servidor));
				sqlst.bindString(3, String.valueOf(usuario));
				sqlst.bindString(4, String.valueOf(clave));
				sqlst.bindString(5, String.valueOf(typ_recibo));
				sqlst.bindBlob(6, claveCifrada);
				sqlst.executeInsert();
				// Without this, endTransaction rolls back the delete and the insert.
				db.setTransactionSuccessful();
			} catch (Exception e){
				ok = false;
				Utils.debug("GENERAL", "Error al grabar parámetros: " + e.getMessage());
			} finally {
				db.endTransaction();
			}
		} catch (Exception e){
			ok = false;
			Utils.debug("GENERAL", "Error al grabar parámetros: " + e.getMessage());
		}
		
		return ok;
	}

	public static void restaurarBaseDatos(String nombreBackup){
		Utils.debug("GENERAL", "Restaurar " + nombreBackup);
		// Closed before the file is overwritten. It is reopened whether or not the restore
		// succeeds, then upgraded, since the backup may hold an older schema, and its settings are
		// reloaded.
		db.close();

		//Restauro el backup sobre el archivo de la base ntmedidor
		String pathOrigen = Main.GlobalContext.getDatabasePath(DatabaseHelper.DATABASE_NAME).toString();
		if (Utiles.restoreDB(pathOrigen, nombreBackup)) {
			Utils.debug("GENERAL", "Se restauró correctamente el backtup de la base de datos");
		}
		db = (new DatabaseHelper(Main.GlobalContext)).getWritableDatabase();
		verificarBase();
		leerParametros();
	}

	public static String getStrRecibo(String uuid) {
		Typs typ = new Typs();

		try {
			Cursor cr;
			String strSQL;
			strSQL = "select * from recibo_enc where uuid = ?";
			cr = General.db.rawQuery(strSQL, new String[] { uuid });
			if (cr.moveToNext()) {
				// Template lines are separated by CRLF.
				String[] cont = typ_recibo.split("\r\n");
				for (int i = 0; i < cont.length; i++) {
					typ.addLine(cont[i]);
				}
				// Placeholders are replaced by Typs; @NR is the first 8 characters of the uuid,
				// and a shorter uuid throws, so the method returns an empty string.
				typ.addValue("@NR", uuid.substring(0, 8));
				typ.addValue("@FP", cr.getString(cr.getColumnIndex("fecha")));
				typ.addValue("@VE", cod_vended);
				typ.addValue("@CC", cr.getString(cr.getColumnIndex("cod_client")));
				typ.addValue("@RS", cr.getString(cr.getColumnIndex("razon_soci")));
				typ.addValue("@DM", cr.getString(cr.getColumnIndex("domicilio")));
				typ.addValue("@L1", cr.getString(cr.getColumnIndex("leyenda_1")));
				typ.addValue("@L2", cr.getString(cr.getColumnIndex("leyenda_2")));
				typ.addValue("@L3", cr.getString(cr.getColumnIndex("leyenda_3")));
				typ.addValue("@L4", cr.getString(cr.getColumnIndex("leyenda_4")));
				typ.addValue("@L5", cr.getString(cr.getColumnIndex("leyenda_5")));
				typ.addValue("@TT", Utiles.FormatoMoneda(cr.getDouble(cr.getColumnIndex("importe")), decimales_tot));
				// The header cursor is closed before cr is reused for the detail rows.
				cr.close();

				int i = 0;
				strSQL = "select * from recibo_det where uuid = ? order by renglon";
				cr = General.db.rawQuery(strSQL, new String[] { uuid });
				cr.moveToFirst();
				while (!cr.isAfterLast()) {
					// Detail rows fill section 1 with a zero-based index i in renglon order.
					typ.addValue(1, i, "@TC", cr.getString(cr.getColumnIndex("t_comp")));
					typ.addValue(1, i, "@NC", cr.getString(cr.getColumnIndex("n_comp")));
					typ.addValue(1, i, "@VT", cr.getString(cr.getColumnIndex("fecha_vto")));
					typ.addValue(1, i, "@VI", Utiles.FormatoMoneda(cr.getDouble(cr.getColumnIndex("importe_vt")), decimales_tot));
					typ.addValue(1, i, "@IM", Utiles.FormatoMoneda(cr.getDouble(cr.getColumnIndex("cobro")), decimales_tot));

					i++;
					cr.moveToNext();
				}
				cr.close();
				return typ.printTyp();

			}
			// No header row for this uuid: falls through to an empty string.
			cr.close();
		} catch (Exception e) {
			Utils.debug("GENERAL", "Error getStrRecibo: " + e.toString());
		}

		return "";
	}

	public static void imprimirRecibo(String uuid, Context ctx) {

		try {

			// The copy count comes from the loaded settings and is passed on to the file writer.
			int cantidad_copias = General.copias_recibo;
			String nombre_archivo = "recibo_" + uuid + ".txt"  ;
			String contenido =  "\u001b&k2S" + getStrRecibo(uuid);     //para impresora hp

			// The file is shared only if writing it succeeded.
			if ( Utiles.writeToSDFile(contenido, nombre_archivo, cantidad_copias, ctx) )
				Utiles.shareFile(nombre_archivo, ctx);

		} catch (Exception e) {
			Utils.debug("GENERAL",  e.toString() );
		}

	}



	public static void pdfRecibo(String uuid, Context ctx) {
		try {
			String contenido = getStrRecibo(uuid);
			String nombre_archivo = "recibo_" + uuid + ".pdf";

			if ( Utiles.makePDF( contenido, nombre_archivo, "", null, ctx) )
				Utiles.shareFile(nombre_archivo, ctx);
		} catch (Exception e) {
			Utils.debug("GENERAL",  e.toString() );
		}
	}


	public static void pdfReciboWS(String uuid, String rute, Context ctx) {
		try {
			String contenido = getStrRecibo(uuid);
			String nombre_archivo = "recibo_" + uuid + ".pdf";

			// Same as pdfRecibo, except the PDF is sent with Utiles.sendFilexWS to rute instead of
			// being shared.
			if ( Utiles.makePDF(contenido, nombre_archivo, "", null, ctx) )
				Utiles.sendFilexWS(nombre_archivo, rute, ctx);
		} catch (Exception e) {
			Utils.debug("GENERAL",  e.toString() );
		}
	}

    public static void getClaveGeneral(final Handler handler, final Context ctx){
        // A null or empty password counts as correct without showing the dialog.
        if ( clave_parametros == null || clave_parametros.equals("") ){
            handler.sendEmptyMessage(CLAVE_GENERAL_CORRECTA);
        } else {
            LayoutInflater li = LayoutInflater.from(ctx);
            View promptsView = li.inflate(R.layout.dlgclave, null);

            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ctx);
            dlgAlert.setView(promptsView);
            final EditText userInput = (EditText) promptsView.findViewById(R.id.edDlgClave);

            userInput.setText("");

            // The dialog can't be dismissed by back or outside taps. Cancelar only closes it and
            // sends no message, so the handler hears nothing.
            dlgAlert.setCancelable(false).setPositiveButton("Hecho", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String strClave = userInput.getText().toString();
                    // Exact comparison: the stored value was trimmed, but the typed text is not.
                    if (strClave.equals( clave_parametros )) {
                        handler.sendEmptyMessage(CLAVE_GENERAL_CORRECTA);
                    } else {
                        Utiles.showMessage(ctx, "Clave incorrecta" );
                        handler.sendEmptyMessage(CLAVE_GENERAL_ERROR);
                    }
                }
            })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = dlgAlert.create();
            alertDialog.show();
        }
    }

}
