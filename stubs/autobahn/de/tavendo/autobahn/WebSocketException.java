// Replacement for the WebSocketException of the Autobahn Android WebSocket client, which no
// registry serves here; only what DipanGs uses.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
    public WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
