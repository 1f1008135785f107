#!/usr/bin/env bash
# Starts the Eclipse IDE workbench with the plug-in and the stand-in bundles on a new workspace.
# It reuses the runtime that the build's test run leaves in target/work (run the README's test
# command first), leaving out the test bundle and the test harness.
set -eu
cd "$(dirname "$0")"
work="$PWD/com.privavik.javascript.debug.tests/target/work"
conf=$(mktemp -d)
workspace=$(mktemp -d)
awk -F, -v OFS=, '/^osgi.dev=/ { next }
	/^osgi.bundles=/ { line = ""; for (i = 1; i <= NF; i++)
		if ($i !~ /com.privavik.javascript.debug.tests$|org.eclipse.tycho.surefire/) line = line (line == "" ? "" : ",") $i
		$0 = line }
	{ print }' "$work/configuration/config.ini" > "$conf/config.ini"
launcher=$(ls "$HOME"/.m2/repository/org/eclipse/platform/org.eclipse.equinox.launcher/1.6.900/*.jar)
run="java -jar $launcher -consoleLog -install $work -configuration $conf -data $workspace
	-application org.eclipse.ui.ide.workbench -product org.eclipse.platform.ide"
if [ -z "${DISPLAY:-}" ]; then exec xvfb-run -a $run; else exec $run; fi
