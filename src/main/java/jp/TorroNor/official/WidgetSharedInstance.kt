/*
 * Keeps one process-wide store of widget data (chosen coin IDs, quote currency, price and news
 * lists, and coin icon bitmaps) in a single hidden instance that the companion functions read and
 * replace. getMyCoinIdsString loads the user's currency and coin list from the Flutter preferences
 * file, pads the list to 30 IDs from the defaults and returns them comma-joined. updateListPrices
 * then keeps the supplied tickers that match those IDs, in the user's order. Icons come from
 * CoinGecko on background IO coroutines that fill the shared cache, and saveWidgetParameters
 * passes a widget request to the app by writing a preference and opening MainActivity.
 */
package jp.TorroNor.official

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import api.ApiClient
import com.eclipsesource.json.Json
import com.eclipsesource.json.JsonArray
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.time.ZonedDateTime
import java.util.Collections

class WidgetSharedInstance {

    /**
     * Replaced as a whole by updateListPrices; holds at most one ticker per entry of myCoinIds, in
     * myCoinIds order.
     */
    var listPrices: List<Map<String, Any>> = mutableListOf()

    /**
     * Sent as vs_currency in the CoinGecko request; getMyCoinIdsString overwrites it from
     * preferences, so it should run before downloadIconImageFromAPI if the user's currency is
     * wanted.
     */
    var currency: String = "jpy"
    /**
     * Holds exactly 30 IDs, matching the 30 slots filled by updateMyCoinIds, so padding can always
     * find enough unused entries.
     */
    val defaultCoinIds: ArrayList<String> = arrayListOf("bitcoin", "ethereum", "binancecoin", "tether", "solana", "cardano", "usd-coin", "ripple", "terra-luna", "polkadot", "avalanche-2", "dogecoin", "shiba-inu", "matic-network", "binance-usd", "crypto-com-chain", "wrapped-bitcoin", "litecoin", "terrausd", "chainlink", "algorand", "dai", "uniswap", "bitcoin-cash", "near", "tron", "okb", "cosmos", "stellar", "axie-infinity")
    /**
     * Empty until getMyCoinIdsString runs; afterwards either a padded 30-entry list or the default
     * list itself.
     */
    var myCoinIds: List<String> = mutableListOf()
    var newsList: List<Map<String, Any>> = mutableListOf()
    /**
     * Synchronized because icon downloads run on several IO coroutines that write to it at the
     * same time.
     */
    val iconCache: MutableMap<String, Bitmap> = Collections.synchronizedMap(mutableMapOf<String, Bitmap>())
    var pricesUpdatedAt: ZonedDateTime? = null
    var widgetUpdatedAt: ZonedDateTime? = null

    companion object {
        /**
         * Only this instance is read or written by the companion functions; getSharedInstance
         * exposes it.
         */
        private var instance = WidgetSharedInstance()

        /**
         * Returns the cached bitmap, or null when the ID (or a null ID) has no entry.
         */
        fun getIconBitmap(coinID: String?): Bitmap? {
            return if (instance.iconCache[coinID] != null) {
                instance.iconCache[coinID]
            } else {
                null
            }
        }

        fun hasIcon(coinID: String?): Boolean {
            return instance.iconCache[coinID] != null
        }

        fun putIcon(coinID: String, bitmap: Bitmap) {
            instance.iconCache[coinID] = bitmap
        }

        /**
         * Failures anywhere in this job, such as a network error, invalid JSON or a non-object
         * array element, are only printed by the handler.
         */
        @DelicateCoroutinesApi
        fun downloadIconImageFromAPI(newCoinIdList: List<String>): Job = GlobalScope.launch(context = Dispatchers.IO + CoroutineExceptionHandler { _, e -> println("[SharedInstance]downloadIconImageFromAPI FAILED:$e") }, start = CoroutineStart.DEFAULT) {
            // Query CoinGecko for all IDs that have no icon yet in a single request
            val currencyStr = instance.currency
            // Removes IDs that already have icons and repeats, so a list that is fully cached ends
            // the job before any request.
            val stringIDs = getNewCoinIdsString(newCoinIdList)
            if (stringIDs.isEmpty()) {
                println("[SharedInstance]downloadFromAPI NoIDs BREAK")
                return@launch
            }
            println("[SharedInstance]downloadFromAPI stringIds.count:${stringIDs.count()}")
            println("[SharedInstance]downloadFromAPI stringIds:$stringIDs")
            // per_page=30 limits the response to 30 coins, even when more IDs are sent.
            val url =
                "https://api.coingecko.com/api/v3/coins/markets?vs_currency=$currencyStr&ids=$stringIDs&order=market_cap_desc&per_page=30&page=1&sparkline=false"
            println("[SharedInstance]downloadFromAPI URL:$url")

            val apiClient = ApiClient()
            println("[SharedInstance]downloadFromAPI Download_Start")
            val resultApi = apiClient.fetchStringAsync(url).await()
            println("[SharedInstance]downloadFromAPI Download_COMP $resultApi")

            // A null response is ignored, and nothing is cached.
            if (resultApi != null) {
                val coinList: MutableList<Map<String, String>> = mutableListOf()
                val coinIDs: MutableList<String> = mutableListOf()

                val result = Json.parse(resultApi)
                if (result is JsonArray) {
                    println("[SharedInstance]downloadFromAPI result:JsonArray")
                    for (i in 0 until result.count()) {
                        val element = result[i]
                        if (element is Any) {
                            val jsonObject = element.asObject()

                            // Missing fields become empty strings instead of failing.
                            val coinID = jsonObject.getString("id", "")

                            val icon = jsonObject.getString("image", "")
                            coinList.add(
                                mapOf(
                                    "id" to coinID,
                                    "icon" to icon,
                                )
                            )
                        }
                    }
                }

                if (coinList.size > 0) {
                    println("[SharedInstance]downloadIconImageFromAPI CoinIDs:$coinIDs")
                    println("[SharedInstance]downloadIconImageFromAPI UpdateSharedInstance")
                    // hasIcon is checked again because another download may have filled the cache
                    // since the ID list was built.
                    for (coin in coinList) {
                        val coinID = coin["id"] as String
                        val urlStr = coin["icon"] as String
                        if (!hasIcon(coinID)) {
                            // Each icon gets its own job and is not awaited, so this job finishes
                            // before the bitmaps arrive.
                            downloadIconImageFromURL(coinID, urlStr)
                        }
                    }
                    println("[SharedInstance]downloadIconImageFromAPI UpdateSharedInstance COMP")
                }
            }
        }

        @DelicateCoroutinesApi
        fun downloadIconImageFromURL(coinID: String, url: String): Job = GlobalScope.launch(Dispatchers.IO, CoroutineStart.DEFAULT) {
            // A null bitmap leaves the cache unchanged, so the same ID will be requested again on
            // a later call.
            val bitmap = ApiClient().fetchBitmapAsync(url).await()
            if (bitmap != null) {
                putIcon(coinID, bitmap)
            }
        }

        fun getMyCoinIdsString(context: Context?): String {
            // A null context gives a null preferences object; every read below then yields null,
            // and the default coins are used.
            val flutterSP = context?.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

            // get UserPrefs
            val geckoVsCounter = flutterSP?.getString("flutter.geckoVsCounter", "")
            // An empty or missing preference keeps the current currency, which starts as "jpy".
            if (geckoVsCounter != null && geckoVsCounter.isNotEmpty()) {
                instance.currency = geckoVsCounter
                println("[SharedInstance]getMyCoinIDsString geckoVsCounter:$geckoVsCounter")
            }
            val myCoinList = flutterSP?.getString("flutter.myCoinList", "")
            val myCoinIDList = flutterSP?.getString("flutter.myCoinIDList", "")
            val stringCoinIDs = flutterSP?.getString("flutter.stringCoinIDs", "")

            println("[SharedInstance]getMyCoinIDsString stringCoinIDs:$stringCoinIDs")

            // Requires at least one character between the brackets; "[]" (length 2) is skipped, so
            // the defaults are used.
            if (stringCoinIDs != null && stringCoinIDs.length >= 3) {
                // Strip the surrounding brackets of the stored list string
                val trimmed = stringCoinIDs.substring(1, stringCoinIDs.length - 1)
                val listString = trimmed.split(", ")
                println("[SharedInstance]getMyCoinIDsString listString:$listString")
                updateMyCoinIds(listString)
            }

            // Fall back to the default coins when the list is empty
            if (instance.myCoinIds.isEmpty()) {
                // Shares the default list object instead of copying it.
                instance.myCoinIds = instance.defaultCoinIds
            }
            // Joins with commas and no spaces, e.g. ["bitcoin", "near"] becomes "bitcoin,near".
            var stringIDSet = ""
            for (i in instance.myCoinIds.indices) {
                val key = instance.myCoinIds[i]
                stringIDSet = if (stringIDSet.isNotEmpty()) {
                    "$stringIDSet,$key"
                } else {
                    key
                }
            }
            return stringIDSet
        }

        fun getNewCoinIdsString(newCoinIdList: List<String>): String {
            println("[SharedInstance]getNewCoinIdsString newCoinIdList:$newCoinIdList")
            // A mutableMapOf keeps insertion order, so first occurrences stay in input order;
            // ["a", "b", "a"] with "b" cached gives "a".
            val map = mutableMapOf<String, Boolean>()
            for (coinID in newCoinIdList) {
                if (!hasIcon(coinID) && map[coinID] == null) {
                    map[coinID] = true
                }
            }
            val keys = map.keys.toList()
            println("[SharedInstance]getNewCoinIdsString keys:$keys")
            var string = ""
            for ((index, key) in keys.withIndex()) {
                string = if (string.isEmpty()) {
                    key
                } else {
                    "$string,$key"
                }
            }

            return string
        }

        // Takes up to 30 IDs from the list and fills the rest with default coins not yet chosen
        fun updateMyCoinIds(list: List<String>) {
            // Default-list position where the next padding search starts; it only moves forward,
            // so no default is added twice.
            var index = 0
            val listNewMyCoinIds: MutableList<String> = mutableListOf()
            val listSize = list.count()

            // A list longer than 30 is cut to its first 30 entries; a shorter one is padded up to
            // exactly 30.
            for (j in 0 until 30) {
                if (j < listSize) {
                    listNewMyCoinIds.add(list[j])
                } else {
                    val map = findNextAvailableCoin(index, listNewMyCoinIds)
                    val coinID = map["coinID"] as String
                    index = map["index"] as Int
                    listNewMyCoinIds.add(coinID)
                    // Moves past the default just used. With list ["bitcoin", "near"], slot 2
                    // skips bitcoin and takes ethereum (index becomes 2), later slots skip near,
                    // and the list ends with 28 defaults.
                    index++
                }
            }

            instance.myCoinIds = listNewMyCoinIds
            println("[SharedInstance]updateMyCoinIds listNewMyCoinIds:$listNewMyCoinIds")
        }

        // Returns the first default coin from the given index on that is not in nowMycoins
        fun findNextAvailableCoin(index: Int, nowMycoins: List<String>): Map<String, Any> {
            var flag = false
            // Each default found in nowMycoins triggers one recursive call at the next index.
            // While defaultCoinIds holds 30 entries, a list of k entries needs 30 − k defaults and
            // at most k of them are taken, so the search stays in range.
            val coinID = instance.defaultCoinIds[index]
            for (nowID in nowMycoins) {
                if (nowID == coinID) {
                    flag = true
                    break
                }
            }
            return if (flag) {
                findNextAvailableCoin(index + 1, nowMycoins)
            } else {
                mapOf("coinID" to coinID, "index" to index)
            }
        }

        fun updateListPrices(list: List<Map<String, Any>>) {
            println("[SharedInstance]updateListPrices list.count:${list.count()}")

            val listNewPrices = mutableListOf<Map<String, Any>>()
            // The outer loop runs over myCoinIds, so the result follows the user's order, and IDs
            // with no ticker are left out.
            for (myCoinID in instance.myCoinIds) {
                for (ticker in list) {
                    // Every ticker needs String "id" and "icon" values; anything else makes the
                    // cast throw.
                    val id = ticker["id"] as String
                    if (id == myCoinID) {
                        listNewPrices.add(ticker)
                        break
                    }
                }
            }

            instance.listPrices = listNewPrices
            println("[SharedInstance]updateListPrices listNewPrices:${listNewPrices.count()}")
            // Icons are fetched for every ticker passed in, including ones that were not kept.
            for (ticker in list) {
                val coinID = ticker["id"] as String
                val urlStr = ticker["icon"] as String
                if (!hasIcon(coinID)) {
                    downloadIconImageFromURL(coinID, urlStr)
                }
            }
        }

        fun updateNewsList(list: List<Map<String, Any>>) {
            // Stores a copy, so later changes to the caller's list do not show up here.
            instance.newsList = list.toMutableList()
        }

        @SuppressLint("CommitPrefEdits")
        fun saveWidgetParameters(context: Context?, stringWidgetType: String, index: Int, value: String) {
            println("[SharedInstance]saveWidgetParameters type:$stringWidgetType index:$index value:$value")
            val flutterSP = context?.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // Without preferences nothing is written and the app is not opened.
            if (flutterSP == null) {
                println("[SharedInstance]saveWidgetParameters flutterSP is NULL")
                return
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                val editor = flutterSP.edit()
                println("[SharedInstance]saveWidgetParameters ${if (stringWidgetType == "news") "NEWS PRM:" else "PRICE PRM:"}$value")
                // commit writes synchronously, so MainActivity started below can already read the
                // new value; stringWidgetType and index are used only in log output.
                editor.putString("flutter.RequestValue", value).commit()
                println("[SharedInstance]saveWidgetParameters Commited")

                // Read back only for logging.
                val vf = flutterSP.getString("flutter.RequestValue", "")
                println("[SharedInstance]saveWidgetParameters vf:$vf")

                if (context == null) return
                val intent = Intent(context, MainActivity::class.java)
                // Needed because the context here need not be an Activity, and starting an
                // activity from a non-activity context requires a new task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)

                System.out.println("[SharedInstance]saveWidgetParameters Call_MainActivity_From_Widget")
            }
        }

        fun getSharedInstance(): WidgetSharedInstance {
            return instance
        }

    }

}
