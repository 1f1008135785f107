package com.privavik.javascript.debug.model;

import com.privavik.javascript.debug.JSDebugPlugin;
import com.privavik.javascript.debug.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.swt.widgets.Display;
import org.mozilla.xpcom.Mozilla;
import org.mozilla.xpcom.jsdIDebuggerService;
import org.mozilla.xpcom.jsdIProperty;
import org.mozilla.xpcom.jsdIValue;
import org.mozilla.xpcom.nsIServiceManager;

public abstract class JSDebugElement extends PlatformObject implements IDebugElement {
	private IDebugTarget debugTarget;
	
	
	/**
	 * Constructor for JSDebugElement.
	 */
	protected JSDebugElement(JSDebugTarget target) {
		super();
		debugTarget = target;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IDebugElement#getDebugTarget()
	 */
	public IDebugTarget getDebugTarget() {
		return debugTarget;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IDebugElement#getLaunch()
	 */
	public ILaunch getLaunch() {
		return getDebugTarget().getLaunch();
	}

	/**
	 * Each Class is looked up by name on first use and kept here. A name that cannot be loaded
	 * raises NoClassDefFoundError instead of returning null.
	 */
	static Class debugElementClassCache;
	static Class debugTargetClassCache;
	static Class launchClassCache;
	static Class processClassCache;

	/**
	 * @see org.eclipse.core.runtime.IAdaptable#getAdapter(Class)
	 */
	public Object getAdapter(Class adapterType) {
		// the element returns its instance for a number of debug element adapter
		// types
		Class elementClass = debugElementClassCache;
		if (elementClass == null) {
			try {
				elementClass = Class.forName("org.eclipse.debug.core.model.IDebugElement"); //$NON-NLS-1$
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage()); 
			}
			debugElementClassCache = elementClass;
		}
		// This element answers for itself, its target, its launch and the target's process. Any
		// other type goes to PlatformObject.
		if (adapterType == elementClass) {
			return this;
		}
		Class targetClass = debugTargetClassCache;
		if (targetClass == null) {
			try {
				targetClass = Class.forName("org.eclipse.debug.core.model.IDebugTarget"); //$NON-NLS-1$
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			debugTargetClassCache = targetClass;
		}
		if (adapterType == targetClass) {
			return getDebugTarget();
		}
		Class launchClass = launchClassCache;
		if (launchClass == null) {
			try {
				launchClass = Class.forName("org.eclipse.debug.core.ILaunch"); //$NON-NLS-1$
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			launchClassCache = launchClass;
		}
		if (adapterType == launchClass) {
			return getLaunch();
		}
		Class processClass = processClassCache;
		if (processClass == null) {
			try {
				processClass = Class.forName("org.eclipse.debug.core.model.IProcess"); //$NON-NLS-1$
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			processClassCache = processClass;
		}
		if (adapterType == processClass) {
			return getDebugTarget().getProcess();
		}			
		return super.getAdapter(adapterType);
	}

	/**
	 * Fires a debug event
	 * 
	 * @param event
	 *            debug event to fire
	 */
	public void fireEvent(DebugEvent event) {
		// The single event is wrapped in an array because fireDebugEventSet takes a set of events.
		DebugPlugin manager = DebugPlugin.getDefault();
		manager.fireDebugEventSet(new DebugEvent[]{event});
	}

	/**
	 * Convenience method to fire a change event
	 * 
	 * @param detail
	 *            change event detail code
	 */
	public void fireChangeEvent(int detail) {
		fireEvent(new DebugEvent(this, DebugEvent.CHANGE, detail));
	}

	/**
	 * Convenience method to fire a creation event
	 */
	public void fireCreationEvent() {
		fireEvent(new DebugEvent(this, DebugEvent.CREATE));
	}

	/**
	 * Convenience method to fire a resume event
	 * 
	 * @param detail
	 *            resume event detail code
	 */
	public void fireResumeEvent(int detail) {
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, detail));
	}

	/**
	 * Convenience method to fire a suspend event
	 * 
	 * @param detail
	 *            suspend event detail code
	 */
	public void fireSuspendEvent(int detail) {
		fireEvent(new DebugEvent(this, DebugEvent.SUSPEND, detail));
	}

	/**
	 * Convenience method to fire a terminate event
	 */
	public void fireTerminateEvent() {
		fireEvent(new DebugEvent(this, DebugEvent.TERMINATE));
	}
	
	/**
	 * @return the JavaScript model identifier
	 */
	public String getModelIdentifier() {
		return JSDebugPlugin.MODEL_IDENTIFIER;
	}

	/**
	 * Returns the debug target */ 
	public JSDebugTarget getJSDebugTarget() {
		// The cast holds because the constructor only accepts a JSDebugTarget.
		return (JSDebugTarget)getDebugTarget();
	}

	/**
	 * Returns the JSD debugger service.
	 * */
	public jsdIDebuggerService getDebuggerService() {
		return getJSDebugTarget().getDebuggerService();
	}
	
	
	/**
	 * Executes the given code synchronously on the current display. Catches
	 * any exception encountered and returns its status.
	 */
	protected IStatus syncCommunicate(final Runnable runnable) {
		final IStatus[] status = new IStatus[1];
		// syncExec blocks until the runnable has finished on the UI thread, so status[0] is filled
		// in before it is read below. The one-element array lets the inner class hand a result
		// back through a final local.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				try {
					runnable.run();
				} catch (Throwable e) {
					status[0] = createStatus(e);
					if (JSDebugPlugin.DEBUG) {
						JSDebugPlugin.log("An exception occured during browser communication", e); //$NON-NLS-1$
					}
				}
			}
		});
		// If nothing was thrown, the slot stays null and OK_STATUS is returned. A Throwable never
		// reaches the caller; it only comes back as an ERROR status.
		return status[0] == null ? Status.OK_STATUS : status[0];
	}
	
	/**
	 * Executes the given runnable and catches and returns any failure.
	 */
	protected IStatus protect(Runnable runnable) {
		try {
			runnable.run();
		} catch (Throwable t) {
			if (JSDebugPlugin.DEBUG) {
				t.printStackTrace();
			}
			return createStatus(t);
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Creates an error status wrapping the given exception.
	 */
	protected IStatus createStatus(Throwable t) {
		return new Status(IStatus.ERROR, JSDebugPlugin.PLUGIN_IDENTIFIER,
				 JSDebugPlugin.ERROR_IN_UI, "Exception on UI thread", t); //$NON-NLS-1$
	}
	
	public nsIServiceManager getServiceManager() {
		return Mozilla.getInstance().getServiceManager();
	}
	
	

	
	/**
	 * Null values and the primitive kinds print only the header line. Objects list their
	 * properties and then fall through to the function output.
	 */
	public void printProperties(jsdIValue value, int depth, int level) {
		if(value == null)
			return;
		
		System.out.println("Printing properties for " + value); //$NON-NLS-1$
		
		long type = value.getJsType();
		switch((int)type) {
		case 5: // object
			printTab(level);
			System.out.println(value + " is an object"); //$NON-NLS-1$
					jsdIProperty[][]  pps = new jsdIProperty[1][];
					long[] len = new long[1];
			// getProperties fills one-element out arrays: pps[0] gets the property array and
			// len[0] gets its count.
			value.getProperties(pps, len);
			int length = (int)len[0];
			jsdIProperty[] properties = pps[0];
			// With a count of zero, the properties array is never indexed.
			if(length > 0) {
				for(int i = 0; i < length; i++) {
					jsdIProperty property = properties[i];					
					String name = property.getName().getStringValue();
			
					jsdIValue propValue = property.getValue();
					printTab(level + 1);
					System.out.println(name + "=" + propValue.getStringValue());					 //$NON-NLS-1$
					// depth caps how far nested values are followed, and level only sets the
					// indentation. With depth 0, just this object's own properties are printed.
					if(depth > 0) {
						printProperties(propValue, depth - 1, level + 1);
					}					
					
				}
			}
			// objects also get the function output below
		case 3: // function
			printTab(level);
			System.out.println(value + " is a function"); //$NON-NLS-1$
			
			printTab(level + 1);
			System.out.println("function name: " + value.getJsFunctionName()); //$NON-NLS-1$
			break;
		// These cases fall through to the return in the void case, so they print nothing beyond
		// the header.
		case 0: // boolean
			
			
		case 1: // double
			 
			
		case 2: // int
			 
			
		case 4: // null
			 
			
		case 6: // string
			 
			
		case 7: // void
			return;
		}
		
	}
	
	private void printTab(int level) {		
		for(int i = 0; i < level; i++) {
			System.out.print('\t');
		}		
	}
	

	/**
	 * Returns a display name for the JavaScript type of the given value.
	 */
	protected String getTypeName(jsdIValue value) {
		if(value == null) return "null"; //$NON-NLS-1$
		long type = value.getJsType();
		switch((int)type) {
		case 0:
			return "boolean"; //$NON-NLS-1$
		case 1:
			return "double" ; //$NON-NLS-1$
		case 3:
			return "function"; //$NON-NLS-1$
		case 2:
			return "int" ; //$NON-NLS-1$
		case 4:
			return "null"; //$NON-NLS-1$
		case 5:
			return "Object"; //$NON-NLS-1$
		case 6:
			return "String"; //$NON-NLS-1$
		case 7:
			return "void"; //$NON-NLS-1$
		// Any code outside 0 to 7 gets the localized unknown-type text.
		default:
			return Messages.JSDebugElement_unknownType_text; 
		}
	}
	
	/**
	 * Returns an empty list for a null value. Otherwise the list holds the value's properties in
	 * the order the service reports them.
	 */
	protected List getProperties(jsdIValue value) {
		List list = new ArrayList();
		if(value == null) {
			return list;
		}
		jsdIProperty[][]  pps = new jsdIProperty[1][];
		long[] len = new long[1];
		value.getProperties(pps, len);
		jsdIProperty[] ps = pps[0];
		int length = (int)len[0];
		// The loop is bounded by the reported count, so the array is not touched when that count
		// is zero.
		if(length > 0) {
			for(int i = 0; i < length; i++) {
				jsdIProperty property = ps[i];
				list.add(property);
			}
		}
		return list;
	} 
	
}
