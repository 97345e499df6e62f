/*
 * Behaves as RESTProbe but, in preProcess, passes the signing_script_include_name parameter to
 * preExecuteScript.
 */
package com.draritra.commons.eccprobe;

public class SigningRESTProbe extends RESTProbe {
	private static final String SIGNING_SCRIPT_INCLUDE_NAME ="signing_script_include_name";
	public SigningRESTProbe(IECCProbeProxy proxy) {
		super(proxy);
	}
	
	@Override
	public void preProcess() {
		String signingScriptInclude = getParameter(SIGNING_SCRIPT_INCLUDE_NAME);
		preExecuteScript(signingScriptInclude);
	}
}
