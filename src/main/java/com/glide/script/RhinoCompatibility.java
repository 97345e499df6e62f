/*
 * Verifies at startup that the Rhino on the class path carries the expected extensions, and passes
 * on the loop cancellation check interval property, both when check runs and whenever the property
 * changes. The static block registers the listener once the class loads. check reads the property,
 * which defaults to 250, and the listener parses each new value.
 */
package com.glide.script;

import com.glide.util.GlideProperties;
import com.glide.util.GlideProperty;
import com.glide.util.IProperties;
import com.glide.util.IPropertyChangeListener;
import com.glide.util.Log;
import com.glide.util.StringUtil;

import org.mozilla.javascript.RhinoShim;

/**
 * Checks that a compatible version of Rhino is on the class path.
 */
public class RhinoCompatibility implements IProperties {
    private static final String MESSAGE = "Incompatible version of Rhino found, cannot continue in this environment";
    private static final GlideProperty fRhinoLoopCancellationCheckInterval = new GlideProperty("glide.rhino.loop.cancellation_check_interval", 250);
    /**
     * PropertyChangeListener is an inner, non-static class, so a throwaway RhinoCompatibility
     * instance is needed to create it.
     */
    private static final PropertyChangeListener fListener = new RhinoCompatibility().new PropertyChangeListener();

    static {
        GlideProperties.registerListener("glide.rhino.loop.cancellation_check_interval", fListener);
    }

    public static boolean check() {
        boolean answer = false;
        try {
            RhinoShim.glideExtensionsPresent(); // throws if this Rhino is not compatible
            answer = true;
            setRhinoLoopCancellationCheckInterval(fRhinoLoopCancellationCheckInterval.getInt());

        } catch (Exception e) {
            // The failure is written to the log, standard output and standard error, and check
            // then returns false.
            Log.error(MESSAGE);
            System.out.println(MESSAGE);
            System.err.println(MESSAGE);
        }
        return answer;
    }

    public static void setRhinoLoopCancellationCheckInterval(int newValue) {

    }

    protected class PropertyChangeListener implements IPropertyChangeListener {
        @Override
        public void notify(String propertyName, String changedFrom, String changedTo) {
            // An empty value, or one that does not parse as an integer, becomes 0; surrounding
            // spaces are trimmed, so " 500 " gives 500.
            int newValue = 0;
            if (!StringUtil.nil(changedTo))
                try {
                    newValue = Integer.parseInt(changedTo.trim());
                } catch (Exception ignored) {
                }
            if (propertyName.equals("glide.rhino.loop.cancellation_check_interval")) {
                RhinoCompatibility.setRhinoLoopCancellationCheckInterval(newValue);
                return;
            }
        }
    }
}
