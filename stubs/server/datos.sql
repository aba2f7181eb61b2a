-- Seed data of the stand-in sync server (sync_server.py): sellers, their settings, two zones of
-- connections with their last readings, current-account documents and the receipt template.

create table gva23 ( cod_vended text primary key, nombre_ven text, inhabilita integer );
insert into gva23 values ('1', 'JUAN PEREZ', 0), ('2', 'ANA GOMEZ', 0), ('9', 'VENDEDOR DE BAJA', 1);

-- settings sent by DATOS_SERVIDOR_JSON; '*' holds those of an unknown seller
create table vendedor_param ( cod_vended text primary key, cod_zona text, consumo_minimo real, consumo_maximo real,
  interes_mora real, recibo_edita_fecha integer, recibo_a_cuenta integer, copias_recibo integer, exige_foto integer );
insert into vendedor_param values
  ('*', '', 0, 0, 0, 0, 0, 1, 0),
  ('1', '''01'',''02''', 2.5, 120.75, 0.001, 1, 0, 2, 0),
  ('2', '''02''', 5, 300, 0, 0, 1, 1, 1);

create table conexion ( cod_client text primary key, razon_soci text, domicilio text, localidad text, c_postal text,
  e_mail text, telefono_1 text, telefono_2 text, telefono_movil text, cod_zona text, nombre_zon text, cod_socio text,
  observacio text, ntcp_orden_medicion integer, ntcp_orden_factura integer, ntcp_cod_medidor text, ntcp_latitud real,
  ntcp_longitud real, ntcp_doble_lectura integer );
insert into conexion values
  ('000101', 'GARCIA MARIA', 'SAN MARTIN 120', 'SAN RAFAEL', '5600', '', '2604420001', '', '5492604100001', '01', 'CENTRO', 'S101', 'PORTON VERDE', 1, 11, 'M-1001', -34.6151, -68.3403, 0),
  ('000102', 'LOPEZ JUAN', 'SAN MARTIN 180', 'SAN RAFAEL', '5600', '', '', '2604420002', '', '01', 'CENTRO', 'S102', '', 2, 12, 'M-1002', -34.6158, -68.3411, 1),
  ('000103', 'FERNANDEZ ROSA', 'BELGRANO 45', 'SAN RAFAEL', '5600', '', '2604420003', '', '', '01', 'CENTRO', 'S103', 'PERRO', 3, 13, 'M-1003', -34.6166, -68.3420, 0),
  ('000104', 'DIAZ PEDRO', 'BELGRANO 99', 'SAN RAFAEL', '5600', '', '', '', '', '01', 'CENTRO', 'S104', '', 4, 14, 'M-1004', -34.6172, -68.3432, 0),
  ('000201', 'SOSA LUIS', 'RUTA 143 KM 2', 'SAN RAFAEL', '5600', '', '2604430001', '', '', '02', 'NORTE', 'S201', '', 1, 21, 'M-2001', -34.6012, -68.3350, 0),
  ('000202', 'ROMERO ANA', 'RUTA 143 KM 3', 'SAN RAFAEL', '5600', '', '', '', '5492604200002', '02', 'NORTE', 'S202', 'CASA AL FONDO', 2, 22, 'M-2002', -34.5990, -68.3321, 0),
  ('000203', 'TORRES ELSA', 'RUTA 143 KM 4', 'SAN RAFAEL', '5600', '', '', '', '', '02', 'NORTE', 'S203', '', 3, 23, 'M-2003', 0, 0, 0);

create view v_ntcp_conexion as
  select cod_client, razon_soci, domicilio, localidad, c_postal, e_mail, telefono_1, telefono_2, cod_zona, nombre_zon,
         cod_socio, observacio, ntcp_orden_medicion, ntcp_cod_medidor, ntcp_latitud, ntcp_longitud, ntcp_doble_lectura
  from conexion;

-- readings, the seeded ones and those the app exports; the last one of each connection opens its next period
create table medicion ( cod_client text, cod_vended text, fecha text, fecha_inicial text, inicial real, final real,
  inicial_2 real, final_2 real, observacion text, latitud real, longitud real, ntcp_latitud real, ntcp_longitud real, foto text );
insert into medicion (cod_client, cod_vended, fecha, fecha_inicial, inicial, final, inicial_2, final_2) values
  ('000101', '1', '2026-10-30 10:00:00', '2026-09-30 10:00:00', 1100, 1200, 0, 0),
  ('000102', '1', '2026-10-30 10:05:00', '2026-09-30 10:05:00', 480, 530, 300, 320),
  ('000103', '1', '2026-10-30 10:10:00', '2026-09-30 10:10:00', 75, 90, 0, 0),
  ('000201', '2', '2026-10-30 11:00:00', '2026-09-30 11:00:00', 2000, 2100, 0, 0),
  ('000202', '2', '2026-10-30 11:05:00', '2026-09-30 11:05:00', 640, 700, 0, 0);

-- final and final_2 are 0: the period the reader fills in
create view v_ntcp_ultima_medicion as
  select c.cod_client, c.cod_zona, m.fecha, 0 as final, '' as observacion, m.fecha as fecha_inicial,
         m.final as inicial, m.final_2 as inicial_2, 0 as final_2
  from conexion c join medicion m on m.rowid = (select max(rowid) from medicion where cod_client = c.cod_client);

create table documento ( cod_client text, t_comp text, n_comp text, fecha_vto text, alternativa_1 text,
  importe_vt real, importe_total_1 real, imputacion real );
insert into documento values
  ('000101', 'FC', '0001-00001001', '2026-10-10 00:00:00', '2026-10-10 00:00:00', 1000, 0, 200),
  ('000101', 'FC', '0001-00001101', '2099-11-10 00:00:00', '2099-11-10 00:00:00', 1500, 0, 0),
  ('000102', 'FC', '0001-00001002', '2026-09-10 00:00:00', '2026-09-25 00:00:00', 800, 850, 0),
  ('000201', 'FC', '0001-00002001', '2099-10-10 00:00:00', '2099-10-10 00:00:00', 1200, 0, 0),
  ('000202', 'ND', '0001-00000202', '2026-08-10 00:00:00', '2026-08-10 00:00:00', 333.33, 0, 0);

create view v_ntcp_ctacte as
  select c.cod_client, c.razon_soci, c.domicilio, c.cod_zona, c.nombre_zon, c.telefono_1, c.telefono_2, c.telefono_movil,
         c.ntcp_cod_medidor, c.ntcp_orden_medicion, c.ntcp_orden_factura, c.ntcp_latitud, c.ntcp_longitud,
         d.t_comp, d.n_comp, d.fecha_vto, d.alternativa_1, d.importe_vt, d.importe_total_1, d.imputacion
  from documento d join conexion c on c.cod_client = d.cod_client;

-- what the app uploads
create table puntos_enc ( id_punto integer, uuid text, estado integer, fecha text, titulo text, observacion text );
create table puntos_det ( id_punto integer, renglon integer, uuid text, observacion text, latitud real, longitud real,
  metros real, altitud real, velocidad real, precision real );
create table recibo_enc ( uuid text, cod_vended text, cod_client text, razon_soci text, domicilio text, fecha text,
  importe real, leyenda_1 text, leyenda_2 text, leyenda_3 text, leyenda_4 text, leyenda_5 text, estado integer );
create table recibo_det ( uuid text, renglon integer, t_comp text, n_comp text, fecha_vto text, importe_vt real,
  cobro real, estado integer );

-- receipt template (com.ralsadex.lib.Typs): a line with a detail tag repeats once per document
create table typ_recibo ( renglon integer, linea text );
insert into typ_recibo values
  (1, 'COOPERATIVA ELECTRICA - RECIBO Nro @NR'),
  (2, 'Fecha: @FP   Cobrador: @VE'),
  (3, 'Conexion: @CC - @RS'),
  (4, 'Domicilio: @DM'),
  (5, '----------------------------------------'),
  (6, '@TC @NC Vto @VT Imp $ @VI Cobro $ @IM'),
  (7, '----------------------------------------'),
  (8, 'TOTAL $ @TT'),
  (9, '@L1'),
  (10, '@L2'),
  (11, '@L3'),
  (12, '@L4'),
  (13, '@L5');
