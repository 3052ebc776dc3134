/*
 * Subclass of LXWidgetProviderMain that LXModes maps to WIDGET_SIZE_2x2.
 */
package net.norsano.android.launchx.free.widget;

public final class LXWidgetProvider2x2 extends LXWidgetProviderMain {
}
