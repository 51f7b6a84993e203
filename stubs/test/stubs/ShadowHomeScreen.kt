// Stand-in for the home-screen launcher's side of AppWidgetManager, under Robolectric. Robolectric's
// own shadow ignores updateAppWidget(ComponentName, views), partiallyUpdateAppWidget and
// notifyAppWidgetViewDataChanged; this one does what Android and a launcher do with them: an update
// by provider reaches every placed widget of that provider, a partial update is merged into the
// views Android keeps for the widget (a full update replaces them, and a turned screen redraws the
// widget from them), and a grid is bound to the RemoteViewsService that its remote adapter names,
// loaded from the service's factory when the adapter is set and again on a data-changed notice.
// Removing a widget sends DELETED, and DISABLED after the last one. Views are touched on the main
// thread only, as a launcher does.
package stubs

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.util.ReflectionHelpers

@Implements(AppWidgetManager::class)
class ShadowHomeScreen : ShadowAppWidgetManager() {
    private val adapters = mutableMapOf<Pair<Int, Int>, Intent>()
    private val factories = mutableMapOf<Intent.FilterComparison, RemoteViewsService.RemoteViewsFactory>()

    // The cells that the grid viewId of widget appWidgetId shows.
    fun cells(appWidgetId: Int, viewId: Int): List<View> {
        val adapter = getViewFor(appWidgetId).findViewById<AbsListView>(viewId)!!.adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getItem(it) as View }
    }

    // Android sends ENABLED when the first widget of each provider is placed.
    override fun createWidgets(providerClass: Class<out AppWidgetProvider>, layoutId: Int, howManyToCreate: Int): IntArray {
        val placed = getAppWidgetIds(ComponentName(RuntimeEnvironment.getApplication(), providerClass))
        ReflectionHelpers.setStaticField(ShadowAppWidgetManager::class.java, "isWidgetsEnabled", placed.isNotEmpty())
        return super.createWidgets(providerClass, layoutId, howManyToCreate)
    }

    fun remove(appWidgetId: Int) {
        val provider = getAppWidgetProviderFor(appWidgetId).javaClass
        widgetInfos.remove(appWidgetId)
        val context = RuntimeEnvironment.getApplication()
        context.sendBroadcast(Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId)))
        if (getAppWidgetIds(ComponentName(context, provider)).isEmpty()) {
            context.sendBroadcast(Intent(context, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        }
    }

    @Implementation
    override fun updateAppWidget(appWidgetId: Int, views: RemoteViews) = onMain {
        super.updateAppWidget(appWidgetId, views)
        bindAdapters(appWidgetId, views)
    }

    @Implementation
    protected fun partiallyUpdateAppWidget(appWidgetIds: IntArray, views: RemoteViews) = onMain {
        for (appWidgetId in appWidgetIds) {
            kept(appWidgetId).mergeRemoteViews(views)
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId))
            bindAdapters(appWidgetId, views)
        }
    }

    override fun reconstructWidgetViewAsIfPhoneWasRotated(appWidgetId: Int) {
        super.reconstructWidgetViewAsIfPhoneWasRotated(appWidgetId)
        adapters.keys.removeAll { it.first == appWidgetId }
        bindAdapters(appWidgetId, kept(appWidgetId))
    }

    private val widgetInfos get() = ReflectionHelpers.getField<MutableMap<Int, Any>>(this, "widgetInfos")

    // The views that Android keeps for the widget.
    private fun kept(appWidgetId: Int): RemoteViews = ReflectionHelpers.getField(widgetInfos[appWidgetId], "lastRemoteViews")

    private fun bindAdapters(appWidgetId: Int, views: RemoteViews) {
        val actions = ReflectionHelpers.getField<List<Any>>(views, "mActions") ?: emptyList()
        for (action in actions.filter { it.javaClass.simpleName == "SetRemoteViewsAdapterIntent" }) {
            val key = appWidgetId to ReflectionHelpers.getField<Int>(action, "mViewId")
            val intent = ReflectionHelpers.getField<Intent>(action, "mIntent")
            if (adapters[key]?.filterEquals(intent) != true) {
                adapters[key] = intent
                load(key)
            }
        }
    }

    @Implementation
    protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) {
        getAppWidgetIds(provider).forEach { updateAppWidget(it, views) }
    }

    @Implementation
    protected fun notifyAppWidgetViewDataChanged(appWidgetIds: IntArray, viewId: Int) = onMain {
        appWidgetIds.forEach { load(it to viewId) }
    }

    private fun load(key: Pair<Int, Int>) {
        val intent = adapters[key] ?: return
        var factory = factories[Intent.FilterComparison(intent)]
        if (factory == null) {
            val serviceClass = Class.forName(intent.component!!.className).asSubclass(RemoteViewsService::class.java)
            factory = Robolectric.buildService(serviceClass, intent).create().get().onGetViewFactory(intent)
            // Factories are kept for the life of this shadow and never get onDestroy, while
            // Android destroys a factory once the last adapter bound to it lets go.
            factory.onCreate()
            factories[Intent.FilterComparison(intent)] = factory
        } else {
            // onDataSetChanged and getViewAt run here on the main thread; on Android they run in
            // the service's binder threads, where blocking work is allowed.
            factory.onDataSetChanged()
        }
        val grid = getViewFor(key.first).findViewById<AbsListView>(key.second)!!
        // Every cell is built at once and kept; a launcher's remote adapter asks the factory only
        // for cells around the visible ones and shows its loading view meanwhile.
        val views = (0 until factory.count).map { position ->
            val cell = factory.getViewAt(position)!!
            cell.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD)
            cell.apply(grid.context, grid)
        }
        grid.adapter = object : BaseAdapter() {
            override fun getCount() = views.size
            override fun getItem(position: Int) = views[position]
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?) = views[position]
        }
        // Lays the grid out tall enough for every cell, so that each cell sits in it as on a screen.
        grid.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100_000, MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 100_000)
    }

    private fun onMain(work: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) work() else Handler(Looper.getMainLooper()).post(work)
    }
}
