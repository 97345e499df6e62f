package com.glide.util;

import com.glide.sys.cache.LRUCache;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ClassUtils;

/**
 * Utility class for instantiating and loading other classes.
 * 
 * 
 */
public class ClassUtil {
	
    private static final String MSG_WRONG_CLASS               = "ClassUtil: provided class name {0} was not an instance of {1}";
    private static final String MSG_INSTANTIATION_ERROR       = "ClassUtil - error trying to instantiate {0}. Error: {1}";
    private static final String MSG_CLASS_NOT_FOUND           = "ClassUtil - class not found: {0}";
	
	private static final LRUCache fHasClassCache = new LRUCache(100);
	
	/**
	 * @param className
	 *            The filename of the class that should be created (as a
	 *            string).
	 * @return An object of the specified class, or null if the class didn't
	 *         exist. The object must have a default constructor.
	 */
	public static Object newInstance(final String className) {
		return newInstance(className, Object.class);
	}


	/**
	 * @param className
	 *           The filename of the class that should be created (as a
	 *            string).
	 * @param mustBe
	 *            The class the object desired should be an instance of.
	 * @return An object of the specified class, or null if the class didn't
	 *         exist. The object must have a default constructor.
	 */
	public static <T> T newInstance(String className, Class <T> mustBe) {
		if(className!=null){
			className=className.trim();
		}
		Class c;
		try {
			c = Class.forName(className);
		} catch (Exception e) {
			final Object[] sa = { className };
			Log.errorNoBroadcast(MessageFormat.format(MSG_CLASS_NOT_FOUND, sa));
			return null;
		}

		return newInstance(c, mustBe);
	}
	
	public static <T> T getSingletonInstance(String className, String methodName, Class <T> mustBe){
		try {
			Class cls= Class.forName(className);
			Method method = cls.getMethod(methodName);
			T o=(T) method.invoke(cls);
			if(!mustBe.isAssignableFrom(o.getClass())){
				return null;
			}else{
				return o;
			}
		} catch (Exception e){
			return null;
		}
	}

	/**
	 * @param c
	 *            The Class object that should be created.
	 * @param mustBe
	 *            The class the object desired should be an instance of.
	 * @return An object of the specified class, or null if trying to
	 *         instantiate the class caused an exception. The object must have a
	 *         default constructor.
	 */
	public static <T> T newInstance(Class c, Class <T> mustBe) {
		try {
			if (mustBe.isAssignableFrom(c)) {
				Constructor <T> ctor= c.getConstructor();
				return ctor.newInstance();
			}

			final Object[] args = { c.getName(), mustBe.getName() };
			Log.errorNoBroadcast(MessageFormat.format(MSG_WRONG_CLASS, args));
		} catch (Exception e) {
			final Object[] sa = { c.getName(), e.toString() }; 

			/* log any other errors we got trying to instantiate */
			Log.errorNoBroadcast(MessageFormat.format(MSG_INSTANTIATION_ERROR, sa), e);
		}
		catch (Throwable t) {
		    Log.warn("OAuth provoked " + t.getMessage());
		}

		return null;
	}
	
	public static <T> T newInstance(String className, Class <T> mustBe, Class [] parameterTypes, Object[] parameters) {
		return newInstance (null, className, mustBe, null, parameterTypes, parameters);
	}

	/**
	 * @param cl
	 *            The classloader to use, or null for the default one.
	 * @param name
	 *            The name of the class that should be created (as a
	 *            string).
	 * @param mustBe
	 *            The class the object desired should be an instance of.
	 * @param packages
	 *            An array of packages to try as prefixes for name
	 * @param parameterTypes
	 *            An array of the types of the parameters which the constructor
	 *            to this classname expects
	 * @param parameters
	 *            An array of the objects which will be the actual parameters
	 *            passed to the constructor
	 * @return An object of the specified class, or null if the class didn't
	 *         exist. The object must have a constructor which matches
	 *         parameterTypes and takes the parameters present in the
	 *         parameters array.
	 */
	public static <T> T newInstance(ClassLoader cl, String name, Class <T> mustBe, String [] packages, Class [] parameterTypes, Object[] parameters) {
        T result = null;
        if (cl == null) {
            cl = ClassUtil.class.getClassLoader();
        }
        
        Class clazz = getClass(cl, name, mustBe, packages);
        
        // If we can't find it, return
        if (clazz == null) {
            return null;
        }

		try {
			Constructor ctor = clazz.getConstructor(parameterTypes);
			Object obj = ctor.newInstance(parameters);
			result = (T) obj;
		}  catch (Exception e) { 
			Log.errorNoBroadcast(e);
		}
		
		return result;
	}
	
	/**
	 * Given a "wild card" string like "security.authentication.auth_", returns
	 * a list of instances of classes specified by the values of all properties
	 * whose name starts with the string passed in.
	 */
	public static <T> ArrayList<T> newInstancesFromProperties(final String prefix, final Class<T> mustBe) {
		final List <String> keys = GlideProperties.getKeysStartingWith(prefix);
		
		final ArrayList <T> answer = new ArrayList <T> ();

		for (final String key : keys) {
			final String name = GlideProperties.get(key);
			final T o = ClassUtil.newInstance(name, mustBe);
			
			if (o != null) {
			    answer.add(o);
			}
		}

		return answer;      
	}
	
	   /*
     * returns a list of Class that match the prefix
     * 
     * Useful when we need to repeatedly instantiate a new object of the classes. Use this function
     * instead of newInstancesFromProperties and getClass on each
     */
    public static List<Class> getClassesFromProperties(String prefix, Class mustBe) {
        final List <String> keys = GlideProperties.getKeysStartingWith(prefix);
        
        List<Class> answer = new ArrayList <Class>(); 
        for (final String key : keys) {
            final String name = GlideProperties.get(key);
            Class klass = getClass(name, mustBe);
            if (klass != null) {
                answer.add(klass);
            }
        }
        return answer;
    }

	public static <T> List<T> getClassesInstancesFromProperties(final String prefix, final Class<T> mustBe){
		return ClassUtil.newInstancesFromProperties(prefix, mustBe);
	}
    
   
	
	/**
	 * Returns true if the named class can be loaded and is assignable to the
	 * given class.
	 * 
	 * @param name
	 *            - the name of the subclass
	 * @param mustBe
	 *            - The superclass
	 * @return True if the first is assignable to the second
	 */
	public static boolean isAssignable(final String name, final Class mustBe) {
		final Class clazz=getClass(name, Object.class);
		return (clazz != null && ClassUtils.isAssignable(clazz, mustBe));
	}

	public static Class[] getClasses(CharSequence... classNames) {
		if(classNames==null){
			return null;
		}
		Class[] result = new Class[classNames.length];
		int i=0;
		for(CharSequence cs : classNames){
			result[i++] = getClass(cs.toString(), Object.class);
		}
		return result;
	}

	
	/**
	 * A wrapper method for getClass(ClassLoader, String, Class, String[]). Just
	 * call back
	 */
	public static Class getClass (String name, Class mustBe) {
	    return getClass (null, name, mustBe, null);
	}
	
	/**
	 * This method attempts to return the class based on the name passed
	 * in.  Regardless of the libraries used, callers that need to get a
	 * Class should go through this class.  In addition, we are able to 
	 * log errors if a class is not found.
	 * 
	 * @param cl Classloader to use to load the class
	 * @param name The name of the class to load (potentially not qualified)
	 * @param mustBe A class that the potential class must instance of
	 * @param packages An array of packages to try as prefixes for name
	 * @return The Class loaded, or null
	 */
	public static Class getClass (ClassLoader cl, String name, Class mustBe, 
	    String [] packages
	) {
	    if (name == null) {
	        return null;
	    }
	    
	    if (cl == null) {
	        cl = ClassUtil.class.getClassLoader();
	    }
	    
	    String cleanName=name.trim();
	    
	    Class result = null;
	    String binaryName = null;
	    
        try {
            binaryName = getBinaryClassName(cl, cleanName, packages);
            
            if (binaryName == null) {
                final Object[] sa = { cleanName };
                Log.errorNoBroadcast(MessageFormat.format(MSG_CLASS_NOT_FOUND, sa));
                return null;
            }
            
            final Class clazz = cl.loadClass(binaryName);
            
            if (!mustBe.isAssignableFrom(clazz)) {
                final Object args[] = { binaryName, mustBe.getName() };
                Log.errorNoBroadcast(MessageFormat.format(MSG_WRONG_CLASS, args));
                return null;
            }
            
            result = clazz;
        } catch (Exception e) { 
            final Object args[] = { binaryName, e.toString() };
            Log.errorNoBroadcast(MessageFormat.format(MSG_INSTANTIATION_ERROR, args));
        }
	
        return result;
	}
	
    /**
     * Returns the binary name for a class given some possible values, if it
     * exists.
     * 
     * @param cl The classloader to use for finding the class
     * @param className The class name to look for - this can be qualified or not
     * @param packages A list of packages to try for the name
     * @return A qualified classname if an acceptable one is found, otherwise null
     */
	public static String getBinaryClassName (ClassLoader cl, String className,
	    String [] packages
	) {
	    if (className == null) {
	        return null;
	    }
	    
        if (cl == null) {
            cl = ClassUtil.class.getClassLoader();
        }
        
        String [] pkgs = packages;
        
        /* already qualified, or no package provided? */
        if ( (className.contains(".")) || (pkgs == null) ) {
            pkgs = new String [] { "" };
        }
        
        String result = null;
        
        for (String pkg : pkgs) {
            String testName = StringUtil.nil(pkg) ? className : (pkg + "." + className);
            
            if (ClassUtil.hasClass(cl, testName) == true) {
                result = testName;
                break;
            }
        }
        
        return result;
	}
	
	
	/**
	 * This method attempts to return true if the class specified can be loaded.
	 * 
	 * @param className The name of the class to resolve
	 * @return True if the class is available
	 */
    public static boolean hasClass(final String className) {
    	try {
    		Class.forName(className);
    		return true;
    	}catch (ClassNotFoundException e) {
    	} catch(Throwable t){
    		Log.warn("Unexpected error in ClassUtil.hasClass(): " + t.getMessage());
    	}
        return false;
    }
    
	/**
	 * This method attempts to return true if the class specified can be found
	 * as a resource of the given classloader. Results are cached.
	 * 
	 * @param cl The classloader to use for the lookup
	 * @param className The name of the class to resolve
	 * @return True if the class is available
	 */
    public static boolean hasClass(final ClassLoader cl, final String className) {
        String resource = className.replaceAll("\\.", "/");
        resource += ".class";

        String key = cl.hashCode() + ":" + className;
        Boolean cachedValue = (Boolean) fHasClassCache.get(key);
        
        if (cachedValue == null) {
            Boolean exists = new Boolean(fetchClassAsResource(cl, resource) != null);
            fHasClassCache.put(key, exists);
            return exists.booleanValue();
        } else {
            return cachedValue.booleanValue();
        }
    }
    
    private static URL fetchClassAsResource(ClassLoader cl, String resource) {
		/*
		 * Looks the class up as a resource, so a missing class yields null
		 * instead of a ClassNotFoundException.
		 */
		return cl.getResource(resource);
    }

	/*
	 * all sorts of protection against an object that is actually a null
	 * reference or if the method call generated an exception on its own
	 * 
	 * @param obj=Object to invoke the method on.
	 * @param methodName - String name of the method to invoke
	 * @return Object - result of the invoked method, if any
	 */
	public static Object callMethod(final Object obj, final String methodName) {
		return callMethod(obj, methodName, null, null);
	}

	public static Object callMethod(final Object obj, final String methodName,
			final Class[] paramTypes, final Object[] params) {
		Object answer = null;

		if (obj == null) {
			Log.warn("Attempted to invoke method " + methodName + " on null object");
			return null;
		}

		try {
			final Class c = obj.getClass();
			final Method m = c.getMethod(methodName, paramTypes);
			answer = m.invoke(obj, params);
		} catch (Exception e) {
			handleCallMethodException("Error invoking ${className}.${methodName}(): ${msg}", obj
					.getClass().getName(), methodName, e);
		}

		return answer;
	}

	public static Object callStaticMethod(final String className,
			final String methodName, final Class[] paramTypes,
			final Object[] params) {
		Object answer = null;

		try {
			Class c = getClass(className, Object.class);
			Method m = c.getMethod(methodName, paramTypes);
			answer = m.invoke(null, params);
		} catch (Exception e) {
			handleCallMethodException("Error invoking ${className}.${methodName}(): ${msg}",
					className, methodName, e);

		}

		return answer;
	}

	private static void handleCallMethodException(final String pattern, final String className,
			final String methodName, final Exception except) {
		final Throwable realThrown = (except instanceof InvocationTargetException) ? except.getCause()
				: except;

		if (!(realThrown instanceof Exception)) {
			throw (Error) realThrown;
		}

		final Exception realExcept = (Exception) realThrown;
		String msg = realExcept.getMessage();

		if (msg == null) {
			msg = "";
		}

		final ParamString ps = new ParamString(pattern, //
				"className", className, //
				"methodName", methodName, //
				"msg", msg);

		Log.warn(ps.resolve(), realExcept);
	}

	/**
	 * A delegator for dynamically adding a URL to the system ClassLoader
	 */
	public static void addURL(final URL u) throws IOException {
		final ClassLoader cl = ClassLoader.getSystemClassLoader();
		addURL(cl, u);
	}

	/**
	 * 
	 * A delegator for dynamically adding a URL to an existing ClassLoader
	 */
	public static void addURL(final ClassLoader loader, final URL u) throws IOException {
		callClassLoaderMethod(loader, "addURL", URL.class, u);
	}

	/**
	 * 
	 * A delegator for dynamically adding a repository to an existing ClassLoader
	 */
	public static void addRepository(final ClassLoader loader, final String repository) throws IOException {
		callClassLoaderMethod(loader, "addRepository", String.class, repository);
	}

	private static void callClassLoaderMethod(final ClassLoader loader, final String methodName,
			final Class argClass, final Object arg) throws IOException {
		try {
		    Method method = loader.getClass().getDeclaredMethod(methodName, argClass);
		    if (method == null) {
			Log.warn("Method not supported by this class loader: " + methodName);
			return;
		    }
		    method.setAccessible(true);
		    method.invoke(loader, arg);
        } catch (Throwable t) {
            t.printStackTrace();
            throw new IOException("Could not invoke method on class loader: " + methodName);
        }
    }

	public static String getShortClassName(final Class klass) {
		final String name = klass.getName();
		final int lastDotLoc = name.lastIndexOf('.');
		return name.substring(lastDotLoc + 1);
	}
}
