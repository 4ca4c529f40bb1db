/*
 * A plain stand-in for the game's online track server, for trying out and testing Share. It is not
 * that server: it keeps the uploaded tracks in memory only (they are gone when it stops), and every
 * reply is computed from what was uploaded and rated, never canned. The game reaches it as its
 * HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT); only the path and query count.
 *
 * Run with the JDK's single-file source launcher:  java stubs/TrackServer.java PORT
 *
 * upload.aspx?name=N&nick=K[&id=ID], body the track: OK|id| or ER|[id|]1 (track name taken) or
 *   ER|[id|]2 (author name claimed by another id). The first upload under a nick ties the nick to
 *   the uploader's id; a request without id gets a new id (16 characters) in the reply.
 * tracks.aspx?sort=S&p=P&c=C[&name=&nick=]: OK|total| then per track on page P (C a page)
 *   name|author|votes|[ratingSum|]; sort 0 best average rating, 1 newest, 2 search (name and
 *   author start with the given letters, any case), newest first.
 * track.aspx?name=N: OK|track bytes, or ER| when there is no such track.
 * rate.aspx?rt=R&name=N[&id=ID]: OK|id; one vote per id and track, a new rating replaces it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class TrackServer {

    static class Track {
        String name, author;
        byte[] data;
        long seq;
        Map<String, Integer> votes = new HashMap<>();

        int sum() {
            int s = 0;
            for (int v : votes.values()) {
                s += v;
            }
            return s;
        }
    }

    static final Map<String, Track> tracks = new LinkedHashMap<>();
    static final Map<String, String> nicks = new HashMap<>();
    static final Random random = new Random();
    static long seq;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", TrackServer::handle);
        server.start();
        System.out.println("TrackServer on 127.0.0.1:" + args[0]);
    }

    static void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try {
            reply = answer(ex);
        } catch (RuntimeException e) {
            reply = "ER|".getBytes("ISO-8859-1");
        }
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    static byte[] answer(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            q.put(pair.substring(0, i < 0 ? pair.length() : i), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        String path = ex.getRequestURI().getPath();
        String what = path.substring(path.lastIndexOf('/') + 1);
        String id = q.get("id");
        boolean newId = id == null || id.isEmpty();
        if (newId) {
            id = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
        }
        Track t = tracks.get(q.get("name"));
        String r;
        if (what.equals("upload.aspx")) {
            String nick = q.get("nick");
            String owner = nicks.get(nick);
            String code = null;
            if (owner != null && !owner.equals(id)) {
                code = "2";
            } else if (t != null) {
                code = "1";
            }
            if (code != null) {
                r = "ER|" + (newId ? id + "|" : "") + code;
            } else {
                nicks.put(nick, id);
                t = new Track();
                t.name = q.get("name");
                t.author = nick;
                t.data = ex.getRequestBody().readAllBytes();
                t.seq = ++seq;
                tracks.put(t.name, t);
                r = "OK|" + id + "|";
            }
        } else if (what.equals("tracks.aspx")) {
            List<Track> list = new ArrayList<>();
            String name = q.getOrDefault("name", "").toLowerCase();
            String nick = q.getOrDefault("nick", "").toLowerCase();
            for (Track x : tracks.values()) {
                if (!q.get("sort").equals("2") || x.name.toLowerCase().startsWith(name) && x.author.toLowerCase().startsWith(nick)) {
                    list.add(x);
                }
            }
            Comparator<Track> newest = Comparator.comparingLong(x -> -x.seq);
            list.sort(q.get("sort").equals("0") ? Comparator.comparingDouble((Track x) -> x.votes.isEmpty() ? 1 : -x.sum() / (double) x.votes.size()).thenComparing(newest) : newest);
            int c = Integer.parseInt(q.get("c"));
            int p = Integer.parseInt(q.get("p"));
            StringBuilder b = new StringBuilder("OK|" + list.size() + "|\n");
            for (Track x : list.subList(Math.min(list.size(), (p - 1) * c), Math.min(list.size(), p * c))) {
                b.append(x.name + "|" + x.author + "|" + x.votes.size() + "|" + (x.votes.isEmpty() ? "" : x.sum() + "|") + "\n");
            }
            r = b.toString();
        } else if (what.equals("track.aspx") && t != null) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write("OK|".getBytes("ISO-8859-1"));
            b.write(t.data);
            return b.toByteArray();
        } else if (what.equals("rate.aspx") && t != null) {
            t.votes.put(id, Math.max(0, Math.min(5, Integer.parseInt(q.get("rt")))));
            r = "OK|" + id;
        } else {
            r = "ER|";
        }
        return r.getBytes("UTF-8");
    }
}
