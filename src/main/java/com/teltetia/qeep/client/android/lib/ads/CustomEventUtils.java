/*
 * Helpers for custom-event banners: one downloads an image over HTTP with a given User-Agent and
 * decodes it into a Bitmap, the other parses an XML string into a DOM Document. Download errors of
 * any kind, checked ones included, leave getBitmapFromURL unwrapped through the private generic
 * rethrow helper.
 */
package com.teltetia.qeep.client.android.lib.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CustomEventUtils {

	public static Bitmap getBitmapFromURL(String url, String userAgent) {
		// A new client is created per call and its connection manager is shut down in finally,
		// after the stream has been decoded.
		HttpClient client = new DefaultHttpClient();
		try {
			final URI uri = new URI(url);
			HttpGet request = new HttpGet();
			request.setHeader("User-Agent", userAgent);
			request.setURI(uri);
			// BitmapFactory.decodeStream returns null when the data cannot be decoded, so callers
			// may get null rather than an exception.
			return BitmapFactory.decodeStream(client.execute(request).getEntity().getContent());
	    } catch (Throwable e) {
				// rethrow always throws, so this throw is never reached; it only lets the compiler
				// see the catch block end without returning.
				throw CustomEventUtils.<RuntimeException>rethrow(e);
	    } finally {
			client.getConnectionManager().shutdown();
	    }
	}
	
	/**
	 * A malformed document makes parse throw SAXException; a feature the parser rejects is skipped
	 * and parsing goes on.
	 */
	public static Document getXMLfromString(String xml) throws IOException, ParserConfigurationException, SAXException{         
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    try {
	        // keep external entities out of the parsed document
	        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (ParserConfigurationException e) {
	        // the parser does not support these features
	    }
	    DocumentBuilder db = factory.newDocumentBuilder();
	    InputSource is = new InputSource();
	    is.setCharacterStream(new StringReader(xml));
	    return db.parse(is);
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so a checked exception passes
		// through without a throws clause.
		throw (T) thrown;
	}
}
