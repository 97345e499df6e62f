package com.glide.script;

import com.glide.script.api.GlideScriptable;
import com.glide.sys.TransactionCancelledException;
import com.glide.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeFunction;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.RhinoShim;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.UniqueTag;

/**
 * Defines useful functions in JavaScript:
 * <li> RhinoHelper.getNativeFromRhino()
 * <li> RhinoHelper.getGlobalString()
 * <li> RhinoHelper.decompileScript()
 * <br>
 *
 * @glidescope
 */
@GlideScriptable(name="RhinoHelper")
public class RhinoHelper implements IRhinoHelperConstants
{
	/**
	 * Given a Rhino object, return the underlying Java object, if possible.
	 * If not possible, return the object itself.
	 * 
	 * @param Object o
	 * @js jsdoc Object
	 * @glidescope
	 */
	@GlideScriptable
	public static Object getNativeFromRhino( Object value )
	{
		// Values that are not wrapped, including null, are returned unchanged.
		if ( value instanceof NativeJavaObject )
		{
			NativeJavaObject njo = (NativeJavaObject)value;
			value = njo.unwrap();
		}
		return value;
	}

    //-------------------------------------------------------------------------
    public static String getNativeStringFromRhino( Object value )
    {
        // null stays null rather than becoming the text "null".
        Object o = getNativeFromRhino( value );
        if ( o == null )
        {
            return null;
        }
        else
        {
            return o.toString();
        }
    }

    //-------------------------------------------------------------------------
	/**
	 * Convert from a Rhino array to an ArrayList.
	 * 
	 * @param Object array
	 * @js jsdoc array
	 * @return ArrayList
	 * @glidescope
	 */
	@GlideScriptable
	public static ArrayList getListFromRhino( Object array )
	{
		// A wrapped ArrayList is returned as the same instance; anything else is treated as a
		// NativeArray.
		array = getNativeFromRhino( array );
		if ( array instanceof ArrayList )
		{
			return (ArrayList)array;
		}
		else
		{
			return getListFromRhino( (NativeArray)array );
		}
	}

	//-------------------------------------------------------------------------
	/**
	 * Convert from a Rhino array to an ArrayList. All elements of the array are converted to
	 * Strings.
	 * 
	 * @param NativeArray array
	 * @js jsdoc array
	 * @return ArrayList
	 * @glidescope
	 */
	@GlideScriptable
	public static ArrayList getListFromRhino( NativeArray array )
	{
		// Non-recursive with stringify on, so each element, a nested array included, becomes its
		// toString.
		return getListFromRhino( array, false );
	}

    //-------------------------------------------------------------------------
    /**
     * Convert from a Rhino array to an ArrayList.
     * 
     * @param NativeArray array
     * @js jsdoc array
     * @param recursively convert the object contents
     * @return ArrayList
     * @glidescope
     */
    public static ArrayList getListFromRhino( NativeArray array, boolean recursive )
    {
        // stringify defaults to true.
        return getListFromRhino( array, recursive, true );
    }

	//-------------------------------------------------------------------------
	/**
	 * Convert from a Rhino array to an ArrayList.
	 * 
	 * @param NativeArray array
	 * @js jsdoc array
	 * @param recursively convert the object contents
	 * @param convert to string
	 * @return ArrayList
	 * @internal
	 */
	public static ArrayList getListFromRhino( NativeArray array, boolean recursive, boolean stringify )
	{
		// Turn array into ArrayList
		ArrayList list = new ArrayList();
		// Null elements are dropped, so the result can be shorter and indexes shift: [a, null, b]
		// gives [a, b].
		for ( int i = 0; i < array.getLength(); i++ )
		{
			Object o = array.get( i, array );

			// The following code is virtually identical to getMapFromRhino().  Consider merging
			// them into a central utility method so that any fix made to one will be propagated
			// to the other.
			if ( o instanceof NativeJavaObject )
			{
				// Unwrap first so the type checks below see the Java value.
				o = RhinoHelper.getNativeFromRhino( o );
			}

			if ( recursive )
			{
				// Recursive mode turns nested objects into HashMaps and nested arrays into
				// ArrayLists, with the same stringify.
				if ( o instanceof NativeObject )
				{
					o = getMapFromRhino( o, stringify );
				}
				else if ( o instanceof NativeArray )
				{
					o = getListFromRhino( (NativeArray)o, recursive, stringify );
				}
				else if ( o != null ) 
				{
					o = stringify?o.toString():o;
				}
			}
			else if ( o != null ) 
			{
				// Non-recursive mode keeps nested Rhino objects as they are, unless stringify
				// turns them into their toString.
				o = stringify?o.toString():o;
			}

			// Unlike getMapFromRhino, which stores null values, this drops them.
			if ( o != null )
			{
				list.add( o );
			}
		}

		return list;
	}

    //-------------------------------------------------------------------------
	public static HashMap getMapFromRhino( Object obj )
	{
		// Values are stringified by default.
		return getMapFromRhino(obj, true);
	}
	
    //-------------------------------------------------------------------------
	/**
	 * Return a HashMap copy of the contents of the passed Rhino object.
	 * 
	 * @param Object o
	 * @js jsdoc o
	 * @param boolean stringify True to get map values as string representations.
	 * @return HashMap
	 * @glidescope
	 */
	public static HashMap getMapFromRhino( Object obj, boolean stringify )
	{
		// Any input that is not a NativeObject, null and wrapped Java maps included, gives an
		// empty map.
		HashMap map = new HashMap();

		if ( !(obj instanceof NativeObject) )
		{
			return map;
		}

		NativeObject nobj = (NativeObject)obj;
		Object[] ids = nobj.getIds();
		for ( int i = 0; i < ids.length; i++ )
		{
			// Derive the property id (should be a String)
			if ( ids[i] == null )
			{
				continue;
			}
			// Keys are the ids' toString, so a numeric id 1 becomes the key "1".
			String name = ids[i].toString();

			// Derive the property value
			Object o = nobj.get( name, nobj );
			// Undefined properties are left out entirely, while null values are stored as null
			// entries.
			if ( (o instanceof Undefined) )
			{
				continue;
			}

			// The following code is nearly identical to that in getListFromRhino().  Consider
			// merging them into a central utility method so that any fix made to one will be
            // propagated to the other.
			if ( o instanceof NativeObject )
			{
				// Nested objects always recurse; this form has no non-recursive mode.
				o = getMapFromRhino( o, stringify );
			}
			else if ( o instanceof NativeArray )
			{
				// Arrays are always converted recursively
				o = getListFromRhino( (NativeArray)o, true, stringify );
			}
			else if ( o != null )
			{
				// Unwrap before stringifying so toString is the Java object's own.
				if ( o instanceof NativeJavaObject )
				{
					o = RhinoHelper.getNativeFromRhino( o );
				}
				o = stringify ? o.toString() : o;
			}
			
			// Add the entry to the map
			map.put( name, o );
		}
		
		return map;
	}

    //----------------------------------------------------------------
    // Copies the key-value pairs of the hashmap into the Rhino object
    public static Object populateRhinoObjectFromHashMap( RhinoObject ro, HashMap hm )
    {
        // Returns the same object after filling it, or null when ro holds nothing valid or not a
        // ScriptableObject. Keys must be Strings, and values are put unwrapped as given.
        if ( ro.isValid()  && ro.get() instanceof ScriptableObject )
        {
            ScriptableObject so = (ScriptableObject)ro.get();

            Iterator it = hm.keySet().iterator();
            while ( it.hasNext() )
            {
                String k = (String)it.next();
                Object v = hm.get(k);
                so.put( k, so, v );
            }
            return so;
        }
        else
        {
            return null;
        }

    }

    //----------------------------------------------------------------
	/**
     * Extracts a String from the global value passed in from Glide.
     * Returns null for unique tags and nulls.
	 *
	 * @param Object str
	 * @js jsdoc value
	 * @returns String
	 * @internal
	 */
	public static String getGlobalString(Object str){
        // Null can come in as instance of Undefined or maybe it already is null, just return null
        if ((str instanceof UniqueTag) || (str instanceof Undefined) || str == null) {
            // UniqueTag markers such as NOT_FOUND, Undefined and null give null.
            return null;
        }
        return str.toString();
	}

    //----------------------------------------------------------------
    public static boolean nil( Object o )
    {
        // True for null, UniqueTag, Undefined, nil text, or any value whose text is "undefined".
        if ( o instanceof UniqueTag || o instanceof Undefined || o == null )
        {
            return true;            
        }
        String s = o.toString();
        return( StringUtil.nil( s ) || "undefined".equals(s) );            
    }

    //----------------------------------------------------------------
    public static String decompileScript( NativeFunction f )
    {
        return decompileScript( f, true );
    }

    //----------------------------------------------------------------
    public static String decompileScript( NativeFunction f, boolean showSource )
    {
        String decompiled;
        if (showSource) {
          decompiled = RhinoShim.decompile( f, 8, 0 );
        } else {
          decompiled = RhinoShim.decompileNoSource( f, 8 );
        }
        return decompiled;
    }

    //----------------------------------------------------------------
    public static String decompileScript( Script s )
    {
        return decompileScript( s, true );
    }

    //----------------------------------------------------------------
    public static String decompileScript( Script s, boolean showSource )
    {
        String decompiled;
        if (showSource) {
          decompiled = RhinoShim.decompile( s, 8, 0 );
        } else {
          decompiled = RhinoShim.decompileNoSource( s, 8 );
        }
        return decompiled;
    }
    
    //----------------------------------------------------------------
    public static String[] getSortedPropertyIDs( Scriptable so )
    {
        String[] names = getPropertyIDs( so );
        // Sorts in place; Arrays.sort on objects is stable, so names equal ignoring case keep the
        // order getPropertyIDs gave.
        Arrays.sort( names, String.CASE_INSENSITIVE_ORDER );
        return names;
    }

    //----------------------------------------------------------------
    public static String[] getPropertyIDs( Scriptable so )
    {
        return StringUtil.toStringArray( ScriptableObject.getPropertyIds( so ) );
    }

    //-------------------------------------------------------------------------
    public static void checkForTransactionCancelledException( JavaScriptException e )
    {
        // A cancellation carried as the thrown script value is rethrown so it is not handled as an
        // ordinary script error; anything else returns normally.
        Object o = e.getValue();
        if ( o instanceof TransactionCancelledException )
        {
            throw (TransactionCancelledException)o;
        }
    }
}
