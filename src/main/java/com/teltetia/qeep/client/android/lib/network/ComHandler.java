/*
 * Runs one client connection to the server, either over a raw socket or by HTTP polling, and
 * reports traffic to a MessageHandler. Callers enqueue packets through sendMessage, which
 * serializes them, optionally scrambles them and adds them to sendQueue. The send loop for the
 * chosen transport drains the queue with sendPacket, and receivePacket parses incoming packets and
 * passes them to messageHandler.messageReceived. socketConnect or httpConnect must be called to
 * start the worker threads. The first failure is kept in exception, after which sendMessage queues
 * nothing, and cleanUp closes the streams and reports termination once. Progress reaches the
 * handler as percentages built from the PROGRESS_ constants.
 */
package com.teltetia.qeep.client.android.lib.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.teltetia.qeep.client.android.lib.utils.Logger;
import com.teltetia.qeep.client.android.lib.utils.Registry;
import com.teltetia.qeep.client.android.lib.utils.Tools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.client.RedirectException;

public final class ComHandler {

    public static final Logger LOGGER = new Logger(ComHandler.class);

    /**
     * This is the first error that ended a loop, recorded by cleanUp. While it is non-null,
     * sendMessage returns without queuing and socketSendLoop stops.
     */
    public Exception exception;

    /**
     * These are progress percentages for notifyProgress. Sending covers 0 to 50, with the data
     * part rising from 10 by up to DATA_PERCENT. Receiving covers 55 to 100.
     */
    public static final int PROGRESS_WAITING = 0;
    public static final int PROGRESS_SENDING_HEADER = 5;
    public static final int PROGRESS_SENDING_DATA = 10;
    public static final int PROGRESS_SENT = 50;
    public static final int PROGRESS_RECEIVING_HEADER = 55;
    public static final int PROGRESS_RECEIVING_DATA = 60;
    public static final int PROGRESS_RECEIVED = 100;

    /**
     * Default socket ping interval in milliseconds; setPingTimeInterval falls back to it for
     * out-of-range values.
     */
    static final int PING_TIME_DEFAULT = 30000;
    static final int PING_TIME_GAME = 2000;

    /**
     * Set by socketConnect and closed by cleanUp.
     */
    DataInputStream inputStream;

    /**
     * This is the share of the progress scale used while data is sent. For example, with 10000
     * bytes at offset 8192, 8192*40/10000 = 32, so 42 is reported.
     */
    static final int DATA_PERCENT = 40;

    private DataOutputStream outputStream;

    /**
     * Packet bodies are written and read in 8192-byte pieces, so progress is reported once per
     * chunk.
     */
    static final int CHUNK_SIZE = 8*1024;

    /**
     * Set when the first packet carrying data arrives. While it is false, httpLoop fails once
     * connectionTimeout has passed. It is static, so all instances share it.
     */
    public static boolean hasReceivedAnything = false;

    public static final String DEFAULT_SOCKET_PORT = "5190";
    public static final String DEFAULT_HTTP_PORT = "80";

    /**
     * Poll-interval bounds in milliseconds for httpLoop: fast polling uses 1500 to 30000 and slow
     * polling 4000 to 60000. setFastPoll or the fastPoll property of a received packet chooses
     * between them.
     */
    static final int MIN_WAIT_TIME_FAST = 1500;

    static final int MIN_WAIT_TIME_SLOW = 4000;

    static final int MAX_WAIT_TIME_FAST = 30 * 1000;

    static final int MAX_WAIT_TIME_SLOW = 60 * 1000;

    /**
     * These are the active bounds, which start in slow mode.
     */
    private int minWaitTime = MIN_WAIT_TIME_SLOW;
    private int maxWaitTime = MAX_WAIT_TIME_SLOW;

    /**
     * Retry count passed to Tools.waitNetworkConnection before each connect and on every socket
     * send cycle.
     */
    static final int WAIT_CONNECT_RETRIES = 12;

    /**
     * Base URL for HTTP polling, set by httpConnect; each request appends a packet counter to it.
     */
    private String serverUrl = null;

    /**
     * Host given to socketConnect and returned by getConnectionURL; it stays null in HTTP mode.
     */
    private String serverName = null;

    private Socket socketConnection;

    private SocketReceiverThread socketReceiverThread;

    private SocketSenderThread socketSenderThread;

	private HttpThread httpThread;

    /**
     * Filled by sendMessage and drained by httpLoop or socketSendLoop, so it needs to be a
     * concurrent queue.
     */
    private ConcurrentLinkedQueue<byte[]> sendQueue = new ConcurrentLinkedQueue<byte[]>();

    /**
     * When this key is non-null, outgoing packets other than type 'O' are scrambled and HTTP paths
     * use the 's' prefix. Incoming packets are then read through a decoding stream.
     */
    private byte[] scrambleKey;

	/**
	 * Set by sendPacket once the close packet has gone out with nothing left queued; it ends both
	 * loops.
	 */
	boolean terminationRequestSent;

    /**
     * Absolute deadline in milliseconds, 30000 after the last resetRequestTimeout call.
     */
    private long connectionTimeout;

    private Context context;

	private String userAgent;

    protected int pingIntervalTime = ComHandler.PING_TIME_DEFAULT;

    final MessageHandler messageHandler;

    /**
     * Mirrors the Registry entry network.hasReceivedAnything, so the flag survives restarts; the
     * constructor loads it.
     */
    public static boolean hasReceivedAnythingAtAll = false;

    /**
     * Loads the persisted received flag and processes the scramble key. It keeps the context for
     * network waits and the user agent for HTTP requests.
     */
    public ComHandler(final MessageHandler messageHandler, final String scrambleKey, final Context context, final String userAgent) {
        this.messageHandler = messageHandler;
        hasReceivedAnythingAtAll  = "true".equals(Registry.get().get("network.hasReceivedAnything","false"));
        setScrambleKey(scrambleKey);
        this.context = context;
        this.userAgent=userAgent;
    }

    /**
     * Set by sendClosePacket. It stops cleanUp from reporting an error, and lets sendPacket end
     * the session once the queue is empty.
     */
    boolean clientTerminationRequest;

    /**
     * The flag is set before the 'C' packet is queued, so sendPacket sees it when that packet goes
     * out and ends the session instead of reporting progress.
     */
    public void sendClosePacket() throws IOException {
        clientTerminationRequest = true;
        sendMessage('C', "", null, null, true);
    }

    /**
     * Only the socket is closed; in HTTP mode there is no socket, so nothing happens.
     */
    public void closeConnection() throws IOException {
        if (socketConnection != null) {
            socketConnection.close();
        }
    }


    public String getConnectionURL() {
        return this.serverName;
    }

    /**
     * Waits for the network, tests that the host answers, then builds the proxy URL and starts the
     * HTTP thread. componentTimeout is in seconds, so 10 gives a 10000 ms test timeout.
     */
    public final void httpConnect(final String host, final int port, final int componentTimeout, final boolean useHttps) throws IOException {
        if(! Tools.waitNetworkConnection(context, WAIT_CONNECT_RETRIES)) throw new SocketTimeoutException("the qeep connection timed out!");
        String testURL = (useHttps ? "https://" : "http://") + host + ":" + port;
        int connectTimeout = 1000 * componentTimeout;
        try {
            if (!NetworkUtil.httpTestConnection(testURL, connectTimeout)) {
                throw new IOException("HTTP connection test to " + testURL + " failed");
            }
        }catch(final RedirectException e){
            if (LOGGER.isDebugEnabled()) {

                LOGGER.debug("redirect exception, " + e, e);
            }
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal.example/connectionhelp"));
            context.startActivity(browserIntent);
        }

        
        // The base-36 timestamp suffix makes each connect's URL distinct; for example, 36000 ms
        // becomes "rs0".
        String newServerUrl = testURL + "/Joca-JCL-Handler/socketproxy/" + Long.toString(System.currentTimeMillis(), 36);
        LOGGER.debug("httpConnect(): connection: " + newServerUrl);
        serverUrl = newServerUrl;
        // Resetting before the thread starts gives the first response 30 seconds to arrive.
        resetRequestTimeout();
        httpThread = new HttpThread(this);
        httpThread.start();
    }

    public void resetRequestTimeout(){
        connectionTimeout = System.currentTimeMillis() + 30000L;
    }

    /**
     * Serializes a packet with NetworkUtil.writePacket and appends it to sendQueue; the actual
     * sending happens later in a loop. Because the method is synchronized, the queue-size check
     * and the add are not interleaved between callers.
     */
    public synchronized void sendMessage(final char type, final String resource, final Map<String, String> props, final byte[] data, final boolean reportProgress) throws IOException {
    	NetworkUtil.debugDumpSendMessage(type, resource, data, props);
    	if(exception != null) return;
    	if (reportProgress) {
    		messageHandler.notifyProgress(type, PROGRESS_WAITING, 0, 0);
    	}
        // Checked again after the progress callback, in case the connection failed meanwhile.
        if(exception != null) return;

        // With 30 packets queued the add still succeeds, making 31; with 31 queued it throws.
        if (sendQueue.size() > 30) {
            throw new IOException("Couldn't add type " + type + " path=" + resource + " to send queue, limit of 30 reached!");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            if (reportProgress) {
                messageHandler.notifyProgress(type, PROGRESS_SENDING_HEADER, 0, 0);
            }

            NetworkUtil.writePacket(dos, type, resource, props, data);

            final byte[] b = baos.toByteArray();
            if (LOGGER.isDebugEnabled()) {
                final int crc = NetworkUtil.crc32(b);
                LOGGER.debug("Crc32 = " + crc);
            }
            // Type 'O' packets are queued unscrambled even when a key is set.
            if (scrambleKey != null && type != 'O') {
                NetworkUtil.scrambleData(scrambleKey, b);
            }
            sendQueue.offer(b);
        } catch (final IOException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            try {
                baos.close();
            } catch (final IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
            try {
                dos.close();
            } catch (final IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

	public void setScrambleKey(final String keyText) {
		scrambleKey = NetworkUtil.processScrambleKey(keyText);
	}

    /**
     * The timeout becomes componentTimeout * 1000 ms, and TCP_NODELAY sends small packets at once.
     * Both streams are assigned before the receiver and sender threads start, so the threads never
     * see them unset.
     */
    public void socketConnect(final String url, final int port, final int componentTimeout) throws IOException, InterruptedException {
        if(! Tools.waitNetworkConnection(context, WAIT_CONNECT_RETRIES)) throw new SocketTimeoutException("the qeep connection timed out!");
        serverName = url;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("ComHandler::socketConnect(): connection: " + serverName + ":" + port + " timeout (in ms): " + componentTimeout);
        }
        final Socket socket = SocketConnector.open(url, port, componentTimeout * 1000);
        socket.setTcpNoDelay(true);
        socketConnection = socket;
        inputStream = new DataInputStream(socketConnection.getInputStream());

        outputStream = new DataOutputStream(socketConnection.getOutputStream());

        socketReceiverThread = new SocketReceiverThread(this);
        socketReceiverThread.start();
        socketSenderThread = new SocketSenderThread(this);
        socketSenderThread.start();
        resetRequestTimeout();
    }

    /**
     * True once httpConnect has started its thread; nothing here clears it again.
     */
    public boolean isUsingHttp() {
        return httpThread != null;
    }

    /**
     * Each resource is closed in its own try, so one failure does not skip the rest. Only the
     * first unexpected error is reported: nothing is reported after a client close request, after
     * an earlier error, or when e is null on a normal exit.
     */
    private void cleanUp(final Exception e) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (final Exception ie) {
                LOGGER.error("error while closing connection.", ie);
            }

        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (final Exception oe) {
                LOGGER.error("error while closing connection.", oe);
            }
        }
        if (socketConnection != null) {
            try {
                socketConnection.close();
                socketConnection = null;
            } catch (final Exception oe) {
                LOGGER.error("error while closing connection.", oe);
            }
        }
        if (!clientTerminationRequest &&  exception == null) {
        	if (e != null) {
                this.exception = e;
    			messageHandler.notifyTerminated(e);
    		}
        }
    }

    /**
     * Writes a 4-byte big-endian length, then the body in CHUNK_SIZE pieces, reporting progress
     * before each piece. For example, 20000 bytes go at offsets 0, 8192 and 16384 with progress
     * 10, 26 and 42. An empty array writes only the length 0.
     */
    private void sendPacket(final DataOutputStream dos, final byte[] b) throws IOException {

        final int dataSize = b.length;

        dos.writeInt(dataSize);

        for (int i = 0; i < b.length; i += ComHandler.CHUNK_SIZE) {
            final int progress = (i * ComHandler.DATA_PERCENT) / dataSize;
            messageHandler.notifyProgress(null, PROGRESS_SENDING_DATA + progress, i, dataSize);

            final int n = Math.min(b.length - i, ComHandler.CHUNK_SIZE);
            dos.write(b, i, n);
        }
        // The counted traffic includes the 4 length bytes.
        NetworkUtil.traffic(dataSize + 4);
        // Once the close packet has gone and nothing else is queued, the session ends. Both loops
        // stop, and the handler is told with a null cause.
        if(clientTerminationRequest && sendQueue.isEmpty()){
        	terminationRequestSent = true;
        	messageHandler.notifyTerminated(null);
        } else {
        	messageHandler.notifyProgress(null, PROGRESS_SENT, 0, 0);
        }
    }

    /**
     * Polls over HTTP until termination. A round runs when something is queued or waitTime has
     * passed since the last poll; otherwise the thread sleeps 100 ms. Each round POSTs at most one
     * queued packet, or sends a GET ping when idle, then reads all packets in the response.
     */
    void httpLoop() {
        try {
            long waitTime = MIN_WAIT_TIME_SLOW;
            long lastPoll = 0;
            int packetCount = 0;

            while (!terminationRequestSent) {

                if (!sendQueue.isEmpty() || System.currentTimeMillis() - lastPoll >= waitTime) {

                // The path is the base URL, 's' or 'p' by scramble mode, and a rising counter; for
                // example, the first scrambled slow-mode request is .../s0?isFastPoll=false.
                String requestResource = serverUrl + '/' + (scrambleKey != null ? "s" : "p") + packetCount++ + "?isFastPoll=" + (maxWaitTime == MAX_WAIT_TIME_FAST ? "true" : "false");
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("ComHandler::httpLoop(): open " + requestResource);
                }

                final HttpURLConnection connection = (HttpURLConnection) new URL(requestResource).openConnection();
                connection.setDoInput(true);
                LOGGER.debug("setting user agent to "+userAgent);
                if(userAgent!=null)
                	connection.setRequestProperty("User-Agent",userAgent);
                if (!sendQueue.isEmpty()) {
                    final byte[] b = sendQueue.poll();

                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "applicaton/binary");
                    // The length is 4 bytes for sendPacket's length prefix plus the packet itself.
                    connection.setRequestProperty("Content-Length", Integer.toString(4 + b.length));
                    connection.setDoOutput(true);
                    connection.connect();
                    final DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

                    sendPacket(dos, b);

                    dos.flush();
                    
                    // Sending resets the poll interval to its minimum.
                    waitTime = minWaitTime;
                    NetworkUtil.traffic(128);
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("sending ping to " + requestResource);
                    }

                    // back off the polling interval while idle
                    waitTime = 3 * waitTime / 2;
                    // Starting at 4000 ms in slow mode, idle waits grow to 6000, 9000, 13500,
                    // 20250, 30375 and 45562, then stay capped at 60000.
                    if (waitTime > maxWaitTime) {
                        waitTime = maxWaitTime;
                    }

                    NetworkUtil.traffic(64);
                    connection.setRequestMethod("GET");
                    connection.connect();
                }

                // Until any packet has arrived, passing connectionTimeout aborts the loop. This is
                // checked both before and after the response is read.
                if (hasReceivedAnything == false && System.currentTimeMillis() > connectionTimeout) {
                    throw new IOException("Connection Timeout");
                }

                final String contentType = connection.getHeaderField("Content-Type");
                // An HTML reply means something other than the socket proxy answered, so the round
                // fails.
                if (contentType != null && contentType.contains("text/html")) {
                    throw new IOException("Received html content, maybe forced proxy?=");
                }

                final DataInputStream dis = new DataInputStream(connection.getInputStream());

                // first byte is the number of packets in the response
                int packets = dis.read();
                // read() returns -1 at end of stream, and the loop then reads no packets.
                LOGGER.debug("reading: " + packets + " packets.");
                while (packets-- > 0) {
                    try {
                        receivePacket(dis);
                    } catch (final OutOfMemoryError e) {
                        Tools.sendException("(http-receive)", new RuntimeException(e), null);
                        throw e;
                    } catch(final ImageTooBigException e) {
		    			Tools.sendException("(http-receive)",e, null);
                    }
                    // Each received packet resets the poll interval to the minimum.
                    waitTime = minWaitTime;
                }

                connection.disconnect();

                if (hasReceivedAnything == false && System.currentTimeMillis() > connectionTimeout) {
                    throw new IOException("Connection Timeout");
                }

                lastPoll = System.currentTimeMillis();
            } else {
                Tools.sleep(100);
            }
            }
            // A normal end after termination passes null, so cleanUp reports nothing.
            cleanUp(null);
        } catch (final Exception e) {
            LOGGER.error(e.getMessage(), e);
            cleanUp(e);
        }
    }

    public boolean hasScrambleKey() {
        return scrambleKey != null;
    }

    /**
     * Reads one packet: a type byte, then the resource, properties, size and body, which go to
     * messageHandler.messageReceived. Type '.' returns at once with nothing else read. 'C' and 'M'
     * throw, so the calling loop ends through cleanUp.
     */
    final void receivePacket(final DataInputStream in) throws ImageTooBigException, IOException {

        DataInputStream di;

        final int type = in.read();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("receivePacket() packet type=" + type);
        }

        NetworkUtil.touchIncomingDataTimeStamp();

        switch (type) {
            case '.': {
                return;
            }
            case 'C': {
                throw new IOException("Server sided Termination");

            }
            case 'M': {
                throw new IOException("M");
            }
            default: {
                if(LOGGER.isDebugEnabled()) LOGGER.debug("receivePacket(): type:["+type+"] "+((char) type));
            }
        }

        // without a scramble key the packet is read directly from the connection stream
        final boolean plainData = scrambleKey == null;

        // With a key, the rest of the packet is read through a stream that NetworkUtil builds from
        // in, the type and the key.
        di = plainData ? in
				: NetworkUtil.getUnzipPlainDataInputStream(type, in, scrambleKey, messageHandler);

        // The Registry is written only on the very first packet ever, not on every packet.
        hasReceivedAnything = true;
        if (hasReceivedAnythingAtAll == false) {
            Registry.get().set("network.hasReceivedAnything","true");
            hasReceivedAnythingAtAll = true;
        }

        final String resource = di.readUTF();
        if(LOGGER.isDebugEnabled()) LOGGER.debug("Received resource: "+resource);
        if (plainData) {
            // Plain-mode traffic estimate: 3 bytes plus 2 per resource character.
            NetworkUtil.traffic(3 + (2 * resource.length()));
        }

        final Map<String, String> props = NetworkUtil.readProperties(di, scrambleKey);

        // A fastPoll property switches the bounds used by later httpLoop rounds; a missing or
        // other value leaves them unchanged.
        if ("true".equals(props.get("fastPoll"))) {
            minWaitTime = MIN_WAIT_TIME_FAST;
            maxWaitTime = MAX_WAIT_TIME_FAST;
        } else if ("false".equals(props.get("fastPoll"))) {
            minWaitTime = MIN_WAIT_TIME_SLOW;
            maxWaitTime = MAX_WAIT_TIME_SLOW;
        }

        final int size = di.readInt();
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Raw uncompressed packet data size: "+size);
        // A negative size is rejected before any data is read.
        if (size < 0) {
            throw new IOException("Invalid packet data size: " + size);
        }
        final byte[] packetData;
        if (plainData) {
            packetData = NetworkUtil.readData(di, size,messageHandler);
        } else {
            packetData = readPacketData(di, size);
        }

        NetworkUtil.touchIncomingDataTimeStamp();
        messageHandler.notifyProgress((char) type, PROGRESS_RECEIVED, 0, 0);
        try {
            // A decoding stream is closed before dispatch, while the connection stream in stays
            // open for the packets that follow.
            if (!di.equals(in)) {
                di.close();
            }
            messageHandler.messageReceived((char) type, resource, props, packetData);
        } catch (final Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Reads exactly size bytes in chunks, because read can return fewer bytes than asked; an early
     * end of stream throws EOFException. A size of 0 returns an empty array.
     */
    private static byte[] readPacketData(final DataInputStream in, final int size) throws IOException {
        // The initial capacity is capped, so a large declared size is not allocated up front.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, ComHandler.CHUNK_SIZE));
        final byte[] buffer = new byte[ComHandler.CHUNK_SIZE];
        int remaining = size;
        while (remaining > 0) {
            final int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Drains sendQueue to the socket until termination or an error. When idle, each cycle sleeps
     * 100 ms. Every fifth idle cycle sends a ping if more than half the ping interval has passed,
     * for example 15000 ms at the default.
     */
    final void socketSendLoop() {
        try {
            long time;
            long lastPing = 0;
            int waitCycles = 0;

            NetworkUtil.resetIncomingDataTimeStamp();

            while (!terminationRequestSent && exception == null) {
                // Each cycle waits for the network first; if it stays down, the loop ends with a
                // timeout through cleanUp.
                if(! Tools.waitNetworkConnection(context, WAIT_CONNECT_RETRIES)) throw new SocketTimeoutException("The qeep connection timed out!");
                if (sendQueue.isEmpty()) {
                    waitCycles++;
                    if (waitCycles % 5 == 0) {
                        time = System.currentTimeMillis();

                        if (time - lastPing > pingIntervalTime / 2) {
                            lastPing = NetworkUtil.sendPingToServer(outputStream);
                        }

                        Thread.sleep(100);

                        if(pingIntervalTime < ComHandler.PING_TIME_DEFAULT){
	                        // with a shortened ping interval, flag a timeout when no data arrived for too long
	                        final long lastIncomingData = NetworkUtil.getIncomingDataTimeStamp();
	                        // For example, with a 2000 ms interval, 2001 ms without incoming data
	                        // sets the timeout flag; a timestamp of 0 is skipped.
	                        if (lastIncomingData > 0 && time - lastIncomingData > pingIntervalTime) {
	                            if (LOGGER.isDebugEnabled()) {
	                                LOGGER.debug(" - Hups, lost connection to the server, currentTime=" + time + ",incomingTs=" + lastIncomingData + ",pingIntervalTime=" + pingIntervalTime);
	                            }
	                            NetworkUtil.setIncomingPingTimeout(true);
	                        }
                        }
                    } else {
                        Thread.sleep(100);
                    }
                } else {
                    final byte[] b = sendQueue.poll();
                    sendPacket(outputStream, b);
                    outputStream.flush();
                    // A sent packet counts as a ping and postpones the next one.
                    lastPing = System.currentTimeMillis();
                    waitCycles = 0;
                }
            }
            cleanUp(null);
        } catch (final Exception e) {
            LOGGER.info(e.getMessage(), e);
            cleanUp(e);
        }
    }

    /**
     * Accepts 2000 through 699999 ms; anything else, such as 1000 or 700000, restores the 30000
     * default.
     */
    public void setPingTimeInterval(int pingTime) {
        if(pingTime >= 2000 && pingTime < 700000){
            LOGGER.debug("set ping time interval to "+pingTime);
            pingIntervalTime = pingTime;
        } else {
            LOGGER.debug("set ping time interval default "+ComHandler.PING_TIME_DEFAULT);
            pingIntervalTime = ComHandler.PING_TIME_DEFAULT;
        }
    }

	/**
	 * && binds tighter than ||, so the connection is alive if the HTTP thread runs, or if the
	 * socket is connected and open. The field is read once into a local, so cleanUp setting it to
	 * null cannot break the checks midway.
	 */
	public boolean isConnectionAlive() {
    	final Socket socket = socketConnection;
        return httpThread != null && httpThread.thread.isAlive() || (socket != null && socket.isConnected() && !socket.isClosed());
	}

	/**
	 * Switches the bounds the same way as the fastPoll packet property; httpLoop uses them from
	 * its next interval update.
	 */
	public void setFastPoll(final boolean value) {
		if(value){
            minWaitTime = MIN_WAIT_TIME_FAST;
            maxWaitTime = MAX_WAIT_TIME_FAST;
		} else {
            minWaitTime = MIN_WAIT_TIME_SLOW;
            maxWaitTime = MAX_WAIT_TIME_SLOW;
		}
	}
}
