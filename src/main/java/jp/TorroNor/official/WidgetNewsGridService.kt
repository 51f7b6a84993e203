/*
 * Serves as the remote adapter service that setRemoteAdapter in WidgetNewsGridProvider binds to,
 * handing the widget host a WidgetNewsGridFactory for the news grid.
 */
package jp.TorroNor.official

import android.content.Intent
import android.widget.RemoteViewsService

class WidgetNewsGridService : RemoteViewsService() {

    override fun onCreate() {
        super.onCreate()
        println("[WidgetNewsGridService]onCreate ==========================")
    }

    override fun onDestroy() {
        println("[WidgetNewsGridService]onDestroy ==========================")
        super.onDestroy()
    }

    override fun onGetViewFactory(intent: Intent): RemoteViewsService.RemoteViewsFactory {
        println("[WidgetNewsGridService]onGetViewFactory ==========================")

        // Each call builds a new factory with the application context rather than the service,
        // passing along the intent given to setRemoteAdapter.
        return WidgetNewsGridFactory(this.applicationContext, intent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        println("[WidgetNewsGridService]onStartCommand");
        return super.onStartCommand(intent, flags, startId)
    }


}
