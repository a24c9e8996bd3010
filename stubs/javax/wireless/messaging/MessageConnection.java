// Stand-in for WMA (JSR 120) javax.wireless.messaging.MessageConnection, not the real API: only what the game uses.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
