package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the school's servers, on loopback: the HTTP API (user details, head images) on 8084, the
 * signalling socket on 8086 and the voice room on 8087, with the parents and student cards of stubs/school.json.
 * Framing and messages as ../shared/PROTOCOL.md says; every answer comes from this state.
 */
public class SchoolServer {
    public static final int HTTP_PORT = 8084;
    public static final int SIGNAL_PORT = 8086;
    public static final int ROOM_PORT = 8087;
    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    private static SchoolServer running;

    static class Person {
        String id, name, head;
        List<String> parents;
        long seconds;
    }

    static class School {
        List<Person> users, cards;
    }

    /** One call: the caller, the callee, its room and when the voice began. */
    static class Call {
        String serialnum, secret, caller, callee;
        long timeStamp, answeredAt;
        final Map<String, Socket> room = new HashMap<>();
    }

    private final Map<String, Person> people = new HashMap<>();
    private final Map<String, Person> cards = new HashMap<>();
    private final Map<String, OutputStream> clients = new ConcurrentHashMap<>();
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final Map<String, Integer> signals = new ConcurrentHashMap<>();
    private final Path dir;

    private SchoolServer(Path dir) throws IOException {
        this.dir = dir;
        School school = new Gson().fromJson(new String(Files.readAllBytes(dir.resolve("school.json")), StandardCharsets.UTF_8), School.class);
        for (Person user : school.users) people.put(user.id, user);
        for (Person card : school.cards) {
            people.put(card.id, card);
            cards.put(card.id, card);
        }
    }

    /** Starts the servers once in this JVM, with the data in the given folder. */
    public static synchronized SchoolServer start(Path dir) throws IOException {
        if (running == null) {
            SchoolServer server = new SchoolServer(dir);
            server.serveHttp();
            server.accept(new ServerSocket(SIGNAL_PORT, 50, LOOPBACK), server::signal);
            server.accept(new ServerSocket(ROOM_PORT, 50, LOOPBACK), server::room);
            running = server;
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs"));
        System.out.println("school servers on " + LOOPBACK.getHostAddress() + ": http " + HTTP_PORT + ", signalling " + SIGNAL_PORT + ", voice room " + ROOM_PORT);
        Thread.currentThread().join();
    }

    /** Whether a client of that id is registered. */
    public boolean online(String id) {
        return clients.containsKey(id);
    }

    /** The 901s (registrations and heartbeats) received from that id. */
    public int signals(String id) {
        return signals.getOrDefault(id, 0);
    }

    private void serveHttp() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(LOOPBACK, HTTP_PORT), 0);
        http.createContext("/user/detail", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            Person person = people.get(query == null ? "" : query.replaceFirst("^userId=", ""));
            JsonObject reply = new JsonObject();
            reply.addProperty("code", person == null ? 1 : 0);
            if (person != null) {
                reply.addProperty("name", person.name);
                reply.addProperty("head", person.head);
            }
            respond(exchange, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/head.png", exchange -> respond(exchange, "image/png", Files.readAllBytes(dir.resolve("head.png"))));
        http.start();
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    interface Handler {
        void handle(Socket socket) throws IOException;
    }

    private void accept(ServerSocket server, Handler handler) {
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> {
                        try {
                            handler.handle(socket);
                        } catch (IOException ignored) {
                            // the peer went away
                        }
                    });
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static JsonObject read(DataInputStream in) throws IOException {
        byte[] body = new byte[in.readInt() - 4];
        in.readFully(body);
        return new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }

    public static void write(OutputStream out, JsonObject message) throws IOException {
        byte[] body = message.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (out) {
            out.write(ByteBuffer.allocate(body.length + 4).putInt(body.length + 4).put(body).array());
            out.flush();
        }
    }

    private static JsonObject message(String state, int value) {
        JsonObject message = new JsonObject();
        message.addProperty("state", state);
        message.addProperty("value", value);
        return message;
    }

    private void send(String id, JsonObject message) {
        OutputStream out = id == null ? null : clients.get(id);
        if (out == null) return;
        try {
            write(out, message);
        } catch (IOException ignored) {
            // it dropped; its reader unregisters it
        }
    }

    private void signal(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        String id = null;
        try {
            while (true) {
                JsonObject m = read(in);
                switch (m.get("state").getAsString()) {
                    case "901":
                        id = m.get("id").getAsString();
                        signals.merge(id, 1, Integer::sum);
                        clients.put(id, out);
                        break;
                    case "101":
                        placeCall(out, m.get("appId").getAsString(), m.get("cardId").getAsString());
                        break;
                    case "103":
                        Call call = calls.get(m.get("serialnum").getAsString());
                        String from = m.get("id").getAsString();
                        if (call != null) answer(call, from, m.get("value").getAsInt());
                        break;
                    default:
                        break; // the 102 and 104 acks
                }
            }
        } finally {
            if (id != null && clients.get(id) == out) {
                for (Call call : calls.values()) {
                    if (id.equals(call.caller) || id.equals(call.callee)) {
                        answer(call, id, 10);
                    }
                }
                clients.remove(id, out);
            }
            socket.close();
        }
    }

    private synchronized void placeCall(OutputStream callerOut, String caller, String callee) throws IOException {
        Person card = cards.containsKey(callee) ? cards.get(callee) : cards.get(caller);
        String parent = card == null ? null : card.id.equals(callee) ? caller : callee;
        int refusal = card == null ? 3 : !card.parents.contains(parent) ? 4 : card.seconds <= 0 ? 5 : !clients.containsKey(callee) ? 2 : 0;
        if (refusal != 0) {
            write(callerOut, message("101", refusal));
            return;
        }
        Call call = new Call();
        call.serialnum = UUID.randomUUID().toString();
        call.secret = UUID.randomUUID().toString();
        call.caller = caller;
        call.callee = callee;
        call.timeStamp = System.currentTimeMillis();
        for (Call other : calls.values()) {
            if (callee.equals(other.caller) || callee.equals(other.callee)) {
                JsonObject busy = message("104", 6);
                busy.addProperty("serialnum", call.serialnum);
                write(callerOut, busy);
                return;
            }
        }
        calls.put(call.serialnum, call);
        JsonObject placed = room(message("101", 9), call);
        JsonArray ids = new JsonArray();
        ids.add(callee);
        placed.add("id", ids);
        write(callerOut, placed);
        JsonObject ringing = room(message("102", 1), call);
        ringing.addProperty("id", caller);
        send(callee, ringing);
    }

    private static JsonObject room(JsonObject message, Call call) {
        message.addProperty("ip", LOOPBACK.getHostAddress());
        message.addProperty("port", ROOM_PORT);
        message.addProperty("timeStamp", call.timeStamp);
        message.addProperty("serialnum", call.serialnum);
        message.addProperty("secret", call.secret);
        return message;
    }

    /** A 103 from one side: the other side gets the matching 104; all but an answer end the call. */
    private synchronized void answer(Call call, String from, int value) {
        String other = from.equals(call.caller) ? call.callee : call.caller;
        send(other, message("104", value));
        if (value == 9 || calls.remove(call.serialnum) == null) return;
        if (call.answeredAt > 0) {
            Person card = cards.get(cards.containsKey(call.callee) ? call.callee : call.caller);
            card.seconds = Math.max(0, card.seconds - (System.currentTimeMillis() - call.answeredAt + 999) / 1000);
        }
        for (Socket socket : call.room.values()) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private void room(Socket socket) throws IOException {
        JsonObject hello = read(new DataInputStream(socket.getInputStream()));
        String id = hello.get("id").getAsString();
        Call call = null;
        for (Call c : calls.values()) {
            if (c.secret.equals(hello.get("secret").getAsString()) && (id.equals(c.caller) || id.equals(c.callee))) call = c;
        }
        if (call == null) {
            socket.close();
            return;
        }
        Socket peer;
        synchronized (this) {
            call.room.put(id, socket);
            if (call.room.size() < 2) return;
            call.answeredAt = System.currentTimeMillis();
            peer = call.room.get(id.equals(call.caller) ? call.callee : call.caller);
            write(socket.getOutputStream(), message("102", 9));
            write(peer.getOutputStream(), message("102", 9));
        }
        relay(peer, socket);
        relay(socket, peer);
    }

    private static void relay(Socket from, Socket to) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            } catch (IOException ignored) {
                // one side closed
            } finally {
                try {
                    from.close();
                    to.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
