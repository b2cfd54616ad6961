package com.ralritor.smartschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.ralritor.smartschool.common.constants.Constants;
import com.ralritor.smartschool.socket.SocketManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowLooper;

import stubs.SchoolServer;

/** The other party of a call (a student card), played by a plain socket speaking the protocol; and test helpers. */
public class Peer implements AutoCloseable {
    final String id;
    final Socket socket;
    final DataInputStream in;
    JsonObject last;
    Socket room;

    Peer(String id) throws IOException {
        this.id = id;
        socket = new Socket(Constants.SOCKET_IP, Constants.SOCKET_PORT);
        socket.setSoTimeout(10000);
        in = new DataInputStream(socket.getInputStream());
        send("901", 1, null);
        await(() -> server().online(id));
    }

    public static SchoolServer server() {
        try {
            return SchoolServer.start(Paths.get("stubs"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new SocketManager and EventBus for each test: both singletons outlive Robolectric's application and
     * main-looper messages (the old call's threads end with its status, EventBus's main poster with its queue).
     */
    public static void resetSingletons() throws Exception {
        Field singleton = SocketManager.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        if (singleton.get(null) != null) {
            SocketManager.getSingleton().callStatus = 0;
            SocketManager.getSingleton().onLogOut();
        }
        singleton.set(null, null);
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    void send(String state, int value, String cardId) throws IOException {
        JsonObject m = new JsonObject();
        m.addProperty("state", state);
        m.addProperty("value", value);
        m.addProperty("type", "0");
        m.addProperty("id", id);
        m.addProperty("appId", id);
        m.addProperty("cardId", cardId);
        if (last != null && last.has("serialnum")) m.addProperty("serialnum", last.get("serialnum").getAsString());
        SchoolServer.write(socket.getOutputStream(), m);
    }

    /** Reads until a message of that state and value arrives (value -1: any). */
    JsonObject expect(String state, int value) throws IOException {
        while (true) {
            JsonObject m = SchoolServer.read(in);
            if (m.get("state").getAsString().equals(state) && (value < 0 || m.get("value").getAsInt() == value)) {
                if (m.has("serialnum")) last = m;
                return m;
            }
        }
    }

    /** Joins the voice room of the last call placed or offered to this peer. */
    void joinRoom() throws IOException {
        room = new Socket(Constants.SOCKET_IP, last.get("port").getAsInt());
        room.setSoTimeout(10000);
        JsonObject hello = new JsonObject();
        hello.addProperty("state", "102");
        hello.addProperty("id", id);
        hello.addProperty("secret", last.get("secret").getAsString());
        SchoolServer.write(room.getOutputStream(), hello);
        assertEquals("102", SchoolServer.read(new DataInputStream(room.getInputStream())).get("state").getAsString());
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not met in 10 s");
    }

    @Override
    public void close() throws IOException {
        if (room != null) room.close();
        socket.close();
        await(() -> !server().online(id)); // its calls are ended before the next test's logins
    }
}
