/*
 * Drives a home-screen news grid widget from broadcasts handled in onReceive. Update, enable,
 * options-change and reload-tap broadcasts rebuild every instance's views and launch a background
 * download. The download keeps JSON items marked both active and topNews, sorts them newest first
 * and hands them to WidgetSharedInstance with a refresh time. It then tells the grid's collection
 * adapter (WidgetNewsGridService) to reload and redraws the header time. A repeating alarm aimed
 * at AlarmReceiverForUpdate is registered on enable or options change and cancelled on disable or
 * last deletion, which works only while both timer methods build an identical intent.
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
import androidx.annotation.RequiresApi
import api.ApiClient
import com.eclipsesource.json.Json
import com.eclipsesource.json.JsonArray
import com.eclipsesource.json.JsonObject
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.sql.Array
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * All real work happens in onReceive before it calls super, so the standard AppWidgetProvider
 * callbacks run only after the views for that broadcast are already rebuilt.
 */
class WidgetNewsGridProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetIds: IntArray?
    ) {
        // Views were already rebuilt in onReceive before super dispatched the update here, so this
        // only logs and defers to the base class.
        println("[WidgetNewsGridProvider]onUpdate")
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        println("[WidgetNewsGridProvider]onReceive ======================")
        println("[WidgetNewsGridProvider]onReceive intent:$intent")
        val action = intent?.action
        println("[WidgetNewsGridProvider]onReceive action:$action")

        // The platform signature lets context be null, so each working branch checks it first. The
        // custom action strings must match the actions set on the intents built in
        // updateContentsByFactory and initWidgetTopTitleView, or taps fall through to the else
        // branch.
        when (action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                if (context != null) {
                    updateAllWidgets(context)
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_ENABLED -> {
                if (context != null) {
                    updateAllWidgets(context)
                    initUpdateTimer(context)
                    // downloadFromFirebaseAPI returns at once with a Job that nobody awaits, so
                    // this broadcast finishes before the download does; the refreshed list appears
                    // later through the coroutine's own updateAllWidgets call.
                    downloadFromFirebaseAPI(context)
                }

            }
            "jp.TorroNor.official.action.UPDATE_WIDGET_NEWS" -> {
                if (context != null) {
                    println("[WidgetNewsGridProvider]onReceive UPDATE_WIDGET_NEWS Download_Start")
                    updateAllWidgets(context)
                    downloadFromFirebaseAPI(context)
                }
            }
            // Cancels the repeating alarm registered by initUpdateTimer once no instance is left.
            AppWidgetManager.ACTION_APPWIDGET_DELETED -> {
                if (context != null && AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, WidgetNewsGridProvider::class.java)).isEmpty()) {
                    stopUpdateTimer(context)
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                if (context != null) {
                    stopUpdateTimer(context)
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED -> {
                if (context != null) {
                    println("[WidgetNewsGridProvider]APPWIDGET_UPDATE_OPTIONS context != null")
                    updateAllWidgets(context)
                    // Running this on every resize is harmless because setInexactRepeating with a
                    // matching PendingIntent (same request code, action and target) replaces the
                    // scheduled alarm instead of adding a second one.
                    initUpdateTimer(context)
                    downloadFromFirebaseAPI(context)
                } else {
                    println("[WidgetNewsGridProvider]APPWIDGET_UPDATE_OPTIONS context = null")
                }
            }
            "jp.TorroNor.official.action.DID_TAP_NEWS_GRID_CELL" -> {
                // Bundle.getInt yields 0 when the key is absent, so index is null only when extras
                // are missing, whereas url is null whenever the cell's fill-in intent carried no
                // url.
                val index = intent?.extras?.getInt("index")
                val url = intent?.extras?.getString("url")
                println("[WidgetNewsGridProvider]onReceive DID_TAP_NEWS_GRID_CELL index:${index} url:${url}")
                if (index != null && url != null) {
                    WidgetSharedInstance.saveWidgetParameters(
                        context,
                        "news",
                        index,
                        url
                    )
                }
            }
            "jp.TorroNor.official.action.DID_TAP_NEWS_RELOAD" -> {
                println("[WidgetNewsGridProvider]onReceive DID_TAP_NEWS_RELOAD")
                if (context != null) {
                    updateAllWidgets(context)
                    downloadFromFirebaseAPI(context)
                }
            }
            else -> {
                println("[WidgetNewsGridProvider]onReceive ${action} XXXXXXXXXXXXXXXXXXXXXX")
            }
        }
        // AppWidgetProvider.onReceive dispatches standard actions such as ACTION_APPWIDGET_UPDATE
        // to onUpdate and the other callbacks; custom actions pass through it untouched.
        super.onReceive(context, intent)
    }

    /**
     * Launched on GlobalScope so the work outlives this receiver call. Any thrown exception
     * (network failure, malformed JSON, a non-object item, a failed cast) reaches the handler, is
     * only logged, and leaves the stored list and widgets as they were.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun downloadFromFirebaseAPI(context: Context?): Job {
        return GlobalScope.launch(Dispatchers.Default + CoroutineExceptionHandler { _, e -> println("[WidgetNewsGridProvider]downloadFromAPI FAILED:${e}") }) {
            val request_URL = "https://api.news-widget.example/apiRequestNewsForWidgetFromAppV2?id=idApp&key=keyApp"
            println("[WidgetNewsGridProvider]downloadFromAPI URL:${request_URL}")
            val apiClient = ApiClient()
            println("[WidgetNewsGridProvider]downloadFromAPI Download_Start")

            // await suspends this coroutine until ApiClient's deferred download completes;
            // Json.parse throws on text that is not valid JSON, which ends the job through the
            // exception handler.
            val data = apiClient.downloadAsync(request_URL).await()
            println("[WidgetNewsGridProvider]downloadFromAPI Download_COMP")
            val downloadedJsonElement = Json.parse(data)
            // Only the JsonObject branch updates anything; a top-level array or primitive is
            // logged and ignored.
            when (downloadedJsonElement) {
                is Array -> {
                    println("[WidgetNewsGridProvider]downloadFromAPI result:Array")
                }
                is JsonObject -> {
                    println("[WidgetNewsGridProvider]downloadFromAPI JsonObject")
                    var sortedArray = ArrayList<Map<String, Any>>()
                    val currentCoinsList = ArrayList<String>()

                    // Expected shape is an object with an apidata object holding an items array.
                    // If items is missing or not an array, sortedArray stays empty and the else
                    // branch below only logs.
                    if (downloadedJsonElement.get("apidata") is JsonObject) {
                        val apidata = downloadedJsonElement.get("apidata") as JsonObject
                        if (apidata.get("items") is JsonArray) {
                            val items = apidata.get("items") as JsonArray


                            println("[WidgetNewsGridProvider]downloadFromAPI items:${items.count()}")
                            for (index in 0..items.count() - 1) {
                                val item = items.get(index)
                                item?.let { singleValue ->
                                    val itemObject = singleValue.asObject()

                                    // Missing keys fall back to the given defaults, so an item
                                    // lacking active or topNews counts as false and is filtered
                                    // out below.
                                    val newsIDs = itemObject.getString("ids", "")
                                    val title = itemObject.getString("title", "")
                                    val link = itemObject.getString("link", "")
                                    val active = itemObject.getBoolean("active", false)
                                    val topNews = itemObject.getBoolean("topNews", false)
                                    val categoryCoins = itemObject.get("categoryCoins")
                                    val coinIDs = arrayListOf<String>()
                                    if (categoryCoins is JsonArray){
                                        // Only string entries are kept. currentCoinsList collects
                                        // symbols from every item, including ones later dropped by
                                        // the filter, and keeps duplicates.
                                        for (coinIndex in 0..categoryCoins.count() - 1) {
                                            val coinI = categoryCoins.get(coinIndex)
                                            coinI?.let { singleCoinI ->
                                                if (singleCoinI.isString) {
                                                    val symbol = singleCoinI.asString()
                                                    coinIDs.add(symbol)
                                                    currentCoinsList.add(singleCoinI.asString())
                                                }
                                            }
                                        }
                                    }
                                    val createAt = itemObject.get("createAt")
                                    // Epoch zero is the default, so items without a usable
                                    // createAt sort after all dated items in the newest-first
                                    // order.
                                    var dateCreate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(0), ZoneId.systemDefault())
                                    if (createAt != null && createAt.isObject) {
                                        // createAt is read as an object with whole seconds in
                                        // _seconds; e.g. 90 becomes 90000 ms, i.e. 90 s after the
                                        // epoch, then converted to the system zone.
                                        val seconds =
                                            (createAt as JsonObject).getLong("_seconds", 0)
                                        val millisecond = seconds * 1000
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            dateCreate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(millisecond), ZoneId.systemDefault())
                                        }
                                    }


                                    val newsMap = mapOf(
                                        "title" to title,
                                        "link" to link,
                                        "active" to active,
                                        "topNews" to topNews,
                                        "coinIDs" to coinIDs,
                                        "createAt" to dateCreate
                                    )

                                    // Both flags are required: an item with active true but
                                    // topNews false never reaches the widget.
                                    if (active && topNews) {
                                        sortedArray.add(newsMap)
                                    }
                                }
                            }
                        }

                        if (sortedArray.count() > 0) {

                            println("[WidgetNewsGridProvider]downloadFromAPI CoinIDs.count:${currentCoinsList.count()} CoinIDs:${currentCoinsList}")
                            println("[WidgetNewsGridProvider]downloadFromAPI UpdateSharedInstance")

                            // ZonedDateTime compares by instant first. sortWith is stable, so
                            // items with equal times keep their download order.
                            if (sortedArray.size > 1) {
                                // newest first
                                val comparator = compareByDescending<Map<String, Any>> {
                                    (it["createAt"] as ZonedDateTime)
                                }
                                sortedArray.sortWith(comparator)
                            }
                            println("[WidgetNewsGridProvider]downloadFromAPI UpdateSharedInstance sortedList:${sortedArray}")

                            // The list is stored first and widgetUpdatedAt is set afterwards;
                            // updateTopTitleView reads that timestamp back through
                            // getSharedInstance to draw the header.
                            val sharedInstance = WidgetSharedInstance.getSharedInstance()

                            WidgetSharedInstance.updateNewsList(sortedArray)

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                sharedInstance.widgetUpdatedAt = ZonedDateTime.of(LocalDateTime.now(), ZoneId.systemDefault())
                            }
                            println("[WidgetNewsGridProvider]downloadFromAPI UpdateSharedInstance COMP")

                            // Order matters: views and adapter bindings are rebuilt, then
                            // notifyAppWidgetViewDataChanged makes the grid's factory reload the
                            // newly stored list, then the header time is drawn by a partial update
                            // on top of the rebuilt views.
                            updateAllWidgets(context)
                            postNotificationWidgetNewsGridProvider(context)
                            updateTopTitleView(context)

                            // icon images
                            WidgetSharedInstance.downloadIconImageFromAPI(currentCoinsList)
                            println("[WidgetNewsGridProvider]downloadFromAPI UpdateSharedInstance iconImages:${sharedInstance.iconCache.keys}")

                        }else {
                            println("[WidgetNewsGridProvider]downloadFromAPI result:NONW xxxxxxxxxxxxxxxxxxxxxxxxxxxx")
                        }

                    } else {
                        println("[WidgetNewsGridProvider]downloadFromAPI NOT MAP:${downloadedJsonElement}")
                    }
                }

                is JsonArray -> {
                    println("[WidgetNewsGridProvider]downloadFromAPI result:JsonArray")
                }
                else -> {
                    println("[WidgetNewsGridProvider]downloadFromAPI result:${downloadedJsonElement::class}")
                }
            }
        }

    }


    /**
     * The full update per instance replaces that instance's whole view tree, including the reload
     * click handler. initWidgetTopTitleView must therefore run afterwards to merge that handler
     * back in.
     */
    fun updateAllWidgets(context: Context?) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val ids = appWidgetManager.getAppWidgetIds(
            context?.let {
                ComponentName(
                    it,
                    WidgetNewsGridProvider::class.java
                )
            }
        )
        if (context != null) {
            ids?.forEach { appWidgetId ->
                println("[WidgetNewsGridProvider]onUpdate appWidgetId:${appWidgetId}")
                updateContentsByFactory(context, appWidgetManager, appWidgetId)
            }
            initWidgetTopTitleView(context, appWidgetManager)
        }
    }

    /**
     * Binds the grid to WidgetNewsGridService as its collection adapter and installs one broadcast
     * template for all cells. Each cell's fill-in intent supplies the index and url extras that
     * onReceive reads.
     */
    fun updateContentsByFactory(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ) {
        println("[WidgetNewsGridProvider]updateContensByFactoryFromWidgetService →→→ appWidgetId:${appWidgetId}")
        val views = RemoteViews(
            context.packageName,
            R.layout.home_widget_news_grid
        )

        val cellIntent = Intent(context, WidgetNewsGridProvider::class.java)
        cellIntent.action = "jp.TorroNor.official.action.DID_TAP_NEWS_GRID_CELL"
        // Request code 200 keeps this template distinct from the reload PendingIntent, which uses
        // 201.
        val cellPendingIntent = PendingIntent.getBroadcast(
            context,
            200,
            cellIntent,
            0
        )

        views.setPendingIntentTemplate(
            R.id.appWidgetNewsGridView,
            cellPendingIntent
        )

        views.setRemoteAdapter(
            R.id.appWidgetNewsGridView,
            Intent(context, WidgetNewsGridService::class.java)
        )
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Sets only the reload button's click broadcast, applied as a partial update so the grid
     * adapter and cell template from updateContentsByFactory stay in place.
     */
    fun initWidgetTopTitleView(context: Context, appWidgetManager: AppWidgetManager) {
        println("[WidgetNewsGridProvider]initWidgetTopTitleView →→→ ")
        val views = RemoteViews(
            context.packageName,
            R.layout.home_widget_news_grid
        )

        val reloadIntent = Intent(context, WidgetNewsGridProvider::class.java)
        reloadIntent.action = "jp.TorroNor.official.action.DID_TAP_NEWS_RELOAD"
        val reloadPendingIntent = PendingIntent.getBroadcast(
            context,
            201,
            reloadIntent,
            0
        )

        views.setOnClickPendingIntent(
            R.id.appWidgetNewsButtonReload,
            reloadPendingIntent
        )

        // A partial update of every instance of this provider merges these views into the ones
        // that updateContentsByFactory set.
        appWidgetManager.partiallyUpdateAppWidget(
            appWidgetManager.getAppWidgetIds(ComponentName(context, WidgetNewsGridProvider::class.java)),
            views
        )
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun updateTopTitleView(context: Context?) {
        val sharedInstance = WidgetSharedInstance.getSharedInstance()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val date = sharedInstance.widgetUpdatedAt
            val formatter = DateTimeFormatter.ofPattern("HH:mm")
            val stringDate = if (date != null) {
                date.format(formatter)
            } else {
                "Waiting"
            }
            if (context != null) {
                val views = RemoteViews(
                    context.packageName,
                    R.layout.home_widget_news_grid
                )

                views.setTextViewText(
                    R.id.appWidgetNewsTitleR,
                    stringDate
                )
                val appWidgetManager = AppWidgetManager.getInstance(context)
                appWidgetManager.partiallyUpdateAppWidget(
                    appWidgetManager.getAppWidgetIds(ComponentName(context, WidgetNewsGridProvider::class.java)),
                    views
                )
                println("[WidgetNewsGridProvider]updateTopTitleView →→→ DONE stringDate:${stringDate}")
            }
        }
    }

    /**
     * notifyAppWidgetViewDataChanged makes the collection factory behind appWidgetNewsGridView
     * reload its data for every instance of this provider.
     */
    fun postNotificationWidgetNewsGridProvider(context: Context?) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val appWidgetId = appWidgetManager.getAppWidgetIds(
            context?.let {
                ComponentName(
                    it,
                    WidgetNewsGridProvider::class.java
                )
            }
        )
        appWidgetManager.notifyAppWidgetViewDataChanged(
            appWidgetId,
            R.id.appWidgetNewsGridView
        );
        println("[WidgetNewsGridProvider]postNotificationWidgetNewsGridProvider COMP")
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun initUpdateTimer(context: Context) {
        println("[WidgetNewsGridProvider]initUpdateTimer ==========================")
        val intervalDuration = AlarmManager.INTERVAL_FIFTEEN_MINUTES
        println("[WidgetNewsGridProvider]initUpdateTimer interval:${intervalDuration.toDouble() / 1000.0}sec")

        val intent = Intent(context, AlarmReceiverForUpdate::class.java)
        println("[WidgetNewsGridProvider]initUpdateTimer Intent Created ${intent}")
        intent.setAction("AlarmForUpdateNewsAction")

        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with request code 1100 and an
        // equal intent, so repeated calls keep a single alarm identity that stopUpdateTimer can
        // find.
        val   pendingIntent: PendingIntent? = PendingIntent.getBroadcast(context, 1100, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        println("[WidgetNewsGridProvider]initUpdateTimer PendingIntent Created ${pendingIntent}")
        val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        println("[WidgetNewsGridProvider]initUpdateTimer Manager Created ${manager}")

        val currentTime = System.currentTimeMillis() + 10000
        // ①繰り返し通知を登録
        if (pendingIntent != null && manager != null) {
            manager.setInexactRepeating(
                AlarmManager.RTC,            // 設定した時刻に実行（スリープは解除しない）
                currentTime,                        // 開始時刻
                intervalDuration,                   // 繰り返し間隔
                pendingIntent   // PendingIntent
            )
            println("[WidgetNewsGridProvider]initUpdateTimer DONE")

        }else {
            println("[WidgetNewsGridProvider]initUpdateTimer NULL")
        }
    }

    /**
     * Cancels the alarm only by rebuilding the exact intent and request code used in
     * initUpdateTimer.
     */
    fun stopUpdateTimer(context: Context) {
        println("[WidgetNewsGridService]stopUpdateTimer ==========================")

        val intent = Intent(context, AlarmReceiverForUpdate::class.java)
        println("[WidgetNewsGridService]stopUpdateTimer Intent Created ${intent}")
        // must match the action used in initUpdateTimer to find the same PendingIntent
        intent.setAction("AlarmForUpdateNewsAction")

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, i.e. no alarm was
        // ever registered, in which case nothing is cancelled.
        val   pendingIntent: PendingIntent? = PendingIntent.getBroadcast(context, 1100, intent, PendingIntent.FLAG_NO_CREATE)
        println("[WidgetNewsGridService]stopUpdateTimer PendingIntent Created ${pendingIntent}")
        val manager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

        if (pendingIntent != null && manager != null) {
            manager.cancel(pendingIntent)
            println("[WidgetNewsGridService]stopUpdateTimer DONE")
        }else {
            println("[WidgetNewsGridService]stopUpdateTimer NULL")
        }
    }
}
