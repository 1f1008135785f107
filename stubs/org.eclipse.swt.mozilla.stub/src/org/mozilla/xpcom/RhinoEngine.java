/*
 * STAND-IN for Mozilla's JavaScript engine and its jsd debugger service, which cannot be had.
 * The work is handed on to Rhino (org.mozilla:rhino) run in interpreted mode with a
 * org.mozilla.javascript.debug.Debugger attached: page scripts really run, and every script,
 * frame, value and hook the jsd interfaces show comes from Rhino. It runs on the display thread;
 * a hook that suspends keeps the script waiting until it returns.
 */
package org.mozilla.xpcom;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

public class RhinoEngine {

	private static final RhinoEngine INSTANCE = new RhinoEngine();

	// flag bits of jsdIProperty
	private static final int FLAG_ENUMERATE = 1, FLAG_READONLY = 2, FLAG_PERMANENT = 4, FLAG_ARGUMENT = 16,
			FLAG_VARIABLE = 32;

	private final ContextFactory factory = new ContextFactory();
	private final DebuggerService service = new DebuggerService();
	private final Mozilla.ConsoleService console = new Mozilla.ConsoleService();
	private final Map<DebuggableScript, ScriptImpl> scripts = new IdentityHashMap<DebuggableScript, ScriptImpl>();
	private final List<FrameImpl> frames = new ArrayList<FrameImpl>();
	private long nextTag = 1;
	private Page compilingPage;
	private int compilingLine;
	private Throwable lastThrown;

	public static RhinoEngine getDefault() {
		return INSTANCE;
	}

	DebuggerService getDebuggerService() {
		return service;
	}

	Mozilla.ConsoleService getConsoleService() {
		return console;
	}

	/** Reads a file: or http: URL as UTF-8 text. */
	public static String read(String url) throws IOException {
		return new String(Mozilla.readURL(url), StandardCharsets.UTF_8);
	}

	/** Called by a page's window.open(url). */
	public interface WindowOpener {
		void open(String url);
	}

	public Page createPage(WindowOpener opener) {
		return new Page(opener);
	}

	private Context enter() {
		Context cx = factory.enterContext();
		cx.setOptimizationLevel(-1);
		cx.setGeneratingDebug(true);
		cx.setGeneratingSource(true);
		cx.setDebugger(debugger, null);
		return cx;
	}

	/** One Rhino global per loaded page, holding the scripts compiled in it. */
	public class Page {
		private final ScriptableObject global;
		private final List<ScriptImpl> pageScripts = new ArrayList<ScriptImpl>();

		Page(final WindowOpener opener) {
			Context cx = enter();
			try {
				global = cx.initStandardObjects();
				ScriptableObject.defineProperty(global, "window", global, ScriptableObject.DONTENUM); //$NON-NLS-1$
				// Only window and open are added to Rhino's standard objects, so a page script has
				// no document or other browser objects; open also gives null where a browser's
				// window.open gives the new window.
				ScriptableObject.defineProperty(global, "open", new BaseFunction() { //$NON-NLS-1$
					private static final long serialVersionUID = 1L;

					public Object call(Context c, Scriptable scope, Scriptable thisObj, Object[] args) {
						opener.open(args.length > 0 ? Context.toString(args[0]) : "about:blank"); //$NON-NLS-1$
						return null;
					}
				}, ScriptableObject.DONTENUM);
			} finally {
				Context.exit();
			}
		}

		/** Runs a script; an error it does not catch is reported to the console service. */
		public void evaluate(String source, String name, int line) {
			Page previous = compilingPage;
			Context cx = enter();
			try {
				compilingPage = this;
				compilingLine = line;
				cx.evaluateString(global, source, name, line, null);
			} catch (RhinoException e) {
				console.logError(e.details(), e.sourceName(), e.lineNumber());
			} finally {
				compilingPage = previous;
				Context.exit();
			}
		}

		/** The page is left: its scripts are destroyed. */
		public void destroy() {
			for (ScriptImpl script : pageScripts) {
				script.valid = false;
				scripts.remove(script.ds);
				if (service.on && service.scriptHook != null)
					service.scriptHook.onScriptDestroyed(script);
			}
			pageScripts.clear();
		}
	}

	private final Debugger debugger = new Debugger() {
		public void handleCompilationDone(Context cx, DebuggableScript ds, String source) {
			ScriptImpl script = new ScriptImpl(ds, source);
			scripts.put(ds, script);
			if (compilingPage != null)
				compilingPage.pageScripts.add(script);
			if (service.on && service.scriptHook != null)
				service.scriptHook.onScriptCreated(script);
		}

		public DebugFrame getFrame(Context cx, DebuggableScript ds) {
			ScriptImpl script = scripts.get(ds);
			return script == null ? null : new FrameImpl(script);
		}
	};

	/**
	 * The hook's return value is dropped and the script then goes on, unlike jsd, where codes such
	 * as RETURN_ABORT or RETURN_RET_WITH_VAL change what the script does next; rv holds the
	 * wrapped thrown value or a null element.
	 */
	private void callHook(jsdIExecutionHook hook, FrameImpl frame, long type, Object value) {
		if (hook != null && service.on) {
			hook.onExecute(frame, type, new jsdIValue[] { value == null ? null : new ValueImpl(value, null) });
		}
	}

	class DebuggerService extends Mozilla.Supports implements jsdIDebuggerService {
		boolean on;
		long flags;
		jsdIScriptHook scriptHook;
		jsdIExecutionHook breakpointHook, debuggerHook, debugHook, throwHook, interruptHook;

		void on() {
			on = true;
		}

		public void off() {
			on = false;
		}

		/**
		 * The flags are stored but nothing in this stub reads them, unlike jsd, where they change
		 * how the service behaves.
		 */
		public void setFlags(long flags) {
			this.flags = flags;
		}

		public void enumerateScripts(jsdIScriptEnumerator enumerator) {
			for (ScriptImpl script : new ArrayList<ScriptImpl>(scripts.values()))
				enumerator.enumerateScript(script);
		}

		public void setScriptHook(jsdIScriptHook hook) {
			scriptHook = hook;
		}

		public void setBreakpointHook(jsdIExecutionHook hook) {
			breakpointHook = hook;
		}

		public void setDebuggerHook(jsdIExecutionHook hook) {
			debuggerHook = hook;
		}

		public void setDebugHook(jsdIExecutionHook hook) {
			debugHook = hook;
		}

		public void setThrowHook(jsdIExecutionHook hook) {
			throwHook = hook;
		}

		public void setInterruptHook(jsdIExecutionHook hook) {
			interruptHook = hook;
		}
	}

	/** A compiled top-level script or function; the pc of a line is the line itself. */
	class ScriptImpl extends Mozilla.Supports implements jsdIScript {
		final DebuggableScript ds;
		final long tag = nextTag++;
		final Set<Integer> lines = new HashSet<Integer>();
		final Set<Integer> breakpoints = new HashSet<Integer>();
		final int base, extent, firstLine = compilingLine;
		final String source;
		boolean valid = true;

		ScriptImpl(DebuggableScript ds, String source) {
			this.ds = ds;
			this.source = source;
			for (int line : ds.getLineNumbers())
				lines.add(Integer.valueOf(line));
			// a top-level script spans the lines of the functions it holds
			Set<Integer> all = new HashSet<Integer>();
			collectLines(ds, all);
			if (all.isEmpty())
				all.add(Integer.valueOf(compilingLine));
			int min = Integer.MAX_VALUE, max = 0;
			for (Integer line : ds.isTopLevel() ? all : lines.isEmpty() ? all : lines) {
				min = Math.min(min, line.intValue());
				max = Math.max(max, line.intValue());
			}
			base = min;
			extent = max - min;
		}

		private void collectLines(DebuggableScript script, Set<Integer> into) {
			for (int line : script.getLineNumbers())
				into.add(Integer.valueOf(line));
			for (int i = 0; i < script.getFunctionCount(); i++)
				collectLines(script.getFunction(i), into);
		}

		public String getFileName() {
			return ds.getSourceName();
		}

		public String getFunctionName() {
			if (ds.isTopLevel())
				return null;
			String name = ds.getFunctionName();
			return name == null ? "" : name; //$NON-NLS-1$
		}

		public long getBaseLineNumber() {
			return base;
		}

		public long getLineExtent() {
			return extent;
		}

		public long getTag() {
			return tag;
		}

		public boolean getIsValid() {
			return valid;
		}

		/**
		 * The pcmap argument is ignored, and a line counts as executable only if Rhino recorded it
		 * for this script itself, not for a function nested in it.
		 */
		public boolean isLineExecutable(long line, long pcmap) {
			return lines.contains(Integer.valueOf((int) line));
		}

		public long lineToPc(long line, long pcmap) {
			return line;
		}

		public void setBreakpoint(long pc) {
			breakpoints.add(Integer.valueOf((int) pc));
		}

		public void clearBreakpoint(long pc) {
			breakpoints.remove(Integer.valueOf((int) pc));
		}

		public void clearAllBreakpoints() {
			breakpoints.clear();
		}

		public String toString() {
			return ds.getSourceName() + "#" + getFunctionName() + "@" + base; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** One active call; its hooks run before each line. */
	class FrameImpl extends Mozilla.Supports implements jsdIStackFrame, DebugFrame {
		final ScriptImpl script;
		FrameImpl caller;
		Scriptable scope, thisObj;
		int line;

		FrameImpl(ScriptImpl script) {
			this.script = script;
			this.line = script.base;
		}

		public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
			this.scope = activation;
			this.thisObj = thisObj;
			caller = frames.isEmpty() ? null : frames.get(frames.size() - 1);
			frames.add(this);
		}

		public void onExit(Context cx, boolean byThrow, Object resultOrException) {
			frames.remove(this);
		}

		public void onLineChange(Context cx, int lineNumber) {
			line = lineNumber;
			if (script.breakpoints.contains(Integer.valueOf(lineNumber)))
				callHook(service.breakpointHook, this, jsdIExecutionHook.TYPE_BREAKPOINT, null);
			callHook(service.interruptHook, this, jsdIExecutionHook.TYPE_INTERRUPTED, null);
		}

		public void onExceptionThrown(Context cx, Throwable ex) {
			if (ex == lastThrown)
				return;
			lastThrown = ex;
			Object value = ex instanceof JavaScriptException ? ((JavaScriptException) ex).getValue()
					: ex instanceof RhinoException ? ((RhinoException) ex).details() : ex.toString();
			callHook(service.throwHook, this, jsdIExecutionHook.TYPE_THROW, value);
			if (ex instanceof EcmaError)
				callHook(service.debugHook, this, jsdIExecutionHook.TYPE_DEBUG_REQUESTED, value);
		}

		public void onDebuggerStatement(Context cx) {
			// Rhino reports no line change for this statement: it is on the next line holding the keyword
			String[] sourceLines = script.source.split("\n", -1); //$NON-NLS-1$
			for (int l = line; l >= script.firstLine && l - script.firstLine < sourceLines.length; l++)
				if (sourceLines[l - script.firstLine].contains("debugger")) { //$NON-NLS-1$
					line = l;
					break;
				}
			callHook(service.debuggerHook, this, jsdIExecutionHook.TYPE_DEBUGGER_KEYWORD, null);
		}

		public long getLine() {
			return line;
		}

		public jsdIScript getScript() {
			return script;
		}

		public String getFunctionName() {
			return script.getFunctionName();
		}

		public jsdIStackFrame getCallingFrame() {
			return caller;
		}

		public jsdIValue getThisValue() {
			return new ValueImpl(thisObj, null);
		}

		public jsdIValue getScope() {
			return new ValueImpl(scope, script.ds.isFunction() ? script.ds : null);
		}
	}

	/** A JavaScript value; activation marks the scope of a function call. */
	class ValueImpl extends Mozilla.Supports implements jsdIValue {
		final Object value;
		final DebuggableScript activation;

		ValueImpl(Object value, DebuggableScript activation) {
			this.value = value;
			this.activation = activation;
		}

		public long getJsType() {
			if (value == null)
				return 4;
			if (Undefined.isUndefined(value))
				return 7;
			if (value instanceof Boolean)
				return 0;
			if (value instanceof Number) {
				double d = ((Number) value).doubleValue();
				return d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE ? 2 : 1;
			}
			if (value instanceof CharSequence)
				return 6;
			return value instanceof Function ? 3 : 5;
		}

		public String getStringValue() {
			if (value instanceof Function)
				return "function " + getJsFunctionName() + "()"; //$NON-NLS-1$ //$NON-NLS-2$
			if (value instanceof Scriptable) {
				Scriptable object = (Scriptable) value;
				if ("Error".equals(object.getClassName())) //$NON-NLS-1$
					return ScriptableObject.getProperty(object, "name") + ": " + ScriptableObject.getProperty(object, "message"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				return "[object " + object.getClassName() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return value == null ? "null" : Context.toString(value); //$NON-NLS-1$
		}

		private Object[] ids() {
			if (!(value instanceof Scriptable))
				return new Object[0];
			return ((Scriptable) value).getIds();
		}

		public long getPropertyCount() {
			return ids().length;
		}

		public void getProperties(jsdIProperty[][] out, long[] count) {
			Object[] ids = ids();
			Scriptable object = (Scriptable) value;
			List<jsdIProperty> properties = new ArrayList<jsdIProperty>();
			List<String> names = new ArrayList<String>();
			if (activation != null)
				for (int i = 0; i < activation.getParamAndVarCount(); i++)
					names.add(activation.getParamOrVarName(i));
			for (Object id : ids) {
				Object propertyValue = id instanceof Integer ? object.get(((Integer) id).intValue(), object)
						: object.get(id.toString(), object);
				int flags = FLAG_ENUMERATE;
				if (object instanceof ScriptableObject && id instanceof String) {
					try {
						int attributes = ((ScriptableObject) object).getAttributes((String) id);
						if ((attributes & ScriptableObject.READONLY) != 0)
							flags |= FLAG_READONLY;
						if ((attributes & ScriptableObject.PERMANENT) != 0)
							flags |= FLAG_PERMANENT;
					} catch (RuntimeException e) {
						// no attributes to read
					}
				}
				int index = names.indexOf(id.toString());
				if (index >= 0)
					flags |= index < activation.getParamCount() ? FLAG_ARGUMENT : FLAG_VARIABLE;
				properties.add(new PropertyImpl(id.toString(), propertyValue == Scriptable.NOT_FOUND
						? Undefined.instance : propertyValue, flags));
			}
			out[0] = properties.toArray(new jsdIProperty[properties.size()]);
			if (count != null)
				count[0] = out[0].length;
		}

		public String getJsFunctionName() {
			return value instanceof BaseFunction ? ((BaseFunction) value).getFunctionName() : ""; //$NON-NLS-1$
		}

		public String toString() {
			return getStringValue();
		}
	}

	class PropertyImpl extends Mozilla.Supports implements jsdIProperty {
		final String name;
		final Object value;
		final int flags;

		PropertyImpl(String name, Object value, int flags) {
			this.name = name;
			this.value = value;
			this.flags = flags;
		}

		public jsdIValue getName() {
			return new ValueImpl(name, null);
		}

		public jsdIValue getValue() {
			return new ValueImpl(value, null);
		}

		public long getFlags() {
			return flags;
		}
	}

}
