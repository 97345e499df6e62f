/*
 * Holds one Rhino object, made by name in a scope through Context.newObject or set directly, and
 * calls its methods by name. Java arguments are first turned into Rhino wrappers by wrap, then
 * ScriptableObject.callMethod runs, and RhinoHelper.getNativeFromRhino unwraps the result.
 * Failures are stored in fError and give null instead of being thrown, except transaction
 * cancellation. When no scope is passed in, it is fetched from RhinoEnvironment on first use.
 * Construction and wrapping call Context.getCurrentContext(), so they expect a Rhino context
 * entered on the calling thread.
 */
package com.glide.script;

import com.glide.sys.TransactionCancelledException;
import com.glide.util.GlideProperty;
import com.glide.util.Log;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrapFactory;

//---------------------------------------------------------------------------
public class RhinoObject
{
	/**
	 * Turns argument wrapping on or off, defaulting to on; when off, wrap hands back the caller's
	 * array unchanged.
	 */
	private static final GlideProperty fShouldWrap = 
		new GlideProperty( "com.glide.script.rhino_object_should_wrap", true );

    /**
     * Decides whether callFunction logs the exceptions it swallows; they are still stored in
     * fError either way.
     */
    boolean fDisplayExceptions = true;

    // use NativeObject or NativeArray
    Object fObject; 
    
    // if there is one.
    Object fError;
    
    // for wrapping objects
    Scriptable fScope;
    
    //-------------------------------------------------------------------------
    protected RhinoObject()
    {
    }
    
    //-------------------------------------------------------------------------
    public RhinoObject( String objectName )
    {
        // The cast passes null as the whole varargs array rather than as one null element, so no
        // wrapping happens and newObject receives null arguments.
        this( objectName, (Object[])null );
    }
    
    //-------------------------------------------------------------------------
    public RhinoObject( String objectName, Object ... args )
    {
        // EvaluatorException is dropped silently and other exceptions are logged; in both cases
        // fObject stays null, so isValid reports false.
        try
        {
            if ( args != null )
            {
            	// This constructor never sets fScope, so wrap reaches getScope and loads the
            	// RhinoEnvironment scope here.
            	args = wrap(args);
            }
            set( Context.getCurrentContext().newObject( getScope(), objectName, args ) );
        }
        catch ( EvaluatorException e ) 
        {
            // evaluator errors are ignored
        } 
        catch( Exception e )
        {
            Log.error( "Problem when trying to get a Rhino object", e );
        }
    }
   
    //-------------------------------------------------------------------------
    public RhinoObject( Scriptable scope, String objectName, Object ... args )
    {
        try
        {
        	// The scope is assigned before wrap runs, so argument wrappers are built in the
        	// caller's scope and not the RhinoEnvironment one.
        	fScope = scope;
        	
            if ( args != null )
            {
            	args = wrap(args);
            }
            set( Context.getCurrentContext().newObject( scope, objectName, args ) );
        }
        catch ( EvaluatorException e ) 
        {
            // evaluator errors are ignored
        }
        catch ( Exception e )
        {
            Log.error( "Problem when trying to get a Rhino object", e );
        }
    }

    //-------------------------------------------------------------------------
    protected Scriptable getScope()
    {
    	if ( fScope == null )
    	{
            // The scope is cached, so every later wrap and getScope call uses this same scope.
            fScope = RhinoEnvironment.get();
    		
    	}
        return fScope;
    }
    
    //--------------------------------------------------------------------------
    public Object get()
    {
        return fObject;
    }

    //-------------------------------------------------------------------------
    public void set( Object o )
    {
        fObject = o;
    }

    //-------------------------------------------------------------------------
    public boolean hasFunction( String funcName )
    {
    	Object o = getFunction( funcName );
        if ( o == null ) { return false; }
        return true;
    }
    
    //-------------------------------------------------------------------------
    public BaseFunction getFunction( String funcName )
    {
        try
        {
        	// If the held object is not a ScriptableObject, the cast throws; the exception is
        	// stored in fError and null is returned. A missing property comes back as NOT_FOUND,
        	// which fails the BaseFunction test.
        	Object o = ScriptableObject.getProperty((ScriptableObject)get(), funcName );
        	if ( !(o instanceof BaseFunction) )
        	{
        	    return null;
        	}
            return (BaseFunction)o;
        }
        catch (Exception e)
        {
            fError = e;
            return null;
        }

    }

    /**
     * @param funcName - Name of method to invoke
     * @param arg1 JS Argument 1
     */
    public Object callFunction( String funcName, Object arg1 )
    {
    	Object[] args = new Object[] { arg1 };
    	// The overload called here wraps again; that second pass changes nothing, because values
    	// that are already Scriptable are skipped.
    	return callFunction( funcName, wrap(args) );
    }

    //-------------------------------------------------------------------------
    protected Object[] wrap( Object[] args )
    {
    	if ( args == null )
    	{
    		return args;
    	}
    	Object[] answer = null;
    	// Scanning first means a call made only of strings, numbers and booleans returns the
    	// original array without allocating. For ("a", 5, aList), a new array of length 3 is built
    	// and only aList becomes a wrapper.
    	if ( fShouldWrap.isTrue() && needsWrapping(args) )
    	{
    		answer = new Object[args.length];
    		Context cx = Context.getCurrentContext();
	    	for ( int i = 0; i < args.length; i++ )
	    	{
	    		Object o = args[i];
	    		if ( o != null && shouldWrap(o) )
	    		{
		    		WrapFactory wf = cx.getWrapFactory();
		    		// Each object is wrapped using its runtime class as the static type, so the
		    		// script sees that class's members.
		    		o = wf.wrap( cx, getScope(), o, o.getClass() );
	    		}
	    		answer[i] = o;
	    	}
    	}
    	return (answer != null) ? answer : args;
    }
    
    //-------------------------------------------------------------------------
    private boolean needsWrapping( Object[] args )
    {
    	for ( Object o : args )
    	{
    		if ( o != null && shouldWrap(o) )
    		{
    			return true;
    		}
    	}
    	return false;
    }

    //-------------------------------------------------------------------------
    private boolean shouldWrap( Object o )
    {
        // Rhino takes strings, numbers and booleans directly, and Scriptable values are already
        // script objects. Anything else, such as a HashMap, needs a Java wrapper.
        if ( o instanceof String || o instanceof Number || o instanceof Boolean )
        {
    		return false;
    	}
        return !( o instanceof Scriptable );
    }

    //-------------------------------------------------------------------------
    public Object callFunction( String funcName )
    {
        return callFunction( funcName, (Object[])null );
    }

    //-------------------------------------------------------------------------
    public Object callFunction( String funcName, Object[] args )
    {
        try
        {
        	args = wrap(args);
            // Null arguments become an empty array. A NativeJavaObject result is unwrapped to its
            // Java object; other results come back as they are.
            return RhinoHelper.getNativeFromRhino(
            		ScriptableObject.callMethod( (ScriptableObject)get(), funcName, (args == null) ? new Object[0] : args ));
        }
        catch (Exception e)
        {
            fError = e;
            // Cancellation is rethrown, whether it arrives directly or as the value inside a
            // JavaScriptException, so a cancelled transaction ends instead of turning into a null
            // result.
            if ( e instanceof TransactionCancelledException)
            {
                throw (RuntimeException)e;
            }
            if ( e instanceof JavaScriptException )
            {
                RhinoHelper.checkForTransactionCancelledException( (JavaScriptException)e );
            }
            if ( fDisplayExceptions )
            {
                Log.warn( e );
            }
            // A swallowed failure looks the same as a function that really returned null; callers
            // must use haveError to tell them apart.
            return null;
        }
    }

    //-------------------------------------------------------------------------
    public boolean callFunction_boolean( String funcName )
    {
        Object[] args = new Object[0];
        return callFunction_boolean( funcName, args );
    }

    //-------------------------------------------------------------------------
    public boolean callFunction_boolean( String funcName, Object[] args )
    {
    	args = wrap(args);
        Object o = callFunction( funcName, args );
        // Only Boolean.TRUE counts as true, so truthy script values such as 1 or the string "true"
        // give false.
        return Boolean.TRUE.equals( o );
    }

    //-------------------------------------------------------------------------
    public String callFunction_String( String funcName )
    {
        Object[] args = new Object[0]; 
        return callFunction_String( funcName, args );
    }

    //-------------------------------------------------------------------------
    public String callFunction_String( String funcName, Object[] args )
    {
    	args = wrap(args);
        Object o = callFunction( funcName, args );
        if ( o != null )
        {
            return o.toString();
        }
        return null;
    }

    //-------------------------------------------------------------------------
    public ScriptableObject callFunction_ScriptableObject( String funcName )
    {
        Object[] args = new Object[0]; 
        return callFunction_ScriptableObject( funcName, args );
    }

    //-------------------------------------------------------------------------
    public ScriptableObject callFunction_ScriptableObject( String funcName, Object[] args )
    {
    	args = wrap(args);
        Object o = callFunction( funcName, args );
        if ( o instanceof ScriptableObject )
        {
            return (ScriptableObject)o;
        }
        return null;
    }

    //-------------------------------------------------------------------------
    public boolean isValid()
    {
        // Null (left by a failed constructor), Undefined and NOT_FOUND all mark the held object as
        // unusable.
        if ( (get() == null) || 
            (get() instanceof Undefined) || 
            (get() == ScriptableObject.NOT_FOUND ) )
        {
            return false;
        }
        return true;
    }

    //-------------------------------------------------------------------------
    public void setDisplayExceptions( boolean b )
    {
        fDisplayExceptions = b;
    }

    //-------------------------------------------------------------------------
    public boolean haveError()
    {
        // fError is never cleared, so once any call fails this stays true even after later calls
        // succeed.
        return (fError != null);
    }
    
    //-------------------------------------------------------------------------
    public Object getError()
    {
        return fError;
    }
}
