/*
 * Turns each alarm broadcast into an explicit broadcast to one widget provider, so only that
 * provider receives it; a null context, or any other or missing action, ends the call with nothing
 * sent.
 */
package jp.TorroNor.official

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the providers' 15-minute alarms and hands each to its widget's provider as the
 * provider's own update action.
 */
class AlarmReceiverForUpdate : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        println("[AlarmReceiverForUpdate]onReceive action:${intent?.action}")
        if (context == null) {
            return
        }
        val update = when (intent?.action) {
            "AlarmForUpdatePricesAction" -> Intent(context, WidgetPriceGridProvider::class.java)
                .setAction("jp.TorroNor.official.action.UPDATE_WIDGET_PRICES")
            "AlarmForUpdateNewsAction" -> Intent(context, WidgetNewsGridProvider::class.java)
                .setAction("jp.TorroNor.official.action.UPDATE_WIDGET_NEWS")
            else -> return
        }
        context.sendBroadcast(update)
    }
}
