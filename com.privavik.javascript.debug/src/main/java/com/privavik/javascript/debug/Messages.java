/*
 * Holds the debugger plugin's user-visible strings as public static String fields that Eclipse's
 * NLS loader fills from a properties bundle the first time the class is initialized. The static
 * initializer hands BUNDLE_NAME and this class to NLS.initializeMessages, which matches each field
 * to the bundle key with the same name and assigns the text for the current locale. Callers read
 * the fields directly, with no lookup method or instance, and some use them as MessageFormat
 * patterns: JSLineBreakpoint formats JSLineBreakpoint_label_breakpointNameAndLineNumber with
 * arguments.
 */
package com.privavik.javascript.debug;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle that NLS resolves from the class loader: a
     * messages.properties file in the com.privavik.javascript.debug package, with locale-suffixed
     * variants next to it. Changing this string only works together with moving those files.
     */
    private static final String BUNDLE_NAME = "com.privavik.javascript.debug.messages";//$NON-NLS-1$

    /**
     * Each field name must equal a bundle key exactly, including case. Renaming a field without
     * renaming its key leaves the field without its text, and NLS then assigns a missing-message
     * notice rather than leaving it null. Fields are matched by name alone, so their order and
     * grouping here do not matter.
     */
    public static String JSDebugPlugin_dialog_browserCheck_description;
    public static String JSDebugPlugin_dialog_browserCheck_message;
    public static String JSDebugPlugin_dialog_browserCheck_title;
    public static String JSDebugPlugin_dialog_message_multipleWindows;
    public static String JSDebugPlugin_dialog_platformCheck_message;
    public static String JSDebugPlugin_dialog_platformCheck_title;
    public static String JSDebugPlugin_dialog_prompt_multipleWindows;
    public static String JSDebugPlugin_dialog_title_multipleWindows;
    public static String JSDebugPlugin_message_onlyOneJavaScriptDebugSession;
    public static String JSDebugPlugin_title_newLaunchConfiguration;
    /**
     * JSLineBreakpoint uses this as a MessageFormat pattern, with the breakpoint name as {0} and
     * the line number as {1}. Every translation has to keep those two placeholders for the marker
     * message to show both values.
     */
    public static String JSLineBreakpoint_label_breakpointNameAndLineNumber;
    /**
     * JSLineBreakpoint copies this into its AN_ERROR_OCCURRED constant and returns it from getURL
     * when the marker's URL attribute cannot be read.
     */
    public static String JSLineBreakpoint_message_url_error;
    /**
     * Message of the error status that JSLineBreakpoint.doChecks throws when
     * JSDebugPlugin.checkPlatform returns false.
     */
    public static String JSLineBreakpoint_message_windowsAndLinuxOnly;
    /**
     * Name given to the Job that JSLineBreakpoint schedules each time it changes a breakpoint's
     * installed count.
     */
    public static String JSLineBreakpoint_taskname_modifyJavaScriptBreakpoint;
    public static String JSLaunchConfigurationDelegate_description_multipleDebugSessionsDialog;
    public static String JSLaunchConfigurationDelegate_message_multipleDebugSessionsDialog;
    public static String JSLaunchConfigurationDelegate_message_windowsAndLinuxOnly;
    public static String JSLaunchConfigurationDelegate_title_multipleDebugSessionsDialog;
    public static String JSLaunchConfigurationDelegate_title_newLaunchConfigurationWithNameConflict;
    public static String JSDebugElement_unknownType_text;
    public static String JSDebugTarget_javaScriptDebugger_title;
    public static String JSScript_label;
    public static String JSScript_topLevelScript_label;
    public static String JSStackFrame_anonymousFunction_label;
    public static String JSStackFrame_function_label;
    public static String JSThread_javaScriptInterpretorThread_label;
    public static String JSVariable_error_label;
    public static String JSScriptLabelAdapter_script_name_startLine_endLine_label;
    public static String JSScriptSourceDisplayAdapter_sourceDisplay_taskname;
    public static String JSScriptSourceDisplayAdapter_sourceLookup_taskname;
    public static String JSDebugModelPresentation_breakpoint_error_label;
    public static String JSDebugModelPresentation_breakpointInstalled_name_label;
    public static String JSDebugModelPresentation_builtIn_label;
    public static String JSDebugModelPresentation_debugTarget_terminated;
    public static String JSDebugModelPresentation_error_label;
    public static String JSDebugModelPresentation_resumed_label;
    public static String JSDebugModelPresentation_stackFrame_name_filename_line_label;
    public static String JSDebugModelPresentation_stackFrame_name_filename_line_pc_label;
    public static String JSDebugModelPresentation_stepping_label;
    public static String JSDebugModelPresentation_suspended_label;
    public static String JSDebugModelPresentation_suspendedAtBreakpoint_breakpoint_label;
    public static String JSDebugModelPresentation_suspendedAtException_exception_label;
    public static String JSDebugModelPresentation_terminatedThread_name_state_label;
    public static String JSDebugModelPresentation_thread_name_state_label;
    public static String JSDebugModelPresentation_valueDetail_error_label;
    public static String JSDebugModelPresentation_variable_name_value_label;
    public static String JSDebugModelPresentation_variable_type_name_value_label;
    public static String StartJavaScriptDebugger_noWebBrowserDialog_message;
    public static String StartJavaScriptDebugger_noWebBrowserDialog_title;
    public static String StartJavaScriptDebugger_onlyOneDebugSessionDialog_description;
    public static String StartJavaScriptDebugger_onlyOneDebugSessionDialog_message;
    public static String StartJavaScriptDebugger_onlyOneDebugSessionDialog_title;
    public static String StartJavaScriptDebugger_windowsAndLinuxOnlyDialog_message;
    public static String StartJavaScriptDebugger_windowsAndLinuxOnlyDialog_title;

    /**
     * The blank lines only group fields by prefix; they have no effect on how NLS loads values.
     */
    public static String ImprovedNavigationBar_address_label;
    public static String NewWebBrowserWizard_supportedPlatformDialog_message;
    public static String NewWebBrowserWizard_supportedPlatformDialog_title;
    public static String Web20BrowserEditor_atURL_title;
    public static String Web20BrowserEditor_browser_tab_title;
    public static String Web20BrowserEditor_source_tab_title;
    public static String Web20BrowserEditor_title;

    public static String JSLaunchShortcut_launchConfigurationSelectionDialog_message;
    public static String JSLaunchShortcut_launchConfigurationSelectionDialog_title;
    public static String JSLaunchShortcut_nonHTMLFile_message;
    public static String JSLaunchShortcut_onlyOneDebugSessionDialog_description;
    public static String JSLaunchShortcut_onlyOneDebugSessionDialog_message;
    public static String JSLaunchShortcut_onlyOneDebugSessionDialog_title;
    
    public static String JSMainTab_browseButton_label;
    public static String JSMainTab_couldNotReadURL_error_message;
    public static String JSMainTab_launchURL_label;
    public static String JSMainTab_malformedURL_error_message;
    public static String JSMainTab_noProject_error_message;
    public static String JSMainTab_noURL_error_message;
    public static String JSMainTab_platformCheck_error_message;
    public static String JSMainTab_programGroup_label;
    public static String JSMainTab_project_label;
    public static String JSMainTab_projectDoesNotExist_error_message;
    public static String JSMainTab_projectSelectionDialog_emptyList_message;
    public static String JSMainTab_projectSelectionDialog_message;
    public static String JSMainTab_projectSelectionDialog_title;
    public static String JSMainTab_title;

    public static String JSLineBreakpointPropertyPage_check_enabled_label;
    public static String JSLineBreakpointPropertyPage_lineNumber_label;
    public static String JSLineBreakpointPropertyPage_resource_label;
    public static String JSLineBreakpointPropertyPage_url_label;
    public static String JSScriptView_noScripts_label;

    public static String OpenWeb20BrowserAction_platformCheckDialog_message;
    public static String OpenWeb20BrowserAction_platformCheckDialog_title;

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so that no instance is made; every value lives in the static fields, which
     * NLS.initializeMessages sets by reflection when the class is initialized.
     */
    private Messages() {
    }
}
