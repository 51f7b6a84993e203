package jp.TorroNor.official

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.texts
import stubs.waitFor

class PriceGridTest : WidgetTestBase() {
    private val provider = WidgetPriceGridProvider::class.java

    private fun header(id: Int) = shown(id, R.id.appWidgetPriceTitleR).single()

    private fun cells(id: Int) = home.cells(id, R.id.appWidgetPriceGridView).map { texts(it) }

    private fun place(): Int {
        val id = home.createWidget(provider, R.layout.home_widget_price_grid)
        assertTrue(waitFor { header(id).matches(Regex("[A-Z]+ \\d\\d:\\d\\d")) })
        return id
    }

    // Waits until the header names the currency, after a download in it.
    private fun waitForCurrency(id: Int, currency: String) = assertTrue(waitFor { header(id).startsWith("$currency ") })

    @Test
    fun placingShowsTheChosenCoinsInTheChosenCurrencyAndArmsTheAlarm() {
        // Coin ids go in as one string in list form, "[a, b]".
        setPrefs("geckoVsCounter" to "usd", "stringCoinIDs" to "[solana, bitcoin]")
        val id = place()
        assertTrue(header(id).matches(Regex("USD \\d\\d:\\d\\d")))
        val cells = home.cells(id, R.id.appWidgetPriceGridView)
        // The two chosen coins are padded with defaults to thirty cells.
        assertEquals(30, cells.size)
        // A three-digit price gets six decimals, and a fall is marked ▼.
        assertEquals(listOf("Solana", "SOL", "150.000000", "▼2.91%"), texts(cells[0]).filter { it != "[icon]" })
        assertEquals(listOf("Bitcoin", "BTC", "66,000.000", "▲2.04%"), texts(cells[1]).filter { it != "[icon]" })
        assertEquals("Ethereum", texts(cells[2]).first { it != "[icon]" })
        assertEquals(Color.parseColor("#DD0000"), cells[0].findViewById<TextView>(R.id.appWidgetPriceGridCellChange)!!.currentTextColor)
        assertEquals(Color.parseColor("#00DD00"), cells[1].findViewById<TextView>(R.id.appWidgetPriceGridCellChange)!!.currentTextColor)
        assertEquals(900_000L, alarms("AlarmForUpdatePricesAction").single().interval)
        // Icons are left out, since whether they have arrived depends on timing.
        val before = header(id) to cells(id).map { it - "[icon]" }
        turn(id, R.id.appWidgetPriceButtonReload, R.id.appWidgetPriceGridView)
        assertEquals(before, header(id) to cells(id).map { it - "[icon]" })
    }

    @Test
    fun optionsChangeDownloadsInTheNewlyChosenCurrency() {
        val id = place()
        // With no coins chosen the defaults lead, bitcoin first, priced in the default currency.
        assertEquals("Bitcoin | BTC | 9,900,000.0", cells(id)[0].filter { it != "[icon]" }.take(3).joinToString(" | "))
        setPrefs("geckoVsCounter" to "eur")
        context.sendBroadcast(
            Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        )
        waitForCurrency(id, "EUR")
        // The first cell now shows the price from the download in the new currency.
        assertTrue(waitFor { "60,720.000" in cells(id)[0] })
    }

    @Test
    fun theAlarmDownloadsAndRedraws() {
        val id = place()
        setPrefs("geckoVsCounter" to "eur")
        alarms("AlarmForUpdatePricesAction").single().operation!!.send()
        waitForCurrency(id, "EUR")
    }

    @Test
    fun reloadDownloadsRedrawsWithTheIconsAndArmsTheAlarm() {
        val id = place()
        assertTrue(waitFor { WidgetSharedInstance.hasIcon("bitcoin") })
        val alarm = alarms("AlarmForUpdatePricesAction").single()
        // Cancelling the alarm first lets the count below show that the reload arms it again.
        context.getSystemService(android.app.AlarmManager::class.java)!!.cancel(alarm.operation!!)
        setPrefs("geckoVsCounter" to "usd")
        click(id, R.id.appWidgetPriceButtonReload)
        waitForCurrency(id, "USD")
        // The icon, held since the check above, now comes first in the cell.
        assertEquals(listOf("[icon]", "Bitcoin", "BTC", "66,000.000", "▲2.04%"), cells(id)[0])
        assertEquals(1, alarms("AlarmForUpdatePricesAction").size)
    }

    @Test
    fun tappingACellStoresTheCoinAndOpensTheApp() {
        val id = place()
        tap(id, R.id.appWidgetPriceGridView, 1)
        // Position 1 is ethereum, second among the defaults.
        assertStarted("ethereum")
    }

    @Test
    fun removingTheLastWidgetCancelsTheAlarm() {
        val first = place()
        val second = home.createWidget(provider, R.layout.home_widget_price_grid)
        remove(first)
        assertEquals(1, alarms("AlarmForUpdatePricesAction").size)
        remove(second)
        assertEquals(0, alarms("AlarmForUpdatePricesAction").size)
    }

    @Test
    fun aFailedDownloadLeavesTheLastPricesOnScreen() {
        val id = place()
        val before = header(id) to cells(id)
        setPrefs("geckoVsCounter" to "xyz")
        click(id, R.id.appWidgetPriceButtonReload)
        assertTrue(waitFor { requests("/api/v3/coins/markets?vs_currency=xyz").isNotEmpty() })
        Thread.sleep(500)
        waitFor { true }
        // Icons included: the failed download must not redraw the cells at all.
        assertEquals(before, header(id) to cells(id))
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun theCoinListTakesThirtyChosenIdsAndPadsWithUnchosenDefaults() {
        val defaults = WidgetSharedInstance.getSharedInstance().defaultCoinIds
        // With nothing chosen the list is the defaults, joined with commas.
        assertEquals(defaults, WidgetSharedInstance.getMyCoinIdsString(context).split(","))
        setPrefs("stringCoinIDs" to "[pepe, solana, bitcoin]")
        val padded = WidgetSharedInstance.getMyCoinIdsString(context).split(",")
        // Chosen ids come first in their order, then the defaults not yet in the list, so bitcoin
        // and solana aren't repeated.
        assertEquals(listOf("pepe", "solana", "bitcoin", "ethereum", "binancecoin", "tether", "cardano"), padded.take(7))
        assertEquals(30, padded.toSet().size)
        val many = (1..32).map { "coin$it" }
        setPrefs("stringCoinIDs" to many.toString())
        // Of 32 chosen ids only the first 30 are kept.
        assertEquals(many.take(30), WidgetSharedInstance.getMyCoinIdsString(context).split(","))
    }

    @Test
    fun pricesTakeFewerDecimalsTheLargerTheyAreAndChangesShowTheirSign() {
        val prices = listOf(12_345_678.9, 10_000_000.0, 123_456.789, 12_345.6789, 1_234.56789, 100.0, 10.0, 9.5)
        val changes = listOf(1.234, -3.456, 0.0)
        // Setting the held prices directly lets the factory build cells with no download.
        WidgetSharedInstance.getSharedInstance().listPrices =
            prices.mapIndexed { i, price -> hashMapOf<String, Any>("id" to "coin$i", "price" to price, "change" to changes[i % 3]) }
        val factory = WidgetPriceGridFactory(context, Intent())
        val cells = prices.indices.map { factory.getViewAt(it)!!.apply(context, null) }
        // About nine digits are kept: 123,456.789 has six before the point and gets two decimals,
        // and 9.5 gets eight. 10,000,000.0 still gets one decimal, and only a price above it gets
        // none, so 12,345,678.9 rounds to 12,345,679.
        assertEquals(
            listOf("12,345,679", "10,000,000.0", "123,456.79", "12,345.679", "1,234.5679", "100.000000", "10.0000000", "9.50000000"),
            cells.map { texts(it)[0] }
        )
        // Changes round to two decimals; zero counts as a rise, shown with ▲ and in green.
        assertEquals(listOf("▲1.23%", "▼3.46%", "▲0.00%"), cells.take(3).map { texts(it)[1] })
        assertEquals(
            listOf("#00DD00", "#DD0000", "#00DD00").map { Color.parseColor(it) },
            cells.take(3).map { it.findViewById<TextView>(R.id.appWidgetPriceGridCellChange)!!.currentTextColor }
        )
    }
}
