/*
 * Subclass of LXWidgetProviderMain that LXModes maps to WIDGET_SIZE_3x1.
 */
package net.norsano.android.launchx.free.widget;

public final class LXWidgetProvider3x1 extends LXWidgetProviderMain {
}
