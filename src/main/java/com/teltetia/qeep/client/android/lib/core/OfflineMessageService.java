/*
 * Keeps a queue of chat messages that could not be sent, writes it to shared preferences as JSON
 * after each change, and resends its head from a polling loop. The app calls init once, then
 * loadOfflineMessages to restore the saved queue; get() returns null before init.
 * invokeBackgroundSending runs on the calling thread until the connection drops or the queue
 * empties. On each pass it sends the head, or waits in slow mode before resending it, or drops it
 * once its send count passes the retry limit. The head changes only through remove,
 * removeAllPerUsername or that limit, so repeated sends target one message.
 */
package com.teltetia.qeep.client.android.lib.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltetia.qeep.client.android.lib.network.ConnectionService;
import com.teltetia.qeep.client.android.lib.network.PostData;
import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineMessageService {

    private static final Logger LOGGER = new Logger(OfflineMessageService.class);
    private static OfflineMessageService instance;

    private SharedPreferences prefs;
    /**
     * Replaced whole by loadOfflineMessages; a ConcurrentLinkedQueue lets getSize and iteration
     * run while other methods hold the lock.
     */
    private Queue<OfflineMessage> messageQueue = new ConcurrentLinkedQueue();


    /**
     * Uuid of the head at the start of a loop pass; slow mode stops waiting early once the head no
     * longer has this uuid.
     */
    private String sendingMessageId;
    /**
     * Retry settings read from the registry on each pass; they stay null until a read succeeds,
     * and null selects the matching default below.
     */
    private Integer maxRetries;
    private Long slowModeInMs;
    private Long repeatWaitInMs;
    /**
     * True while no sending loop runs; invokeBackgroundSending flips it under the lock so only one
     * caller enters the loop.
     */
    private volatile boolean isTerminated = true;

    private final int MAX_RETRIES_DEFAULT = 50;
    private final int REPEAT_WAIT_IN_MS_DEFAULT = 1000;
    private final long SLOW_MODE_IN_MS_DEFAULT = 30000;


    private OfflineMessageService(Context context) {
        prefs = context.getSharedPreferences("qeep-offline-message", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new OfflineMessageService(context);
    }

    public static OfflineMessageService get() {
        return instance;
    }

    public int getSize() {
        return messageQueue.size();
    }

    /**
     * Removes only the first message with this uuid, through remove(OfflineMessage) so the change
     * is persisted; an unknown uuid leaves both the queue and storage untouched.
     */
    public synchronized void remove(String uuid) {
        Iterator<OfflineMessage> iter = messageQueue.iterator();
        while (iter.hasNext()) {
            OfflineMessage msg = iter.next();
            if (msg.getUuid().equals(uuid)) {
                remove(msg);
                break;
            }
        }
    }

    /**
     * Drops every message for the target user and rewrites storage even when none matched.
     */
    public synchronized void removeAllPerUsername(String username) {
        Iterator<OfflineMessage> iter = messageQueue.iterator();
        while (iter.hasNext()) {
            OfflineMessage msg = iter.next();
            if (msg.getTargetUser().equals(username)) {
                iter.remove();
            }
        }
        persistOfflineMessages();
    }

    public synchronized void remove(OfflineMessage message) {
        messageQueue.remove(message);
        persistOfflineMessages();
    }

    public synchronized void addToQueue(OfflineMessage message) {
        messageQueue.add(message);
        persistOfflineMessages();
    }

    /**
     * Returns the head without removing it, or null when the queue is empty; it does not wait for
     * an element.
     */
    public synchronized OfflineMessage blockPeek() {
        return messageQueue.peek();
    }


    /**
     * Rewrites the entire queue as one JSON array under the key offlineMessage, using commit so
     * the write finishes before returning. An entry whose fields throw while being added is left
     * out and reported, while the rest are still saved.
     */
    private synchronized void persistOfflineMessages() {
        SharedPreferences.Editor prefEditor = prefs.edit();
        JSONArray queue = new JSONArray();
        for (OfflineMessage offlineMessage : messageQueue) {
            JSONObject msg = new JSONObject();
            try {
                msg.put("uuid", offlineMessage.getUuid());
                msg.put("text", offlineMessage.getText());
                msg.put("postUrl", offlineMessage.getPostUrl());
                msg.put("count", offlineMessage.getSendCount());
                msg.put("targetUser", offlineMessage.getTargetUser());
                queue.put(msg);
            } catch (JSONException e) {
                LOGGER.error("cannot persist offline messages", e);
                Tools.sendException("cannot persist offline messages", e, null);
            }
        }
        prefEditor.putString("offlineMessage", queue.toString());
        prefEditor.commit();
    }


    /**
     * Replaces the queue only when a saved array exists, so with nothing saved the current queue
     * is kept. On a JSON error, messages parsed before it stay queued and the rest are lost; the
     * count field restores each message's send count.
     */
    public synchronized void loadOfflineMessages() {
        String array = this.prefs.getString("offlineMessage", null);
        if (array != null) {
            messageQueue = new ConcurrentLinkedQueue<OfflineMessage>();
            try {
                JSONArray queue = new JSONArray(array);
                for (int i = 0; i < queue.length(); i++) {
                    JSONObject jsonMessage = queue.optJSONObject(i);
                    OfflineMessage message = new OfflineMessage(jsonMessage.getString("uuid"),
                            jsonMessage.getString("text"),
                            jsonMessage.getString("postUrl"),
                            jsonMessage.getString("targetUser"),
                            jsonMessage.getInt("count"));
                    messageQueue.add(message);
                }

            } catch (JSONException e) {
                LOGGER.error("cannot load offline messages", e);
                Tools.sendException("cannot load offline messages", e, null);
            }
        }
    }


    public void invokeBackgroundSending() {
        final boolean start;
        // Test-and-set under the lock: the first caller sees true and runs the loop, and callers
        // arriving while it runs see false and return at once.
        synchronized (this) { start = isTerminated; isTerminated = false; }
        if (start) {
            while (!isTerminated) {
                if (ConnectionService.get().isConnectionAlive() && getSize() > 0) {
                    try {
                        //update settings
                        maxRetries = Integer.valueOf(Registry.get().get("androidChatOfflineMaxRetries", null));
                        slowModeInMs = Long.valueOf(Registry.get().get("androidChatOfflineSlowModeInMs", null));
                        repeatWaitInMs = Long.valueOf(Registry.get().get("androidChatOfflineRepeatWaitInMs", null));
                    } catch (Exception ex) {
                        //ignore
                        LOGGER.error("cannot parse chat offline settings", ex);
                    }

                    OfflineMessage message = blockPeek();

                    // The queue may have been emptied by another thread after the size check; the
                    // loop then ends.
                    if (message == null) {
                        isTerminated = true;
                        break;
                    }
                    sendingMessageId = message.getUuid();

                    int sendCount = message.getSendCount();
                    // A fresh message is sent at once, with its count raised and saved first so
                    // that a restart does not treat it as unsent.
                    if (sendCount == 0) {
                        message.setSendCount(sendCount + 1);
                        persistOfflineMessages();
                        sendOfflineMessage(message);
                    } else if (sendCount <= (maxRetries != null ? maxRetries : MAX_RETRIES_DEFAULT)) {
                        // do slow mode...
                        long current = System.currentTimeMillis();
                        // With the defaults, slow mode waits up to 30000 ms, polling each second,
                        // and stops early when the connection drops or the head is no longer the
                        // message being sent. Counts 1 through 50 lead to a resend, so a message
                        // is sent at most 51 times before the next pass drops it at count 51.
                        long limit = current + (slowModeInMs != null ? slowModeInMs : SLOW_MODE_IN_MS_DEFAULT);
                        while (limit > System.currentTimeMillis() && ConnectionService.get().isConnectionAlive()) {
                            OfflineMessage slowModeMessage = blockPeek();
                            if (slowModeMessage == null ||
                                    (!slowModeMessage.getUuid().equals(sendingMessageId))) {
                                break;
                            }
                            //sleep 1 sek
                            Tools.sleep(1000);
                        }
                        if (ConnectionService.get().isConnectionAlive()) {
                            // The head is read again, so if it changed during the wait, the new
                            // head gets the count increase and the resend.
                            OfflineMessage msg = blockPeek();
                            if (msg != null) {
                                msg.setSendCount(1 + msg.getSendCount());
                                persistOfflineMessages();
                                sendOfflineMessage(msg);
                            }
                        }
                    } else {
                        // Past the retry limit the message is discarded without another send.
                        remove(message);
                    }
                    // Pause between passes, 1000 ms unless the registry sets another value.
                    Tools.sleep(repeatWaitInMs == null ? REPEAT_WAIT_IN_MS_DEFAULT : repeatWaitInMs);
                } else {
                    // No connection or an empty queue ends the loop; a later call is needed to
                    // start sending again.
                    isTerminated = true;
                }
            }
        }

    }

    /**
     * Posts the message text, with its uuid as offlineMessageToken, to the message's own post URL.
     * The result only drives a debug log, since retries come from the loop through the send count.
     */
    private void sendOfflineMessage(OfflineMessage msg) {
        PostData postData = new PostData();
        postData.put("offlineMessageToken", msg.getUuid());
        postData.put("text", msg.getText());
        postData.put("selected", "submit");
        postData.put("submit", msg.getPostUrl());

        boolean result = ConnectionService.get().load(msg.getPostUrl(), null, null, true, true, postData, false);
        if (result) {
            LOGGER.debug("connection alive, send: " + msg.getText() + " times: " + msg.getSendCount() + " uuid: " + msg.getUuid());
        }
    }
}
