/*
 * Narrows the names a script can read from a scope. get first resolves the value through
 * RhinoScope, then, unless isImmediateReturn short-circuits, runs shouldAllow against the name and
 * the kind of value found. Packages and eval pass outright when their property says allow.
 * Function, Java class wrappers and prohibited Java objects pass when object metadata permits it
 * or when isAllowedCallerOnStack reports a client-callable call or an include in progress.
 * Anything refused goes to handleError, which throws a SecurityException under reject, or logs and
 * lets the lookup continue otherwise.
 */
package com.glide.script;

import com.glide.util.EventCountingLogger;
import com.glide.util.GlideProperty;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.RhinoShim;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.IObjectMeta;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

/**
 * Restricts access to some objects based on a security policy
 */
public class RhinoSandboxScope extends RhinoScope {

	private static final long serialVersionUID = 1L;
	private static final String PACKAGES_POLICY =
        "glide.security.policy.sandbox.packages.access";
    private static final String EVAL_POLICY =
        "glide.security.policy.sandbox.eval.access";
    private static final String JAVA_POLICY =
        "glide.security.policy.sandbox.javaclass.access";
    private static final String FUNCTION_POLICY =
    	    "glide.security.policy.sandbox.function.access";
    private static final String DISABLE_FUNCTION_POLICY = 
    	    "glide.security.policy.disable.function.logger";
    private static final String POLICY_ALLOW = "allow";
    private static final String POLICY_REJECT = "reject";
    private static final String POLICY_WARN = "warn";
    private static final String UNKNOWN = "UNKNOWN";


    public RhinoSandboxScope(String name) {
        super(name);
    }

    /**
     * Index 1 of the meta stack is read, so at least this many entries are needed.
     */
    private static final Integer TWO_ENTRIES  = 2;
    /**
     * MessageFormat pattern: format(ERROR_MSG, "eval") yields "Sandbox: using eval is restricted
     * by security policy!".
     */
    private static final String ERROR_MSG =
        "Sandbox: using {0} is restricted by security policy!";
    private static final GlideProperty fPackagesSecurityPolicy =
        new GlideProperty(PACKAGES_POLICY, POLICY_REJECT);
    private static final GlideProperty fEvalSecurityPolicy =
        new GlideProperty(EVAL_POLICY, POLICY_REJECT);
    private static final GlideProperty fJavaSecurityPolicy =
        new GlideProperty(JAVA_POLICY, POLICY_REJECT);
    private static final GlideProperty fFunctionSecurityPolicy =
    		new GlideProperty(FUNCTION_POLICY, POLICY_REJECT);
    private static final GlideProperty fDisableFunctionLogger =
    		new GlideProperty(DISABLE_FUNCTION_POLICY, false);
    private static EventCountingLogger fFunctionEventLogger
    		= new EventCountingLogger("FunctionCallInSandBox:THRESHOLD(20):100");

    /**
     * Sandbox scopes use their own handler list, which RhinoScope.has walks when a name is not
     * found directly.
     */
    @Override
    protected ArrayList getScopeHandlers() {
        return RhinoEnvironment.getSandboxScopeHandlers();
    }

    @Override
    public Object get(String name, Scriptable start) {
        Object o = super.get(name, start);

        // Names the scope returns immediately skip every sandbox check; the override below narrows
        // this for Function to built-in lookups.
        if (isImmediateReturn(name))
            return o;

        if (shouldAllow(o ,name))
            return o;

        return Scriptable.NOT_FOUND;
    }

    private boolean shouldAllow(Object o, String name)
    {
        // Unresolved names and nulls need no checking and are handed back unchanged.
        if (o == null || o.equals(Scriptable.NOT_FOUND))
            return true;

        // Packages and eval are checked by name, so a value bound under another name is judged
        // only by its type in the checks further down.
        if ("Packages".equals(name))
        {
            // When refused, handleError either throws (reject) or returns, in which case control
            // falls through to the remaining checks and, if none throws, to true at the end.
            if (shouldAllowPackages())
                return true;
            else
                handleError(name, fPackagesSecurityPolicy);
        }
        if ("eval".equals(name))
        {
            if (shouldAllowEval())
                return true;
            else
                handleError(name, fEvalSecurityPolicy);
        }

        // Rhino's Java wrappers are also Scriptable, so NativeJavaClass and NativeJavaObject
        // values pass through checkScriptableAccess before their own checks.
        if (o instanceof Scriptable)
        {
        	if ("Function".equals(name))
        	{
        		if (shouldAllowFunction((Scriptable) o))
        			return true;
        		else
        			handleError("Function", fFunctionSecurityPolicy);
        	}
            // Reached by every Scriptable value except a Function that shouldAllowFunction
            // accepted, which has already returned above.
            checkScriptableAccess((Scriptable) o);
        }

        if (o instanceof NativeJavaClass)
        {
            if (shouldAllowNativeJavaClass((NativeJavaClass)o))
                return true;
            else
                handleError(name, fJavaSecurityPolicy);
        }

        if (o instanceof NativeJavaObject)
        {
            // The class checked is that of the unwrapped Java value, and its class name, not the
            // script variable name, goes into any error message.
            Class clazz = getClass(o);
            if (shouldAllowClass(clazz))
                return true;
            else
                handleError(clazz.getName(), fJavaSecurityPolicy);
        }

        return true;
    }

    private Class getClass(Object o)
    {
        return ((NativeJavaObject)o).unwrap().getClass();
    }

    private void handleError(String restrictedName, GlideProperty policyProp)
    {
        String msg = MessageFormat.format(ERROR_MSG, restrictedName);
        // Reject writes to both the security and error logs before throwing, so the attempt is
        // recorded even if the exception is caught.
        if(POLICY_REJECT.equalsIgnoreCase(policyProp.getValue())) {
            Log.securityWarn(msg);
            Log.error(msg);
            throw new SecurityException(msg);
        }
        // Any value other than reject or warn, allow included, logs the accepted values and
        // returns, letting the lookup proceed.
        if(POLICY_WARN.equalsIgnoreCase(policyProp.getValue())) {
            Log.securityWarn(msg);
            Log.error(msg);
        } else  {
            Log.error(
                "Incorrect value of "+policyProp.getName()+"; allowed values are: "
                    +POLICY_ALLOW+", "+POLICY_REJECT+", "+POLICY_WARN);
        }
    }
    private boolean shouldAllowNativeJavaClass(NativeJavaClass njc)
    {
    	// Client-callable metadata on the class wrapper lets it through whatever the calling
    	// context.
    	RhinoObjectMeta meta = (RhinoObjectMeta) RhinoShim.getObjectMeta(njc);
    	if (meta != null && meta.isClientCallable())
    		return true;
    	
    	return isAllowedCallerOnStack();
    }
    
    private boolean shouldAllowClass(Class clazz)
    {
    	// Classes the active ClassShutter does not prohibit pass; prohibited ones pass only from
    	// an allowed calling context.
    	if (!isProhibitedClass(clazz))
    		return true;
    	
    	return isAllowedCallerOnStack();
    }
    
    /**
     * Overriding the RhinoScope's isImmediateReturn. If it is 'Function' then we also want to get in here.
     */
    @Override
    protected boolean isImmediateReturn(String name)
    {
        // A set immediate-return flag wins over everything, including the Function case below.
        if (getImmediateReturn() == true)
            return true;
        // Function must always reach shouldAllow, even when the parent would return it
        // immediately, unless the engine looks it up for a new function's prototype.
        if ("Function".equals(name))
            return RhinoShim.isBuiltinLookup();
        return super.isImmediateReturn(name);
    }
    boolean isAllowedCallerOnStack()
    {
  		// True when fContext is inside a client-callable call or an include; this is the shared
  		// fallback for the Packages, eval, Function and Java checks.
  		return RhinoEnvironment.inClientCallable(fContext) || RhinoEnvironment.isDoingInclude(fContext);
    }

    private boolean isProhibitedClass(Class clazz)
    {
        // With no ClassShutter installed, nothing counts as prohibited.
        ClassShutter cs = RhinoShim.getClassShutter();
        if (cs != null && RhinoShim.isProhibitedClass(cs, clazz.getName()))
            return true;
            
        return false;
    }

    private boolean shouldAllowPackages()
    {
        // equalsIgnoreCase makes "Allow" or "ALLOW" count the same as allow.
        if (POLICY_ALLOW.equalsIgnoreCase(fPackagesSecurityPolicy.getValue()))
            return true;

        return isAllowedCallerOnStack();
    }

    private boolean shouldAllowEval()
    {
        if (POLICY_ALLOW.equalsIgnoreCase(fEvalSecurityPolicy.getValue()))
            return true;

        return isAllowedCallerOnStack();
    }

    private boolean shouldAllowFunction(Scriptable o)
    {
        // objects without metadata are always allowed
        Object objectMeta = RhinoShim.getObjectMeta(o);
        if (objectMeta == null)
        	return true;
    	
    	// Outcomes: an allowed caller gives true; otherwise warn logs and gives true, allow gives
    	// true, and reject or any other value gives false, which makes shouldAllow call
    	// handleError.
    	Boolean isValid = isAllowedCallerOnStack();
    	String policyValue = fFunctionSecurityPolicy.getValue();
    	// under the warn policy a disallowed caller is only logged
    	if (POLICY_WARN.equalsIgnoreCase(policyValue) && isValid == false)
    	{
    		logMessage();
    		return true;
    	}
    	
    	return (isValid || POLICY_ALLOW.equalsIgnoreCase(policyValue));
    }

    private void logMessage()
    {
    	// When the disable property is true, Function uses under warn go unlogged but are still
    	// allowed.
    	if (fDisableFunctionLogger.isTrue())
    		return;
    	
    	Context cx = Context.getCurrentContext();
    	Object meta = RhinoShim.getCurrentMetadata(cx);
    	String source = UNKNOWN;
    	// The source is looked up only when the current metadata is the sandbox checkpoint tag;
    	// otherwise it is reported as UNKNOWN.
    	if (meta instanceof RhinoSandboxCheckpoint)
        {
            source = getSourceFromMetaStack(cx);
        }
    	String msg = MessageFormat.format(ERROR_MSG, "Function");
    	fFunctionEventLogger.warn(source, msg + " Source: " + source);
    }
    
    private String getSourceFromMetaStack (Context cx) {
        List<Object> metaStackList = RhinoShim.getMetaStackAsArrayList(cx);
        if (metaStackList.size() < TWO_ENTRIES) {
            return UNKNOWN;
        }
        // The second entry on the stack is used; a null entry, or a stack with fewer than two
        // entries, reports UNKNOWN.
        IObjectMeta metaStack = (IObjectMeta)metaStackList.get(1);
        if (metaStack == null) {
            return UNKNOWN;
        }
        Object source = metaStack.getName();

        // A non-empty name wins; otherwise a RhinoObjectMeta falls back to its type label, for
        // example "ui action" for UI_ACTION.
        if (StringUtil.notNil((String)source)) {
            return (String)source;
        }

        if(!(metaStack instanceof RhinoObjectMeta))
            return UNKNOWN;

        source = ((RhinoObjectMeta)metaStack).getType();

        if(source == null)
            return UNKNOWN;

        return source.toString();
    }
}
