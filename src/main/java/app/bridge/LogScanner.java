package app.bridge;

import android.bluetooth.BluetoothAdapter;

import app.util.ByteWriter;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Reads one picked log, a zip of logs or a plain log, and collects the band records in it.
 * A record is a JSON object shaped like a credential store paired_devices entry: "addr" (the band's
 * Bluetooth address), "authkey" (its key, 32 hex digits) and an optional "name"; it may also stand
 * as a JSON string inside another value.
 */
public final class LogScanner {
    public final LogImporter importer;
    public final AtomicBoolean cancelled;
    // Bytes read from all counted streams; LimitedInputStream stops past 128 MiB.
    public long pendingBytes;
    private final JsonState state = new JsonState(this, "authkey");
    // Keyed by address, so a later record of the same band replaces the earlier one.
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();

    public LogScanner(LogImporter importer, AtomicBoolean cancelled) {
        this.importer = importer;
        this.cancelled = cancelled;
    }

    /**
     * The flag is set by the 35 s timeout or by the answer itself; cancelled is set by the
     * activity's teardown.
     */
    public final void checkTimeout() {
        if (this.cancelled.get() || this.importer.cancelled) {
            throw rethrow(new LogException("CANCELLED", "\u8bfb\u53d6\u5df2\u53d6\u6d88"));
        }
    }

    /**
     * Returns one map (name, addr, authkey) per band found, in the order first seen.
     */
    public final List scan(String name, InputStream input) throws IOException {
        if (StringsKt.endsWith(name, ".zip", true)) {
            // The packed file itself is capped, and every unpacked entry counts toward the total.
            ZipInputStream zip = new ZipInputStream(new LimitedInputStream(this, input, 0x8000000L, false));
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String entryName = StringsKt.substringAfterLast(entry.getName(), '/', entry.getName());
                if (!entry.isDirectory() && !StringsKt.endsWith(entryName, ".zip", true)
                        && ByteWriter.isXiaomiFitLogFile(entryName)) {
                    read(new LimitedInputStream(this, zip, 0x4000000L, true));
                }
            }
        } else {
            read(new LimitedInputStream(this, input, 0x4000000L, true));
        }
        return new ArrayList(this.devices.values());
    }

    private void read(InputStream input) throws IOException {
        Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8);
        char[] chars = new char[8192];
        int position = 0;
        for (int n; (n = reader.read(chars)) > 0; ) {
            for (int i = 0; i < n; i++) {
                feed(chars[i], position++);
            }
        }
        // A value left open at the end of one log never continues in the next.
        this.state.reset();
    }

    /**
     * Follows the JSON values in the text. An object frame's state is 0 before a key, 1 before the
     * colon, 2 before the value and 3 after it; an array frame's is 4 before a value and 5 after.
     * Anything that cannot be JSON drops the open frames.
     */
    private void feed(char c, int position) {
        JsonState st = this.state;
        JsonFrame top = (JsonFrame) st.stack.peek();
        if (top == null) {
            st.push(c, position);
            return;
        }
        if (st.inQuotes) {
            // inLiteral marks the character after a backslash, which never ends the string.
            if (c == '\n') {
                st.push(c, position);
                return;
            }
            top.append2(c);
            if (st.inLiteral) {
                st.inLiteral = false;
            } else if (c == '\\') {
                st.inLiteral = true;
            } else if (c == '"') {
                st.inQuotes = false;
                top.state = top.state == 0 ? 1 : top.state + 1;
            }
            return;
        }
        // count is the length of the number, true, false or null being read.
        if (st.count > 0) {
            if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '+') {
                st.count++;
                top.append2(c);
                return;
            }
            st.count = 0;
            top.state++;
        }
        if (Character.isWhitespace(c)) {
            top.append2(c);
            return;
        }
        switch (top.state) {
            case 0:
            case 2:
            case 4:
                if (c == '"') {
                    st.inQuotes = true;
                    top.append2(c);
                    return;
                }
                if (top.state == 0 && c == '}' || top.state == 4 && c == ']') {
                    close(c);
                    return;
                }
                if (top.state != 0 && (c == '{' || c == '[')) {
                    st.stack.push(new JsonFrame(c, position));
                    return;
                }
                if (top.state != 0 && (Character.isLetterOrDigit(c) || c == '-')) {
                    st.count = 1;
                    top.append2(c);
                    return;
                }
                break;
            case 1:
                if (c == ':') {
                    top.state = 2;
                    top.append2(c);
                    return;
                }
                break;
            default:
                if (c == ',') {
                    top.state = top.state == 3 ? 0 : 4;
                    top.append2(c);
                    return;
                }
                if (c == (top.state == 3 ? '}' : ']')) {
                    close(c);
                    return;
                }
        }
        st.push(c, position);
    }

    /**
     * A closed value is read when it names the search and no enclosing value still holds its text
     * (the enclosing text is read whole once it closes).
     */
    private void close(char c) {
        JsonState st = this.state;
        JsonFrame frame = (JsonFrame) st.stack.pop();
        frame.append2(c);
        String text = frame.buffer == null ? null : frame.buffer.toString();
        JsonFrame parent = (JsonFrame) st.stack.peek();
        if (text != null && (parent == null || parent.buffer == null) && text.contains(st.name)) {
            collect(text);
        }
        if (parent == null) {
            return;
        }
        parent.state++;
        if (text == null) {
            parent.buffer = null;
        }
        for (int i = 0; text != null && i < text.length(); i++) {
            parent.append2(text.charAt(i));
        }
    }

    private void collect(String text) {
        try {
            walk(new JSONTokener(text).nextValue());
        } catch (JSONException ignored) {
            // Text that only looked like JSON holds no record.
        }
    }

    private void walk(Object value) {
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                walk(array.opt(i));
            }
        } else if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            String address = object.optString("addr").toUpperCase(Locale.ROOT);
            String key = object.optString("authkey");
            if (BluetoothAdapter.checkBluetoothAddress(address) && key.matches("[0-9a-fA-F]{32}")) {
                Map<String, String> device = new LinkedHashMap<>();
                device.put("name", object.optString("name"));
                device.put("addr", address);
                device.put("authkey", key.toLowerCase(Locale.ROOT));
                this.devices.put(address, device);
            }
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                walk(object.opt(keys.next()));
            }
        } else if (value instanceof String) {
            String text = ((String) value).trim();
            if ((text.startsWith("{") || text.startsWith("[")) && text.contains(this.state.name)) {
                collect(text);
            }
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
