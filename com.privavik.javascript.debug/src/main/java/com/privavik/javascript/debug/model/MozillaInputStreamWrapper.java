/*
 * Adapts a scriptable input stream to a plain InputStream by reading one character at a time.
 * Closing it also closes the stream and clears the owner of its channel.
 */
package com.privavik.javascript.debug.model;

import java.io.IOException;
import java.io.InputStream;

import org.mozilla.xpcom.nsIChannel;
import org.mozilla.xpcom.nsIScriptableInputStream;

public class MozillaInputStreamWrapper extends InputStream {

	private final nsIScriptableInputStream stream;
	private final nsIChannel channel;  // released on close as well
	public MozillaInputStreamWrapper(nsIScriptableInputStream scriptStream,nsIChannel channel) {
		this.stream = scriptStream;
		this.channel = channel;
	}
	
	public int read() throws IOException {
		// Returns the code of the one character read, or -1 once the read gives null or an empty
		// string.
		String s = stream.read(1);
		if (s != null && s.length() > 0)
			return s.charAt(0);
		else
			return -1;
	}
	
	public void close() throws IOException {
		super.close();
		stream.close();
		channel.setOwner(null);
	}
	
}
