package com.ralsadex.lib;

import com.ralsadex.medidor.Main;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * TCP connection to the sync server. Every message is framed as a 4-byte big-endian length followed
 * by that many bytes; text is UTF-8. A row stream (readMsgTmp) is one message per row, ended by an
 * empty message.
 */
public class TCPConn {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public boolean IsOpen = false;
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;

    public TCPConn(String host, int port) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), 5000);
            socket.setSoTimeout(60000);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            IsOpen = true;
        } catch (Exception e) {
            Utils.debug("TCPConn", "Error al conectar " + host + ":" + port + " " + e);
        }
    }

    public boolean sendMsg(String msg) {
        return sendMsg(msg.getBytes(UTF8));
    }

    public boolean sendMsg(byte[] msg) {
        try {
            out.writeInt(msg.length);
            out.write(msg);
            out.flush();
            return true;
        } catch (Exception e) {
            Utils.debug("TCPConn", "Error sendMsg: " + e);
            return false;
        }
    }

    /** Returns "" when nothing can be read. */
    public String readMsg() {
        try {
            return new String(readFrame(), UTF8);
        } catch (Exception e) {
            Utils.debug("TCPConn", "Error readMsg: " + e);
            return "";
        }
    }

    /** Writes the rows of a *_JSON_TEMP reply, one per line, to files/temp_<table>.txt. */
    public boolean readMsgTmp(String table) {
        File file = new File(Main.GlobalContext.getFilesDir(), "temp_" + table + ".txt");
        try {
            OutputStream tmp = new FileOutputStream(file);
            try {
                byte[] row;
                while ((row = readFrame()).length > 0) {
                    tmp.write(row);
                    tmp.write('\n');
                }
            } finally {
                tmp.close();
            }
            return true;
        } catch (Exception e) {
            Utils.debug("TCPConn", "Error readMsgTmp: " + e);
            return false;
        }
    }

    public void close() {
        IsOpen = false;
        try {
            socket.close();
        } catch (IOException e) {
            Utils.debug("TCPConn", "Error close: " + e);
        }
    }

    private byte[] readFrame() throws IOException {
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        return frame;
    }
}
