package jp.TorroNor.official

import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.widget.TextView
import com.eclipsesource.json.Json
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.texts
import stubs.waitFor

class NewsGridTest : WidgetTestBase() {
    private val provider = WidgetNewsGridProvider::class.java

    // The active top news of news.json: newest first, equal dates in the feed's order, undated last.
    private val shownNews = listOf(
        "Layer-1 roundup: eight chains compared", "Bitcoin tops its yearly high", "Stablecoin report",
        "XRP ruling recap", "Undated market note"
    )

    private fun header(id: Int) = shown(id, R.id.appWidgetNewsTitleR).single()

    private fun cells(id: Int) = home.cells(id, R.id.appWidgetNewsGridView)

    private fun titles(id: Int) = cells(id).map { it.findViewById<TextView>(R.id.appWidgetNewsTitle)!!.text.toString() }

    private fun icons(id: Int, position: Int) = texts(cells(id)[position]).count { it == "[icon]" }

    private fun newsRequests() = requests("/apiRequestNewsForWidgetFromAppV2")

    private fun place(): Int {
        val id = home.createWidget(provider, R.layout.home_widget_news_grid)
        assertTrue(waitFor { header(id).matches(Regex("\\d\\d:\\d\\d")) })
        return id
    }

    @Test
    fun placingShowsTheActiveTopNewsNewestFirstAndArmsTheAlarm() {
        val id = place()
        assertEquals(shownNews, titles(id))
        // 900 000 ms is 15 minutes.
        assertEquals(900_000L, alarms("AlarmForUpdateNewsAction").single().interval)
        val before = header(id)
        // A redraw from the views Android keeps must not change the header or the titles.
        turn(id, R.id.appWidgetNewsButtonReload, R.id.appWidgetNewsGridView)
        assertEquals(before to shownNews, header(id) to titles(id))
    }

    @Test
    fun theAlarmDownloadsAndRedraws() {
        val id = place()
        val before = cells(id)[0]
        alarms("AlarmForUpdateNewsAction").single().operation!!.send()
        // Two requests are the placing download and the alarm's; a new first-cell object shows the
        // grid was reloaded, not merely left standing.
        assertTrue(waitFor { newsRequests().size == 2 && cells(id)[0] !== before })
        assertEquals(shownNews, titles(id))
    }

    @Test
    fun reloadDownloadsAndRedrawsWithTheIconsOfUpToSixCoins() {
        val id = place()
        // Waits until these coins' icons are held, so that the reload's redraw has them to draw.
        assertTrue(waitFor { listOf("ethereum", "solana", "cardano", "avalanche-2", "polkadot", "near", "bitcoin").all { WidgetSharedInstance.hasIcon(it) } })
        click(id, R.id.appWidgetNewsButtonReload)
        assertTrue(waitFor { newsRequests().size == 2 && icons(id, 0) == 6 })
        assertEquals(1, icons(id, 1))
    }

    @Test
    fun tappingACellStoresTheLinkAndOpensTheApp() {
        val id = place()
        tap(id, R.id.appWidgetNewsGridView, 1)
        assertStarted("https://news.example/btc-high")
    }

    @Test
    fun removingTheLastWidgetCancelsTheAlarmAndAnOptionsChangeArmsIt() {
        val first = place()
        val second = home.createWidget(provider, R.layout.home_widget_news_grid)
        remove(first)
        assertEquals(1, alarms("AlarmForUpdateNewsAction").size)
        broadcast(provider, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
        // Still one: arming again on an options change doesn't add a second alarm.
        assertEquals(1, alarms("AlarmForUpdateNewsAction").size)
        // The options change also made a download.
        assertTrue(waitFor { newsRequests().size == 2 })
        remove(second)
        assertEquals(0, alarms("AlarmForUpdateNewsAction").size)
    }

    @Test
    fun aPlainUpdateShowsTheHeldNewsWithoutARequest() {
        place()
        // A second widget of the provider gets UPDATE alone.
        val second = home.createWidget(provider, R.layout.home_widget_news_grid)
        // Runs the main looper once, so the posted update reaches the new widget.
        waitFor { true }
        assertEquals(shownNews, titles(second))
        // Gives a stray download time to arrive before counting; only the first widget's request
        // may be there.
        Thread.sleep(300)
        assertEquals(1, newsRequests().size)
    }

    @Test
    fun aFeedWithNoActiveTopNewsOrAFailedDownloadKeepsTheHeldNewsAndHeader() {
        val id = place()
        val before = header(id) to titles(id)
        // The only item is inactive, so the feed has no active top news.
        server.newsItems = Json.parse("""[{"title": "Withdrawn", "link": "https://news.example/w", "active": false, "topNews": true}]""")
        click(id, R.id.appWidgetNewsButtonReload)
        assertTrue(waitFor { newsRequests().size == 2 })
        Thread.sleep(300)
        waitFor { true }
        assertEquals(before, header(id) to titles(id))
        // With the server stopped, the next reload's download fails.
        server.stop()
        click(id, R.id.appWidgetNewsButtonReload)
        Thread.sleep(500)
        waitFor { true }
        assertEquals(before, header(id) to titles(id))
        // Neither case let an exception reach the default handler.
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun iconsAreAskedForOnlyForCoinsThatHaveNone() {
        WidgetSharedInstance.putIcon("bitcoin", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
        // bitcoin already has an icon and ethereum comes twice, so one market request asks for
        // ethereum alone.
        runBlocking { WidgetSharedInstance.downloadIconImageFromAPI(listOf("bitcoin", "ethereum", "ethereum")).join() }
        assertEquals(1, requests("/api/v3/coins/markets").size)
        assertTrue(requests("/api/v3/coins/markets").single().contains("&ids=ethereum&"))
        assertTrue(waitFor { WidgetSharedInstance.hasIcon("ethereum") })
        // Both icons are now held, so neither a market request nor another icon download follows.
        runBlocking { WidgetSharedInstance.downloadIconImageFromAPI(listOf("bitcoin", "ethereum")).join() }
        assertEquals(1, requests("/api/v3/coins/markets").size)
        assertEquals(1, requests("/icons/").size)
    }
}
