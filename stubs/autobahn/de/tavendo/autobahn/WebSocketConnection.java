// Replacement for the WebSocketConnection of the Autobahn Android WebSocket client, which no
// registry serves here; only what DipanGs uses. It hands on to okhttp's WebSocket client.
package de.tavendo.autobahn;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class WebSocketConnection {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private WebSocket mSocket;

    /**
     * Opens the socket and hands its events to handler. Called again on the same object, it
     * closes the previous socket first.
     */
    public synchronized void connect(String wsUri, final WebSocketHandler handler) throws WebSocketException {
        Request request;
        try {
            request = new Request.Builder().url(wsUri).build();
        } catch (IllegalArgumentException e) {
            throw new WebSocketException("invalid WebSocket URI: " + wsUri, e);
        }
        disconnect();
        mSocket = CLIENT.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                handler.onOpen();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                handler.onTextMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                handler.onBinaryMessage(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                webSocket.close(code, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                handler.onClose(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                handler.onClose(1006, String.valueOf(t));
            }
        });
    }

    public synchronized void sendTextMessage(String payload) {
        if (mSocket != null) {
            mSocket.send(payload);
        }
    }

    public synchronized void disconnect() {
        if (mSocket != null) {
            mSocket.close(1000, null);
            mSocket = null;
        }
    }
}
