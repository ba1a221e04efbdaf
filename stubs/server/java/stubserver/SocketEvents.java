// Part of the replacement server for the app's backend (a stand-in): the Socket.IO endpoint of the
// QR payment flow (Engine.IO v3, as the app's client speaks), on netty-socketio. A client joins the
// room of its transaction number, payment messages are relayed to that room, and every event
// received is recorded as "<event>:<transaction number>".
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.ArrayList;
import java.util.List;

final class SocketEvents {

    private static final String[] JOIN = {"encrypt-message", "client-message"};
    private static final String[] RELAY = {"payment-success-message", "payment-fail-message", "payment-cancel-message"};

    private final List<String> events = new ArrayList<>();
    private final SocketIOServer server;

    SocketEvents(String host, int port) {
        Configuration config = new Configuration();
        config.setHostname(host);
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        for (String name : JOIN) {
            server.addEventListener(name, String.class, (client, txn, ack) -> {
                record(name, txn);
                client.joinRoom(txn);
                if (name.equals("client-message")) {
                    server.getRoomOperations(txn).sendEvent(name, txn);
                }
            });
        }
        for (String name : RELAY) {
            server.addEventListener(name, String.class, (client, txn, ack) -> {
                record(name, txn);
                server.getRoomOperations(txn).sendEvent(name, txn);
            });
        }
        server.addEventListener("leave-room", String.class, (client, txn, ack) -> {
            record("leave-room", txn);
            client.leaveRoom(txn);
        });
    }

    private boolean started;

    void start() {
        server.start();
        started = true;
    }

    void stop() {
        if (started) {
            server.stop();
            started = false;
        }
    }

    private void record(String name, String txn) {
        synchronized (events) {
            events.add(name + ":" + txn);
        }
        System.err.println("[stub-server] socket.io " + name + " " + txn);
    }

    List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    void clear() {
        synchronized (events) {
            events.clear();
        }
    }
}
