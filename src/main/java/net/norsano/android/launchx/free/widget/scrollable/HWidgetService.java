package net.norsano.android.launchx.free.widget.scrollable;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * This is the {@link RemoteViewsService}, populating the scrollable gridview.
 * 
 * Collections (GridView/ListView) in a widget layout are filled through a
 * {@link RemoteViewsService}, which hands out a {@link StackRemoteViewsFactory}
 * for every request.
 * 
 * Note that this class must be declared in the Manifest file as a service
 * requiring the android.permission.BIND_REMOTEVIEWS permission.
 * 
 */
@SuppressLint("NewApi")
public class HWidgetService extends RemoteViewsService {

    /**
     * A new factory is made for each request. It gets the application context rather than the
     * service, and the intent carries the app widget id.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return (new StackRemoteViewsFactory(this.getApplicationContext(),
                intent));
    }

}
