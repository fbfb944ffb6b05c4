/*
 * Static helpers for the server link. writePacket turns an outgoing message into a type byte, a
 * path, key/value properties and a length-prefixed payload. On the incoming side, readProperties,
 * getUnzipPlainDataInputStream and readData check each count against a limit before allocating.
 * Incoming payloads are XOR-descrambled with a key from processScrambleKey and, for type 'P',
 * gunzipped. Every read also updates two pieces of shared static state: trafficCounter, a running
 * byte tally, and incomingDataTimeStamp, the time data last arrived, which
 * resetIncomingDataTimeStamp clears together with the ping-timeout flag.
 */
package com.teltetia.qeep.client.android.lib.network;

import com.teltetia.qeep.client.android.lib.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/*
 * Helpers for the communication with the server side: writing and reading
 * packets, scrambling of data and bookkeeping of traffic and timestamps.
 */
public final class NetworkUtil {

	private final static Logger LOGGER = new Logger(NetworkUtil.class);

	/**
	 * Reflected form of the CRC-32 polynomial; crc32 shifts the register right, so it needs the
	 * bit-reversed constant.
	 */
	private final static int CRC_32_POLYREV = 0xEDB88320;

	// 3MB incoming package size
	private final static int MAX_INCOMING_PACKET_SIZE = 3 * 1024 * 1024;
	/**
	 * Limits the number of property entries read by readProperties, not their size in bytes.
	 */
	private final static int MAX_PROPERTIES_SIZE = 1 * 1024;

	/**
	 * Running byte tally, changed only through traffic() and never reset here; as a plain int it
	 * wraps to negative past Integer.MAX_VALUE.
	 */
	public static int trafficCounter = 0;
	
	/**
	 * Wall-clock milliseconds of the last received data; 0 means nothing has arrived since the
	 * last reset.
	 */
	private static long incomingDataTimeStamp = 0;
	
	private static boolean incomingPingTimeout = false;

	/**
	 * Layout: one byte for type (write(int) keeps only the low 8 bits of the char), the path as
	 * modified UTF-8 with a 2-byte length, an int count with name/value UTF pairs, then an int
	 * length and the raw bytes. A null props or null binaryData is sent as a zero count, the same
	 * as an empty one. writeUTF throws UTFDataFormatException once a string encodes to more than
	 * 65535 bytes, and it throws NullPointerException for a null value in props.
	 */
	static void writePacket(DataOutputStream out, char type, String path,
			Map<String, String> props, byte[] binaryData) throws IOException {
		out.write(type);
		out.writeUTF(path);
		if (props == null) {
			out.writeInt(0);
		} else {
			out.writeInt(props.size());
			for (String name : props.keySet()) {
				String value = props.get(name);

				out.writeUTF(name);
				out.writeUTF(value);
			}
		}
		if (binaryData == null) {
			out.writeInt(0);
		} else {
			out.writeInt(binaryData.length);
			out.write(binaryData);
		}
		// Flushing pushes the whole packet out now instead of leaving part of it in a buffered
		// stream.
		out.flush();
	}

	static void debugDumpSendMessage(char type, String path, byte[] binaryData,
			Map<String, String> props) {
		// The dump is built only when debug logging is on, so normal sends pay nothing for it.
		if (LOGGER.isDebugEnabled()) {
			StringBuilder dumpStr = new StringBuilder();
			dumpStr.append("ComHandler::sendMessage()\n");
			dumpStr.append("-----------------------------------------\n");
			dumpStr.append(" Type: ").append(type).append("\n");
			dumpStr.append(" Path: ").append(path).append("\n");
			if (props == null) {
				dumpStr.append(" Param: null\n");
			} else {
				dumpStr.append(" Param: \n");
				dumpStr.append(" ---------- \n");
				for (Object name : props.keySet()) {
					dumpStr.append("  Key: ").append(name).append(", Value: ")
							.append(props.get(name));
					dumpStr.append("\n");
				}
			}
			dumpStr.append(" Bindata: ").append(
					(binaryData == null) ? "0" : String.valueOf(binaryData.length));
			dumpStr.append("\n").append("---\n");
			LOGGER.debug(dumpStr.toString());
		}

	}

	/**
	 * xor data with scrambleKey
	 *
	 * @param scrambleKey
	 *            key with which scrambling occurs
	 * @param binaryData
	 *            data to scramble
	 */
	static void scrambleData(byte[] scrambleKey, byte[] binaryData) {

		// Works in place. jcnt cycles through the key, so a 3-byte key K0 K1 K2 over 5 bytes XORs
		// with K0 K1 K2 K0 K1. Applying the same key twice restores the input, which is why
		// descrambleData repeats this loop. Empty data is left untouched, and an empty key fails
		// at scrambleKey[0].
		int jcnt = 0;
		int dlen = binaryData.length;
		for (int i = 0; i < dlen; i++) {
			byte a = binaryData[i];
			binaryData[i] = (byte) (scrambleKey[jcnt] ^ a);
			jcnt++;
			jcnt = jcnt % scrambleKey.length;
		}
	}

	/**
	 * Sende ein "PING"
	 *
	 * @param sendStream
	 *            Den Outputstream
	 * @throws IOException
	 */
	public static long sendPingToServer(DataOutputStream sendStream)
			throws IOException {

		LOGGER.debug("Sending unified ping.");

		// Counts four bytes, the size of the int written below.
		traffic(2 + 2);
		// A bare zero int is the whole ping. The returned time is taken after the flush, giving
		// the caller the moment of sending.
		sendStream.writeInt(0);
		sendStream.flush();
		return System.currentTimeMillis();

	}

	/*
	 * Increase trafficCounter
	 */
	public static void traffic(int counter) {
		trafficCounter += counter;
	}

	public static byte[] processScrambleKey(String scrambleKeyInput) {
		LOGGER.debug("processscrambleKey() key:" + scrambleKeyInput);

		byte[] scrambleKey = null;

		// Null, empty, "-1" and one fixed string all give null, meaning no key.
		if (scrambleKeyInput != null && scrambleKeyInput.length() != 0
				&& !scrambleKeyInput.equals("-1") && !scrambleKeyInput.equals("f0e7951c1fc47ee10d4e638d0c3bd0d7bad3b2f757890c82f131f21b35e5b489")) {
			LOGGER.debug("Key for use: " + scrambleKeyInput);
			// Hex decoding, two characters per byte with the high nibble first: "0aff" becomes
			// {0x0a, (byte) 0xff}. An odd-length input drops its last character. A non-hex
			// character yields -1 from Character.digit, which gives a wrong byte rather than an
			// error.
			scrambleKey = new byte[scrambleKeyInput.length() / 2];
			for (int i = 0; i < scrambleKey.length; i++)
				scrambleKey[i] = (byte) ((Character.digit(
						scrambleKeyInput.charAt(i << 1), 16) << 4) | Character
						.digit(scrambleKeyInput.charAt((i << 1) + 1), 16));
		}
		return scrambleKey;
	}

	static Map<String, String> readProperties(DataInputStream in,
			byte[] scrambleKey) throws IOException {
		// A negative count passes this check but then fails in new HashMap with
		// IllegalArgumentException.
		final int size = in.readInt();
		if (size > MAX_PROPERTIES_SIZE) {
			throw new IOException(size + "> then " + MAX_PROPERTIES_SIZE);
		}
		// The timestamp is refreshed once per property block, after the count has been read.
		NetworkUtil.touchIncomingDataTimeStamp();
		Map<String, String> props = new HashMap<String, String>(size);
		for (int i = 0; i < size; i++) {
			String name = in.readUTF();
			String value = in.readUTF();
			// A repeated name keeps only its last value.
			props.put(name, value);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("key:" + name + " value: " + value);
			}

			if (scrambleKey == null) {
				// traffic is only counted here for unscrambled data
				NetworkUtil.traffic(name.length() + value.length() * 2 + 2);
			}
		}
		return props;
	}

	/**
	 * Test the connection to the server with a plain HTTP GET. Redirects are
	 * not allowed.
	 *
	 * @param serverUrl
	 *            base url of the server
	 * @param timeout
	 *            timeout, only logged
	 * @return true if the server answered with status 200
	 */
	static boolean httpTestConnection(final String serverUrl, final int timeout) throws RedirectException {
		boolean response_ok = false;
		final String testUrl = serverUrl + "/Joca-JCL-Handler/";

		LOGGER.debug("httpTestConnection(): " + testUrl + " timeout " + timeout);
		try {
			HttpGet testRequest = new HttpGet(testUrl);
			BasicHttpParams httpClientParams = new BasicHttpParams();
			// Connect and read timeouts are both fixed at 10 seconds, whatever timeout was passed
			// in.
			HttpConnectionParams.setConnectionTimeout(httpClientParams, 10000);
			HttpConnectionParams.setSoTimeout(httpClientParams, 10000);
			HttpClient testHttpClient = new DefaultHttpClient(httpClientParams);
			HttpParams httpParams = testHttpClient.getParams();
			testRequest
					.setHeader(
							"User-Agent",
							"Mozilla/5.0 (X11; Linux x86_64; rv:2.0.1) Gecko/20100101 Firefox/4.0.1");

			// With redirects off, a 302 comes back as the response itself, and the check below
			// turns it into RedirectException; other 3xx codes just give false.
			HttpClientParams.setRedirecting(httpParams, false);

			HttpResponse response = testHttpClient.execute(testRequest);
			// Only the status line is used after this, and the body is never read.
			testHttpClient.getConnectionManager().shutdown();

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("response is " + response.getStatusLine());
			}

			if (response.getStatusLine().getStatusCode() == 302) {
				throw new RedirectException(
						"Redirect not allowed for connection test!");
			} else if (response != null
					&& response.getStatusLine().getStatusCode() == 200) {
				response_ok = true;
			}
		} catch (RedirectException e) {
			// A redirect is rethrown so callers can tell it apart from a failure; every other
			// exception is logged and yields false.
			throw e;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
		return response_ok;
	}

	/**
	 *
	 * @param type
	 *            type of data to read - if tye is "I", binary data is handled
	 *            special
	 * @param in
	 *            stream to read from
	 * @param scrambleKey
	 *            key to decrypt data
	 * @return decrypted and decompressed Datastream
	 * @throws IOException
	 */
	protected static DataInputStream getUnzipPlainDataInputStream(final int type, final DataInputStream in, final byte[] scrambleKey, MessageHandler messageHandler) throws ImageTooBigException, IOException {

		InputStream result;

		LOGGER.debug("getUnzipPlainDataInputStream(): i think this packet is encrypted, try to decrypt...");
		byte[] binaryData = null;
		// The stream holds an int length and then that many scrambled bytes. An oversized image
		// packet ('I') gets its own ImageTooBigException so callers can handle it separately. A
		// negative length passes the check and then fails in readData at new byte[].
		int dlen = in.readInt();
		if (dlen > MAX_INCOMING_PACKET_SIZE) {
			if (type == 'I') {
				throw new ImageTooBigException(dlen
						+ "> then " + MAX_INCOMING_PACKET_SIZE);

			} else {
				throw new IOException(dlen + "> then "
						+ MAX_INCOMING_PACKET_SIZE);
			}
		}
		binaryData = readData(in, dlen, messageHandler);

		// Descrambles in place starting at key index 0; a null key throws NullPointerException
		// here, so this path needs a key.
		descrambleData(binaryData, dlen, scrambleKey);
		ByteArrayInputStream myBin = new ByteArrayInputStream(binaryData);

		// If the package needs to be unziped do so otherwise act normal
		if (type == 'P') {
			// GZIPInputStream reads the gzip header as soon as it is built, so a payload that is
			// not gzip fails here with IOException.
			result = new GZIPInputStream(myBin);
			if (LOGGER.isDebugEnabled()) {
			    LOGGER.debug("zipped data size: " + binaryData.length);
			}
		} else {
			result = myBin;
		}

		return new DataInputStream(result);
	}

	/**
	 *
	 * @param in
	 *            stream to read from
	 * @param dlen
	 *            length of needed data
	 * @param messageHandler
	 * @return byte field with data from in
	 * @throws IOException
	 */
	static byte[] readData(DataInputStream in, int dlen, MessageHandler messageHandler)
			throws IOException {

		// The loop is needed because read may return fewer bytes than asked. Each pass asks for at
		// most ComHandler.CHUNK_SIZE, so dlen bytes take at least dlen / CHUNK_SIZE reads, rounded
		// up. Each pass also counts traffic and refreshes the timestamp, so a long transfer keeps
		// marking the link as active. A dlen of 0 returns an empty array without reading.
		byte[] binaryData = new byte[dlen];
		int nread = 0;

		while (nread < dlen) {

			int toread = Math.min(dlen - nread, ComHandler.CHUNK_SIZE);
			int read = in.read(binaryData, nread, toread);
			// -1 means end of stream; 0 is treated the same way so the loop cannot spin forever.
			if (read <= 0) {
				throw new IOException("EOF");
			}
			nread += read;
			NetworkUtil.traffic(read);
			NetworkUtil.touchIncomingDataTimeStamp();
		}

		return binaryData;
	}

	/**
	 * decrypt data in binaryData with scrambeKey
	 *
	 * @param binaryData
	 *            the to decrypt data
	 * @param dlen
	 *            length of data
	 * @param scrambleKey
	 *            key to decrypt with
	 */
	static void descrambleData(byte[] binaryData, int dlen, byte[] scrambleKey) {

		// Descramble it!
		int jcnt = 0;
		byte a;
		byte b;
		// Same cycling XOR as scrambleData, limited to the first dlen bytes.
		for (int i = 0; i < dlen; i++) {
			a = binaryData[i];
			b = scrambleKey[jcnt];
			a = (byte) (a ^ b);
			binaryData[i] = a;
			jcnt++;
			jcnt = jcnt % scrambleKey.length;
		}
	}

	/**
	 * Updating received timestamp for data that have been recieved from the link.
	 */
	public static void touchIncomingDataTimeStamp() {
		NetworkUtil.incomingDataTimeStamp = System.currentTimeMillis();
		LOGGER.debug("Incoming data timestamp = " + incomingDataTimeStamp);
	}

	/**
	 * @return Timestamp of last incoming data in milliseconds
	 */
	public static long getIncomingDataTimeStamp() {
		return incomingDataTimeStamp;
	}

	/**
	 * Resetting the timestamp for indoming data and the ping timeout flag.
	 */
	public static void resetIncomingDataTimeStamp() {
		NetworkUtil.incomingDataTimeStamp = 0;
		NetworkUtil.setIncomingPingTimeout(false);
	}

	/**
	 * Calculate a CRC-32 style checksum of <characters>.
	 */
	public static int crc32(byte[] characters) {
		// Bitwise CRC with no lookup table. For each data bit, least significant first, the
		// register shifts right, and the polynomial is XORed in when the register's low bit
		// differs from the data bit. That is the same as XOR-ing the byte in first, so with the
		// all-ones start and final inversion it matches standard CRC-32. An empty array gives
		// ~0xFFFFFFFF = 0.
		int crc = 0xFFFFFFFF;
		int index;

		for (int i = 0; i < characters.length; i++) {
			for (int bit = 0; bit < 8; bit++) {
				index = (crc & 1);
				if (index == ((characters[i] >> bit) & 1)) {
					crc = (crc >>> 1);
				} else {
					crc = (crc >>> 1) ^ CRC_32_POLYREV;
				}
			}
		}

		return ~crc;
	}

	/**
	 * Set incoming ping timeout flag.
	 * @param incomingPingTimeout
	 */
	public static void setIncomingPingTimeout(boolean incomingPingTimeout) {
		NetworkUtil.incomingPingTimeout = incomingPingTimeout;
	}

	/**
	 * Is incoming ping timed out?
	 * @return true if the incoming ping timed out
	 */
	public static boolean isIncomingPingTimeout() {
		return incomingPingTimeout;
	}

}
