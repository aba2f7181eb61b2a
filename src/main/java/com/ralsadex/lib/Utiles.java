/*
 * Gathers static helpers used across the screens. Numbers go out in the Spanish style through
 * FormatoMoneda and come back through getNum; dates use a strict dd/MM/yyyy parse and format pair.
 * Files live in the getFolder folder: exportDB writes timestamped copies there, FileDialog lists
 * them and restoreDB copies one back. writeToSDFile and makePDF write receipts there, and
 * shareFile or sendFilexWS hand them to other apps through a FileProvider content URI.
 */
package com.ralsadex.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ralsadex.medidor.Main;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.Deflater;

/**
 * Static helpers shared by the screens: messages, number and date conversions, files, backups,
 * receipts as text or PDF and sharing them.
 */
public class Utiles {

    private static final String FECHA = "dd/MM/yyyy";

    public static void setActivityTitle(Activity activity, String title) {
        activity.setTitle(title);
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token, so nothing is hidden.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Money and numbers are written and read the Spanish way: 1.500,25. */
    private static DecimalFormatSymbols simbolos() {
        // Starts from the US symbols and swaps the separators, giving dots for thousands and a
        // comma for decimals.
        DecimalFormatSymbols s = new DecimalFormatSymbols(Locale.US);
        s.setGroupingSeparator('.');
        s.setDecimalSeparator(',');
        return s;
    }

    /**
     * Reads what FormatoMoneda writes (dots group thousands, the comma is the decimal mark), or,
     * when the text has no comma, a number with a decimal point; 0 when the text is not a number.
     */
    public static double getNum(String text) {
        String s = text == null ? "" : text.trim();
        ParsePosition pos = new ParsePosition(0);
        // With no comma the US symbols apply, so "360.30" reads as 360.3 and "1.500" as 1.5. With
        // a comma, "1.500,25" reads as 1500.25.
        DecimalFormatSymbols simbolos = s.contains(",") ? simbolos() : new DecimalFormatSymbols(Locale.US);
        Number n = new DecimalFormat("#,##0.###", simbolos).parse(s, pos);
        // Rejects text with trailing characters: "12abc" stops at index 2, short of its length 5,
        // and gives 0. Empty text fails to parse and also gives 0.
        if (n == null || pos.getIndex() != s.length()) return 0;
        return n.doubleValue();
    }

    public static int getInt(String text) {
        try {
            // Null, blank or non-integer text, and values beyond int range, all give 0.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String FormatoMoneda(double value, int decimals) {
        StringBuilder pattern = new StringBuilder("#,##0");
        // Builds "#,##0" plus ".00" for decimals 2, or no fraction for decimals 0, so 1500 with 2
        // decimals gives "1.500,00".
        for (int i = 0; i < decimals; i++) pattern.append(i == 0 ? ".0" : "0");
        DecimalFormat format = new DecimalFormat(pattern.toString(), simbolos());
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    public static String FormatFloat(double value, String pattern) {
        return new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US)).format(value);
    }

    public static double RedondeoTG(double value, int decimals) {
        // BigDecimal.valueOf goes through the double's decimal text, so 10.125 rounds half up to
        // 10.13.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    public static String getCurrentDate() {
        return DateToString(new Date());
    }

    public static boolean isDate(String text) {
        return StringToDate(text) != null;
    }

    public static Date StringToDate(String text) {
        return StringToDate(text, FECHA);
    }

    /** Returns null when the text is not a date of that format. */
    public static Date StringToDate(String text, String format) {
        if (text == null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // Strict parsing refuses impossible dates such as 31/02/2023 instead of rolling them into
        // March.
        sdf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date date = sdf.parse(text.trim(), pos);
        // The whole trimmed text must be consumed. A failed parse leaves the date null, and null
        // is returned as is.
        return pos.getIndex() == text.trim().length() ? date : null;
    }

    public static String DateToString(Date date) {
        return date == null ? "" : new SimpleDateFormat(FECHA).format(date);
    }

    public static long getDistanceMeters(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        android.location.Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        // Android gives the distance as float meters; it is rounded to the nearest whole meter.
        return Math.round(result[0]);
    }

    public static byte[] zlibCompress(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // deflate fills at most 4096 bytes per call, so the loop repeats until all input and the
        // stream's end are written; end then frees the native state.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /** Broadcast address of the Wi-Fi network, from its DHCP lease. */
    public static InetAddress getBroadcastAddress(Context context) throws java.io.IOException {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++) {
            // Takes the lowest byte as the first octet, the order in which DhcpInfo packs its
            // addresses.
            quads[k] = (byte) (broadcast >> (k * 8));
        }
        return InetAddress.getByAddress(quads);
    }

    /** Folder of backups, receipts and photos: the app's external files folder, as FileProvider finds it. */
    public static File getFolder(Context context) {
        File[] external = ContextCompat.getExternalFilesDirs(context, null);
        // Uses the first external files folder, or the internal files folder when the device
        // reports none or it is unavailable. mkdirs makes sure the folder exists.
        File folder = external.length > 0 && external[0] != null ? external[0] : context.getFilesDir();
        folder.mkdirs();
        return folder;
    }

    /** Copies the database to <folder>/<name>_<yyyyMMdd_HHmmss>.db. */
    public static boolean exportDB(String dbPath, String name) {
        // The timestamp makes each export a new file and lets the names sort by time.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return copy(new File(dbPath), new File(getFolder(Main.GlobalContext), name + "_" + stamp + ".db"));
    }

    /** Copies the backup (a path, as the backup picker returns it) over the database file. */
    public static boolean restoreDB(String dbPath, String backup) {
        return copy(new File(backup), new File(dbPath));
    }

    private static boolean copy(File from, File to) {
        try {
            InputStream in = new FileInputStream(from);
            OutputStream out = new FileOutputStream(to);
            try {
                // Copies until read signals end of file; both streams are closed even when a write
                // fails.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            } finally {
                in.close();
                out.close();
            }
            return true;
        } catch (Exception e) {
            Utils.debug("Utiles", "Error al copiar " + from + ": " + e);
            return false;
        }
    }

    /** Lets the user pick a backup whose name starts with prefix; the pick returns as request 10000. */
    public static void openFileDialog(Activity activity, String prefix) {
        Intent intent = new Intent(activity, FileDialog.class);
        intent.putExtra(FileDialog.PREFIX, prefix);
        // The chosen path comes back to the activity's onActivityResult with request code
        // FileDialog.REQUEST and the extra "fileName".
        activity.startActivityForResult(intent, FileDialog.REQUEST);
    }

    public static boolean writeToSDFile(String text, String fileName, int copies, Context context) {
        try {
            Writer out = new OutputStreamWriter(new FileOutputStream(new File(getFolder(context), fileName)), "UTF-8");
            try {
                // The file is overwritten and holds the text repeated back to back, copies times.
                // Zero or negative copies still write it once.
                for (int i = 0; i < Math.max(copies, 1); i++) out.write(text);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            Utils.debug("Utiles", "Error writeToSDFile: " + e);
            return false;
        }
    }

    private static Intent sendIntent(String fileName, Context context) {
        File file = new File(getFolder(context), fileName);
        // getUriForFile only maps files under the roots of the provider with this authority. The
        // read grant lets the receiving app open the content URI.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type follows the name: .pdf files go as PDF, anything else as plain text.
        intent.setType(fileName.endsWith(".pdf") ? "application/pdf" : "text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void shareFile(String fileName, Context context) {
        context.startActivity(Intent.createChooser(sendIntent(fileName, context), "Compartir"));
    }

    public static void sendFilexWS(String fileName, String phone, Context context) {
        Intent intent = sendIntent(fileName, context);
        // Sends straight to that package with no chooser. The phone keeps only its digits in the
        // jid extra.
        intent.setPackage("com.whatsapp");
        intent.putExtra("jid", phone.replaceAll("[^0-9]", "") + "@s.whatsapp.net");
        context.startActivity(intent);
    }

    /** Writes the text in Courier, a page per 60 lines. */
    public static boolean makePDF(String text, String fileName, String title, Object options, Context context) {
        try {
            // The library's resources, such as fonts, must be loaded before any text is drawn.
            PDFBoxResourceLoader.init(context.getApplicationContext());
            PDDocument document = new PDDocument();
            try {
                // Splits on LF or CRLF, the line end that printTyp uses.
                String[] lines = text.split("\r?\n");
                // Each page takes 60 lines, so 130 lines give pages of 60, 60 and 10. Empty text
                // still makes one page.
                for (int first = 0; first < lines.length; first += 60) {
                    PDPage page = new PDPage();
                    document.addPage(page);
                    PDPageContentStream content = new PDPageContentStream(document, page);
                    content.beginText();
                    content.setFont(PDType1Font.COURIER, 10);
                    content.setLeading(12);
                    // The first baseline sits 40 points from the left and 50 below the top edge;
                    // newLine then steps down by the 12-point leading.
                    content.newLineAtOffset(40, page.getMediaBox().getHeight() - 50);
                    for (int i = first; i < Math.min(first + 60, lines.length); i++) {
                        content.showText(lines[i]);
                        content.newLine();
                    }
                    content.endText();
                    content.close();
                }
                document.save(new File(getFolder(context), fileName));
            } finally {
                document.close();
            }
            return true;
        } catch (Exception e) {
            Utils.debug("Utiles", "Error makePDF: " + e);
            return false;
        }
    }
}
