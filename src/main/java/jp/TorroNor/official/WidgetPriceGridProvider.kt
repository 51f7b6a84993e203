/*
 * Drives the price grid home-screen widget. onReceive dispatches on the broadcast action, then
 * lays out every instance, schedules a repeating alarm and starts a background download of market
 * prices. The download runs on the IO dispatcher and parses the returned JSON array into coin maps
 * stored in WidgetSharedInstance. It then re-lays out the widgets, tells the grid adapter its data
 * changed and refreshes the title time. Timer start and stop build the same broadcast
 * PendingIntent (same receiver, action and request code), so stop can find and cancel what start
 * registered.
 */
package jp.TorroNor.official

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.sql.Array
import api.ApiClient
import com.eclipsesource.json.Json
import com.eclipsesource.json.JsonArray
import com.eclipsesource.json.JsonObject
import com.eclipsesource.json.JsonValue
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

//======================================================================================================================================================================
//======================================================================================================================================================================
//======================================================================================================================================================================
//				Widgetの画面を構成して 外部とのInterfaceを実装するクラス
//
//======================================================================================================================================================================
//======================================================================================================================================================================
//======================================================================================================================================================================
class WidgetPriceGridProvider : AppWidgetProvider() {
    /**
     * super.onReceive runs first, so the framework's own dispatch of standard widget actions
     * happens before the custom handling below.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        println("[WidgetPriceGridProvider]onReceive ======================")
        println("[WidgetPriceGridProvider]onReceive intent:" + intent)
        val action: String? = intent?.action
        println("[WidgetPriceGridProvider]onReceive action:" + action)

        // Standard widget actions and the app's own actions share one dispatch; an unrecognised
        // action returns without doing anything.
        when (action) {
            // Order matters. Layout comes first, so the adapter and buttons show existing shared
            // data at once. The timer starts next, and the download re-lays out the widget once
            // fresh data arrives.
            AppWidgetManager.ACTION_APPWIDGET_ENABLED -> {  // Widgetの配置時
                if (context == null) {
                    return
                }
                // Widgetの内容を更新
                updateAllWidgets(context)
                // 定期設定のタイマーを起動
                startUpdateTimer(context)
                // データを更新
                launchDownload(context)
            }

            // Handled exactly like ENABLED, so resizing an instance also restarts the timer and
            // starts a new download.
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED -> {  // Widgetの追加時
                if (context != null) {
                    println("[WidgetPriceGridProvider]APPWIDGET_UPDATE_OPTIONS context != null")
                } else {
                    println("[WidgetPriceGridProvider]APPWIDGET_UPDATE_OPTIONS context = null")
                    return
                }
                // Widgetの内容を更新
                updateAllWidgets(context)
                // 定期設定のタイマーを起動
                startUpdateTimer(context)
                // データを更新
                launchDownload(context)
            }

            // Nothing is done here. super.onReceive has already routed this to onUpdate, which
            // this class does not override, so refreshing relies on the other actions.
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
            }

            // The framework sends DISABLED only when the last instance is gone, so the timer is
            // stopped without checking ids.
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {  // Widgetの除去時
                if (context == null) {
                    return
                }
                // 定期設定のタイマーを停止
                stopUpdateTimer(context)
            }

            // DELETED arrives for each removed instance, so the timer is stopped only when no
            // instance is left.
            AppWidgetManager.ACTION_APPWIDGET_DELETED -> {   // Widgetの削除時
                if (context == null) {
                    return
                }
                // 定期設定のタイマーを停止
                if (AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, WidgetPriceGridProvider::class.java)).isEmpty()) {
                    stopUpdateTimer(context)
                }
            }

            "jp.TorroNor.official.action.UPDATE_WIDGET_PRICES" -> {  // 定周期呼び出し
                // The periodic path re-lays out and downloads but leaves the existing repeating
                // alarm as it is.
                if (context == null) {
                    return
                }
                // Widgetの画面表示を更新
                println("[WidgetPriceGridProvider]onReceive UPDATE_WIDGET_PRICES Download_Start")
                updateAllWidgets(context)
                // データの更新
                launchDownload(context)
            }

            "jp.TorroNor.official.action.DID_TAP_PRICE_GRID_CELL" -> {
                // getInt returns 0 for a missing key, so index is null only when the intent or its
                // extras are null; coinID is null whenever the key is absent.
                val index = intent?.getExtras()?.getInt("index")
                val coinID = intent?.getExtras()?.getString("coinID")
                println("[WidgetPriceGridProvider]onReceive DID_TAP_PRICE_GRID_CELL index:" + index + " coinID:" + coinID)
                // A tap only stores the chosen index and coin under the "price" key; the widget is
                // not re-laid out.
                if (index != null && coinID != null) {
                    // データを保存
                    WidgetSharedInstance.saveWidgetParameters(context, "price", index, coinID)
                }
                return
            }

            "jp.TorroNor.official.action.DID_TAP_PRICE_RELOAD" -> {  // 価格データの更新
                // Same sequence as ENABLED. Restarting the timer moves the next trigger to about
                // 10 seconds after the tap.
                if (context == null) {
                    return
                }
                println("[WidgetPriceGridProvider]DID_TAP_PRICE_RELOAD context != null")
                // Widgetの画面表示を更新
                updateAllWidgets(context)
                // 定期設定のタイマーを起動
                startUpdateTimer(context)
                // データを更新
                launchDownload(context)
            }

            else -> {
                return
            }
        }
    }

    //======================================================================================================================================================================
    //        定周期にデータを更新する
    //======================================================================================================================================================================
    fun startUpdateTimer(context: Context) {
        // Cancelling first means repeated calls leave a single schedule, always with a fresh start
        // time.
        stopUpdateTimer(context)

        println("[WidgetPriceGridService]settingTimeer ==========================")
        // 15 * 60 * 1000.0 = 900000.0 ms. It is logged as 900.0 sec and passed to the alarm as
        // 900000 after toLong.
        val interval: Double? = 15 * 60 * 1000.0  //　15分毎に更新
        println("[WidgetPriceGridService]initUpdateTimer interval:" + (interval?.div(1000)) + "sec")

        val intent = Intent(context, AlarmReceiverForUpdate::class.java)  // 定期呼び出しするBroadCastを定義
        println("[WidgetPriceGridService]initUpdateTimer Intent Created " + intent)
        // The receiver class, this action and request code 1000 must match stopUpdateTimer.
        // PendingIntent matching uses them, not extras, to find the alarm to cancel.
        intent.action = "AlarmForUpdatePricesAction"

        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent and replaces its extras,
        // so only one alarm target exists.
        val sender = PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT) // 遅延発行するIntentを定義
        println("[WidgetPriceGridService]initUpdateTimer PendingIntent Created " + sender)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager // 定期起動用のManagerを定義
        println("[WidgetPriceGridService]initUpdateTimer Manager Created " + manager)

        // 10 * 1000 = 10000 ms, so the first trigger is about ten seconds after this call.
        val startSec: Long = 10 * 1000
        val startTime: Long = System.currentTimeMillis() + startSec    //１０秒後を開始とする

        if ((sender != null) && (manager != null)) {
            // Inexact repeating lets the system batch and shift triggers. RTC does not wake the
            // device, so an alarm due during sleep fires at the next wake.
            manager.setInexactRepeating(
                AlarmManager.RTC,
                startTime,
                interval!!.toLong(),
                sender)                 // Managerに定期起動を登録
            println("[WidgetPriceGridService]initUpdateTimer DONE")
        } else {
            println("[WidgetPriceGridService]initUpdateTimer NULL")
        }
    }

    //======================================================================================================================================================================
    //        定周期のデータ更新を実行している場合は停止する
    //======================================================================================================================================================================
    fun stopUpdateTimer(context: Context) {
        println("[WidgetPriceGridService]stopUpdateTimer ==========================")
        val intent = Intent(context, AlarmReceiverForUpdate::class.java)    // 定期呼び出しするBroadCastを定義
        println("[WidgetPriceGridService]stopUpdateTimer Intent Created " + intent)
        intent.action = "AlarmForUpdatePricesAction"
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. That leads to the
        // NULL branch, so stopping when no timer is running does nothing.
        val sender =
            PendingIntent.getBroadcast(context, 1000, intent, PendingIntent.FLAG_NO_CREATE) // 定期呼び出しのIntentを定義
        println("[WidgetPriceGridService]stopUpdateTimer PendingIntent Created " + sender)
        val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager // 定期起動用のManagerを定義

        if ((sender != null) && (manager != null)) {
            // Cancels every alarm registered with a matching PendingIntent.
            manager.cancel(sender)  // 定期実行をキャンセル
            println("[WidgetPriceGridService]stopUpdateTimer DONE")
        } else {
            println("[WidgetPriceGridService]stopUpdateTimer NULL")
        }
    }

    //======================================================================================================================================================================
    // ウィジットのWidgetViewを更新する
    //======================================================================================================================================================================
    fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        // updateAppWidget replaces the instance's whole RemoteViews. This is why the reload button
        // click is set afterwards by setReloadButton, and would be lost if set before.
        println("[WidgetPriceGridProvider]updateContensByFactoryFromWidgetService →→→ appWidgetId:" + appWidgetId)
        val rview = RemoteViews(context.packageName, R.layout.home_widget_price_grid)  // ListViewの要件定義
        val intent = Intent(context, WidgetPriceGridProvider::class.java) // Widget幅でセルを選択時のBroadCastIntentを定義
        intent.action = "jp.TorroNor.official.action.DID_TAP_PRICE_GRID_CELL"
        // Request code 100, flags 0. Cell fill-in intents merge into this template, and the
        // DID_TAP_PRICE_GRID_CELL branch reads their index and coinID extras.
        val sender = PendingIntent.getBroadcast(context, 100, intent, 0)
        rview.setPendingIntentTemplate(R.id.appWidgetPriceGridView, sender)
        val indexIntent = Intent(
            context,
            WidgetPriceGridService::class.java
        )  // ListViewのAdaptorとなるServiceIntentを定義
        // The host binds WidgetPriceGridService through this intent to obtain the grid's cells.
        rview.setRemoteAdapter(R.id.appWidgetPriceGridView, indexIntent)
        appWidgetManager.updateAppWidget(appWidgetId, rview) //ListView構成の画面を更新する
    }

    // ウィジットのWidgetViewを更新する
    fun updateAllWidgets(context: Context?) {
        // Collects the ids of every placed instance of this provider. With no instances the loop
        // does nothing, but setReloadButton still runs.
        val manager = AppWidgetManager.getInstance(context)
        val mWidgets = manager.getAppWidgetIds(
            context?.let { ComponentName(it, WidgetPriceGridProvider::class.java) }
        )
        if (context != null && mWidgets != null) {
            for (id in mWidgets) {
                println("[WidgetPriceGridProvider]onUpdate appWidgetId:" + id)
                updateWidget(context, manager, id)
            }
        }
        if (context != null) {
            // Runs after the per-id loop. It is merged into every instance at once as a partial
            // update.
            setReloadButton(context, manager)
        }
    }

    //======================================================================================================================================================================
    //        リロードボタンの取扱を設定する
    //======================================================================================================================================================================
    fun setReloadButton(context: Context, appWidgetManager: AppWidgetManager) {
        // The full layout is used only as a carrier: just the reload click is set.
        // partiallyUpdateAppWidget then merges that one action into each instance without clearing
        // the rest.
        val rview = RemoteViews(context.packageName, R.layout.home_widget_price_grid)
        val intent = Intent(context, WidgetPriceGridProvider::class.java) //リロードボタンをクリックした時のBroadCastIntentを定義

        intent.action = "jp.TorroNor.official.action.DID_TAP_PRICE_RELOAD"
        // Request code 101 and the reload action keep this PendingIntent distinct from the cell
        // template's.
        val sender = PendingIntent.getBroadcast(context, 101, intent, 0)  //遅延発行するIntentを定義
        rview.setOnClickPendingIntent(R.id.appWidgetPriceButtonReload, sender)

        val thisWidget = ComponentName(
            context,
            WidgetPriceGridProvider::class.java
        )  // 当該Widgetのオブジェクトを取得
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(thisWidget), rview)
    }

    //======================================================================================================================================================================
    //        価格データをダウンロードして共有データを更新する
    //======================================================================================================================================================================
    fun launchDownload(context: Context?) = GlobalScope.launch(
        Dispatchers.IO + CoroutineExceptionHandler { _, e -> println("[WidgetPriceGridProvider]downloadFromAPI FAILED:" + e) },
        CoroutineStart.DEFAULT,
        {
            //------ URL生成 -------------------
            val sharedInstance = WidgetSharedInstance.getSharedInstance()
            // The coin list and currency are read when the coroutine starts. The request asks for
            // at most 30 coins, ordered by market cap, without sparkline data.
            val myCoins: String = WidgetSharedInstance.getMyCoinIdsString(context)
            val currency: String = sharedInstance.currency
            val url =
                "https://api.coingecko.com/api/v3/coins/markets?vs_currency=" + currency + "&ids=" + myCoins + "&order=market_cap_desc&per_page=30&page=1&sparkline=false"
            println("[WidgetPriceGridProvider]downloadFromAPI URL:" + url)

            //------ URL処理 -------------
            val downloader = ApiClient()
            println("[WidgetPriceGridProvider]downloadFromAPI Download_Start")
            val call: Deferred<String> = downloader.downloadAsync(url)
            // await suspends until the body string arrives. A failure here or in parsing ends the
            // coroutine, is only printed by the exception handler, and leaves shared data
            // unchanged.
            val jsonString = call.await()
            println("[WidgetPriceGridProvider]downloadFromAPI Download_COMP")
            val json = Json.parse(jsonString)

            //------ 結果処理 -------------
            if (json is Array) {
                println("[WidgetPriceGridProvider]downloadFromAPI result:Array")
            } else if (json is JsonArray) {
                // Only a top-level JSON array is processed; any other value falls to the last
                // branch and is only logged.
                println("[WidgetPriceGridProvider]downloadFromAPI result:JsonArray")
                val newArray = mutableListOf<Map<String, Any>>()
                val idsArray = mutableListOf<String>()
                json.let { array ->
                    for (i in 0..array.count() - 1) {
                        val obj: JsonValue? = array.get(i)
                        if (obj != null) {
                            // asObject throws for a non-object element, which ends the whole
                            // coroutine before any shared data is written.
                            val objectInfo: JsonObject = obj.asObject()
                            // Missing fields default to "" or 0.0, so a coin without a price still
                            // gets an entry with price 0.0.
                            val coinId: String = objectInfo.getString("id", "")
                            val image: String = objectInfo.getString("image", "")
                            val name: String = objectInfo.getString("name", "")
                            val symbol: String = objectInfo.getString("symbol", "")
                            val price: Double = objectInfo.getDouble("current_price", 0.0)
                            // The 24h change is expressed as a percent of the price 24 hours ago.
                            // For example, a change of 50.0 on a price of 1050.0 gives 5.0. With a
                            // base of 0.0 the Double division yields Infinity or NaN rather than
                            // throwing.
                            val change24h = objectInfo.getDouble("price_change_24h", 0.0)
                            val change = change24h / (price - change24h) * 100.0

                            newArray.add(
                                mapOf(
                                    "id" to coinId,
                                    "symbol" to symbol,
                                    "name" to name,
                                    "price" to price,
                                    "change" to change,
                                    "icon" to image
                                )
                            )
                            idsArray.add(coinId)
                        }
                    }
                }
                // An empty result leaves the previous shared list, time and widgets untouched.
                if (newArray.size > 0) {
                    println("[WidgetPriceGridProvider]downloadFromAPI CoinIDs:" + idsArray)
                    // 共有データを更新する
                    println("[WidgetPriceGridProvider]downloadFromAPI UpdateSharedInstance")
                    // Each entry passed here has the keys id, symbol, name, price, change and
                    // icon.
                    WidgetSharedInstance.updateListPrices(newArray)
                    // The time is only set on API 26 and above. updateTopTitle also draws nothing
                    // below that level, so older devices show no update time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        sharedInstance.pricesUpdatedAt =
                            ZonedDateTime.of(
                                LocalDateTime.now(), ZoneId.systemDefault()
                            )
                    }
                    println("[WidgetPriceGridProvider]downloadFromAPI UpdateSharedInstance COMP")
                    // Widgetの画面表示を更新する
                    updateAllWidgets(context)
                    // Layout is re-applied first. The notification then makes the host re-query
                    // the adapter, and finally the title time is written.
                    notifyDataChanged(context)
                    updateTopTitle(context)
                } else {
                    println("[WidgetPriceGridProvider]downloadFromAPI result:NONW xxxxxxxxxxxxxxxxxxxxxxxxxxxx")
                }
            } else {
                // Logs the runtime class of the parsed value; no shared data changes.
                println("[WidgetPriceGridProvider]downloadFromAPI result:" + json.javaClass.kotlin)
            }
        }
    )

    // ListViewのデータを更新する
    fun notifyDataChanged(context: Context?) {
        // Notifies the grid view of every instance at once; the host then asks the adapter for its
        // count and rows again.
        val manager = AppWidgetManager.getInstance(context)
        manager.notifyAppWidgetViewDataChanged(
            (manager.getAppWidgetIds(
                context?.let { ComponentName(it, WidgetPriceGridProvider::class.java) }
            )), R.id.appWidgetPriceGridView
        )
        println("[WidgetPriceGridProvider]postNotificationWidgetPriceGridProvider COMP")
    }

    //======================================================================================================================================================================
    //        タイトルを更新する
    //======================================================================================================================================================================
    fun updateTopTitle(context: Context?) {
        val sharedInstance = WidgetSharedInstance.getSharedInstance()

        // Locale.ROOT keeps upper-casing independent of the device locale. For example, currency
        // "jpy" updated at 09:05 gives the title "JPY 09:05".
        val stringTitle = sharedInstance.currency.uppercase(Locale.ROOT)
        var stringDate = ""
        // Below API 26 nothing is formatted or drawn, so the title keeps its current text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val updateDate: ZonedDateTime? = sharedInstance.pricesUpdatedAt
            val formatter = DateTimeFormatter.ofPattern("HH:mm")
            stringDate =
                if (updateDate != null)
                    stringTitle + " " + updateDate.format(
                        formatter
                    )
                else
                    stringTitle + " Waiting}"

            // Without a context the title string is built but never shown.
            if (context != null) {
                val rview = RemoteViews(context.packageName, R.layout.home_widget_price_grid)
                rview.setTextViewText(R.id.appWidgetPriceTitleR, stringDate)

                val manager = AppWidgetManager.getInstance(context)
                val thisWidget = ComponentName(
                    context,
                    WidgetPriceGridProvider::class.java
                )  // 当該Widgetのオブジェクトを取得
                // Merges the title into all instances at once as a partial update.
                manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), rview)
                println("[WidgetPriceGridProvider]updateTopTitleView →→→ DONE stringDate:" + stringDate)
            }
        }
    }
}
