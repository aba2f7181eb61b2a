#!/usr/bin/env python3
"""Stand-in for the office sync server (the real one, a back office over the company's ERP database,
is not to be had). It speaks the app's protocol over TCP on loopback: every message is a 4-byte
big-endian length and that many bytes, as com.ralsadex.lib.TCPConn frames them. Its data is an SQLite
database in memory, seeded from datos.sql beside this file; it runs the SQL the app sends and stores
what the app uploads, so that a later download shows it. FIND_SERVER is answered over UDP on the
loopback broadcast address 127.255.255.255:29999.

    python3 stubs/server/sync_server.py [--port 5500]
"""
import argparse
import base64
import html
import json
import os
import socket
import socketserver
import sqlite3
import struct
import sys
import threading
import xml.etree.ElementTree as ElementTree

KEY = struct.unpack(">4I", b"1234567890123456")
DELTA, MASK = 0x9E3779B9, 0xFFFFFFFF


def tea_decrypt(data):
    """TEA, 32 cycles, big-endian words, as com.ralsadex.lib.Tea; the zero padding is dropped."""
    out = bytearray()
    for i in range(0, len(data) - len(data) % 8, 8):
        v0, v1 = struct.unpack(">2I", data[i:i + 8])
        total = (DELTA * 32) & MASK
        for _ in range(32):
            v1 = (v1 - ((((v0 << 4) + KEY[2]) ^ (v0 + total) ^ ((v0 >> 5) + KEY[3])) & MASK)) & MASK
            v0 = (v0 - ((((v1 << 4) + KEY[0]) ^ (v1 + total) ^ ((v1 >> 5) + KEY[1])) & MASK)) & MASK
            total = (total - DELTA) & MASK
        out += struct.pack(">2I", v0, v1)
    return bytes(out).rstrip(b"\0").decode("utf-8")


class Data:
    """The server's database; one lock, since every connection has its own thread."""

    def __init__(self, seed):
        self.db = sqlite3.connect(":memory:", check_same_thread=False)
        self.lock = threading.Lock()
        with open(seed, encoding="utf-8") as f:
            self.db.executescript(f.read())

    def query(self, sql, args=()):
        with self.lock:
            cur = self.db.execute(sql, args)
            names = [d[0].lower() for d in cur.description] if cur.description else []
            return names, cur.fetchall()

    def store(self, table, rows, key=None):
        """Inserts rows (dicts); the columns the table lacks are left out. Rows with the same key go first."""
        with self.lock:
            columns = {r[1] for r in self.db.execute("pragma table_info(%s)" % table)}
            for row in rows:
                row = {k: v for k, v in row.items() if k in columns}
                if key:
                    self.db.execute("delete from %s where %s" % (table, " and ".join(k + " = ?" for k in key)),
                                    [row.get(k) for k in key])
                self.db.execute("insert into %s (%s) values (%s)" % (table, ", ".join(row), ", ".join("?" * len(row))),
                                list(row.values()))
            self.db.commit()

    def settings(self, seller):
        names, rows = self.query("select * from vendedor_param where cod_vended in (?, '*') "
                                 "order by cod_vended = '*'", (seller,))
        return dict(zip(names, rows[0]))


def text(value):
    if value is None:
        return ""
    if isinstance(value, bytes):
        return base64.b64encode(value).decode()
    if isinstance(value, float) and value.is_integer():
        return str(int(value))
    return str(value)


def table_xml(names, rows):
    """A result in the layout of Utils.TableToXML, which both Utils.cursorSQL parse."""
    cols = "".join("<col><title>%s</title><type>varchar</type></col>" % html.escape(n) for n in names)
    data = "".join("<row>%s</row>" % "".join("<col><value>%s</value></col>" % html.escape(text(v)) for v in row)
                   for row in rows)
    return ('<?xml version="1.0"?><table_data><header><param><colcount>%d</colcount><rowcount>%d</rowcount>'
            "</param></header><defcol>%s</defcol><data_row>%s</data_row></table_data>" % (len(names), len(rows), cols, data))


def parse_table_xml(xml):
    """Rows (dicts) of a TableToXML document, as the app sends its tables; an empty value is NULL."""
    root = ElementTree.fromstring(xml)
    titles = [title.text for title in root.iter("title")]
    return [dict(zip(titles, [value.text for value in row.iter("value")])) for row in root.iter("row")]


class Connection(socketserver.BaseRequestHandler):

    def send(self, message):
        data = message.encode("utf-8") if isinstance(message, str) else message
        self.request.sendall(struct.pack(">I", len(data)) + data)

    def read(self):
        head = self.request.recv(4, socket.MSG_WAITALL)
        if len(head) < 4:
            raise EOFError
        size = struct.unpack(">I", head)[0]
        data = b""
        while len(data) < size:
            chunk = self.request.recv(size - len(data))
            if not chunk:
                raise EOFError
            data += chunk
        return data

    def handle(self):
        pending = None
        try:
            while True:
                message, pending = pending or self.read(), None
                pending = self.command(message)
        except EOFError:
            pass

    def command(self, message):
        """Answers one command; returns a message already read that belongs to the next one."""
        data = self.server.data
        text_message = message.decode("utf-8", "replace")
        if text_message.startswith("<"):
            client = ElementTree.fromstring(text_message).find("client")
            if client.findtext("command") == "SQL_QUERY":
                sql = client.findtext("value")
                self.send("SQL_QUERY_OK")
                self.send(table_xml(*data.query(sql)))
            return None
        request = json.loads(text_message)
        command, seller = request.get("comando"), request.get("usuario", "")
        if command == "PRUEBA_SERVIDOR":
            self.send("PRUEBA_SERVIDOR_OK")
        elif command == "DATOS_SERVIDOR_JSON":
            s = data.settings(seller)
            template = "\r\n".join(r[0] for r in data.query("select linea from typ_recibo order by renglon")[1])
            self.send(json.dumps({"comando": "DATOS_SERVIDOR_JSON_OK",
                                  "consumo_minimo": text(s["consumo_minimo"]), "consumo_maximo": text(s["consumo_maximo"]),
                                  "cod_zona": s["cod_zona"] or "''", "interes_mora": s["interes_mora"],
                                  "recibo_edita_fecha": s["recibo_edita_fecha"], "recibo_a_cuenta": s["recibo_a_cuenta"],
                                  "copias_recibo": s["copias_recibo"], "typ_recibo": template, "exige_foto": s["exige_foto"]}))
        elif command == "SQL_JSON_TEMP":
            self.send("SQL_JSON_TEMP_OK")
            self.send_rows(*data.query(request["datos"]))
        elif command == "CTACTE_JSON_TEMP":
            zones = data.settings(seller)["cod_zona"] or "''"
            self.send("CTACTE_JSON_TEMP_OK")
            self.send_rows(*data.query("select * from v_ntcp_ctacte where cod_zona in (%s) "
                                       "order by cod_client, t_comp, n_comp" % zones))
        elif command == "GRABAR_MEDICION_JSON":
            self.send("DATOS_MEDICION_JSON")
            while True:
                message = self.read()
                try:
                    if tea_decrypt(message) != "MEDICION_JSON":
                        return message
                except (UnicodeDecodeError, ValueError):
                    return message
                reading = json.loads(tea_decrypt(self.read()))
                data.store("medicion", [reading], key=("cod_client", "fecha"))
                self.send("MEDICION_JSON_OK")
        elif command == "GRABAR_PUNTOS":
            self.send("DATOS_PUNTOS")
            headers = parse_table_xml(tea_decrypt(self.read()))
            points = parse_table_xml(tea_decrypt(self.read()))
            data.store("puntos_enc", headers, key=("uuid",))
            uuids = {h["uuid"] for h in headers}
            with data.lock:
                data.db.executemany("delete from puntos_det where uuid = ?", [(u,) for u in uuids])
            data.store("puntos_det", [p for p in points if p.get("uuid") in uuids])
            self.send("PUNTOS_OK")
        elif command == "GRABAR_RECIBO":
            self.send("DATOS_RECIBO")
            receipts = parse_table_xml(tea_decrypt(self.read()))
            lines = parse_table_xml(tea_decrypt(self.read()))
            data.store("recibo_enc", receipts, key=("uuid",))
            data.store("recibo_det", lines, key=("uuid", "renglon"))
            self.send(json.dumps({"comando": "RECIBO_OK", "comprobantes": [{"id": r["uuid"]} for r in receipts]}))
        elif command == "SQL_QUERY":
            self.send("GET_SQL_QUERY")
            sql = tea_decrypt(self.read())
            self.send("SQL_QUERY_OK")
            self.send(table_xml(*data.query(sql)))
        else:
            self.send("COMANDO_DESCONOCIDO")
        return None

    def send_rows(self, names, rows):
        """A *_JSON_TEMP reply: the header, then a row a message keyed by field number, then an empty message."""
        blobs = {i for row in rows for i, v in enumerate(row) if isinstance(v, bytes)}
        self.send(json.dumps({"RecordCount": len(rows), "Columns": [
            {"DisplayName": n, "FieldNo": str(i), "DataType": "blob" if i in blobs else "varchar"}
            for i, n in enumerate(names)]}))
        for row in rows:
            self.send(json.dumps({str(i): text(v) for i, v in enumerate(row) if v is not None}))
        self.send(b"")


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def answer_find_server(port):
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    try:
        udp.bind(("127.255.255.255", 29999))
    except OSError as e:
        print("FIND_SERVER not answered: %s" % e, flush=True)
        return
    while True:
        message, sender = udp.recvfrom(4096)
        try:
            if json.loads(message.decode("utf-8")).get("comando") == "FIND_SERVER":
                udp.sendto(json.dumps({"comando": "FIND_SERVER_OK", "ip": "127.0.0.1", "port": port}).encode(), sender)
        except ValueError:
            pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=5500)
    parser.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "datos.sql"))
    args = parser.parse_args()
    server = Server(("127.0.0.1", args.port), Connection)
    server.data = Data(args.data)
    threading.Thread(target=answer_find_server, args=(args.port,), daemon=True).start()
    print("listening on 127.0.0.1:%d" % args.port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
