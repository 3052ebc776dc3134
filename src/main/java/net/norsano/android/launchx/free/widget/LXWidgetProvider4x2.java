/*
 * Subclass of LXWidgetProviderMain that LXModes maps to WIDGET_SIZE_4x2.
 */
package net.norsano.android.launchx.free.widget;

public final class LXWidgetProvider4x2 extends LXWidgetProviderMain {
}
