/*
 * Subclass of LXWidgetProviderMain that LXModes maps to WIDGET_SIZE_5x2.
 */
package net.norsano.android.launchx.free.widget;

public final class LXWidgetProvider5x2 extends LXWidgetProviderMain {
}
