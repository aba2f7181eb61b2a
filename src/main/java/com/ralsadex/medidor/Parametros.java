/*
 * Settings screen where the user picks a seller from a spinner filled by a query, edits the TCP
 * server host and port, tests the connection, or finds the server with a UDP broadcast, then saves
 * from the options menu. Network work runs on background threads that post integer codes to a
 * Handler on the main thread. server_name and server_port are shared between the threads, which
 * write them, and the handler, which reads them for messages and for filling the fields. Saving
 * copies the selection and fields into General and closes the screen only when
 * General.grabarParametros returns true.
 */
package com.ralsadex.medidor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralsadex.lib.TCPConn;
import com.ralsadex.lib.Utiles;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.json.JSONObject;

public class Parametros extends AppCompatActivity implements View.OnClickListener {

    EditText edServidor,edPuerto;
    Spinner spVendedor;
    Button btnTestLocal,btnFindLocal;
    /**
     * Written by the worker threads and read by the handler, so messages and filled fields show
     * the host and port the thread last used.
     */
    String server_name = "";
    Integer server_port = 0;
    Context context = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.param);

        Utiles.setActivityTitle(this,"Parámetros");

        context = this;

        btnTestLocal = (Button) findViewById(R.id.btnTestLocal);
        btnTestLocal.setOnClickListener(this);

        btnFindLocal = (Button) findViewById(R.id.btnFindLocal);
        btnFindLocal.setOnClickListener(this);

        spVendedor = (Spinner) findViewById(R.id.cboVendedor);
        // Filled first so that setSpinner has entries to choose the stored seller code from.
        Utils.fillSpinner(spVendedor,"select cod_vended, nombre_ven from gva23 order by cod_vended","");
        Utils.setSpinner(spVendedor, General.cod_vended);

        edServidor = (EditText) findViewById(R.id.edServidorTCP);
        edPuerto = (EditText) findViewById(R.id.edPuertoTCP);
        // Restricts the port field to a numeric keyboard.
        edPuerto.setInputType(InputType.TYPE_CLASS_NUMBER);

        edServidor.setText(General.servidor);
        edPuerto.setText(Integer.toString(General.puerto));

    }

    @Override
    public void onClick(View view) {

        if(view == btnTestLocal) {
            testConexion(edServidor.getText().toString(),Utiles.getInt(edPuerto.getText().toString()));
        }

        if(view == btnFindLocal) {
            findServer();
        }
    }

 @Override
    protected void onResume() {
        super.onResume();
    }

    private void testConexion(final String name,final int port){
        // Stored before the thread starts so the handler's success or error message names the host
        // being tested.
        server_name = name;
        server_port = port;

        // Network calls are not allowed on the Android main thread, so the test runs here and
        // reports back only through the handler.
        new Thread() {
            public void run() {
                try{
                    TCPConn conn = new TCPConn(server_name,server_port);

                    if(conn.IsOpen) {
                        // Message 1 is posted only when the send succeeds and the reply equals
                        // "PRUEBA_SERVIDOR_OK" exactly; otherwise message 0.
                        if (conn.sendMsg(Utils.getMsgJSON("PRUEBA_SERVIDOR","","")) && conn.readMsg().equals("PRUEBA_SERVIDOR_OK"))
                            handler.sendEmptyMessage(1);
                        else
                            handler.sendEmptyMessage(0);

                        // The connection is closed only in the branch where it was opened.
                        conn.close();
                    }else
                        handler.sendEmptyMessage(0);

                } catch(Exception e) {
                    // Any exception from connecting, sending or reading is reported the same way
                    // as a failed test, as message 0.
                    handler.sendEmptyMessage(0);
                }
            }
        }.start();
    }

    // Busca el servidor en la red local mediante un broadcast UDP
    private void findServer(){
        // Broadcasts a FIND_SERVER JSON message to UDP port 29999 and waits for one reply, whose
        // ip and port replace the fields via message 2.
        new Thread() {
            public void run() {
                DatagramSocket udpSocket = null;
                try {
                    String msg = Utils.getMsgJSON("FIND_SERVER","","");

                    byte[] send_data = msg.getBytes();

                    udpSocket = new DatagramSocket();
                    udpSocket.setBroadcast(true);
                    // receive blocks at most 10000 ms, that is 10 seconds; a timeout throws and
                    // ends in the catch, posting message 3.
                    udpSocket.setSoTimeout(10000);

                    DatagramPacket sendPacket = new DatagramPacket( send_data,
                                                                    send_data.length,
                                                                    Utiles.getBroadcastAddress(context),
                                                                    29999);
                    udpSocket.send(sendPacket);

                    // A reply longer than 1024 bytes is cut to that length by the datagram
                    // receive, and a cut JSON text fails to parse and ends as message 3.
                    byte[] receive_data = new byte[1024];
                    DatagramPacket receivePacket = new DatagramPacket(receive_data, receive_data.length);
                    udpSocket.receive(receivePacket);

                    // getLength limits decoding to the bytes actually received instead of the
                    // whole 1024-byte buffer.
                    JSONObject jobj = new JSONObject(new String(receivePacket.getData(), 0, receivePacket.getLength()));

                    // If the command is anything else, no message is posted and the fields stay
                    // unchanged.
                    if(jobj.getString("comando").equals("FIND_SERVER_OK")) {
                        server_name = jobj.getString("ip");
                        // The port arrives as a string in the JSON and is converted here.
                        server_port = Utiles.getInt(jobj.getString("port"));
                        handler.sendEmptyMessage(2);
                    }

                } catch (Exception e) {
                    Utils.debug("Parametros","Error Broadcast: " + e.getMessage());
                    handler.sendEmptyMessage(3);
                } finally {
                    // Runs on success, timeout or error, so the socket is closed on every path.
                    if (udpSocket != null) udpSocket.close();
                }
            }
        }.start();

    }

    /**
     * Created on the main thread during activity construction, so the callback runs there and may
     * touch views; codes are 0 connection failed, 1 connection correct, 2 server found, 3 server
     * not found.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Error de conexión
                    Utiles.showMessage(context,"Error al conectar con Servidor " + server_name);
                    break;
                case 1:
                    // Conexion OK
                    Utiles.showMessage(context,"Conexion con Servidor " + server_name + " Correcta");
                    break;
                case 2:
                    // Servidor encontrado
                    edServidor.setText(server_name);
                    edPuerto.setText(Integer.toString(server_port));
                    break;
                case 3:
                    // Servidor no encontrado
                    Utiles.showMessage(context,"Servidor no encontrado");
                    break;
            }
            return true;
        }
    });

    private  boolean grabarDatos(){

        // With no seller selected, the code "0" is stored.
        if(spVendedor.getSelectedItem()!= null)
            General.cod_vended = ((RegSpinner) spVendedor.getSelectedItem()).key;
        else
           General.cod_vended = "0";

        General.servidor = edServidor.getText().toString();
        General.puerto = Utiles.getInt(edPuerto.getText().toString());

        // General's fields are already overwritten before this call, whether or not saving
        // succeeds.
        return General.grabarParametros();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.param, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_back){
            // Passes the app's database file path to Utiles.exportDB and shows the confirmation
            // only when it returns true.
            if(Utiles.exportDB(Main.GlobalContext.getDatabasePath(DatabaseHelper.DATABASE_NAME).toString(),"ntmedidor"))
                Utiles.showMessage(this,"Se generó correctamente el backtup de la base de datos");
            return true;
        }

        if (id == R.id.action_save) {
            // If saving fails the screen stays open so the user can correct the values.
            if(this.grabarDatos())
                finish();
        }

        // Returns true for every item, so ids not handled above are also reported as consumed.
        return true;
    }
}
