package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * parameterized string --> supports simple resolution
 */
@GlideScriptable(name = "GlideParamString")
public class ParamString {
	/*
	 * Invalid Parameters map
	 */
	private HashMap fInvalidParameters = new HashMap();

	/*
	 * parameter validators
	 */
	private ArrayList fParameterValidators = new ArrayList();

	/**
	 * Group 1 is the text between "${" and the first "}" and may span lines. For example, "Hi
	 * ${user}" yields "user".
	 */
	protected static final Pattern PARAM_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}",
		  Pattern.DOTALL | Pattern.MULTILINE);

	/**
	 * Default constructor
	 */
	public ParamString() {
		this("", null, null, null, null, null, null);
	}

	/**
	 * constructor which takes in the pattern
	 *
	 * @param pattern pattern
	 */
	public ParamString(String pattern) {
		this(pattern, null, null, null, null, null, null);
	}

	/**
	 * constructor which takes in the pattern and parameter
	 *
	 * @param pattern    pattern
	 * @param name1      name1
	 * @param param1     param1
	 */
	public ParamString(String pattern, String name1, Object param1) {
		this(pattern, name1, param1, null, null, null, null);
	}

	/**
	 * constructor which takes in pattern and parameters
	 * 
	 * @param pattern     pattern
	 * @param name1       name1
	 * @param param1      param1
	 * @param name2       name2
	 * @param param2      param2
	 */
	public ParamString(String pattern, String name1, Object param1, String name2, Object param2) {
		this(pattern, name1, param1, name2, param2, null, null);
	}

	/**
	 * constructor which takes in pattern and parameters
	 *
	 * @param pattern     pattern
	 * @param name1       name1
	 * @param param1      param1
	 * @param name2       name2
	 * @param param2      param2
	 * @param name3       name3
	 * @param param3      param3
	 */
	public ParamString(String pattern, String name1, Object param1, String name2, Object param2, String name3, Object param3) {
		// The template is kept in a buffer so append and appendLine can grow it. Placeholders are
		// only read when resolving. A null pattern throws NullPointerException here.
		fPattern = new StringBuffer(pattern);
		fParams = new HashMap();

		// A pair is stored only when both name and value are non-null; otherwise it is skipped
		// without error. Values are kept as the given objects and turned into strings at resolve
		// time.
		if( name1 != null && param1 != null )
			fParams.put( name1, param1 );

		if( name2 != null && param2 != null )
			fParams.put( name2, param2 );

		if( name3 != null && param3 != null )
			fParams.put( name3, param3 );
	}

	/**
	 * append line
	 *
	 * @param line line
	 */
    public void appendLine(String line) {
        fPattern.append(line);
        fPattern.append('\n');
    }

	/**
	 * append string
	 *
	 * @param str string
	 */
	@GlideScriptable
    public void append(String str) {
    	fPattern.append(str);
    }

    /**
	* set parameter
	*
	* @param name  name
	* @param value value
	*/
	public void setParameter(String name, Object value) {
		if (name == null) {
			throw new IllegalArgumentException("Parameter name may not be null!");
		}

		if (value == null) {
			throw new IllegalArgumentException("Parameter value may not be null!");
		}

	   // The value is stored as its string form. A mutable object changed after this call does not
	   // alter the stored value.
	   fParams.put(name, value.toString());
	}

	/**
	 * set parameter
	 * 
	 * @param name name
	 * @param value value
	 */
	public void setParameter(String name, long value) {
		if (name == null) {
			throw new IllegalArgumentException("Parameter name may not be null!");
		}

		// The value is boxed and sent through the Object overload, so 42 is stored as "42".
		setParameter(name, new Long(value));
	}

	/**
	 * set parameter
	 * 
	 * @param name name
	 * @param value value
	 */
	public void setParameter(String name, boolean value) {
		if (name == null) {
			throw new IllegalArgumentException("Parameter name may not be null!");
		}

		setParameter(name, new Boolean(value));
	}

	/**
	 * set parameters
	 * 
	 * @param map map
	 */
	public void setParameters(Map map) {
		// This replaces the whole map, dropping values from the constructor and setParameter. A
		// null map leaves it empty.
		fParams = new HashMap();
		addParameters( map );
	}

	/**
	 * add parameters
	 * 
	 * @param map map
	 */
	public void addParameters(Map map) {
		if( map == null )
			return;

		// Entries with an existing name overwrite the earlier value.
		fParams.putAll( map );
	}

	/**
	 * resolve
	 * 
	 * @return resolved string
	 */
	public String resolve() {
		return resolve((Map) null);
	}

	/**
	 * resolve
	 *
	 * @param params parameter
	 * @return resolved string
	 */
	public String resolve(String[] params) {
		// Positions are 1-based names. {"a","b"} becomes 1->a and 2->b, so "${1}-${2}" resolves to
		// "a-b". A null array throws NullPointerException.
		Map mapParams = new HashMap();

		for (int i = 1; i <= params.length; i++) {
			mapParams.put("" + i, params[i - 1]);
		}

		return resolve(mapParams);
	}

	/**
	 * resolves parameters using the given parameter map and the predefined
	 * parameter map
	 * 
	 * @param params
	 *            the parameters to use to resolve
	 * @return the resolved template
	 */
	public String resolve(Map params) {
		StringBuffer result = new StringBuffer();

		String ps = fPattern.toString();
		Matcher mat = PARAM_PATTERN.matcher(ps);

		while( mat.find() ) {
			String paramName = mat.group( 1 );
			// The call-time map wins over stored parameters. An unknown name resolves to an empty
			// string, never to the literal placeholder.
			String paramValue = getParameter(params, paramName);
			// A rejected value is still substituted; it is only recorded. Plain resolve calls keep
			// adding to this map until resolveValidated resets it.
			if (!validateParameter(paramName, paramValue)) {
				fInvalidParameters.put(paramName, paramValue);
			}

			// escape out all the special chars
			paramValue = paramValue.replaceAll("\\\\", "\\\\\\\\");
			paramValue = paramValue.replaceAll("\\$", "\\\\\\$");
			// appendReplacement reads backslash and $ as escapes and group references. Escaping
			// backslashes before $ keeps the backslashes added for $ from being doubled. A value
			// like C:\x$1 is inserted literally.
			mat.appendReplacement( result, paramValue );
		}

		// copy in the remainder of the template and return a result
		mat.appendTail( result );
		return result.toString();
	}

	/**
	 * return the paramenters that the string being parsed is
	 * expecting
	 * 
	 * @return the expected paramenter list
	 */
	public ArrayList getExpectedParameters() {
		// Names come back in template order with repeats. "${a}${a}" gives [a, a].
		ArrayList al = new ArrayList();
		String ps = fPattern.toString();
		Matcher mat = PARAM_PATTERN.matcher(ps);
		
		while( mat.find() ) {
			String paramName = mat.group( 1 );
			al.add( paramName );
		}
		
		return al;
	}
	
	/**
	 * resolve the ParamString validating the parameters
	 * 
	 * @return resolved string
	 * @throws InvalidParameterException thrown if a param is invalid
	 */
	public String resolveValidated() throws InvalidParameterException {
		   // A fresh map per call means only this resolution's failures are reported. Only stored
		   // parameters are used.
		   fInvalidParameters = new HashMap();
		   String resolved = resolve();
		   if (fInvalidParameters.size() > 0) {
			   throw new InvalidParameterException(fInvalidParameters);
		   }
		   
		   return resolved;
	}
	
	/**
	 * validate the parameter
	 * 
	 * @param name
	 * @param value
	 * @return true if valid parameter, false otherwise
	 */
	private boolean validateParameter(String name, String value) {
		// if there is no validator we'll treat it as valid
		if (fParameterValidators.size() == 0) {
			return true;
		}
	   
		// Validators run in registration order, and the first one rejecting the value ends the
		// check.
		for (int i = 0; i < fParameterValidators.size(); i++) {
			IParameterValidator pv = (IParameterValidator)fParameterValidators.get(i);
			if (!pv.validateParameter(name, value)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * @param validator      validator
	 */
	public void registerParameterValidator(IParameterValidator validator) {
		fParameterValidators.add(validator);
	}

	/**
	 * pattern
	 * 
	 * @return fPattern string
	 */
	public String pattern() {
		return fPattern.toString();
	}

	/**
	 * toString
	 * 
	 * @return resolved string when toString is called
	 */
	@Override
	public String toString() {
		// Each call resolves again, so registered validators run and may add to the invalid map.
		return resolve();
	}

	// instance data
    protected StringBuffer fPattern;
    protected Map fParams;

	/**
	 * get parameter
	 * @param params
	 * @param name
	 * @return the parameter value, or an empty string if it is not set
	 */
	protected String getParameter(Map params, String name)
	{
		Object obj = null;
		if (params != null) obj = params.get(name);
		// A null entry in the call map falls back to the stored value.
		if (obj == null) obj = fParams.get(name);
		return obj == null ? "" : obj.toString();
	}
}
