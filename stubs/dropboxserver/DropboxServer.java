// Stand-in for the Dropbox API servers: answers the SDK's upload, download, list_folder and token/revoke calls from the app's files ("dropbox").
package dropboxserver;

import android.app.ActivityThread;

import com.dropbox.core.http.HttpRequestor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class DropboxServer extends HttpRequestor {
    static File root() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "dropbox");
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        return answer(404, "{}", null);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) {
        return new Call(url, headers);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return new Call(url, headers);
    }

    class Call extends Uploader {
        final String url;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Call(String url, Iterable<Header> headers) {
            this.url = url;
            for (Header h : headers)
                this.headers.put(h.getKey(), h.getValue());
        }

        @Override
        public OutputStream getBody() {
            return body;
        }

        @Override
        public void close() {
        }

        @Override
        public void abort() {
        }

        @Override
        public Response finish() throws IOException {
            try {
                return handle(url.substring(url.indexOf("/2/") + 3), headers, body.toByteArray());
            } catch (JSONException e) {
                return answer(400, "Error in call: " + e.getMessage(), null);
            }
        }
    }

    Response handle(String endpoint, Map<String, String> headers, byte[] body) throws IOException, JSONException {
        switch (endpoint) {
            case "files/upload": {
                String path = new JSONObject(headers.get("Dropbox-API-Arg")).getString("path");
                File file = file(path);
                file.getParentFile().mkdirs();
                // The mode named in Dropbox-API-Arg is ignored and an existing file is always
                // overwritten, whereas Dropbox's default add mode does not replace a file that
                // already exists.
                Files.write(file.toPath(), body);
                return answer(200, metadata(path, file).toString(), null);
            }
            case "files/download": {
                String path = new JSONObject(headers.get("Dropbox-API-Arg")).getString("path");
                File file = file(path);
                if (!file.isFile())
                    return notFound(path);
                Map<String, List<String>> result = new HashMap<>();
                result.put("Dropbox-API-Result", Collections.singletonList(metadata(path, file).toString()));
                return new Response(200, new ByteArrayInputStream(Files.readAllBytes(file.toPath())), result);
            }
            case "files/list_folder": {
                String path = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("path");
                File dir = file(path);
                if (!dir.isDirectory())
                    return notFound(path);
                String[] names = dir.list();
                Arrays.sort(names);
                JSONArray entries = new JSONArray();
                for (String name : names)
                    entries.put(metadata(path + "/" + name, new File(dir, name)));
                // The whole folder comes back in one answer, with a fixed cursor and has_more set
                // to false, so the SDK never pages; Dropbox itself may split a long listing across
                // several calls.
                return answer(200, new JSONObject().put("entries", entries).put("cursor", "0")
                        .put("has_more", false).toString(), null);
            }
            case "auth/token/revoke":
                return answer(200, "null", null);
        }
        return answer(400, "Unknown API function: " + endpoint, null);
    }

    static File file(String path) throws JSONException {
        if (path.contains(".."))
            throw new JSONException("bad path " + path);
        // Paths map straight to files under root, so lookups follow the device file system's case
        // rules, while Dropbox matches paths without regard to case.
        return new File(root(), path);
    }

    static JSONObject metadata(String path, File file) throws JSONException {
        JSONObject m = new JSONObject();
        m.put(".tag", file.isDirectory() ? "folder" : "file");
        m.put("name", file.getName());
        m.put("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()));
        m.put("path_lower", path.toLowerCase());
        m.put("path_display", path);
        if (!file.isDirectory()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String time = format.format(new Date(file.lastModified()));
            m.put("client_modified", time);
            m.put("server_modified", time);
            m.put("rev", String.format("%016x", file.lastModified()));
            m.put("size", file.length());
        }
        return m;
    }

    static Response notFound(String path) throws JSONException {
        JSONObject error = new JSONObject().put(".tag", "path").put("path", new JSONObject().put(".tag", "not_found"));
        return answer(409, new JSONObject().put("error_summary", "path/not_found/").put("error", error).toString(), null);
    }

    static Response answer(int code, String text, Map<String, List<String>> headers) {
        Map<String, List<String>> h = headers != null ? headers : new HashMap<>();
        h.put("Content-Type", Collections.singletonList("application/json"));
        return new Response(code, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), h);
    }
}
