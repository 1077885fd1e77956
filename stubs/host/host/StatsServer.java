/*
 * Stand-in for the statistics server (stats.vendor.example) that the statistics library uploads
 * its records to and syncs its rules from.
 * - /stats/uploadData reads the body as the library writes it: an optional public header
 *   (category 1 at offset 17), the event header (category 2, config version at offset 18, record
 *   count last), then the records [time s (4), type (1), text length (2), text], numbers
 *   big-endian. It keeps each upload, and answers 900 when it holds rules newer than the
 *   header's config version, else 200 (or the status a test sets in sUploadStatus).
 * - /stats/sysncfg serves its rules as config bytes (version 1, Wi-Fi min/max 2+2, mobile min/max
 *   2+2, store 1, tables 2, event count 2), gzip-compressed and RC4-coded.
 * Its rules are given by a run as "name=value,..." or a file of name=value lines; a name left out
 * takes the library's default, and with no rules it never answers 900.
 */
package host;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.zaltavia.statistics.Constants.DefaultConfigParameters;
import com.zaltavia.statistics.database.MyContentProvider;
import com.zaltavia.statistics.rule.Ruler;
import com.zaltavia.statistics.util.GioneeRC4;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

public final class StatsServer {
    /** The rules' names, in the order and byte widths of the config bytes. */
    private static final List<String> NAMES = Arrays.asList("version", "wifiMin", "wifiMax",
            "gprsMin", "gprsMax", "store", "tables", "events");
    private static final int[] WIDTHS = {1, 2, 2, 2, 2, 1, 2, 2};
    private static final int[] DEFAULTS = {DefaultConfigParameters.CFG_VERSION_NUMBER,
            DefaultConfigParameters.WIFI_MIN_UPLOAD_FLOW, DefaultConfigParameters.WIFI_MAX_UPLOAD_FLOW,
            DefaultConfigParameters.GPRS_MIN_UPLOAD_FLOW, DefaultConfigParameters.GPRS_MAX_UPLOAD_FLOW,
            DefaultConfigParameters.LOCAL_MAX_STORAGY_SIZE,
            DefaultConfigParameters.LOCAL_MAX_DATABASES_TABLE_NUMBER,
            DefaultConfigParameters.DEFAULT_APP_EVENT_COUNT_WHEN_CHECK_UPLOAD};

    /** One record of an upload. */
    public static final class Record {
        public int time;
        public int type;
        public String text;

        @Override
        public String toString() {
            return "type " + type + " at " + time + ": " + shorten(text);
        }
    }

    /** What one upload carried, and the answer given. */
    public static final class Upload {
        public int length;
        public boolean publicHeader;
        public int configVersion;
        public final List<Record> records = new ArrayList<>();
        public int answer;
    }

    public static final List<Upload> UPLOADS = new CopyOnWriteArrayList<>();
    /** The config versions that asked for the rules. */
    public static final List<String> SYNCS = new CopyOnWriteArrayList<>();
    private static volatile int[] sRules;
    /** A status that uploads are answered with instead (e.g. 500), or 0; start() clears it. */
    public static volatile int sUploadStatus;

    private StatsServer() {
    }

    /** Serves the paths with the rules given ("name=value,..." or a file), or none with null. */
    public static void start(String rules) throws IOException {
        UPLOADS.clear();
        SYNCS.clear();
        int[] values = null;
        if (rules != null) {
            if (new File(rules).isFile()) {
                rules = String.join(",", Files.readAllLines(new File(rules).toPath()));
            }
            values = DEFAULTS.clone();
            for (String kv : rules.split(",")) {
                if (kv.contains("=")) {
                    String[] p = kv.trim().split("=", 2);
                    values[NAMES.indexOf(p[0].trim())] = Integer.parseInt(p[1].trim());
                }
            }
        }
        sRules = values;
        sUploadStatus = 0;
        Servers.handle("/stats/uploadData", StatsServer::upload);
        Servers.handle("/stats/sysncfg", StatsServer::syncCfg);
    }

    private static void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        ByteBuffer in = ByteBuffer.wrap(body);
        Upload upload = new Upload();
        upload.length = body.length;
        upload.publicHeader = body[17] == 1;
        if (upload.publicHeader) {
            in.position(27);
            skipText(in); // model
            skipText(in); // system version
            skipText(in); // ROM version
            in.position(in.position() + 8 + 2 + 2); // account, two operators
            skipText(in); // channel
            skipText(in); // SDK version
        }
        int header = in.position();
        upload.configVersion = body[header + 18] & 0xFF;
        in.position(header + 27);
        skipText(in); // app version
        in.position(in.position() + 2); // networking mode
        int count = in.getShort() & 0xFFFF;
        for (int i = 0; i < count; i++) {
            Record record = new Record();
            record.time = in.getInt();
            record.type = in.get();
            byte[] text = new byte[in.getShort() & 0xFFFF];
            in.get(text);
            record.text = new String(text, StandardCharsets.UTF_8);
            upload.records.add(record);
        }
        int[] rules = sRules;
        upload.answer = sUploadStatus != 0 ? sUploadStatus
                : rules != null && rules[0] > upload.configVersion ? 900 : 200;
        UPLOADS.add(upload);
        answer(exchange, upload.answer, String.valueOf(upload.answer).getBytes());
    }

    private static void skipText(ByteBuffer in) {
        int length = in.get() & 0xFF;
        in.position(in.position() + length);
    }

    private static void syncCfg(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        SYNCS.add(exchange.getRequestURI().getQuery());
        int[] rules = sRules;
        if (rules == null) {
            answer(exchange, 404, new byte[0]);
            return;
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            for (int i = 0; i < rules.length; i++) {
                for (int b = WIDTHS[i] - 1; b >= 0; b--) {
                    gzip.write(rules[i] >> (8 * b));
                }
            }
        }
        answer(exchange, 200, GioneeRC4.code(zipped.toByteArray()));
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The library's stored rows and day's uploaded bytes, then what this server received. */
    public static String report(Context context) {
        StringBuilder out = new StringBuilder();
        for (Uri uri : new Uri[] {MyContentProvider.sContentUriSession, MyContentProvider.sContentUriActivity,
                MyContentProvider.sContentUriAppEvent, MyContentProvider.sContentUriErrorReport}) {
            try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
                out.append("-- stats rows, ").append(uri.getLastPathSegment()).append(": ")
                        .append(c.getCount()).append('\n');
                while (c.moveToNext()) {
                    out.append("   ");
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        out.append(i == 0 ? "" : ", ").append(c.getColumnName(i)).append('=')
                                .append(shorten(c.getString(i)));
                    }
                    out.append('\n');
                }
            }
        }
        Ruler ruler = new Ruler(context);
        out.append("-- stats uploaded today: ").append(ruler.getUploadedSizeToday())
                .append(" bytes; event count for an upload check: ")
                .append(ruler.getAppeventCountWhenCheckUpload()).append('\n');
        for (Upload u : UPLOADS) {
            out.append("-- stats server got ").append(u.length).append(" bytes")
                    .append(u.publicHeader ? " with public header" : "").append(", config version ")
                    .append(u.configVersion).append(", ").append(u.records.size())
                    .append(" records, answered ").append(u.answer).append('\n');
            for (Record r : u.records) {
                out.append("   ").append(r).append('\n');
            }
        }
        for (String query : SYNCS) {
            out.append("-- stats server served rules to ").append(query).append('\n');
        }
        return out.toString();
    }

    private static String shorten(String text) {
        String line = String.valueOf(text).replaceAll("\\s*\n\\s*", " | ");
        return line.length() > 90 ? line.substring(0, 90) + "..." : line;
    }
}
