/*
 * Process-wide gate for denied property keys. The first isDenied call reads the
 * "glide.properties.blacklist" property into a DenylistCache and registers as that property's
 * listener. Each later change rebuilds the cache in notify and swaps in the new one whole, so a
 * caller uses either the old list or the new one. A separate check tells whether the current call
 * came through Rhino's getDefaultValue.
 */
package com.glide.util;

public class DenylistManager implements IPropertyChangeListener {
    private static final DenylistManager INSTANCE = new DenylistManager();
    private DenylistCache fCache = null;
    private GlideProperty fProperty = null;
    // Stack positions of the calling and the called frame
    private static final int POSITION_CALLER = 4;
    private static final int POSITION_CALLED = 3;
    private static final String RHINO_PACKAGE_NAME = "org.mozilla.javascript.";
    private static final String RHINO_METHOD_NAME = "getDefaultValue";
    private static final GlideProperty fCheckDenylistFromRhino = new GlideProperty("glide.property.rhino.check_denylist", true);

    private DenylistManager(){
    }

    public static boolean isDenied(String propertyKey) {
        //need to register listener for the "glide.properties.blacklist" property
        //only have to do it once.
        if(INSTANCE.fCache == null) {
            // The synchronized method checks fProperty again, so concurrent first callers build
            // the cache and register the listener only once.
            INSTANCE.initializeDenylistPropertyOnlyOnce("glide.properties.blacklist");
        }

        return INSTANCE.fCache.isDenied(propertyKey);
    }

    static boolean isCalledFromRhinoScriptRuntime() {
        if (fCheckDenylistFromRhino.isFalse()) {
            return false;
        }
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        if(stack.length <= POSITION_CALLER) {
            return false;
        } else {
            // Both indices are fixed frame depths counted from this method, so calling it through
            // an extra helper method shifts which frames are tested. The length check keeps a
            // shallow stack from overflowing the array.
            return stack[POSITION_CALLER].getClassName().startsWith(RHINO_PACKAGE_NAME) && stack[POSITION_CALLED].getMethodName().equals(RHINO_METHOD_NAME);
        }
    }

    private synchronized void initializeDenylistPropertyOnlyOnce(String denylistName){
        if (fProperty == null) {
            GlideProperty denylistProperty = new GlideProperty(denylistName, "");
            fCache = new DenylistCache(denylistProperty.getArrayList());
            fProperty = denylistProperty;
            denylistProperty.registerListener(this);
        }
    }

    @Override
    public void notify(String propertyName, String changedFrom, String changedTo) {
        if (fProperty != null) {
            fCache = new DenylistCache(fProperty.getArrayList());
        }
    }
}
