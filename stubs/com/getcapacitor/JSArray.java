// Stand-in for Capacitor's Android runtime (a host program, not rebuilt here): a JSON array
// passed between the page and the plug-in.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {}
