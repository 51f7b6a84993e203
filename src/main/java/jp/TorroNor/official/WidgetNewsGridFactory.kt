/*
 * Supplies the rows of the news grid widget to the host's RemoteViews adapter, reading each row
 * from the news list held by WidgetSharedInstance. getCount and getViewAt both index that same
 * shared list, so it must not shrink between the count and the row requests. Each row gets up to
 * six coin icons and a title. Each row also gets a fill-in intent carrying the row index and link,
 * which the host merges into the grid's pending-intent template so a tap reaches
 * WidgetNewsGridProvider. Item ids are row positions, and one view type is reported.
 */
package jp.TorroNor.official

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.HashMap

//======================================================================================================================================================================
//======================================================================================================================================================================
//======================================================================================================================================================================
//				Widgetの画面にViewをセットするクラス ( with RemoteViewsService )
//
//======================================================================================================================================================================
//======================================================================================================================================================================
//======================================================================================================================================================================
class WidgetNewsGridFactory(applicationContext: Context, intent: Intent?) :
    RemoteViewsService.RemoteViewsFactory {
    /**
     * Set from the constructor's application context; it supplies the package name for every
     * RemoteViews and the context for the tap Intent.
     */
    private var context: Context? = null
    private var cursor: Cursor? = null

    init {
        println("[WidgetNewsGridFactory]init")
        // Assigned in init, so the context is available before the host calls onCreate or any row
        // method.
        context = applicationContext
    }

    override fun onCreate() {

        println("[WidgetNewsGridFactory]onCreate")
    }

    /**
     * The host calls this before re-reading rows. No data is loaded here, so rows show whatever
     * the shared news list holds when getCount and getViewAt run.
     */
    override fun onDataSetChanged() {

        println("[WidgetNewsGridFactory]onDataSetChanged")
        if (cursor != null) {
            cursor!!.close()
        }
    }

    override fun onDestroy() {

        println("[WidgetNewsGridFactory]onDestroy")
    }

    /**
     * The row count comes from the shared news list.
     */
    override fun getCount(): Int {
        // An empty list yields 0, and the host then asks for no rows.
        val newsList = WidgetSharedInstance.getSharedInstance().newsList
        println("[WidgetNewsGridFactory]getCount " + newsList.size)
        return newsList.size
    }

    /**
     * i ranges over 0 until getCount(). Each call builds a fresh RemoteViews from the cell layout
     * and fills it from entry i.
     */
    override fun getViewAt(i: Int): RemoteViews {
        val row = RemoteViews(context?.packageName, R.layout.home_widget_news_grid_cell)
        val sharedInstance = WidgetSharedInstance.getSharedInstance()
        val tableContent = sharedInstance.newsList
        // Each news entry must be a HashMap keyed by field name; any other type throws
        // ClassCastException here.
        val tableElement = tableContent.get(i) as HashMap<String, Any>

        // coinIDs is a precondition: the !! on the size check below throws NullPointerException
        // for an entry without this key.
        val coinIds: List<String>? = tableElement["coinIDs"] as List<String>?

        // XXX icon
        if (coinIds!!.size >= 1) {
            // Slot n is filled only when the list has more than n ids. For example, with 2 ids,
            // slots 0 and 1 get icons where available, and slots 2 to 5 are set to null bitmaps.
            val name: String? = coinIds.get(0)
            if (WidgetSharedInstance.hasIcon(name)) {
                val icon = WidgetSharedInstance.getIconBitmap(name)

                // When the name has no icon, or the lookup returns null, the slot keeps the
                // layout's default image.
                if (icon != null) {
                    row.setImageViewBitmap(R.id.appWidgetNewsIcon0, icon)
                }
            }
        } else {
            // Empty slots are cleared explicitly because collection cells can be reused and would
            // otherwise keep an earlier row's image.
            row.setImageViewBitmap(R.id.appWidgetNewsIcon0, null)
        }

        if (coinIds.size >= 2) {
            val name: String? = coinIds.get(1)
            if (WidgetSharedInstance.hasIcon(name)) {
                val icon = WidgetSharedInstance.getIconBitmap(name)
                if (icon != null) {
                    row.setImageViewBitmap(R.id.appWidgetNewsIcon1, icon)
                }
            }
        } else {
            row.setImageViewBitmap(R.id.appWidgetNewsIcon1, null)
        }

        if (coinIds.size >= 3) {
            val name: String? = coinIds.get(2)
            if (WidgetSharedInstance.hasIcon(name)) {
                val icon = WidgetSharedInstance.getIconBitmap(name)
                if (icon != null) {
                    row.setImageViewBitmap(R.id.appWidgetNewsIcon2, icon)
                }
            }
        } else {
            row.setImageViewBitmap(R.id.appWidgetNewsIcon2, null)
        }

        if (coinIds.size >= 4) {
            val name: String? = coinIds.get(3)
            if (WidgetSharedInstance.hasIcon(name)) {
                val icon = WidgetSharedInstance.getIconBitmap(name)
                if (icon != null) {
                    row.setImageViewBitmap(R.id.appWidgetNewsIcon3, icon)
                }
            }
        } else {
            row.setImageViewBitmap(R.id.appWidgetNewsIcon3, null)
        }

        if (coinIds.size >= 5) {
            val name: String? = coinIds.get(4)
            if (WidgetSharedInstance.hasIcon(name)) {
                val icon = WidgetSharedInstance.getIconBitmap(name)
                if (icon != null) {
                    row.setImageViewBitmap(R.id.appWidgetNewsIcon4, icon)
                }
            }
        } else {
            row.setImageViewBitmap(R.id.appWidgetNewsIcon4, null)
        }

        if (coinIds.size >= 6) {
            val name: String? = coinIds.get(5)
            if (WidgetSharedInstance.hasIcon(name)) {
                val icon = WidgetSharedInstance.getIconBitmap(name)
                if (icon != null) {
                    row.setImageViewBitmap(R.id.appWidgetNewsIcon5, icon)
                }
            }
        } else {
            row.setImageViewBitmap(R.id.appWidgetNewsIcon5, null)
        }

        // XXX title
        if (tableElement["title"] is String) {
            val title: String? = tableElement["title"] as String?
            var timeCreate = ""
            // When createAt holds a ZonedDateTime, it is formatted as two-digit month/day and
            // 24-hour time.
            if (tableElement["createAt"] is ZonedDateTime) {
                val dateCreate: ZonedDateTime? = tableElement["createAt"] as ZonedDateTime?
                val formatter = DateTimeFormatter.ofPattern("MM/dd HH:mm")
                timeCreate = dateCreate!!.format(formatter)
            }
            // Entries without a String title keep the layout's default title text.
            row.setTextViewText(R.id.appWidgetNewsTitle, title)
        }

        // As a fill-in intent, its action and extras are merged into the grid's template when the
        // cell is tapped.
        val intent = Intent(context, WidgetNewsGridProvider::class.java)
        intent.action = "jp.TorroNor.official.action.DID_TAP_NEWS_GRID_CELL"
        // The index extra is the row position, the same value getItemId returns.
        intent.putExtra("index", i)

        // XXX URL
        if (tableElement["link"] is String) {
            // url is added only when link is a String, so the receiver must handle its absence.
            val url: String? = tableElement["link"] as String?
            intent.putExtra("url", url)
        }

        // Attached to the cell's root view, so a tap anywhere in the cell fires it.
        row.setOnClickFillInIntent(R.id.appWidgetNewsGridCell, intent)

        return row
    }

    override fun getLoadingView(): RemoteViews? {

        println("[WidgetNewsGridFactory]getLoadingView")
        // The cell layout doubles as the placeholder the host shows while a row is still loading.
        val view = RemoteViews(context?.packageName, R.layout.home_widget_news_grid_cell)
        view.setTextViewText(R.id.title, "Loading")
        return view
    }

    override fun getViewTypeCount(): Int {

        println("[WidgetNewsGridFactory]getViewTypeCount")
        // Must cover every distinct layout returned by getViewAt; only the cell layout is used.
        return 1
    }

    override fun getItemId(i: Int): Long {
        // The position is the id, so ids change whenever the list is reordered.
        return i.toLong()
    }

    override fun hasStableIds(): Boolean {

        println("[WidgetNewsGridFactory]hasStableIds")
        // With positional ids reported as stable, the host treats the row at a given position as
        // the same item across data changes.
        return true
    }
}
