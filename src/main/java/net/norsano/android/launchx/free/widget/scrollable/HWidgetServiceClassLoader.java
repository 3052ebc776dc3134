/*
 * Looks up the HWidgetService class by name in this class's own package once, when the class is
 * initialized, and hands it out through a static getter.
 */
package net.norsano.android.launchx.free.widget.scrollable;

/**
 * Loads the {@link HWidgetService} class using reflection.
 * 
 */
public class HWidgetServiceClassLoader {

    /**
     * Stays null if the lookup fails, since the exception is only printed, so callers of getCls()
     * must handle null.
     */
    private static Class<?> cls = null;
    static {

        try {
            cls = Class.forName(HWidgetServiceClassLoader.class.getPackage()
                    .getName() + ".HWidgetService");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }

    public static final Class<?> getCls() {
        return cls;
    }
}
