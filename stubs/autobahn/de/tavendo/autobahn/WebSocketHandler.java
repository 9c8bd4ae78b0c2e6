// Replacement for the WebSocketHandler of the Autobahn Android WebSocket client, which no
// registry serves here; only what DipanGs uses. Callers override the events they need.
package de.tavendo.autobahn;

public class WebSocketHandler {
    public void onOpen() {
    }

    public void onClose(int code, String reason) {
    }

    public void onTextMessage(String payload) {
    }

    public void onRawTextMessage(byte[] payload) {
    }

    public void onBinaryMessage(byte[] payload) {
    }
}
