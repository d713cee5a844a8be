// Stand-in for the game server at http://<pg_url>/pg/mi, which can't be had here. It answers
// ServerTask's requests in their wire format and keeps its tables in memory: the aliases by
// zedid, each player's best time per puzzle and total play time, the ranks and the top five.
// Start it with: java -cp target/classes pg.GameServer [port]  (8642, the JAD's pg_url, if none)
package pg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler {
    private final Map<String, String> holders = new HashMap<>();          // alias -> zedid
    private final Map<String, String> aliases = new HashMap<>();          // zedid -> alias
    private final Map<Integer, Map<String, Integer>> best = new HashMap<>(); // puzzle -> zedid -> seconds
    private final Map<String, Long> played = new HashMap<>();             // zedid -> play seconds
    private final HttpServer server;

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pg/mi", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
        System.out.println("Game server stand-in on http://localhost:" + server.port() + "/pg/mi");
    }

    public void handle(HttpExchange exchange) throws IOException {
        // 05 05 05, int L, command, 00, zedid (35 bytes), payload (L - 37 bytes)
        DataInputStream input = new DataInputStream(exchange.getRequestBody());
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try {
            for (int markers = 0; markers < 3; ) {
                markers = input.readByte() == 5 ? markers + 1 : 0;
            }
            int length = input.readInt();
            int command = input.readByte() & 0xFF;
            input.readByte();
            byte[] zedid = new byte[35];
            input.readFully(zedid);
            byte[] payload = new byte[length - 37];
            input.readFully(payload);
            answer(command, new String(zedid, "ISO-8859-1"), new DataInputStream(new ByteArrayInputStream(payload)), answer);
        } catch (IOException e) {
            answer.reset();
            answer.write(6);
            answer.write(1);
        }
        // any bytes, 05 05 05, int N, then N bytes: the code and its data
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(body);
        output.write(new byte[] {5, 5, 5});
        output.writeInt(answer.size());
        answer.writeTo(output);
        exchange.sendResponseHeaders(200, body.size());
        OutputStream response = exchange.getResponseBody();
        body.writeTo(response);
        response.close();
    }

    private synchronized void answer(int command, String zedid, DataInputStream payload, ByteArrayOutputStream answer) throws IOException {
        switch (command) {
        case 1: {
            String alias = readString(payload);
            String holder = holders.get(alias);
            if (holder != null && !holder.equals(zedid)) {
                answer.write(1);
                return;
            }
            holders.remove(aliases.get(zedid));
            holders.put(alias, zedid);
            aliases.put(zedid, alias);
            answer.write(0);
            return;
        }
        case 67: {
            String alias = readString(payload);
            int puzzle = payload.readByte();
            int time = payload.readInt();
            long playSeconds = payload.readLong();
            aliases.putIfAbsent(zedid, alias);
            Map<String, Integer> times = best.computeIfAbsent(puzzle, p -> new HashMap<>());
            if (time > 0) {
                played.merge(zedid, playSeconds, Long::sum);
                times.merge(zedid, time, Math::min);
            }
            Integer mine = times.get(zedid);
            if (mine == null) {
                reply(answer, 3, "No time for puzzle " + puzzle + " yet.");
                return;
            }
            int rank = 1;
            for (int other : times.values()) {
                rank += other < mine ? 1 : 0;
            }
            reply(answer, 0, "Puzzle " + puzzle + "\nBest " + clock(mine) + "\nRank " + rank + " of " + times.size()
                    + "\nPlayed " + clock(played.getOrDefault(zedid, 0L)));
            return;
        }
        case 3: {
            int puzzle = payload.readByte();
            List<Map.Entry<String, Integer>> times = new ArrayList<>(best.getOrDefault(puzzle, new HashMap<>()).entrySet());
            if (times.isEmpty()) {
                reply(answer, 3, "Nobody has a time for puzzle " + puzzle + " yet.");
                return;
            }
            times.sort(Map.Entry.comparingByValue());
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i < times.size() && i < 5; i++) {
                lines.append(i + 1).append(". ").append(aliases.get(times.get(i).getKey())).append(' ')
                        .append(clock(times.get(i).getValue())).append('\n');
            }
            reply(answer, 0, lines.toString().trim());
            return;
        }
        default:
            answer.write(6);
            answer.write(2);
        }
    }

    // a string is a length byte and that many bytes
    private static String readString(DataInputStream input) throws IOException {
        byte[] bytes = new byte[input.readByte()];
        input.readFully(bytes);
        return new String(bytes, "ISO-8859-1");
    }

    private static void reply(ByteArrayOutputStream answer, int code, String text) {
        byte[] bytes = text.getBytes();
        answer.write(code);
        answer.write(bytes.length);
        answer.write(bytes, 0, bytes.length);
    }

    private static String clock(long seconds) {
        return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60;
    }
}
