// Stand-in for WMA (JSR 120) javax.wireless.messaging.Message, not the real API: only what the game uses.
package javax.wireless.messaging;

public interface Message {
}
