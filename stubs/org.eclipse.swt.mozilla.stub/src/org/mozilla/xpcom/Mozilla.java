/*
 * STAND-IN for JavaXPCOM's entry point (org.mozilla.xpcom.Mozilla), which cannot be had. It
 * serves the few XPCOM services and components the debugger asks for by contract id; the
 * JavaScript engine and the jsd debugger service behind them are Rhino's (see RhinoEngine).
 */
package org.mozilla.xpcom;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class Mozilla {

	private static final Mozilla INSTANCE = new Mozilla();

	/** Class id of jsd's start-up observer, which turns the debugger service on. */
	private static final String JSD_STARTUP_CID = "2fd6b7f6-eb8c-4f32-ad26-113f2c02d0fe"; //$NON-NLS-1$

	private final RhinoEngine engine = RhinoEngine.getDefault();
	private final PrefBranch prefs = new PrefBranch();
	private final EventQueueService eventQueues = new EventQueueService();

	public static Mozilla getInstance() {
		return INSTANCE;
	}

	/**
	 * The iid is ignored here: an nsISupports comes back as it is and anything else gives null,
	 * whereas XPCOM asks the object for the named interface.
	 */
	public static nsISupports queryInterface(Object object, String iid) {
		return object instanceof nsISupports ? (nsISupports) object : null;
	}

	public nsIServiceManager getServiceManager() {
		return new ServiceManager();
	}

	public nsIComponentManager getComponentManager() {
		return new ComponentManager();
	}

	/** Base of the objects handed out: each answers queryInterface with itself. */
	static class Supports implements nsISupports {
		/**
		 * Every iid is answered with this object, unlike XPCOM's QueryInterface, which fails for
		 * an interface the object does not implement.
		 */
		public nsISupports queryInterface(String iid) {
			return this;
		}
	}

	private class ServiceManager extends Supports implements nsIServiceManager {
		/**
		 * Only these four contract ids are served and any other throws, where XPCOM would look up
		 * any registered service.
		 */
		public nsISupports getServiceByContractID(String contractID, String iid) {
			if ("@mozilla.org/js/jsd/debugger-service;1".equals(contractID)) //$NON-NLS-1$
				return engine.getDebuggerService();
			if ("@mozilla.org/preferences-service;1".equals(contractID)) //$NON-NLS-1$
				return prefs;
			if ("@mozilla.org/event-queue-service;1".equals(contractID)) //$NON-NLS-1$
				return eventQueues;
			if ("@mozilla.org/consoleservice;1".equals(contractID)) //$NON-NLS-1$
				return engine.getConsoleService();
			throw new XPCOMException("No service " + contractID); //$NON-NLS-1$
		}
	}

	private class ComponentManager extends Supports implements nsIComponentManager {
		public nsISupports createInstance(String classID, nsISupports outer, String iid) {
			if (JSD_STARTUP_CID.equals(classID)) {
				return new JsdStartupObserver();
			}
			throw new XPCOMException("No component " + classID); //$NON-NLS-1$
		}

		public nsISupports createInstanceByContractID(String contractID, nsISupports outer, String iid) {
			if ("@mozilla.org/network/io-service;1".equals(contractID)) //$NON-NLS-1$
				return new IOService();
			if ("@mozilla.org/scriptableinputstream;1".equals(contractID)) //$NON-NLS-1$
				return new ScriptableInputStream();
			throw new XPCOMException("No component " + contractID); //$NON-NLS-1$
		}
	}

	private class JsdStartupObserver extends Supports implements nsIObserver {
		public void observe(nsISupports subject, String topic, String data) {
			engine.getDebuggerService().on();
		}
	}

	private static class PrefBranch extends Supports implements nsIPrefBranch {
		private final Map<String, Boolean> booleans = new HashMap<String, Boolean>();

		/**
		 * The value is only kept in this map and changes nothing, unlike Mozilla's preference
		 * service, where a preference alters how the browser behaves.
		 */
		public void setBoolPref(String name, int value) {
			booleans.put(name, Boolean.valueOf(value != 0));
		}
	}

	private static class EventQueueService extends Supports implements nsIEventQueueService {
		private final Stack<nsIEventQueue> queues = new Stack<nsIEventQueue>();

		public nsIEventQueue pushThreadEventQueue() {
			nsIEventQueue queue = new EventQueue();
			queues.push(queue);
			return queue;
		}

		public void popThreadEventQueue(nsIEventQueue queue) {
			if (queues.isEmpty() || queues.peek() != queue)
				throw new XPCOMException("Not the current event queue"); //$NON-NLS-1$
			queues.pop();
		}
	}

	private static class EventQueue extends Supports implements nsIEventQueue {
	}

	/** Console service: keeps each reported error and passes it to every listener. */
	static class ConsoleService extends Supports implements nsIConsoleService {
		private final List<nsIConsoleMessage> messages = new ArrayList<nsIConsoleMessage>();
		private final List<nsIConsoleListener> listeners = new ArrayList<nsIConsoleListener>();

		public synchronized void registerListener(nsIConsoleListener listener) {
			listeners.add(listener);
		}

		public synchronized void getMessageArray(nsIConsoleMessage[][] out, long[] count) {
			out[0] = messages.toArray(new nsIConsoleMessage[messages.size()]);
			if (count != null)
				count[0] = out[0].length;
		}

		void logError(String message, String source, int line) {
			final String text = source + ":" + line + ": " + message; //$NON-NLS-1$ //$NON-NLS-2$
			nsIConsoleMessage consoleMessage = new ConsoleMessage(text);
			List<nsIConsoleListener> targets;
			synchronized (this) {
				messages.add(consoleMessage);
				targets = new ArrayList<nsIConsoleListener>(listeners);
			}
			for (nsIConsoleListener listener : targets)
				listener.observe(consoleMessage);
		}
	}

	private static class ConsoleMessage extends Supports implements nsIConsoleMessage {
		private final String message;

		ConsoleMessage(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public String toString() {
			return message;
		}
	}

	private static class IOService extends Supports implements nsIIOService {
		/**
		 * The charset and baseURI arguments are ignored, so a relative spec is not resolved
		 * against a base as Mozilla's IO service does.
		 */
		public nsIChannel newChannel(String spec, String charset, nsISupports baseURI) {
			return new Channel(spec);
		}
	}

	private static class Channel extends Supports implements nsIChannel {
		private final String spec;
		long loadFlags;
		nsISupports owner;

		Channel(String spec) {
			this.spec = spec;
		}

		public void setLoadFlags(long flags) {
			loadFlags = flags;
		}

		public nsIInputStream open() {
			try {
				return new InputStreamHolder(new ByteArrayInputStream(readURL(spec)));
			} catch (IOException e) {
				throw new XPCOMException("Could not open " + spec + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		public void setOwner(nsISupports owner) {
			this.owner = owner;
		}
	}

	private static class InputStreamHolder extends Supports implements nsIInputStream {
		final InputStream in;

		InputStreamHolder(InputStream in) {
			this.in = in;
		}
	}

	/** Reads bytes as ISO-8859-1 characters, so each character stands for one byte. */
	private static class ScriptableInputStream extends Supports implements nsIScriptableInputStream {
		private InputStream in;

		public void init(nsIInputStream stream) {
			in = ((InputStreamHolder) stream).in;
		}

		public String read(long count) {
			StringBuilder text = new StringBuilder();
			try {
				int b;
				while (text.length() < count && (b = in.read()) != -1)
					text.append((char) b);
			} catch (IOException e) {
				throw new XPCOMException(e.getMessage());
			}
			return text.toString();
		}

		public void close() {
			try {
				in.close();
			} catch (IOException e) {
				throw new XPCOMException(e.getMessage());
			}
		}
	}

	/** Reads the whole resource of a file: or http: URL. */
	static byte[] readURL(String spec) throws IOException {
		InputStream in = new URL(spec).openStream();
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
