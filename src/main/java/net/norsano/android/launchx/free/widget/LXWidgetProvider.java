/*
 * Subclass of LXWidgetProviderMain that LXModes maps to WIDGET_SIZE_4x1.
 */
package net.norsano.android.launchx.free.widget;

public final class LXWidgetProvider extends LXWidgetProviderMain {
}
