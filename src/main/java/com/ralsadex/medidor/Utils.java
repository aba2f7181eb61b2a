/*
 * Static helpers shared by the app's screens. TableToXML serializes a local SQLite cursor into an
 * XML table, and cursorSQL sends SQL to a remote server over TCPConn and parses a reply in the
 * same layout back into a MatrixCursor. That layout is a defcol block of col/title/type entries,
 * followed by a data_row block of row/col/value entries. Other helpers build XML and JSON command
 * messages, fill Spinners with RegSpinner entries and select them by key, read one numeric value
 * from a query, and write timestamped log lines. typeCursor is static state that TableToXML opens
 * for getTypeOfColumn and closes when it finishes.
 */
package com.ralsadex.medidor;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ralsadex.lib.TCPConn;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Utils {

	public static String XML_INI = "<?xml version= \"1.0\"?><table_data>";
	public static String XML_NROW = "</row>";
	public static String XML_ROW = "<row>";
	public static String XML_COL = "<col>";
	public static String XML_NCOL = "</col>";
	public static String XML_FIN = "</table_data>";
	public static String XML_SD = "<data_row>";
	public static String XML_NSD = "</data_row>";
	public static String XML_DEFCOL = "<defcol>";
	public static String XML_NDEFCOL = "</defcol>";
	
	static Cursor typeCursor;
	
	static String getTypeOfColumn(String columnName){
		try {
			typeCursor.moveToFirst();
			while (!typeCursor.isAfterLast()) {
				if (typeCursor.getString(1).equals(columnName)){
					return typeCursor.getString(2);
				}
				typeCursor.moveToNext();
		    }
		}catch (Exception ex){}
		return "varchar";
	}
	
	public static String getMsgXML(String id, String tipo_comando, String valor)
    {
        // Only valor is HTML-escaped; id and tipo_comando are inserted as given.
        return "<?xml version=\"1.0\"?><client_data><client><id>" + id + "</id><command>" + tipo_comando + "</command><value>" + TextUtils.htmlEncode(valor) + "</value></client></client_data>";
    }

    public static String getMsgJSON(String tipo_comando, String data, String android_id){
        try {
            // Each message gets a new upper-case random UUID; any JSON failure makes the method
            // return "".
            String id = UUID.randomUUID().toString().toUpperCase();
            JSONObject jo = new JSONObject();
            jo.put("id", id);
            jo.put("usuario", General.cod_vended);
            jo.put("sistema", Main.GlobalContext.getResources().getString(R.string.app_name));
            jo.put("version", Main.MAIN_VERSION);
            jo.put("comando", tipo_comando);
            jo.put("datos", data);
            jo.put("device_id",android_id);
            return jo.toString();
        }catch (Exception e){
            return "";
        }
    }
	
	/**
	 * Example: one integer column "n" holding 5 gives header colcount 1 and rowcount 1, defcol
	 * "<col><title>n</title><type>integer</type></col>", and row
	 * "<row><col><value>5</value></col></row>".
	 */
	public static String TableToXML(Cursor data, String tableName){

        typeCursor = General.db.rawQuery("pragma table_info("+tableName+")", null );

		String h_param = "<param><colcount>"+data.getColumnCount()+"</colcount><rowcount>"+data.getCount()+"</rowcount></param>";
		String header = "<header>"+h_param+"</header>";

		data.moveToFirst();

		String colDef = "";
		String sd = XML_DEFCOL;
		for(int i=0; i<data.getColumnCount(); i++){
			// The type is read from the current row, the first one. Blob columns are declared as
			// text and sent with an empty value. With no rows every column takes its table type.
			if(data.getCount()>0 && data.getType(i)==Cursor.FIELD_TYPE_BLOB){
				colDef = XML_COL+"<title>"+data.getColumnName(i)+"</title>"+"<type>"+"text"+"</type>"+XML_NCOL;
			}else{
				colDef = XML_COL+"<title>"+data.getColumnName(i)+"</title>"+"<type>"+getTypeOfColumn(data.getColumnName(i))+"</type>"+XML_NCOL;
			}
			sd = sd+colDef;
		}

		sd = sd+XML_NDEFCOL;

		String allrows="";
		String onerow="";



		// Rewinds again before writing the rows.
		data.moveToFirst();
		while (!data.isAfterLast()) {
			onerow = XML_ROW;

			for(int i=0; i<data.getColumnCount(); i++){
				String cont;
				// Blob is checked on each row, so a blob cell is sent empty even when the column
				// was declared from another type.
				if(data.getType(i)==Cursor.FIELD_TYPE_BLOB){
					cont = "";
				}else{
					// NULL goes as an empty value; text is escaped for XML.
					cont = data.isNull(i) ? "" : TextUtils.htmlEncode(data.getString(i));
				}

				String mcol = XML_COL+"<value>"+cont+"</value>"+XML_NCOL;
				onerow = onerow+mcol;

		    }
			allrows = allrows+onerow+XML_NROW;
			data.moveToNext();
		}

        typeCursor.close();

		return XML_INI+header+sd+XML_SD+allrows+XML_NSD+XML_FIN;
	}
	
	/**
	 * Each row passes the query's column 1 as the first RegSpinner argument and column 0 as the
	 * second. A non-empty firstElem is added first, with "<pl>" as its second argument.
	 */
	public static void fillSpinner(Spinner spinner, String sql, String firstElem) {
		Cursor cursor = General.db.rawQuery(sql, null);
		List<RegSpinner> lbl=new ArrayList<>();
		if(firstElem.length()>0){
			lbl.add(new RegSpinner(firstElem,"<pl>"));
		}
		while (cursor.moveToNext()) {
			lbl.add(new RegSpinner(cursor.getString(1),cursor.getString(0)));
		}
		
		ArrayAdapter<RegSpinner> dataAdapter = new ArrayAdapter<RegSpinner>(spinner.getContext(), android.R.layout.simple_spinner_item, lbl);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		cursor.close();
	}
	
	public static void fillSpinner(Spinner spinner, String[][] cod_descr) {
		List<RegSpinner> lbl=new ArrayList<>();
		for(int x=0;x< cod_descr.length;x++){
			lbl.add(new RegSpinner(cod_descr[x][0],cod_descr[x][1]));
		}
		
		ArrayAdapter<RegSpinner> dataAdapter = new ArrayAdapter<RegSpinner>(spinner.getContext(), android.R.layout.simple_spinner_item, lbl);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
	}
	
	/**
	 * Selects the first entry whose key equals key. With no match the selection is left as it was;
	 * exceptions such as a non-RegSpinner item are only logged.
	 */
	public static void setSpinner(Spinner spinner, String key) {
		try {
		for(int x=0;x< spinner.getCount();x++){
			if (((RegSpinner)spinner.getItemAtPosition(x)).key.equals(key)){
				spinner.setSelection(x);
				return;
			}
		}
    	} catch (Exception ex) {
    		debug("Utils",ex.getMessage());
    	}
    }
	
	/**
	 * Returns column 0 of the first row as an int, or 0 when there are no rows or the query
	 * throws.
	 */
	public static int maxCodigo(String sql){
		int mcod=0;
		try {
			Cursor crMax = General.db.rawQuery(sql,null);
			if(crMax.moveToNext()){
				mcod=crMax.getInt(0);
			}
			crMax.close();
		}catch (Exception ex){
			Log.e("Utils","error en maxCodigo: "+ex.toString());
		}
		return mcod;
	}
	
	/**
	 * Same as maxCodigo but as a double, and query errors are passed on to the caller.
	 */
	public static double maxCurCodigo(String sql){
		double mcod=0;
		Cursor crMax = General.db.rawQuery(sql,null);
		if(crMax.moveToNext()){
			mcod=crMax.getDouble(0);
		}
		crMax.close();
		return mcod;
	}
	
	public static void debug(String tag, String info){
		// A new formatter on each call keeps this static method free of shared formatter state.
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Log.e(tag, dateFormatter.format(new Date())+" - "+info);
		
	}
	
	
	public static MatrixCursor cursorSQL(String sql) {
		return cursorSQL(sql, false);
	}

	/**
	 * Sends the SQL in an SQL_QUERY message, expects "SQL_QUERY_OK" as the first reply and the XML
	 * table as the second. It returns null if the connection, the send or the acknowledgement
	 * fails.
	 */
	public static MatrixCursor cursorSQL(String sql, boolean log) {
		MatrixCursor mc = null;
		try {
			TCPConn tcpConn = new TCPConn(General.servidor, General.puerto);
			if (tcpConn.IsOpen) {
				boolean respuesta = tcpConn.sendMsg(getMsgXML("1", "SQL_QUERY", sql));
				if (respuesta) {
					String resp = tcpConn.readMsg();
					if (resp.equals("SQL_QUERY_OK")) {
						resp = tcpConn.readMsg();
						int numcols=0;
						String al[] = null;
						String al2[] = null;
						int tag = 0;
						try {
							XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
							factory.setNamespaceAware(true);
							XmlPullParser xpp = factory.newPullParser();
							xpp.setInput(new StringReader(resp));
							int eventType = xpp.getEventType();
							while (eventType != XmlPullParser.END_DOCUMENT) {
								switch (eventType) {
									case XmlPullParser.START_TAG:
										// colcount sizes both the title array and the per-row
										// value array.
										if (xpp.getName().equals("colcount")){
											//<colcount>xx</colcount>
											xpp.next();
											numcols=Integer.parseInt(xpp.getText());
											al=new String[numcols];
											al2=new String[numcols];
											tag=0;
										}else if (xpp.getName().equals("title")){
											xpp.next();
											// tag counts titles in order, so the Nth title names
											// column N.
											al[tag]=xpp.getText();
											tag++;
										}else if (xpp.getName().equals("row")){
											// Each row restarts filling at column 0.
											tag=0;
										}else if (xpp.getName().equals("value")){
											xpp.next();
											// For an empty <value></value>, next() lands on the
											// end tag and getText gives null. Cells that
											// TableToXML sends empty (null or blob) therefore come
											// back as null.
											al2[tag]=xpp.getText();
											tag++;
										}
										break;
									case XmlPullParser.END_TAG:
										if (xpp.getName().equals("defcol")) {
											// The cursor is created only after all titles are
											// read; each closing row tag then adds the collected
											// values.
											mc = new MatrixCursor(al);
										}else if (xpp.getName().equals("row")) {
											mc.addRow(al2);
										}
										break;
								}
								eventType = xpp.next();
							}
							if(mc!=null){
								if (log) {
									mc.moveToFirst();
									while (!mc.isAfterLast()){
										for(int i=0;i<mc.getColumnCount();i++)
											debug("Utils",mc.getColumnName(i)+" - "+mc.getString(i));
										mc.moveToNext();
									}
									// Rewinds to before the first row, so callers can iterate with
									// moveToNext after logging.
									mc.moveToPosition(-1);
								}
							}
						} catch (final Throwable e) {
							// A parse failure is only logged; whatever rows were already added
							// stay in the returned cursor.
							debug("Utils","Request failed: "+ e.toString());
						}
					}
				}
				tcpConn.close();
			}
		}catch (Exception ex){
			debug("Utils","Error connection: "+ex.getMessage());
		}
		return mc;
	}
}
