package com.glide.script;

import com.glide.util.Log;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * This is a collection of general purpose utility methods for Rhino based
 * applications. While many of them may seem less than "generic" in that they
 * provide access to our own Rhino extensions or deal with our own classes this
 * still represents most everything that represents access into a javascript or
 * rhino routine from java.
 */
public class RhinoUtils {

  /**
   * One shared instance, so a namespace set by any caller applies to every later construct call.
   */
  private static final RhinoUtils INSTANCE = new RhinoUtils();
  private String fNamespace;

  private RhinoUtils() {
    // noop
  }

  public static RhinoUtils get() {
    return INSTANCE;
  }

  /**
   * Predicate for determining if we're in a namespace.
   *
   * @return true if we're in a namespace, false otherwise.
   */
  public boolean isNamespace() {
    // A null namespace means lookups use the global scope directly.
    return fNamespace != null;
  }

  public String getNamespace() {
    return fNamespace;
  }

  public void setNamespace(String namespace) {
    fNamespace = namespace;
  }

  /**
   * Method {@code construct} returns an object after constructing it inside of the
   * Rhino context, calling the constructor without arguments. Be aware that Rhino
   * objects are Javascript objects. This is different from Java objects.
   *
   * @param name name of the constructor function
   * @return A Rhino object specified by the <b>name</b> parameter. If it is not a
   * constructor function then return null.
   */
  public Scriptable construct(String name) {
    return construct(name, new Object[0]);
  }

  /**
   * <p>
   * Method {@code construct} returns an object after constructing it inside of the
   * Rhino context. Be aware that Rhino objects are Javascript objects. This is
   * different from Java objects. The constructor is looked up in the global
   * scope, or in the current namespace if one is set, and called with the
   * given arguments.
   * </p>
   *
   * Errors thrown while constructing are logged and result in null.
   *
   * @param name name of the constructor function
   * @param oargs constructor arguments, null for none
   * @return A Rhino object specified by the <b>name</b> parameter. If it is not a
   * constructor function then return null.
   */
  public Scriptable construct(String name, Object[] oargs) {
    // Construction needs a Context already entered on this thread; without one nothing is built
    // and null is returned.
    Context rcx = Context.getCurrentContext();
    if (rcx == null) {
      Log.error("Couldn't get current Rhino context");
      return null;
    }

    Scriptable scope = RhinoEnvironment.get();

    if (isNamespace()) {
      // With a namespace set, the namespace object becomes both the lookup scope and the scope
      // passed to the constructor.
      Object ns = scope.get(fNamespace, scope);
      if (!(ns instanceof Scriptable)) {
        Log.error("Couldn't construct object because no such namespace: " + fNamespace);
        return null;
      }
      scope = (Scriptable) ns;
    }

    // Looks through the prototype chain as well and yields Scriptable.NOT_FOUND when the name is
    // absent.
    Object o = ScriptableObject.getProperty(scope, name);

    if (o instanceof Function) {
      Function f = (Function) o;

      if (oargs == null) {
        // Replaced with Rhino's shared empty array so the constructor never receives null
        // arguments.
        oargs = ScriptRuntime.emptyArgs;
      }

      try {
        return f.construct(rcx, scope, oargs);
      } catch (RhinoException e) {
        Log.error("Problem constructing object: " + e.getMessage(), e);
        return null;
      }
    }

    // NOT_FOUND separates a missing name from a name bound to a non-function value, such as a
    // string.
    String noSuchMsg = (o == Scriptable.NOT_FOUND ? "No such constructor: " : "Property is not a function: ");

    Log.error("Couldn't construct object because " + noSuchMsg + name);
    return null;
  }

  /**
   * Return a Boolean object, or undefined if it can't be created.
   */
  public Scriptable newBoolean(Context rcx, Scriptable scope, boolean bool) {
    try {
      // Any failure yields Undefined instead of an exception, so callers must check for Undefined
      // rather than null.
      return rcx.newObject(scope, "Boolean", new Object[]{ new Boolean(bool) });
    } catch (Exception e) {
      return Undefined.SCRIPTABLE_UNDEFINED;
    }
  }

  /**
   * Return a Number object from an int, or undefined if it can't be created.
   */
  public Scriptable newNumber(Context rcx, Scriptable scope, int value) {
    try {
      return rcx.newObject(scope, "Number", new Object[]{ new Integer(value) });
    } catch (Exception e) {
      return Undefined.SCRIPTABLE_UNDEFINED;
    }
  }

  /**
   * Return a Number object from a Double object, or undefined if it can't be created.
   */
  public Scriptable newNumber(Context rcx, Scriptable scope, Double value) {
    try {
      return rcx.newObject(scope, "Number", new Object[]{ value });
    } catch (Exception e) {
      return Undefined.SCRIPTABLE_UNDEFINED;
    }
  }

  /**
   * Return a String Object, or undefined if it can't be created.
   */
  public Scriptable newString(Context rcx, Scriptable scope, String value) {
    try {
      return rcx.newObject(scope, "String", new Object[]{ value });
    } catch (Exception e) {
      return Undefined.SCRIPTABLE_UNDEFINED;
    }
  }
}
