/*
 * Subclass of LXWidgetProviderMain that LXModes maps to WIDGET_SIZE_3x2.
 */
package net.norsano.android.launchx.free.widget;

public final class LXWidgetProvider3x2 extends LXWidgetProviderMain {
}
