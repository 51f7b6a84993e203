/*
 * Supplies the cells of a home-screen price grid widget, building one RemoteViews per coin from
 * the price list held by WidgetSharedInstance. getCount and getViewAt both read that shared list
 * on every call, so the count and the positions must come from the same list state. Each cell
 * shows an icon, a name, an uppercase symbol, a price whose decimal places shrink as the price
 * grows, and a colored percentage change. Each cell also carries a fill-in intent holding its
 * position and coin id, so a tap reaches WidgetPriceGridProvider.
 */
package jp.TorroNor.official

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import java.util.Locale
import kotlin.math.abs

class WidgetPriceGridFactory(
    applicationContext: Context,
    intent: Intent
): RemoteViewsService.RemoteViewsFactory  {

    /**
     * Set once in init and used for the package name of every RemoteViews and as the context of
     * each fill-in intent.
     */
    private var context: Context? = null
    private var cursor: Cursor? = null

    init {
        println("[WidgetPriceGridFactory]init")
        context = applicationContext
    }

    /**
     * getViewAt indexes this same list, so a position at or beyond its current size would throw.
     */
    override fun getCount(): Int {
        val count = WidgetSharedInstance.getSharedInstance().listPrices.size
        println("[WidgetPriceGridFactory]getCount $count")
        return count
    }

    /**
     * The id is the position itself, so an item's id changes whenever the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Placeholder cell with fixed texts, shown while getViewAt is still building the real cell.
     */
    override fun getLoadingView(): RemoteViews? {
        println("[WidgetPriceGridFactory]getLoadingView")
        val rv = RemoteViews(context?.packageName, R.layout.home_widget_price_grid_cell)
        rv.setTextViewText(R.id.appWidgetPriceGridCellName, "Loading")
        rv.setTextViewText(R.id.appWidgetPriceGridCellSymbol, "...")
        rv.setTextViewText(R.id.appWidgetPriceGridCellPrice, "0,000,000")
        return rv
    }

    override fun getViewAt(position: Int): RemoteViews? {
        val rv = RemoteViews(context?.packageName, R.layout.home_widget_price_grid_cell)

        // A list entry that is not a map makes this cast throw ClassCastException.
        val coinDict: HashMap<String, Any> = WidgetSharedInstance.getSharedInstance().listPrices[position] as HashMap<String, Any>

        val iconID = coinDict["id"]
        if (iconID is String) {
            // The icon is set only when a bitmap is available, so otherwise the layout's default
            // image stays.
            if (WidgetSharedInstance.hasIcon(iconID)) {
                val bitmap = WidgetSharedInstance.getIconBitmap(iconID)
                if (bitmap != null) {
                    rv.setImageViewBitmap(R.id.appWidgetPriceGridCellIcon, bitmap)
                }
            }
        }

        val coinName = coinDict["name"]
        if (coinName is String) {
            rv.setTextViewText(R.id.appWidgetPriceGridCellName, coinName)
        }

        val symbol = coinDict["symbol"]
        if (symbol is String) {
            // Locale.ROOT keeps the conversion independent of the device locale, so "btc" becomes
            // "BTC".
            val upper = symbol.uppercase(Locale.ROOT)
            rv.setTextViewText(R.id.appWidgetPriceGridCellSymbol, upper)
        }

        val anyPrice = coinDict["price"]
        // Only Double, Int and Long are accepted; a missing key or any other type falls back to
        // 0.0, which renders as 0.00000000.
        var price:Double
        if (anyPrice is Double) {
            price = anyPrice
        } else if (anyPrice is Int) {
            println("[WidgetPriceGridFactory]getViewAt isInt $anyPrice")
            price = anyPrice.toDouble()
        } else if (anyPrice is Long) {
            println("[WidgetPriceGridFactory]getViewAt isLong $anyPrice")
            price = anyPrice.toDouble()
        } else {
            println("[WidgetPriceGridFactory]getViewAt isOther $anyPrice")
            price = 0.000000
        }
        // Larger prices get fewer decimal places
        var priceString = String.format("%,.2f", price)
        // Branches are tested top down with strict bounds, so 10,000,000 itself gets one decimal.
        // For example, 1,500,000 shows as 1,500,000.0 and 50 shows as 50.0000000. Grouping and
        // decimal marks follow the default locale.
        if (price > 10_000_000) {
            priceString = String.format("%,.0f",price)
        } else if (price > 1_000_000) {
            priceString = String.format("%,.1f",price)
        } else if (price > 100_000) {
            priceString = String.format("%,.2f",price)
        } else if (price > 10_000) {
            priceString = String.format("%,.3f",price)
        } else if (price > 1_000) {
            priceString = String.format("%,.4f",price)
        } else if (price >= 100) {
            priceString = String.format("%,.6f",price)
        } else if (price >= 10) {
            priceString = String.format("%,.7f",price)
        } else {
            priceString = String.format("%,.8f",price)
        }
        rv.setTextViewText(R.id.appWidgetPriceGridCellPrice, priceString)

        var anyChange = coinDict["change"]
        // Coerced the same way as price, so a missing change shows as a green ▲0.00%.
        var change:Double
        if (anyChange is Double) {
            change = anyChange
        } else if (anyChange is Int) {
            println("[WidgetPriceGridFactory]getViewAt isInt $anyChange")
            change = anyChange.toDouble()
        } else if (anyChange is Long) {
            println("[WidgetPriceGridFactory]getViewAt isLong $anyChange")
            change = anyChange.toDouble()
        } else {
            println("[WidgetPriceGridFactory]getViewAt isOther $anyChange")
            change = 0.000000
        }
        // With up/down arrow
        val changeText = if (change >= 0.0) {
            // Zero counts as a rise. Falls show the absolute value after the arrow, so -3.456
            // becomes ▼3.46%.
            val changeText = String.format("▲%,.2f%%", change)
            rv.setTextColor(R.id.appWidgetPriceGridCellChange, Color.parseColor("#00DD00"))
            changeText
        } else {
            val changeText = String.format("▼%,.2f%%", abs(change))
            rv.setTextColor(R.id.appWidgetPriceGridCellChange, Color.parseColor("#DD0000"))

            changeText
        }
        rv.setTextViewText(R.id.appWidgetPriceGridCellChange, changeText)

        // RemoteViews merges this intent into the pending intent template set on the grid, and the
        // provider can match the action to recognize a cell tap.
        val fillInIntent = Intent(context, WidgetPriceGridProvider::class.java)
        fillInIntent.action = "jp.TorroNor.official.action.DID_TAP_PRICE_GRID_CELL"

        // index is the grid position, and coinID is added only when the entry's id is a String.
        fillInIntent.putExtra("index", position)

        val coinID = coinDict["id"]
        if (coinID is String) {
            fillInIntent.putExtra("coinID", coinID)
        }

        rv.setOnClickFillInIntent(R.id.appWidgetPriceGridCell, fillInIntent)

        return rv
    }

    override fun getViewTypeCount(): Int {
        println("[WidgetPriceGridFactory]getViewTypeCount")
        return 1
    }

    override fun hasStableIds(): Boolean {
        println("[WidgetPriceGridFactory]hasStableIds")
        return true
    }

    override fun onCreate() {
        println("[WidgetPriceGridFactory]onCreate")
    }

    override fun onDataSetChanged() {
        println("[WidgetPriceGridFactory]onDataSetChanged")
        // Nothing is reloaded here, because rows are read from the shared list on each call.
        cursor?.close()
    }

    override fun onDestroy() {
        println("[WidgetPriceGridFactory]onDestroy")
    }
}
