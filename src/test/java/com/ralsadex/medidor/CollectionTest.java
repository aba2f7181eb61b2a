/*
 * Robolectric tests that drive the collection screens from the main menu: the accounts list
 * (SeleCtaCte), payment entry (Cobranza), and the receipts query (CobranzaConsulta) with its
 * print, PDF, messaging and delete actions. seed() restarts Main, inserts a seller and five ctacte
 * documents, and resets the static General settings the screens read, so each test starts from the
 * same data and parameters. Helpers reach each screen by clicking a menu row or a menu action and
 * taking the started activity from App.next. Tests then act through widgets and check toasts,
 * started intents and rows counted with App.count.
 */
package com.ralsadex.medidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralsadex.lib.Utiles;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/** Collection: current accounts, a payment with its receipt, the receipts query and what it does with a receipt. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    /**
     * Shared column list for every ctacte insert, and each appended values tuple must follow this
     * order. The expectations treat importe_vt as the document amount and importe_total_1 with
     * alternativa_1 as an alternative amount and due date. They subtract imputacion, so 1000 with
     * 200 imputed gives a base of 800.
     */
    static final String CTACTE = "insert into ctacte (cod_client, razon_soci, domicilio, cod_zona, nombre_zon, telefono_1, telefono_movil, ntcp_cod_medidor, "
            + "ntcp_orden_medicion, ntcp_orden_factura, t_comp, n_comp, fecha_vto, alternativa_1, importe_vt, importe_total_1, imputacion) values ";
    /**
     * Launcher activity, rebuilt by seed() before each test and used as the starting point of
     * every helper that clicks a menu row.
     */
    Main main;

    @Before
    public void seed() {
        main = App.start();
        // Seller '1' in gva23 is the one General.cod_vended must match for a save to pass. Client
        // 000101 gets a past-due document with 200 imputed and a far-future one. 000102 has an
        // alternative amount and due date, and the two zone-02 clients carry one document each,
        // the last of type ND with a non-round amount.
        App.sql("insert into gva23 values ('1', 'JUAN')",
                CTACTE + "('000101', 'GARCIA MARIA', 'SAN MARTIN 120', '01', 'CENTRO', '', '5492604100001', 'M-1001', 1, 11, 'FC', '0001-00001001', '2026-10-10 00:00:00', '2026-10-10 00:00:00', 1000, 0, 200)",
                CTACTE + "('000101', 'GARCIA MARIA', 'SAN MARTIN 120', '01', 'CENTRO', '', '5492604100001', 'M-1001', 1, 11, 'FC', '0001-00001101', '2099-11-10 00:00:00', '2099-11-10 00:00:00', 1500, 0, 0)",
                CTACTE + "('000102', 'LOPEZ JUAN', 'SAN MARTIN 180', '01', 'CENTRO', '2604420002', '', 'M-1002', 2, 12, 'FC', '0001-00001002', '2026-09-10 00:00:00', '2026-09-25 00:00:00', 800, 850, 0)",
                CTACTE + "('000201', 'SOSA LUIS', 'RUTA 143', '02', 'NORTE', '', '', 'M-2001', 1, 21, 'FC', '0001-00002001', '2099-10-10 00:00:00', '2099-10-10 00:00:00', 1200, 0, 0)",
                CTACTE + "('000202', 'ROMERO ANA', 'RUTA 143 KM 3', '02', 'NORTE', '', '', 'M-2002', 2, 22, 'ND', '0001-00000202', '2099-08-10 00:00:00', '2099-08-10 00:00:00', 333.33, 0, 0)");
        // General fields are static and outlive a test, so they are reset here. Tests that change
        // cod_vended restore it before the step that must pass.
        General.cod_vended = "1";
        // Late interest per day on the document amount: 10 days late on 1000 adds 1000 × 0.001 ×
        // 10 = 10.
        General.interes_mora = 0.001;
        // With no balance on account allowed, paying more than the checked documents is rejected
        // with its own message.
        General.recibo_a_cuenta = 0;
        General.recibo_edita_fecha = 1;
        // Two copies make the printed text file hold the filled template twice.
        General.copias_recibo = 2;
        // Its @ placeholders are filled per receipt and detail line. The print test's expected
        // text shows each one replaced, with the CRLF line ends kept and one more added after the
        // last line.
        General.typ_recibo = "RECIBO Nro @NR\r\nConexion: @CC - @RS\r\n@TC @NC Vto @VT Cobro $ @IM\r\nTOTAL $ @TT";
    }

    /**
     * Menu row 2 opens the accounts list; MainTest checks the row-to-screen order.
     */
    private SeleCtaCte openAccounts() {
        App.clickRow((ListView) main.findViewById(R.id.menu_list), 2);
        return App.next(main, SeleCtaCte.class);
    }

    /**
     * Adapter items are Cursors already moved to the requested row, so the code column is read
     * straight from them.
     */
    private static String client(ListView list, int position) {
        Cursor row = (Cursor) list.getAdapter().getItem(position);
        return row.getString(row.getColumnIndex("cod_client"));
    }

    /**
     * Clicks each listed row whose cod_client equals code, then the collect action starts Cobranza
     * for what was clicked.
     */
    private Cobranza openCollect(String code) {
        SeleCtaCte cuentas = openAccounts();
        ListView list = (ListView) cuentas.findViewById(R.id.lvGridCtaCte);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (client(list, i).equals(code)) App.clickRow(list, i);
        }
        App.menu(cuentas, R.id.action_ctacte);
        return App.next(cuentas, Cobranza.class);
    }

    /**
     * Whole days from the given yyyy-MM-dd date to today as parsed by Utiles. Integer division
     * drops any partial day, and a future date gives a negative count. Tests use it to rebuild the
     * app's late interest, so the expected amounts follow the run date.
     */
    private static long daysSince(String date) {
        Date today = Utiles.StringToDate(Utiles.getCurrentDate());
        return (today.getTime() - Utiles.StringToDate(date, "yyyy-MM-dd").getTime()) / (1000 * 60 * 60 * 24);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void accountsAreFilteredByZoneSearchedSortedAndOpenCollect() {
        SeleCtaCte cuentas = openAccounts();
        ListView list = (ListView) cuentas.findViewById(R.id.lvGridCtaCte);
        // Five documents but four rows: client 000101's two documents share one row.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("000101", client(list, 0));                      // sorted by Socio: GARCIA first
        ((Spinner) cuentas.findViewById(R.id.cboZona)).setSelection(2);  // 02 NORTE
        // Idling lets the spinner's selection listener run and reload the list before it is read.
        App.idle();
        list = (ListView) cuentas.findViewById(R.id.lvGridCtaCte);
        assertEquals(2, list.getAdapter().getCount());
        cuentas.onContextItemSelected(new RoboMenuItem(1));            // Conexion
        assertEquals("000201", client(list = (ListView) cuentas.findViewById(R.id.lvGridCtaCte), 0));
        ((EditText) cuentas.findViewById(R.id.edBuscarCtaCte)).setText("202");
        // Clicking the search button applies '202', which leaves client 000202 alone.
        cuentas.findViewById(R.id.btnBuscarCtaCte).performClick();
        list = (ListView) cuentas.findViewById(R.id.lvGridCtaCte);
        assertEquals(1, list.getAdapter().getCount());
        // Row text joins the zone code and zone name with a dash.
        assertTrue(text(list.getAdapter().getView(0, null, list), R.id.it_datos).contains("Zona: 02-NORTE"));
        // No row is clicked here; the collect action opens the one row left.
        App.menu(cuentas, R.id.action_ctacte);
        Cobranza cobranza = App.next(cuentas, Cobranza.class);
        // Header lines are code and name, then address, then the meter code.
        assertEquals("000202 - ROMERO ANA\nRUTA 143 KM 3\nMedidor: M-2002", text(cobranza.getWindow().getDecorView(), R.id.et_cliente));
    }

    @Test
    public void documentsGetTheAlternativeDueAmountLateInterestAndRoundingToFive() {
        // Client 000102 has an alternative due date and amount, which drive the expected balance.
        Cobranza cobranza = openCollect("000102");
        ListView docs = Cobranza.lista;
        assertEquals(1, docs.getAdapter().getCount());
        Cobranza.TempData doc = (Cobranza.TempData) docs.getAdapter().getItem(0);
        // Interest is computed on the base amount 800 but added to the alternative amount 850. It
        // is counted from the alternative due date and rounded to 2 decimals.
        double raw = 850 + Utiles.RedondeoTG(daysSince("2026-09-25") * 0.001 * 800, 2);
        // A whole result stays as it is; otherwise it rises to the next multiple of 5. For
        // example, 33 days late gives 850 + 26.40 = 876.40, and ceil(876.40 / 5) × 5 = 880.
        double expected = raw == Math.floor(raw) ? raw : Math.ceil(raw / 5) * 5;
        assertEquals(expected, doc.getSaldo(), 0.001);
        // fecha_vto_pan holds the alternative due date, not fecha_vto.
        assertEquals("25/09/2026", Utiles.DateToString(doc.fecha_vto_pan));
    }

    @Test
    public void collectChecksTheReceiptThenSavesPrintsAndCloses() throws Exception {
        // A detail row already pointing at 0001-00001101 hides that document from the list. Two
        // more 000101 documents with cent amounts are added to test the summed total.
        App.sql("insert into recibo_det (uuid, renglon, t_comp, n_comp) values ('VIEJO', 1, 'FC', '0001-00001101')",
                CTACTE + "('000101', 'GARCIA MARIA', 'SAN MARTIN 120', '01', 'CENTRO', '', '', 'M-1001', 1, 11, 'FC', '0001-00001201', '2099-12-10 00:00:00', '2099-12-10 00:00:00', 120.10, 0, 0)",
                CTACTE + "('000101', 'GARCIA MARIA', 'SAN MARTIN 120', '01', 'CENTRO', '', '', 'M-1001', 1, 11, 'FC', '0001-00001202', '2099-12-10 00:00:00', '2099-12-10 00:00:00', 240.20, 0, 0)");
        Cobranza cobranza = openCollect("000101");
        ListView docs = Cobranza.lista;
        assertEquals(3, docs.getAdapter().getCount());                 // 0001-00001101 is in a receipt already
        // The base is 1000 - 200 imputed, plus 1000 × 0.001 per late day, so 10 days late gives
        // 810. The result is whole, so the rounding to 5 leaves it unchanged.
        double saldo = 800 + daysSince("2026-10-10");
        App.menu(cobranza, R.id.action_next);
        View decor = cobranza.getWindow().getDecorView();
        EditText fecha = (EditText) decor.findViewById(R.id.edFecha), cobro = (EditText) decor.findViewById(R.id.edCobro);
        cobro.setText("100");
        App.menu(cobranza, R.id.action_save);
        // With no document checked, the selection message comes first even though an amount is
        // filled in.
        assertEquals("Seleccione un comprobante por favor", App.toast());

        // Checking row 0, document 0001-00001001, updates the total label at once.
        docs.getAdapter().getView(0, null, docs).findViewById(R.id.checkBox1).performClick();
        assertEquals("Total Comprobantes: " + Utiles.FormatoMoneda(saldo, 2), text(decor, R.id.et_total));
        cobro.setText("");
        App.menu(cobranza, R.id.action_save);
        assertEquals("Falta ingresar Importe", App.toast());
        // An amount that differs from the checked total is rejected. 100 and 99999 get different
        // messages, and the second names the on-account rule set in seed().
        cobro.setText("100");
        App.menu(cobranza, R.id.action_save);
        assertEquals("Importe Inválido. Debe ser igual al total de comprobantes seleccionados.", App.toast());
        cobro.setText("99999");
        App.menu(cobranza, R.id.action_save);
        assertEquals("Importe Inválido. No se permite saldo a cuenta.", App.toast());
        for (int i = 0; i < 3; i++) docs.getAdapter().getView(i, null, docs).findViewById(R.id.checkBox1).performClick();  // 1001 off, 1201 and 1202 on
        decor.findViewById(R.id.btnTotal).performClick();               // 120,10 + 240,20
        // The total is written back in the local money format, with a comma decimal.
        assertEquals("360,30", cobro.getText().toString());
        // With a future receipt date the screen stays open, and the count below shows no header
        // was written.
        fecha.setText("01/01/2099");
        App.menu(cobranza, R.id.action_save);
        assertFalse(cobranza.isFinishing());
        // Seller 7 is not in gva23, so the save stops with a toast and, as the count below shows,
        // before any recibo_enc row is written.
        General.cod_vended = "7";
        fecha.setText(Utiles.getCurrentDate());
        App.menu(cobranza, R.id.action_save);
        assertEquals("Código de Vendedor inválido: 7 - Revisar Parámetros", App.toast());
        assertEquals(0, App.count("select count(*) from recibo_enc"));

        General.cod_vended = "1";
        // With a valid seller and today's date, the save completes and closes the screen.
        App.menu(cobranza, R.id.action_save);
        assertTrue(cobranza.isFinishing());
        // The header stores the summed amount 120.10 + 240.20 = 360.30 with estado 0.
        assertEquals(1, App.count("select count(*) from recibo_enc where cod_client = '000101' and estado = 0 and importe = 360.30"));
        // Detail due dates are stored as dd/MM/yyyy text, unlike the timestamp format in ctacte.
        assertEquals(1, App.count("select count(*) from recibo_det where n_comp = '0001-00001202' and fecha_vto = '10/12/2099'"));
        // After saving, the receipt is offered through a chooser.
        Intent share = shadowOf(cobranza).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
    }

    /**
     * Three receipt headers: two with estado 0 for 000101 (800, and 100 on a later date), and one
     * with estado 1 for 920 on that same later date. Only the first gets a detail line, which the
     * print and PDF tests render.
     */
    private void receipts() {
        App.sql("insert into recibo_enc (uuid, cod_vended, cod_client, razon_soci, fecha, importe, estado) values "
                        + "('A1B2C3D4-1', '1', '000101', 'GARCIA MARIA', '10/12/2026', 800, 0), ('A1B2C3D4-2', '1', '000102', 'LOPEZ JUAN', '11/12/2026', 920, 1), "
                        + "('A1B2C3D4-3', '1', '000101', 'GARCIA MARIA', '11/12/2026', 100, 0)",
                "insert into recibo_det values ('A1B2C3D4-1', 1, 'FC', '0001-00001001', '10/10/2026', 1000, 800, 0)");
    }

    /**
     * Seeding comes first, so the rows already exist when menu row 3 creates the query screen.
     */
    private CobranzaConsulta openReceipts() {
        receipts();
        App.clickRow((ListView) main.findViewById(R.id.menu_list), 3);
        return App.next(main, CobranzaConsulta.class);
    }

    /**
     * Sets a filter spinner and idles, so its listener reruns the query before the labels are
     * read.
     */
    private static void select(CobranzaConsulta c, int spinner, int position) {
        ((Spinner) c.findViewById(spinner)).setSelection(position);
        App.idle();
    }

    @Test
    public void receiptsQueryFiltersByStateDateAndClientWithCountAndTotal() {
        CobranzaConsulta consulta = openReceipts();
        // The default state filter shows estado 0 only: two receipts, 800 + 100 = 900.
        assertEquals("Registros: 2", text(consulta.getWindow().getDecorView(), R.id.etRegCR));
        assertEquals("Total: 900,00", text(consulta.getWindow().getDecorView(), R.id.etTotalCobranza));
        select(consulta, R.id.cboEstadoRec, 1);
        // Position 1 shows the estado 1 receipt alone.
        assertEquals("Total: 920,00", text(consulta.getWindow().getDecorView(), R.id.etTotalCobranza));
        select(consulta, R.id.cboEstadoRec, 2);
        // Position 2 of the state spinner lifts that filter. The date spinner then keeps the two
        // receipts of that date, 920 + 100 = 1.020,00, with a dot for thousands.
        select(consulta, R.id.cboFechaRec, 2);                        // 11/12/2026
        assertEquals("Registros: 2", text(consulta.getWindow().getDecorView(), R.id.etRegCR));
        assertEquals("Total: 1.020,00", text(consulta.getWindow().getDecorView(), R.id.etTotalCobranza));
        select(consulta, R.id.cboClienteRec, 1);                      // 000101
        // The client filter leaves only the 100 receipt of 000101.
        assertEquals("Total: 100,00", text(consulta.getWindow().getDecorView(), R.id.etTotalCobranza));
    }

    /**
     * Clicks the first receipt row, A1B2C3D4-1 under the default filter, then runs a context
     * action by item id. As the tests show, 0 prints, 1 writes a PDF, 2 sends it by messaging, 3
     * deletes one receipt and 4 deletes all.
     */
    private CobranzaConsulta onFirstReceipt(int action) {
        CobranzaConsulta consulta = openReceipts();
        App.clickRow((ListView) consulta.findViewById(R.id.lvGridCR), 0);
        consulta.onContextItemSelected(new RoboMenuItem(action));
        App.idle();
        return consulta;
    }

    /**
     * The file Uri travels in the EXTRA_STREAM of the send intent.
     */
    private static Uri sharedUri(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void printWritesTheFilledTemplateWithItsCopiesAndSharesIt() throws Exception {
        CobranzaConsulta consulta = onFirstReceipt(0);
        // In the expected filled template, @NR shows the uuid without its '-1' suffix, amounts use
        // a comma decimal, and a CRLF closes the copy.
        String one = "RECIBO Nro A1B2C3D4\r\nConexion: 000101 - GARCIA MARIA\r\nFC 0001-00001001 Vto 10/10/2026 Cobro $ 800,00\r\nTOTAL $ 800,00\r\n";
        // The file is named after the full uuid and placed in the app folder from
        // Utiles.getFolder.
        File file = new File(Utiles.getFolder(consulta), "recibo_A1B2C3D4-1.txt");
        // Each of the two copies is preceded by the same fixed escape sequence, so the file holds
        // prefix plus text twice.
        assertEquals("\u001b&k2S" + one + "\u001b&k2S" + one, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The started activity is a chooser, and the send intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(consulta).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The file is shared through a content Uri rather than a file path.
        assertEquals("content", sharedUri(send).getScheme());
        assertTrue(sharedUri(send).getPath().endsWith("recibo_A1B2C3D4-1.txt"));
    }

    @Test
    public void pdfReceiptIsWrittenAndShared() throws Exception {
        CobranzaConsulta consulta = onFirstReceipt(1);
        Intent send = shadowOf(consulta).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        // PDFBox on Android must be initialised with a context before a document is loaded.
        PDFBoxResourceLoader.init(consulta);
        PDDocument pdf = PDDocument.load(new File(Utiles.getFolder(consulta), "recibo_A1B2C3D4-1.pdf"));
        String text = new PDFTextStripper().getText(pdf);
        pdf.close();
        // Text extracted from the PDF must hold the same filled lines as the text print; the
        // message argument shows the whole text on failure.
        assertTrue(text, text.contains("Conexion: 000101 - GARCIA MARIA"));
        assertTrue(text, text.contains("TOTAL $ 800,00"));
    }

    @Test
    public void whatsappSendsThePdfToTheClientsPhoneOnlyWhenInstalled() {
        // Without the com.whatsapp package installed, nothing is started.
        CobranzaConsulta consulta = onFirstReceipt(2);
        assertNull(shadowOf(consulta).getNextStartedActivity());
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // After a package of that name is installed in the shadow package manager, the same action
        // is repeated and now sends.
        shadowOf(consulta.getPackageManager()).installPackage(whatsapp);
        consulta.onContextItemSelected(new RoboMenuItem(2));
        Intent send = shadowOf(consulta).getNextStartedActivity();
        assertEquals("com.whatsapp", send.getPackage());
        // The jid is the client's telefono_movil from ctacte followed by the messaging domain.
        assertEquals("5492604100001@s.whatsapp.net", send.getStringExtra("jid"));
        assertTrue(sharedUri(send).getPath().endsWith("recibo_A1B2C3D4-1.pdf"));
    }

    /**
     * Types into the password field of the newest dialog and confirms with the positive button.
     */
    private static void password(String clave) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edDlgClave)).setText(clave);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    @Test
    public void deleteOneOrAllNeedsTheParametersPassword() {
        CobranzaConsulta consulta = onFirstReceipt(3);
        // A wrong key shows a toast and leaves all three receipts in place.
        password("9999");
        assertEquals("Clave incorrecta", App.toast());
        assertEquals(3, App.count("select count(*) from recibo_enc"));
        consulta.onContextItemSelected(new RoboMenuItem(3));
        // Key 1234 is accepted here, and a confirmation dialog then asks before deleting.
        password("1234");
        assertEquals("¿Borra Recibo?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();   // "Si"
        App.idle();
        // Deleting one receipt removes its header and its only detail line, so both counts must be
        // zero.
        assertEquals(0, App.count("select count(*) from recibo_enc where uuid = 'A1B2C3D4-1'") + App.count("select count(*) from recibo_det"));
        assertEquals(2, App.count("select count(*) from recibo_enc"));

        // Delete-all also goes through the key and the confirmation; afterwards no header remains.
        App.clickRow((ListView) consulta.findViewById(R.id.lvGridCR), 0);
        consulta.onContextItemSelected(new RoboMenuItem(4));
        password("1234");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertEquals(0, App.count("select count(*) from recibo_enc"));
    }
}
