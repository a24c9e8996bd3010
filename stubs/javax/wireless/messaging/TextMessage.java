// Stand-in for WMA (JSR 120) javax.wireless.messaging.TextMessage, not the real API: only what the game uses.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
