/*
 * Subclass of LXWidgetProviderMain that LXModes maps to WIDGET_SIZE_5x1.
 */
package net.norsano.android.launchx.free.widget;

public final class LXWidgetProvider5x1 extends LXWidgetProviderMain {
}
