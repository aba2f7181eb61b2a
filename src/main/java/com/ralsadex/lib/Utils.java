/*
 * Static helpers that query the app database through General.db, fill and select spinners from
 * query results or arrays, build JSON command messages, write a cursor out as a table_data XML
 * document, and run a remote SQL query over a TCP connection whose XML reply is parsed back into a
 * MatrixCursor. TableToXML and cursorSQL share one XML layout: a header holding colcount, a defcol
 * block of titled columns, then data_row with row/col/value entries. The static typecur is set by
 * TableToXML and read by getTypeOfColumn during that same call.
 */
package com.ralsadex.lib;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.ralsadex.medidor.General;
import com.ralsadex.medidor.Main;
import com.ralsadex.medidor.R;
import com.ralsadex.medidor.RegSpinner;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Utils {
    static Cursor typecur;

    /**
     * Scans the table_info rows, where column 1 is the column name and column 2 its declared type,
     * and returns the type of the first exact name match. A name that is not found, such as an
     * alias or a computed column, gives "varchar". Any exception, including typecur never having
     * been set, also gives "varchar".
     */
    static String getTypeOfColumn(String columnName) {
        try {
            typecur.moveToFirst();
            while (!typecur.isAfterLast()) {

                if (typecur.getString(1).equals(columnName))
                    return typecur.getString(2);

                typecur.moveToNext();
            }
            return "varchar";
        } catch (Exception ex) {
            return "varchar";
        }
    }

    /**
     * TableToXML joins these fragments into its output, and the parser in cursorSQL recognizes the
     * same elements by name.
     */
    public static String XML_INI = "<?xml version= \"1.0\"?><table_data>";
    public static String XML_FIN = "</table_data>";

    public static String XML_DEFCOL = "<defcol>";
    public static String XML_NDEFCOL = "</defcol>";

    public static String XML_COL = "<col>";
    public static String XML_NCOL = "</col>";


    public static String XML_SD = "<data_row>";
    public static String XML_NSD = "</data_row>";
    public static String XML_ROW = "<row>";
    public static String XML_NROW = "</row>";

    /**
     * The three arguments are inserted as given, without escaping, and the version element is
     * fixed.
     */
    public static String getMsgXML_NO_USAR(String id, String comando, String valor) {

        return "<?xml version=\"1.0\"?>"
                + "<client_data>"
                + "<client>"
                + "<id>" + id + "</id>"
                + "<command>" + comando + "</command>"
                + "<value>" + valor + "</value>"
                + "<version>11</version>"
                + "</client>"
                + "</client_data>";
    }

    /**
     * Wraps a command in a JSON object with a fresh upper-case random UUID as id, the current user
     * code, the app name resource and Main.MAIN_VERSION. The third argument is stored under
     * device_id, not under version. Any exception, such as Main.GlobalContext being null, returns
     * an empty string instead of JSON.
     */
    public static String getMsgJSON(String comando, String datos, String version) {

        try {
            String ID = UUID.randomUUID().toString().toUpperCase();

            JSONObject jo = new JSONObject();

            jo.put("id", ID);
            jo.put("usuario", General.cod_vended);
            jo.put("sistema", Main.GlobalContext.getResources().getString(R.string.app_name));
            jo.put("version", Main.MAIN_VERSION);
            jo.put("comando", comando);
            jo.put("datos", datos);
            jo.put("device_id", version);

            return jo.toString();

        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Writes out every row of the cursor starting from the first, which leaves the cursor past the
     * last row. This method does not close the cursor, so the caller still owns it. tableName is
     * used only to look up declared column types, so any type other than varchar needs it to name
     * an existing table.
     */
    public static String TableToXML(Cursor cursor, String tableName) {
        typecur = General.db.rawQuery("pragma table_info(" + tableName + ")", null);

        String header = "";
        int colcount = cursor.getColumnCount();
        int rowcount = cursor.getCount();

        // For a cursor with 3 columns and 2 rows this gives colcount 3 and rowcount 2; cursorSQL
        // reads only colcount.
        header = "<header>"
                + "<param>"
                + "<colcount>" + colcount + "</colcount>"
                + "<rowcount>" + rowcount + "</rowcount>"
                + "</param>"
                + "</header>";

        StringBuilder xmlColTali = new StringBuilder("").append(XML_DEFCOL);
        for (int col = 0; col < cursor.getColumnCount(); col++) {

            xmlColTali.append(XML_COL)
                    .append("<title>")
                    .append(cursor.getColumnName(col))
                    .append("</title>")
                    .append("<type>")
                    .append(getTypeOfColumn(cursor.getColumnName(col)))
                    .append("</type>")
                    .append(XML_NCOL);
        }

        xmlColTali.append(XML_NDEFCOL);

        StringBuilder xmlCollData = new StringBuilder("");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            xmlCollData.append(XML_ROW);

            for (int col = 0; col < cursor.getColumnCount(); col++) {
                xmlCollData.append(XML_COL)
                        .append("<value>")
                        .append(cursor.isNull(col) ? "" : TextUtils.htmlEncode(cursor.getString(col)))
                        .append("</value>").append(XML_NCOL);
            }

            xmlCollData.append(XML_NROW);
            cursor.moveToNext();
        }

        // Closed once all type lookups are done; getTypeOfColumn must not read it after this
        // point.
        typecur.close();

        // The document order is declaration, header, defcol, then data_row with the rows, and
        // finally the closing table_data.
        return XML_INI + header + xmlColTali.toString() + XML_SD + xmlCollData.toString() + XML_NSD + XML_FIN;
    }

    /**
     * Runs sql and builds one spinner item per row, passing column 1 then column 0 to RegSpinner,
     * the same argument order as the placeholder entry whose second argument is "<pl>". ItemVacio
     * must not be null, and an empty string adds no placeholder. The cursor is closed after the
     * adapter is set.
     */
    public static void fillSpinner(Spinner sp, String sql, String ItemVacio) {
        Cursor cur = General.db.rawQuery(sql, null);
        List<RegSpinner> lst = new ArrayList<RegSpinner>();
        // agrego el elemento vacio
        if (ItemVacio.length() > 0)
            lst.add(new RegSpinner(ItemVacio, "<pl>"));

        // agrego la lista de claves, descripciones
        while (cur.moveToNext()) {
            lst.add(new RegSpinner(cur.getString(1), cur.getString(0)));
        }

        ArrayAdapter<RegSpinner> dataAdapter = new ArrayAdapter<RegSpinner>(
                sp.getContext(), android.R.layout.simple_spinner_item, lst);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(dataAdapter);
        cur.close();
    }

    /**
     * Each inner array gives index 0 and then index 1 to RegSpinner, so every entry needs at least
     * two elements.
     */
    public static void fillSpinner(Spinner sp, String[][] list) {
        List<RegSpinner> lst = new ArrayList<RegSpinner>();
        // agrego la lista de claves, descripciones
        for (int i = 0; i < list.length; i++) {
            lst.add(new RegSpinner(list[i][0], list[i][1]));
        }

        ArrayAdapter<RegSpinner> dataAdapter = new ArrayAdapter<RegSpinner>(
                sp.getContext(), android.R.layout.simple_spinner_item, lst);
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(dataAdapter);

    }

    /**
     * Selects the first item whose key equals id. If nothing matches, the current selection stays.
     * Any exception, such as a null key or an item that is not a RegSpinner, is ignored.
     */
    public static void setSpinner(Spinner sp, String id) {
        try {
            for (int i = 0; i < sp.getCount(); i++) {
                RegSpinner r = (RegSpinner) sp.getItemAtPosition(i);
                if (r.key.equals(id)) {
                    sp.setSelection(i);
                    break;
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Returns the first column of the first row as an int. It returns 0 when the query gives no
     * rows or throws, and errors are logged rather than rethrown.
     */
    public static int maxCodigo(String sql) {
        int ret = 0;

        try {
            Cursor c = General.db.rawQuery(sql, null);
            if (c.moveToNext()) {
                ret = c.getInt(0);
            }
            c.close();
        } catch (Exception ex) {
            Utils.debug("Utils", "error en maxCodigo: " + ex.toString());
        }

        return ret;
    }

    /**
     * Works like maxCodigo but returns a double and has no try block, so query errors reach the
     * caller.
     */
    public static double maxCurCodigo(String sql) {
        double ret = 0.0;

        Cursor c = General.db.rawQuery(sql, null);
        if (c.moveToNext()) {
            ret = c.getDouble(0);
        }
        c.close();

        return ret;
    }

    public static String getDescripcion(String sql) {
        return getDescripcion(sql, "");

    }

    /**
     * Returns the first column of the first row, or def when the query gives no rows; the cursor
     * is closed on both paths.
     */
    public static String getDescripcion(String sql, String def) {
        Cursor c = General.db.rawQuery(sql, null);
        if (c.moveToNext()) {
            String ret = c.getString(0);
            c.close();
            return ret;
        }
        c.close();
        return def;
    }

    /**
     * Logs at error level whatever the message is.
     */
    public static void debug(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static MatrixCursor cursorSQL(String sql) {
        return cursorSQL(sql, false);
    }

    /**
     * Sends the query to General.servidor on General.puerto and returns its rows. It returns null
     * when the connection does not open, when a server reply differs from the expected sequence,
     * or when parsing fails before the defcol block closes. getDetalle is not read, and any
     * exception is swallowed.
     */
    public static MatrixCursor cursorSQL(String sql, boolean getDetalle) {
        MatrixCursor matrixCursor = null;
        TCPConn conn = null;
        try {
            conn = new TCPConn(General.servidor, General.puerto);
            if (conn.IsOpen) {

                Tea tea = new Tea("1234567890123456".getBytes());

                byte[] sqlEnc = tea.encrypt(sql.getBytes());

                // Exchange: send the SQL_QUERY command, expect GET_SQL_QUERY before sending the
                // encrypted SQL bytes, then expect SQL_QUERY_OK followed by the XML result in the
                // layout TableToXML writes.
                if (conn.sendMsg(Utils.getMsgJSON("SQL_QUERY", "", ""))) {
                    String res = conn.readMsg();

                    if (res.equals("GET_SQL_QUERY")) {
                        conn.sendMsg(sqlEnc);
                    }

                    // This read happens even when the previous reply was not GET_SQL_QUERY, so the
                    // next message is compared against SQL_QUERY_OK anyway.
                    res = conn.readMsg();
                    if (res.equals("SQL_QUERY_OK")) {
                        String result = conn.readMsg();
                        // a parse error keeps the rows read so far and still closes the connection
                        try {
                            XmlPullParserFactory factory = XmlPullParserFactory
                                    .newInstance();
                            factory.setNamespaceAware(true);
                            XmlPullParser xpp = factory.newPullParser();

                            xpp.setInput(new StringReader(result));

                            int eventType = xpp.getEventType();

                            String[] columnas = null;
                            int colcount = 0;
                            int col = 0;

                            String[] row = null;
                            // col is a shared index. It is reset at colcount for titles and at the
                            // start of each row for values, then incremented for each title or
                            // value.
                            while (eventType != XmlPullParser.END_DOCUMENT) {

                                if (eventType != XmlPullParser.START_TAG) {
                                    if (eventType == XmlPullParser.END_TAG) {
                                        if (xpp.getName().equals("defcol")) {
                                            // The cursor is created only when defcol closes, so a
                                            // row that closes earlier hits a null matrixCursor and
                                            // ends parsing.
                                            matrixCursor = new MatrixCursor(columnas);
                                        } else if (xpp.getName().equals("row")) {
                                            // Each closing row tag adds the current contents of
                                            // row. With colcount 2,
                                            // <row><col><value>a</value></col><col><value>b</value></col></row>
                                            // adds ["a","b"].
                                            matrixCursor.addRow(row);
                                        }
                                    }
                                } else {
                                    if (xpp.getName().equals("colcount")) {
                                        // Moves to the text inside colcount; text that is not a
                                        // number throws NumberFormatException and ends parsing.
                                        xpp.next();
                                        colcount = Integer.parseInt(xpp.getText());
                                        // every column needs its own <title> element in the response
                                        if (colcount < 0 || colcount > result.length()) {
                                            throw new IllegalArgumentException("colcount: " + colcount);
                                        }
                                        // Both arrays take their size from colcount, so titles or
                                        // values beyond that count throw below.
                                        columnas = new String[colcount];
                                        row = new String[colcount];
                                        col = 0;
                                    } else if (xpp.getName().equals("title")) {

                                        xpp.next();
                                        if (columnas == null || col < 0 || col >= columnas.length) {
                                            throw new IllegalArgumentException("title: " + col);
                                        }
                                        columnas[col] = xpp.getText();
                                        col++;

                                    } else if (xpp.getName().equals("row")) {
                                        col = 0;
                                    } else if (xpp.getName().equals("value")) {

                                        // An empty value element moves straight to its end tag,
                                        // for which getText returns null, so a NULL column written
                                        // by TableToXML comes back as null.
                                        xpp.next();
                                        if (row == null || col < 0 || col >= row.length) {
                                            throw new IllegalArgumentException("value: " + col);
                                        }
                                        row[col] = xpp.getText();
                                        col++;
                                    }
                                }
                                eventType = xpp.next();
                            }
                        } catch (Throwable ex) {
                        }
                    }
                }
                conn.close();
            }
        } catch (Exception ex) {
        }

        return matrixCursor;
    }

}
