/*
 * Subclass of LXWidgetProviderMain that LXModes maps to WIDGET_SIZE_2x1.
 */
package net.norsano.android.launchx.free.widget;

public final class LXWidgetProvider2x1 extends LXWidgetProviderMain {
}
