// Stand-in for the app's server: one client connection (socket or HTTP proxy session) and its packet format.
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public final class Session {
    final StubServer server;
    /** The socket stream, or null for an HTTP proxy session whose packets wait in {@link #queue}. */
    private final OutputStream out;
    final ArrayDeque<byte[]> queue = new ArrayDeque<>();
    byte[] key;
    public StubServer.User user;
    /** Per-connection values a page handler keeps (e.g. a running game). */
    public final Map<String, Object> state = new HashMap<>();
    boolean closed;

    Session(StubServer server, OutputStream out) {
        this.server = server;
        this.out = out;
    }

    /** Decodes one client packet body (without its length) and lets the server act on it. */
    void receive(byte[] body) throws IOException {
        if (key != null) {
            xor(body, key);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        char type = (char) in.readUnsignedByte();
        String path = in.readUTF();
        Map<String, String> props = new LinkedHashMap<>();
        for (int n = in.readInt(); n > 0; n--) {
            props.put(in.readUTF(), in.readUTF());
        }
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        server.handle(this, type, path, props, data);
    }

    /** Sends a packet: '.', 'C', 'M' alone; others with resource, props and data, scrambled (and 'P' gzipped) under a key. */
    public synchronized void send(char type, String resource, Map<String, String> props, byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.write(type);
        if (type != '.' && type != 'C' && type != 'M') {
            ByteArrayOutputStream layout = new ByteArrayOutputStream();
            DataOutputStream l = new DataOutputStream(key != null && type == 'P' ? new GZIPOutputStream(layout) : layout);
            l.writeUTF(resource);
            l.writeInt(props.size());
            for (Map.Entry<String, String> e : props.entrySet()) {
                l.writeUTF(e.getKey());
                l.writeUTF(e.getValue());
            }
            l.writeInt(data.length);
            l.write(data);
            l.close();
            byte[] b = layout.toByteArray();
            if (key != null) {
                xor(b, key);
                d.writeInt(b.length);
            }
            d.write(b);
        }
        if (out == null) {
            queue.add(bytes.toByteArray());
        } else {
            out.write(bytes.toByteArray());
            out.flush();
        }
    }

    void drop() throws IOException {
        if (out != null) {
            out.close();
        }
    }

    public void send(char type) throws IOException {
        send(type, null, null, null);
    }

    /** The queued packets of an HTTP session as a proxy answer: count byte, then at most 255 packets. */
    synchronized byte[] drain() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(Math.min(queue.size(), 255));
        for (int i = 0; i < 255 && !queue.isEmpty(); i++) {
            b.writeBytes(queue.poll());
        }
        return b.toByteArray();
    }

    static void xor(byte[] data, byte[] key) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
    }
}
