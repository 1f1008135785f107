/*
 * A script with no parent that keeps its nested function scripts, ordered by the line where each
 * one starts.
 */
package com.privavik.javascript.debug.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.mozilla.xpcom.jsdIScript;

public class JSTopLevelScript extends JSScript {

	/**
	 * The comparator puts nulls last and orders by base line; two scripts with the same base line
	 * compare as 0, so the set keeps only the first one added.
	 */
	private SortedSet children = new TreeSet(new Comparator() {

		public int compare(Object arg0, Object arg1) {
			if (arg0 == arg1) {
				return 0;
			} else if (arg0 == null) {
				return 1;
			} else if (arg1 == null) {
				return -1;
			} else {
				JSScript script0 = (JSScript)arg0;
				JSScript script1 = (JSScript)arg1;
				return script0.getBaseLineNumber() - script1.getBaseLineNumber();
			}
		}
		
	});
	
	protected JSTopLevelScript(JSDebugTarget target, jsdIScript script) {
		super(target, script, null);
	}

	public void addChild(JSScript script) {
		children.add(script);
	}

	public void removeChild(JSScript script) {
		children.remove(script);
	}
	
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public List getChildren() {
		// A copy in line order, so callers cannot change the set.
		return new ArrayList(children);
	}

	public int getLineStart() {
		// Fixed at 0 whatever the script's real base line.
		return 0;
	}

	public int getLineTotal() {
		// straddle all lines
		return -1;
	}
}
