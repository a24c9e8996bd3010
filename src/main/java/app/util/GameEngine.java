/*
 * Sells items by text message and keeps, per item, a count of messages sent and a bought flag.
 * loadConfig fills parallel per-item arrays from a resource, and loadProgress then overwrites the
 * counters from record 1 of an RMS store, so loadConfig must run first. A frame loop calls
 * drawState and update; a subclass supplies the drawing and selection hooks. update reads the key
 * left by setPending and may start run on a new thread, which sends one message, counts it, saves
 * progress and sets the state that later frames act on. All fields are static and shared between
 * the frame thread and the sending thread.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import app.effect.GameCanvas;

// SMS purchase engine: per item, the SMS sent so far and whether it is bought (RMS store recordStoreName).
// state: 0 item info, 1 sending, 2 sent, 3 send failed, 4 confirm leaving the activation, 5 bought and saved.
public abstract class GameEngine implements Runnable
{
    /**
     * run indexes the arrays with this, so changing it while a send is in flight counts that send
     * for the new item.
     */
    public static int selectedIndex;
    public static int state;
    public static String[] names;
    public static String[] descriptions;
    public static int[] thresholds;
    /**
     * Messages sent so far per item, saved as shorts, so only the low 16 bits survive a save and
     * reload.
     */
    public static int[] attempts;
    /**
     * Nonzero means bought; each check below tests for zero.
     */
    public static short[] completions;
    public static String statusText;
    public static String shareText;
    public static String recordStoreName;
    /**
     * Holds one key until the next update, which clears it.
     */
    private static int pendingKey;
    // the revive is used up when granted: never marked bought, so every last life offers it again
    private static final int USED_WHEN_GRANTED = 4;
    public String smsPort;
    public String smsText;

    public abstract void drawTitle(Graphics g);
    public abstract void drawMap(Graphics g);
    public abstract void drawSelect(Graphics g);
    public abstract void drawResult(Graphics g);
    public abstract void drawLoading(Graphics g);
    public abstract void drawEnd(Graphics g);
    public abstract void onSelect(byte item);
    public abstract void select(int item, boolean bought);
    public abstract void refresh();
    public abstract void startLevel(int item);

    public static void setPending(int key) {
        pendingKey = key;
    }

    public static boolean isPending(int key) {
        return pendingKey == key;
    }

    // item not bought yet: its purchase may still be opened
    public static boolean hasAttemptsLeft(int item) {
        return completions[item] == 0;
    }

    /**
     * Same test as hasAttemptsLeft: payment stays open only while completions is zero.
     */
    public static boolean canPay(int item) {
        return completions[item] == 0;
    }

    public static boolean canRetry(int item) {
        return completions[item] == 0;
    }

    // uses of the item are paid from stock until it is bought
    public static boolean isPaid(int item) {
        return completions[item] == 0;
    }

    // Lines "key=value" ('#' starts a comment): status=, share=, and per item in order item=name,SMS needed,description.
    public static void loadConfig(String resource) {
        // Any exception, such as a missing resource or an item line with fewer than two commas, is
        // only printed and ends parsing, so arrays keep whatever was assigned up to that point.
        try {
            InputStreamReader in = new InputStreamReader(GameEngine.class.getResourceAsStream(resource), "UTF-8");
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                text.append((char) c);
            }
            in.close();
            String all = text.toString();
            Vector items = new Vector();
            int end;
            // Splits on '\n'; trim also drops a trailing '\r', so CRLF files parse the same.
            for (int start = 0; start < all.length(); start = end + 1) {
                end = all.indexOf('\n', start);
                if (end < 0) {
                    end = all.length();
                }
                String line = all.substring(start, end).trim();
                int eq = line.indexOf('=');
                // Blank lines and any line without '=' are skipped, as are '#' lines even when
                // they contain '='.
                if (eq < 0 || line.startsWith("#")) {
                    continue;
                }
                String key = line.substring(0, eq);
                String value = line.substring(eq + 1);
                if (key.equals("status")) {
                    statusText = value;
                } else if (key.equals("share")) {
                    shareText = value;
                } else {
                    items.addElement(value);
                }
            }
            int n = items.size();
            names = new String[n];
            descriptions = new String[n];
            thresholds = new int[n];
            attempts = new int[n];
            completions = new short[n];
            for (int i = 0; i < n; i++) {
                String item = (String) items.elementAt(i);
                // Only the first two commas split the value: "Sword,3,Sharp, heavy" gives name
                // "Sword", threshold 3 and description "Sharp, heavy".
                int a = item.indexOf(',');
                int b = item.indexOf(',', a + 1);
                names[i] = item.substring(0, a);
                thresholds[i] = Integer.parseInt(item.substring(a + 1, b));
                descriptions[i] = item.substring(b + 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            if (store.getNumRecords() > 0) {
                // Reads pairs (attempts, completions) in item order. If the record holds fewer
                // items than the config, readShort throws, and the remaining items keep zero.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < attempts.length; i++) {
                    attempts[i] = in.readShort();
                    completions[i] = in.readShort();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called even when loading failed, so the subclass always redraws from the current arrays.
        refresh();
    }

    private static void storeProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Writes 4 bytes per item in the layout loadProgress reads; three items give 12 bytes.
            for (int i = 0; i < attempts.length; i++) {
                out.writeShort(attempts[i]);
                out.writeShort(completions[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(recordStoreName, true);
            if (store.getNumRecords() == 0) {
                // The first record added to a new store gets ID 1, the ID that loadProgress and
                // later saves use.
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void chooseLevel(byte item) {
        // Set before the hooks so they see the new item. state is reset last, so the item info
        // screen shows whatever the hooks set.
        selectedIndex = item;
        onSelect(item);
        startLevel(item);
        state = 0;
    }

    /**
     * Called each frame. State 5 and any unknown value fall to drawLoading. State 4 also turns its
     * two inputs into pending keys, which update handles.
     */
    public void drawState(Graphics g) {
        switch (state) {
            case 0:
                drawTitle(g);
                break;
            case 1:
                drawMap(g);
                break;
            case 2:
                drawSelect(g);
                break;
            case 3:
                drawResult(g);
                break;
            case 4:
                drawEnd(g);
                GameCanvas.drawOptionBlocks(g, true, true);
                if (GameCanvas.isPressed(65536)) {
                    setPending(-6);
                } else if (GameCanvas.isPressed(131072)) {
                    setPending(-7);
                }
                break;
            default:
                drawLoading(g);
        }
    }

    /**
     * Applies the pending key to the current state. State 1 has no case, so keys are ignored while
     * a message is being sent.
     */
    public void update() {
        switch (state) {
            case 0:
                if (pendingKey == -6) {
                    // state becomes 1 before the thread starts, so a second press on a later frame
                    // cannot start another send.
                    state = 1;
                    new Thread(this).start();
                } else if (pendingKey == -7) {
                    select(selectedIndex, false);
                }
                break;
            case 2:
                if (pendingKey == -6) {
                    state = 0;
                }
                break;
            case 3:
                if (pendingKey == -7) {
                    select(selectedIndex, false);
                }
                break;
            case 4:
                if (pendingKey == -6) {
                    select(selectedIndex, false);
                } else if (pendingKey == -7) {
                    state = 0;
                }
                break;
            case 5:
                // Reports the purchase through select with bought true on every update for as long
                // as state stays 5.
                select(selectedIndex, true);
                break;
        }
        pendingKey = 0;
    }

    // sends one SMS for the selected item (on its own thread)
    public void run() {
        try {
            // The finally block closes the connection even when send throws. Any failure sets
            // state 3 and leaves the counters and store unchanged.
            MessageConnection connection = (MessageConnection) Connector.open(smsPort);
            try {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(smsText);
                connection.send(message);
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            state = 3;
            return;
        }
        // Increments before comparing: with threshold 3, the third successful send makes attempts
        // 3 and the item bought.
        boolean bought = ++attempts[selectedIndex] >= thresholds[selectedIndex];
        if (bought) {
            if (selectedIndex == USED_WHEN_GRANTED) {
                // Resetting to 0 means the next grant needs the full threshold of sends again.
                attempts[selectedIndex] = 0;
            } else {
                completions[selectedIndex] = 1;
            }
        }
        // Saved after every successful send, so partial counts survive a restart.
        storeProgress();
        // Set after saving, so update reaches state 5 only once the counters are stored.
        state = bought ? 5 : 2;
    }
}
