/*
 * Keeps one Socket.IO client socket for the app behind a lazily created singleton. The constructor
 * creates the socket. connectSocketIO swaps in a new socket when the current one is not connected.
 * setUpSocket emits an encrypted payload, registers one-shot lifecycle listeners and starts the
 * connection. A connection error or a disconnect closes the socket.
 */
package com.lanvizo.groupbuyer.activities.network;

import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.net.URISyntaxException;

public class SocketIOManager {
    private static final String DEBUG_TAG = "SocketIOManager";
    private static SocketIOManager _socketIOManager;

    /**
     * The address used by every socket this class creates.
     */
    final String SERVER = "http://socket.shop.example:8080";
    private Socket socket;

    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e("Socket", "Connected");
        }
    };

    /**
     * Registered with once, so it runs only for the first connection error, and disconnect() then
     * closes the socket.
     */
    private Emitter.Listener onConnectionError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e("Error", "Error in connecting server");
            socket.disconnect();
        }
    };

    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.e("Disconnect", "Socket Disconnected");
            socket.disconnect();
        }
    };

    private Emitter.Listener onReceive = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // equals(2) compares against a boxed Integer, so only an Integer 2 is logged; a Long 2
            // or the string "2" is not.
            if(args[0].equals(2)){
                Log.e("Socket", "Message received " + args[0]);
            }
        }
    };

    /**
     * socket is always null while the constructor runs, so IO.socket always creates one here; a
     * malformed address reaches getInstance's caller as a RuntimeException.
     */
    private SocketIOManager() {
        Log.i(DEBUG_TAG, "SocketIOManager");
        try {
            if(socket != null){
            }
            if (socket == null || !socket.connected()) {
                socket = IO.socket(SERVER);
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized static SocketIOManager getInstance() {
        if (_socketIOManager != null) {
            return _socketIOManager;
        }

        _socketIOManager = new SocketIOManager();

        return _socketIOManager;
    }

    public void connectSocketIO() {
        Log.i(DEBUG_TAG, "connectSocketIO");
        try {
            // The replacement socket carries none of the listeners set on the old one, so
            // setUpSocket has to run again before it connects.
            if (!socket.connected()) {
                socket = IO.socket(SERVER);
            }
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The payload is emitted first, the one-shot listeners are added next, and connect() starts
     * the connection last. Each call adds another set of once listeners.
     */
    public void setUpSocket(String encryptJSON) {
        Log.i(DEBUG_TAG, "encryptJSON: " + encryptJSON);
        socket.emit("encrypt-message", encryptJSON);
        socket.once("connect", onConnect);
        socket.once("connect_error", onConnectionError);
        socket.once("disconnect", onDisconnect);
        socket.connect();
    }

    /**
     * Returns the current socket; connectSocketIO may replace it, which leaves earlier references
     * pointing at the old one.
     */
    public Socket getSocket() {
        return socket;
    }
}
