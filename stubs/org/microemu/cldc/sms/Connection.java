// Stand-in for the phone's SMS service (not a real one): MicroEmulator's Connector opens this class for "sms://" URLs.
// It sends nothing: send() always fails ("SMS not sent"), so purchases stay unpaid, unless a test sets accept,
// in which case it only records the last address and text.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    public static boolean accept;
    public static String lastAddress;
    public static String lastText;
    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) throws IOException {
        if (!accept) {
            throw new IOException("SMS not sent");
        }
        lastAddress = address;
        lastText = ((Text) message).text;
    }

    public void close() {
    }

    static class Text implements TextMessage {
        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
