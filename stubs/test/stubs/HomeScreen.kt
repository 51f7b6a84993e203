// Stand-in for the home-screen launcher, and the start of the widgets: run under Robolectric by
//   mvn -B test -Dtest=HomeScreen -Dflutter.geckoVsCounter=usd "-Dflutter.stringCoinIDs=[bitcoin, solana]"
// It writes the flutter.* system properties into FlutterSharedPreferences as the app would, starts
// the stand-in server, points ApiClient at it, places one price widget and one news widget as
// Android does, and prints what each shows once its download has come in. It is not a test: the
// default test run leaves it out.
package stubs

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import jp.TorroNor.official.R
import jp.TorroNor.official.WidgetNewsGridProvider
import jp.TorroNor.official.WidgetPriceGridProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHomeScreen::class])
class HomeScreen {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val editor = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
        for (key in System.getProperties().stringPropertyNames().filter { it.startsWith("flutter.") }) {
            editor.putString(key, System.getProperty(key))
        }
        editor.commit()
        val server = StubServer()
        System.setProperty("api.baseUrl", server.baseUrl)

        val home = Shadow.extract<ShadowHomeScreen>(AppWidgetManager.getInstance(context))
        val price = home.createWidget(WidgetPriceGridProvider::class.java, R.layout.home_widget_price_grid)
        val news = home.createWidget(WidgetNewsGridProvider::class.java, R.layout.home_widget_news_grid)
        // Each widget: its id, its header and its grid.
        val widgets = mapOf(
            "Price" to listOf(price, R.id.appWidgetPriceTitleR, R.id.appWidgetPriceGridView),
            "News" to listOf(news, R.id.appWidgetNewsTitleR, R.id.appWidgetNewsGridView)
        )
        val header = { widget: List<Int> -> home.getViewFor(widget[0]).findViewById<TextView>(widget[1])!!.text.toString() }
        waitFor { widgets.values.all { header(it).matches(Regex("(\\w+ )?\\d\\d:\\d\\d")) } }
        for ((name, widget) in widgets) {
            println("$name widget: " + header(widget))
            home.cells(widget[0], widget[2]).forEach { println("    " + texts(it).joinToString(" | ")) }
        }
        server.stop()
    }
}

// Runs the main looper, as a launcher's main thread does, until the condition holds or 20 s pass.
fun waitFor(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        // A launcher's main thread runs its looper without pause; here idle runs only the work due
        // now. Work posted from a background thread waits until the next pass, up to 20 ms later,
        // and none runs between calls of waitFor.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}

// What a view shows, in layout order: each text, and "[icon]" for an image that holds a bitmap.
fun texts(view: View): List<String> = when (view) {
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
    is ImageView -> if ((view.drawable as? BitmapDrawable)?.bitmap != null) listOf("[icon]") else emptyList()
    else -> emptyList()
}
