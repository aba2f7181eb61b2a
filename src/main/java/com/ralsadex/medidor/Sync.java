/*
 * Syncs the local SQLite database with a server over a TCP connection. Each button shows a
 * ProgressDialog and runs a background thread. For connections, points, current account and
 * receipts, the thread opens a TCPConn and first calls getDatosServidorSQL to load the work
 * parameters, including the zone list in cod_zona. Only if that succeeds does it run the matching
 * import or export before closing the socket. The readings export opens its own connection and
 * skips that step. Imports stage server rows in tmpfiles and temp files, and grabarTmp then
 * replaces each local table. Worker threads write results into info and dlg_titulo and post
 * messages to handler, which updates the log and the button states on the UI thread.
 */
package com.ralsadex.medidor;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralsadex.lib.TCPConn;
import com.ralsadex.lib.Tea;
import com.ralsadex.lib.Utiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sync extends BaseActivity implements View.OnClickListener {

	Handler handler;
    /**
     * Message codes for handler. UPDATE_INFO shows info and recomputes the button states.
     * UPDATE_DLG_TITLE copies dlg_titulo into the dialog and resets its progress and max to 0.
     */
    final static int UPDATE_INFO = 1001;
    final static int UPDATE_DLG_TITLE = 1002;

	/**
	 * info is the log text built by the worker threads and shown on UPDATE_INFO; each operation
	 * resets it to "" before starting. cod_zona stays null until getDatosServidorSQL succeeds, and
	 * grabarDatos splices it into its SQL.
	 */
	String info, dlg_titulo, cod_zona;
	
	Context context;
	
	/**
	 * Imports staged during one sync and waiting for grabarTmp. Each import thread clears the list
	 * first, so entries from an earlier run are never written again.
	 */
	ArrayList<Table> tmpfiles = new ArrayList<Table>();
	
	ProgressDialog dialog;

    Button btnSyncCN, btnSyncLE, btnSyncPT, btnSyncCtaCte, btnSyncCobranza;
    
	/**
	 * The connection shared by the helper methods, which read this field rather than take a
	 * parameter. Each worker thread assigns it before calling them and closes it afterwards.
	 */
	TCPConn tcp;
    TextView etLog;

    /**
     * One staged import: the title shown in the dialog and log, the local table to replace, and
     * the header message from the server. grabarTmp parses that header as JSON with RecordCount
     * and Columns, and reads the rows from temp_<tabla>.txt.
     */
    static class Table {
    	String titulo;
    	String tabla;
    	String datos;
    	public Table(String titulo, String tabla, String datos) {
    		this.titulo = titulo;
    		this.tabla = tabla;
    		this.datos = datos;
    	}
    }
    
	/**
	 * Builds the screen through BaseActivity.onCreateEx and keeps the display on while this
	 * activity is shown, then sets the initial button states.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreateEx(savedInstanceState, R.layout.sync, "Sincronizar");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        context = this;

        btnSyncCN = (Button) findViewById(R.id.btnSyncCN);
        btnSyncCN.setOnClickListener(this);
        btnSyncLE = (Button) findViewById(R.id.btnSyncLE);
        btnSyncLE.setOnClickListener(this);
        btnSyncPT = (Button) findViewById(R.id.btnSyncPT);
        btnSyncPT.setOnClickListener(this);
        btnSyncCtaCte = (Button) findViewById(R.id.btnSyncCtaCte);
        btnSyncCtaCte.setOnClickListener(this);
        btnSyncCobranza = (Button) findViewById(R.id.btnSyncCobranza);
        btnSyncCobranza.setOnClickListener(this);
        
        etLog = (TextView) findViewById(R.id.etLogSync); 
        etLog.setText("");

        // Se crea el Handler para manejar los mensajes entre los hilos
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case UPDATE_INFO:
                	etLog.setText(info);
                    iniciarPantalla();
                    break;
                case UPDATE_DLG_TITLE:
                	dialog.setMessage(dlg_titulo);
                	dialog.setProgress(0);
                    dialog.setMax(0);
                	break;
                default:
                    break;
                }
                return true;
            }
        });        
        
        iniciarPantalla();
	}
	
	/**
	 * Enables buttons from pending local data. Connections can run only when no reading has final
	 * > 0 with estado 0, and readings export only when some do. This keeps the import that empties
	 * medicion from running over unsent readings. For example, 3 pending readings disable
	 * btnSyncCN and enable btnSyncLE. Points are enabled when an unsent header exists. Current
	 * account and receipts are exclusive, like the first pair.
	 */
	public void iniciarPantalla() {
		int n = Utils.maxCodigo("select count(*) as TT from medicion " + " where ifnull(final,0) > 0 " + "  and ifnull(estado,0) = 0");
		boolean b = (n == 0);
		btnSyncCN.setEnabled(b);
		btnSyncLE.setEnabled(!b);
		
		n = Utils.maxCodigo("select count(*) as TT from puntos_enc " + " where ifnull(estado,0) = 0");
		b = (n > 0);
		btnSyncPT.setEnabled(b);

		n = Utils.maxCodigo("select count(*) as TT from recibo_enc " + " where ifnull(estado,0) = 0");
		b = (n == 0);
		btnSyncCtaCte.setEnabled(b);
		btnSyncCobranza.setEnabled(!b);
	}
	
	/**
	 * Dispatches on which button was pressed. The connections sync needs two confirmations, this
	 * one and the one in syncConexiones, before any data is replaced.
	 */
	public void onClick(View v) {
		if (v == btnSyncCN) {
			new AlertDialog.Builder(this).setTitle("Mensaje").setMessage("¿Sincroniza Conexiones? \nEsta opción reemplaza todos los datos actuales.").setNegativeButton("No", null).setPositiveButton(
				"Si",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						syncConexiones();
					}
				}).create().show();
		}
		if (v == btnSyncLE) {
			// Uses a horizontal bar because updateMedicionJSON sets the maximum to the number of
			// pending readings.
			dialog = new ProgressDialog(this);
	        dialog.setCancelable(false);
	        dialog.setMessage("Exportando Lecturas ...");
	        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        dialog.setProgress(0);
            dialog.setMax(0);
	        dialog.show();
			
			info = "";
			
			Thread background = new Thread() {
		        public void run() {
		        	// Opens and closes its own connection and never calls getDatosServidorSQL, so
		        	// the server parameters are not refreshed here.
		        	updateMedicionJSON();
		        	dialog.cancel();
		        	// Se envía una señal al Handler para que actualice la etiqueta etLog
		        	handler.sendEmptyMessage(UPDATE_INFO);
		        }
		    };
		    // Se lanza el thread
		    background.start();
		    
		}
		if (v == btnSyncPT) {
			dialog = new ProgressDialog(this);
	        dialog.setCancelable(false);
	        dialog.setMessage("Exportando Puntos ...");
	        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        dialog.setProgress(0);
            dialog.setMax(0);
	        dialog.show();
			
			info = "";
			
			Thread background = new Thread() {
		        public void run() {
		        	// Points are sent only after the parameters are fetched and stored. If that
		        	// fails, info already holds the error, updatePuntos is skipped and the socket
		        	// is still closed.
		        	tcp = new TCPConn(General.servidor, General.puerto);
		        	
		        	if (tcp.IsOpen) {
						if (getDatosServidorSQL()) {
							updatePuntos();
						}
						tcp.close();
		        	}
		        	dialog.cancel();
		        	// Se envía una señal al Handler para que actualice la etiqueta etLog
		        	handler.sendEmptyMessage(UPDATE_INFO);
		        }
		    };
		    // Se lanza el thread
		    background.start();
		    
		}
		if (v == btnSyncCtaCte) {
			dialog = new ProgressDialog(this);
	        dialog.setCancelable(false);
	        dialog.setMessage("Actualizando Cta. Cte. ...");
	        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        dialog.setProgress(0);
            dialog.setMax(0);
	        dialog.show();
			
			info = "";
			
			Thread background = new Thread() {
		        public void run() {
		        	// Emptied before staging, so a failed download leaves nothing for grabarTmp to
		        	// write.
		        	tmpfiles.clear();
		        	
		        	tcp = new TCPConn(General.servidor, General.puerto);
		        	
		        	if (tcp.IsOpen) {
						if (getDatosServidorSQL()) {
							updateCuentaCorriente();
						}
						tcp.close();
						
						// Runs after the socket is closed because grabarTmp only reads the staged
						// temp files and writes the local database.
						if (tmpfiles.size()>0) {
							grabarTmp();
						}
		        	}
		        	dialog.cancel();
		        	// Se envía una señal al Handler para que actualice la etiqueta etLog
		        	handler.sendEmptyMessage(UPDATE_INFO);
		        }
		    };
		    // Se lanza el thread
		    background.start();
		    
		}
		if (v == btnSyncCobranza) {
			dialog = new ProgressDialog(this);
	        dialog.setCancelable(false);
	        dialog.setMessage("Exportando Cobranza ...");
	        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        dialog.setProgress(0);
            dialog.setMax(0);
	        dialog.show();
			
			info = "";
			
			Thread background = new Thread() {
		        public void run() {
		        	tcp = new TCPConn(General.servidor, General.puerto);
		        	
		        	if (tcp.IsOpen) {
						if (getDatosServidorSQL()) {
							exportarRecibos();
						}
						tcp.close();
		        	}
		        	dialog.cancel();
		        	// Se envía una señal al Handler para que actualice la etiqueta etLog
		        	handler.sendEmptyMessage(UPDATE_INFO);
		        }
		    };
		    // Se lanza el thread
		    background.start();
		    
		}
	}

	
    @Override
	protected void onResume() {
		super.onResume();
		
	}

    /**
     * Second confirmation. The thread then stages the sellers, connections and last readings for
     * the server's zones, and grabarTmp replaces those three local tables.
     */
    private void syncConexiones() {
		new AlertDialog.Builder(this).setTitle("Mensaje").setMessage("¿Seguro Sincroniza Conexiones? \nRecuerde que esta opción reemplaza \nTODOS los datos actuales.").setNegativeButton("No", null).setPositiveButton("Si",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int whichButton) {
					
					info = "";
					
					dialog = new ProgressDialog(context);
			        dialog.setCancelable(false);
				    dialog.setMessage("Actualizando Conexiones ...");
				    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				    dialog.setProgress(0);
				    dialog.setMax(0);
				    dialog.show();
			        
				    info = "";
				    
			        Thread background = new Thread() {
			            public void run() {
			            	tmpfiles.clear();
			            	
			            	tcp = new TCPConn(General.servidor, General.puerto);
			            	
		            		if (tcp.IsOpen) {
		            			if (getDatosServidorSQL()) {
		            				grabarDatos();
		            			}
		            			tcp.close();
		            		}
		            		
		                	// This sits outside the IsOpen check. If the connection or the
		                	// parameter fetch failed, tmpfiles is still empty and no local table
		                	// is touched.
		                	if (tmpfiles.size()>0) {
		            			grabarTmp();
		            		}
		                	
		                	dialog.cancel();
		                	// Se envía una señal al Handler para que actualice la etiqueta etLog
		                	handler.sendEmptyMessage(UPDATE_INFO);
			            }
			        };
			        // Se lanza el thread
			        background.start();
		            //Fin proceso en thread
					
				}
			}
		).create().show();
    }

    /**
     * Stages three tables in a fixed order. Each grabarDatosTmp call catches its own errors, so
     * one failed table does not stop the others. The outer catch replaces info with the error
     * text.
     */
    private void grabarDatos() {
		try {
			Utils.debug("SYNC", "grabarDatos ...");
			
			// Vendedores
			grabarDatosTmp("Vendedores", "gva23", "select cod_vended, nombre_ven from gva23 where inhabilita = 0 order by cod_vended");
			
			// Conexiones
			String query = "select * from v_ntcp_conexion where cod_zona in (" + cod_zona + ") order by cod_zona, ntcp_orden_medicion";
			grabarDatosTmp("Conexiones", "conexion", query);

			// Ultima medicion
			query = "select cod_client, fecha, final, observacion, fecha_inicial, inicial, inicial_2, final_2 from v_ntcp_ultima_medicion where cod_zona in (" + cod_zona + ") order by cod_client";
			grabarDatosTmp("Mediciones", "medicion", query);
		}
		catch (Exception e) {
    		String s = Log.getStackTraceString(e);
    		Utils.debug("SYNC", "Error Conexion SQL: " + s);
        	info = "Error Conexion SQL: " + s + " ]\n";
		}
    }
    
    /**
     * Request protocol: send SQL_JSON_TEMP with the query and expect SQL_JSON_TEMP_OK. The next
     * message is the JSON header kept as datos, then readMsgTmp(tabla) receives the rows. The
     * table is staged only when readMsgTmp reports success. Any other reply silently leaves
     * tmpfiles unchanged. Only exceptions add a failure line to info.
     */
    void grabarDatosTmp (String titulo, String tabla, String query) {
    	try {
    		dlg_titulo = "Importando " + titulo;
            dialog.setMax(0);
		    dialog.setProgress(0);
        	handler.sendEmptyMessage(UPDATE_DLG_TITLE);
        	
			if (tcp.IsOpen) {
				if (tcp.sendMsg(Utils.getMsgJSON("SQL_JSON_TEMP", query, ""))) {
					String msg = tcp.readMsg();
					
					if (msg.equals("SQL_JSON_TEMP_OK")) {
						msg = tcp.readMsg();
						if (tcp.readMsgTmp(tabla)) {
							tmpfiles.add(new Table(titulo, tabla, msg));
						}
						else {
							Utils.debug("MEDIDOR", "readMsgTmp ERROR");
						}
					}
				}
			}										
		}
		catch (Exception e) {
    		String s = Log.getStackTraceString(e);
        	info += "Actualización " + titulo + " Incorrecta\n";
    		Utils.debug("Error connection", s);
		}
		
    }

    /**
     * Writes each staged table in turn. It parses the header, sizes the progress bar with
     * RecordCount, then, in one transaction, empties the table and inserts one row per line of the
     * temp file. An IOException ends the transaction without marking it successful, so that table
     * is rolled back. Any other exception, such as bad JSON, also rolls back and then skips every
     * remaining table through the outer catch.
     */
    void grabarTmp() {
    	try {
    		for (int i = 0; i < tmpfiles.size(); i++) {
        		Table t = tmpfiles.get(i);
        		dlg_titulo = "Grabando " + t.titulo;
            	handler.sendEmptyMessage(UPDATE_DLG_TITLE);
            	
				JSONObject jobj = new JSONObject(t.datos);
				// RecordCount is only used for the progress maximum and the log line. It is never
				// compared with the number of lines actually read.
				int total = jobj.getInt("RecordCount");
				dialog.setMax(total);
        		dialog.setProgress(0);
				
				JSONArray jCols = jobj.getJSONArray("Columns");

				File tmpFile = new File(Main.GlobalContext.getFilesDir(), "temp_" + t.tabla + ".txt");
            	
            	try {
            		int j = 0;
            		General.db.beginTransaction();
					// Emptied inside the transaction, so a failed import keeps the old rows.
					General.db.delete(t.tabla, null, null);
			        BufferedReader in = new BufferedReader(new FileReader(tmpFile));
			        String linea;
			        while ((linea = in.readLine()) != null) {
			        	dialog.setProgress(j++);
			        	JSONObject jRow = new JSONObject(linea);
			        	ContentValues cv = new ContentValues();
			            // Each line is a JSON object keyed by FieldNo, and Columns maps each
			            // FieldNo to the local DisplayName column. For example, column
			            // {DisplayName:"cod_client", FieldNo:"0", DataType:"string"} with line
			            // {"0":" 12 "} stores cod_client = "12".
			            for (int k = 0; k < jCols.length(); k++) {
			            	JSONObject jCol = jCols.getJSONObject(k);
			            	String columna = jCol.getString("DisplayName");
			            	String campo = jCol.getString("FieldNo");
			            	if (jCol.getString("DataType").equals("blob")) {
				            	// Blob columns arrive as Base64 text and are stored as decoded
				            	// bytes.
				            	byte[] v = Base64.decode(jRow.getString(campo).trim(), Base64.DEFAULT);
				            	cv.put(columna, v);
			            	}
			            	else {
			            		// A missing key makes getString throw, so the column is stored as
			            		// an empty string instead of failing the row.
			            		String v = "";
			            		try {
				            		v = jRow.getString(campo).trim();
			            		}
			            		catch (Exception e) {
			            		}
			            		cv.put(columna, v);
			            	}
			            }
			        	General.db.insert(t.tabla, null, cv);
			        }
			        in.close();
			        General.db.setTransactionSuccessful();
			    }
			    catch (IOException e) {
			        Utils.debug("MEDIDOR", "IOException ERROR: " + e.getMessage());
			    }
			    finally {
			        General.db.endTransaction();
			    }
            	// The temp file is deleted even after an IOException. The success line is added
            	// only when the delete returns true.
            	if (tmpFile.delete()) {
            		info += "Correcto " + t.titulo + " [ " + total + " ]\n";
		      	}
    		}

    		dialog.setProgress(0);
		}
		catch (Exception e) {
    		String s = Log.getStackTraceString(e);
    		Utils.debug("Error connection", s);
		}
    }

    /**
     * Opens a new connection for each pending reading. It sends the reading as zlib-compressed
     * JSON and sets estado = 1 when the reply is MEDICION_JSON_OK.
     */
    private void updateMedicionJSON_OLD() {
    	try {
	    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	
    		Cursor c = General.db.rawQuery("select medicion.*, conexion.ntcp_latitud, conexion.ntcp_longitud from medicion "
    				+ "  inner join conexion on medicion.cod_client = conexion.cod_client"
    				+ " where ifnull(medicion.final,0) > 0 "
    				+ "  and ifnull(medicion.estado,0) = 0 "
					+ "order by medicion.cod_client", null);

			while (c.moveToNext()) {
		    	tcp = new TCPConn(General.servidor, General.puerto);
	    		if (tcp.IsOpen) {
					if (tcp.sendMsg(Utils.getMsgJSON("GRABAR_MEDICION_JSON", "", "android_id"))) {
						String msg = tcp.readMsg();
						if (msg.equals("DATOS_MEDICION_JSON")) {
							
							JSONObject jObj = new JSONObject();
							jObj.put("cod_vended", General.cod_vended);
							jObj.put("cod_client", c.getString(c.getColumnIndex("cod_client"))); 
							jObj.put("fecha", c.getString(c.getColumnIndex("fecha")));
							jObj.put("fecha_inicial", c.getString(c.getColumnIndex("fecha_inicial")));
							jObj.put("inicial", c.getFloat(c.getColumnIndex("inicial")));
							jObj.put("final", c.getFloat(c.getColumnIndex("final")));
							jObj.put("observacion", c.getString(c.getColumnIndex("observacion")));
							jObj.put("latitud", c.getString(c.getColumnIndex("latitud")));
							jObj.put("longitud", c.getString(c.getColumnIndex("longitud")));
							jObj.put("inicial_2", c.getFloat(c.getColumnIndex("inicial_2")));
							jObj.put("final_2", c.getFloat(c.getColumnIndex("final_2")));
							jObj.put("ntcp_latitud", c.getString(c.getColumnIndex("ntcp_latitud")));
							jObj.put("ntcp_longitud", c.getString(c.getColumnIndex("ntcp_longitud")));
							
							
							String b64Img = "";
							try {
					            byte[] imgBuff = c.getBlob(c.getColumnIndex("foto"));
					            b64Img = Base64.encodeToString(imgBuff, Base64.DEFAULT);
							}
							catch (Exception e) {
					            Log.e("Utils", "Error = " + e.getMessage());
							}

							jObj.put("foto", b64Img);

							byte[] buff = Utiles.zlibCompress(jObj.toString().getBytes());
							tcp.sendMsg(buff);
							
							String json = tcp.readMsg();
							Utils.debug("SYNC", json);
							if (json.equals("MEDICION_JSON_OK")) {
								String q = "update medicion set estado = 1"
								+ " where ifnull(final,0) > 0"
				  				+ " and ifnull(estado,0) = 0"
				  				+ " and cod_client = '" + c.getString(0) + "'";
								General.db.execSQL(q);
							}
						}
					}
	    		}
	    		tcp.close();
			}
			c.close();
    	} 
    	catch (Exception e) {
			String s = e.getMessage();
			Utils.debug("SYNC", "Error updateMedicion: " + s);
		}
    }

    /**
     * Exports pending readings over one connection after the GRABAR_MEDICION_JSON /
     * DATOS_MEDICION_JSON handshake. For each pending cod_client it reloads the full row joined
     * with conexion to get the connection's coordinates. It sends two encrypted messages, the
     * command and then the JSON. A reading is marked sent only when the reply is MEDICION_JSON_OK.
     * A reading with no matching conexion row returns no c2 row, so it is neither sent nor marked.
     */
    private void updateMedicionJSON() {
    	try {
	    	tcp = new TCPConn(General.servidor, General.puerto);
    		if (tcp.IsOpen) {
				if (tcp.sendMsg(Utils.getMsgJSON("GRABAR_MEDICION_JSON", "", "android_id"))) {
					String msg = tcp.readMsg();
					if (msg.equals("DATOS_MEDICION_JSON")) {
						
						String q = "select count(*) as TT from medicion"
			    				+ " where ifnull(final,0) > 0"
			    				+" and ifnull(estado,0) = 0";
						// The pending count uses the same filter as the cursor below, so the bar's
						// maximum matches the number of loop passes.
						int n = Utils.maxCodigo(q);
				        dialog.setMax(n);
					    dialog.setProgress(0);
						
						q = "select cod_client from medicion "
				    				+ " where ifnull(final,0) > 0 "
				    				+ " and ifnull(estado,0) = 0 "
									+ "order by cod_client";

			    		Cursor c = General.db.rawQuery(q, null);
			    		
						int i = 0;
						while (c.moveToNext()) {
							dialog.setProgress(i++);
							
							q = "select medicion.*, conexion.ntcp_latitud, conexion.ntcp_longitud from medicion "
		    				+ "  inner join conexion on medicion.cod_client = conexion.cod_client"
		    				+ " where ifnull(medicion.final,0) > 0 "
		    				+ "  and ifnull(medicion.estado,0) = 0 "
							+ "  and medicion.cod_client = '" + c.getString(0) + "'";

							Cursor c2 = General.db.rawQuery(q, null);

							if (c2.moveToNext()) {
								JSONObject jObj = new JSONObject();
								jObj.put("cod_vended", General.cod_vended);
								jObj.put("cod_client", c2.getString(c2.getColumnIndex("cod_client"))); 
								jObj.put("fecha", c2.getString(c2.getColumnIndex("fecha")));
								jObj.put("fecha_inicial", c2.getString(c2.getColumnIndex("fecha_inicial")));
								jObj.put("inicial", c2.getFloat(c2.getColumnIndex("inicial")));
								jObj.put("final", c2.getFloat(c2.getColumnIndex("final")));
								jObj.put("observacion", c2.getString(c2.getColumnIndex("observacion")));
								jObj.put("latitud", c2.getString(c2.getColumnIndex("latitud")));
								jObj.put("longitud", c2.getString(c2.getColumnIndex("longitud")));
								jObj.put("inicial_2", c2.getFloat(c2.getColumnIndex("inicial_2")));
								jObj.put("final_2", c2.getFloat(c2.getColumnIndex("final_2")));
								jObj.put("ntcp_latitud", c2.getString(c2.getColumnIndex("ntcp_latitud")));
								jObj.put("ntcp_longitud", c2.getString(c2.getColumnIndex("ntcp_longitud")));
								
								
								// If the photo blob is null or cannot be encoded, the exception is
								// logged and foto is sent as an empty string.
								String b64Img = "";
								try {
						            byte[] imgBuff = c2.getBlob(c2.getColumnIndex("foto"));
						            b64Img = Base64.encodeToString(imgBuff, Base64.DEFAULT);
								}
								catch (Exception e) {
						            Log.e("Utils", "Error = " + e.getMessage());
								}

								jObj.put("foto", b64Img);

						    	// Enviar datos
						    	Tea tea = new Tea("1234567890123456".getBytes());

						    	byte[] cmd = tea.encrypt("MEDICION_JSON".getBytes());
						    	tcp.sendMsg(cmd);
						    	
						    	cmd = tea.encrypt(jObj.toString().getBytes());
						    	tcp.sendMsg(cmd);

								String json = tcp.readMsg();
								if (json.equals("MEDICION_JSON_OK")) {
									// Setting estado = 1 removes the reading from the pending
									// filter. Once none remain, iniciarPantalla disables btnSyncLE
									// and enables the connections sync.
									q = "update medicion set estado = 1"
									+ " where ifnull(final,0) > 0"
									+ " and ifnull(estado,0) = 0"
									+ " and cod_client = '" + c.getString(0) + "'";
									General.db.execSQL(q);
								}
							}
							c2.close();
						}
						c.close();
					}
				}
				tcp.close();
    		}
    	} 
    	catch (Exception e) {
			String s = e.getMessage();
			Utils.debug("SYNC", "Error updateMedicion: " + s);
		}
    }

    /**
     * Sends every points header and detail row, whatever their estado, as two encrypted XML
     * documents. The headers are sent only if at least one header row exists. On PUNTOS_OK, all
     * headers with estado 0 are set to 1, which disables btnSyncPT.
     */
    private void updatePuntos() {
	    Cursor c1, c2 = null;
	    try {
	    	// Spinner style because no row counts are reported during this export.
	    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	
	    	c1 = General.db.rawQuery("select * from puntos_enc order by id_punto", null);
	    	c2 = General.db.rawQuery("select * from puntos_det order by id_punto", null);
	    	
	    	if (c1.getCount() > 0) {
	    		if (tcp.IsOpen) {
					if (tcp.sendMsg(Utils.getMsgJSON("GRABAR_PUNTOS", "", "android_id"))) {
						String msg = tcp.readMsg();
						if (msg.equals("DATOS_PUNTOS")) {
							
					    	// Enviar datos
					    	Tea tea = new Tea("1234567890123456".getBytes());
					    	
					    	byte[] cmd = tea.encrypt(Utils.TableToXML(c1, "datos_enc").getBytes());
					    	tcp.sendMsg(cmd);
					    	
					    	cmd = tea.encrypt(Utils.TableToXML(c2, "datos_det").getBytes());
					    	tcp.sendMsg(cmd);
					    	
					    	String r = tcp.readMsg();
							Utils.debug("SYNC", r);
							if (r.equals("PUNTOS_OK")) {
								General.db.execSQL("update puntos_enc set estado = 1 where ifnull(estado,0) = 0");
								info += "Sincronización de puntos Correcta\n";
							}
							else {
								info += "Sincronización de puntos Incorrecta\n";
							}
						}
					}
	    		}
	    	}

	    	c1.close();
	    	c2.close();
			
		}
		catch (Exception e) {
			String s = e.getMessage();
			Utils.debug("SYNC", "Error connection: " + s);
		}
    }

    /**
     * Stages the sellers table, then requests the current account with CTACTE_JSON_TEMP. It
     * follows the same reply, header and readMsgTmp sequence as grabarDatosTmp, staging into
     * ctacte. Both tables are replaced later by grabarTmp.
     */
    private void updateCuentaCorriente() {
	    try {
			// Vendedores
    		grabarDatosTmp("Vendedores", "gva23", "select cod_vended, nombre_ven from gva23 where inhabilita = 0 order by cod_vended");
			
			if (tcp.IsOpen) {
				if (tcp.sendMsg(Utils.getMsgJSON("CTACTE_JSON_TEMP", "", ""))) {
					String msg = tcp.readMsg();
					
					if (msg.equals("CTACTE_JSON_TEMP_OK")) {
						msg = tcp.readMsg();
						if (tcp.readMsgTmp("ctacte")) {
							tmpfiles.add(new Table("Cuenta Corriente", "ctacte", msg));
						}
						else {
							Utils.debug("MEDIDOR", "readMsgTmp ERROR");
						}
					}
				}
			}										
		}
		catch (Exception e) {
    		String s = Log.getStackTraceString(e);
        	info += "Actualización Cta. Cte. Incorrecta\n";
    		Utils.debug("Error connection", s);
		}
		
    }

    /**
     * Sends unsent receipt headers and their lines as encrypted XML. The progress bar moves in
     * fixed steps of 25, 50, 75 and 100. The reply is JSON with comando and an optional
     * comprobantes array of ids.
     */
    private void exportarRecibos() {
	    
	    Cursor c, d = null;
	    
	    try {
	    	c = General.db.rawQuery("select * from recibo_enc where estado = 0 order by uuid", null);
	    	dialog.setProgress(25);

	    	d = General.db.rawQuery("select * from recibo_det where estado = 0 order by uuid, renglon", null);
	    	dialog.setProgress(50);
	    	
	    	if (c.getCount() > 0) {
	    		if (tcp.IsOpen) {
					if (tcp.sendMsg(Utils.getMsgJSON("GRABAR_RECIBO", "", "android_id"))) {
						String msg = tcp.readMsg();
						if (msg.equals("DATOS_RECIBO")) {
							
					    	// Enviar datos
					    	Tea tea = new Tea("1234567890123456".getBytes());
					    	
					    	byte[] cmd = tea.encrypt(Utils.TableToXML(c, "recibo_enc").getBytes());
					    	tcp.sendMsg(cmd);

					    	dialog.setProgress(75);
					    	
					    	cmd = tea.encrypt(Utils.TableToXML(d, "recibo_det").getBytes());
					    	tcp.sendMsg(cmd);
					    	
					    	dialog.setProgress(100);
					    	
							// Parsear respuesta
					    	String r = tcp.readMsg();
							JSONObject jObj = new JSONObject(r);
							String sComando = jObj.getString("comando");
							if (sComando.equals("RECIBO_OK")) {
								// Eliminar registros sincronizados
								if (!jObj.isNull("comprobantes")) {
									JSONArray jarray = jObj.getJSONArray("comprobantes");
									 
									for (int a = 0; a < jarray.length(); a++) {
										JSONObject o = jarray.getJSONObject(a);
										String id = o.getString("id");

										General.db.execSQL("delete from recibo_enc where estado = 0 and uuid = ?", new Object[] { id });
										General.db.execSQL("delete from recibo_det where estado = 0 and uuid = ?", new Object[] { id });
									}
								}						
								info += "Sincronización Recibos [Correcta]\n";
							}
							else {
								info += "Sincronización Recibos [Incorrecta]\n";
							}
						}
					}
	    		}
	    	}
	    	c.close();
	    	d.close();

			dialog.setProgress(0);									
		}
		catch (Exception e) {
    		String stack = Log.getStackTraceString(e);
        	info = info + "Actualización Recibos - Error: " + stack + " \n";
		}
	}


    /**
     * Sends DATOS_SERVIDOR_JSON and copies the reply's parameters into General and cod_zona, then
     * persists them with General.grabarParametros. It returns true only when the command is
     * confirmed and the save succeeds. On failure info is overwritten, not appended. Every key
     * except exige_foto is required, so a missing one throws JSONException, which is caught and
     * leaves the result false.
     */
    private boolean getDatosServidorSQL() {
    	boolean b = false;
    	try {
        	// Obtiene los parámetros de trabajo desde el servidor
			if (tcp.IsOpen) {
				if (tcp.sendMsg(Utils.getMsgJSON("DATOS_SERVIDOR_JSON", "", "android_id"))) {
		    		String json = tcp.readMsg();
		            JSONObject jObj = new JSONObject(json);
		            String sComando = jObj.getString("comando");
		            if (!sComando.equals("DATOS_SERVIDOR_JSON_OK")) {
		            	info = "Error al recibir comando de servidor: " + General.servidor + ":" + General.puerto;
		            }
		            else{
		            	General.consumo_minimo = Utiles.getNum(jObj.getString("consumo_minimo"));
		            	General.consumo_maximo = Utiles.getNum(jObj.getString("consumo_maximo"));
		            	cod_zona = jObj.getString("cod_zona");
		            	General.interes_mora = jObj.getDouble("interes_mora");
		            	General.recibo_edita_fecha = jObj.getInt("recibo_edita_fecha");
		            	General.recibo_a_cuenta = jObj.getInt("recibo_a_cuenta");
		            	General.copias_recibo = jObj.getInt("copias_recibo");
		            	General.typ_recibo = jObj.getString("typ_recibo");
		            	// exige_foto is optional. When it is absent or null, General keeps its
		            	// previous value.
		            	if (!jObj.isNull("exige_foto")) {
		            		General.exige_foto = jObj.getInt("exige_foto");
		            	}
						Utils.debug("SYNC", "JSON: " + json);
						Utils.debug("SYNC", "Zonas: " + cod_zona);

		            	if (General.grabarParametros()) {
							b = true;
		            	}
						else {
			            	info = "Error al grabar datos";
						}
		            }
				}
				else {
					info = "Error al enviar comando al servidor: " + General.servidor + ":" + General.puerto;
	           	}
			}
			else {
				info = "Error al abrir conexión con servidor: " + General.servidor + ":" + General.puerto;
          	}
    	} catch (Exception e) {
    		Utils.debug("Error connection", "" + e.getMessage());
    		info = "Error Datos Servidor SQL: " + e.getMessage() + " \n";
		}    	
    	
    	return b;
	}
	
}
