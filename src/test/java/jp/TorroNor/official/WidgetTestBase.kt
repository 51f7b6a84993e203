package jp.TorroNor.official

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.AdapterView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.util.Collections
import stubs.ShadowHomeScreen
import stubs.StubServer
import stubs.texts
import stubs.waitFor

// Places widgets on the home-screen stand-in, against the stand-in servers.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowHomeScreen::class])
abstract class WidgetTestBase {
    lateinit var context: Application
    lateinit var server: StubServer
    lateinit var home: ShadowHomeScreen
    // What reached the uncaught-exception handler, which on Android ends the app's process.
    val crashes: MutableList<Throwable> = Collections.synchronizedList(mutableListOf())

    @Before
    fun setUpHome() {
        // The shared state lives as long as the process, which outlasts one test.
        ReflectionHelpers.setStaticField(WidgetSharedInstance::class.java, "instance", WidgetSharedInstance())
        context = RuntimeEnvironment.getApplication()
        server = StubServer()
        // ApiClient sends every request to this test's server from here on.
        System.setProperty("api.baseUrl", server.baseUrl)
        // The @Config shadow makes this give a ShadowHomeScreen.
        home = Shadow.extract(AppWidgetManager.getInstance(context))
        // Exceptions on background threads land here instead of passing unseen; tests assert the
        // list is empty.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
    }

    @After
    fun stopServer() {
        // Lets this test's downloads end before the next test's server takes the setting.
        do {
            val seen = server.requests.size
            Thread.sleep(300)
        } while (server.requests.size != seen)
        server.stop()
    }

    /**
     * The app's preferences file; every key carries the flutter. prefix, which setPrefs adds.
     */
    val prefs get() = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    fun setPrefs(vararg values: Pair<String, String>) {
        val editor = prefs.edit()
        // commit writes at once, so code that runs next reads the new values.
        values.forEach { (key, value) -> editor.putString("flutter.$key", value) }
        editor.commit()
    }

    fun broadcast(provider: Class<out AppWidgetProvider>, action: String) {
        context.sendBroadcast(Intent(context, provider).setAction(action))
        waitFor { true }
    }

    /**
     * An alarm is matched by the action of the intent inside its PendingIntent.
     */
    fun alarms(action: String) = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == action }

    fun shown(appWidgetId: Int, viewId: Int): List<String> = texts(home.getViewFor(appWidgetId).findViewById<View>(viewId)!!)

    fun requests(path: String) = server.requests.filter { it.startsWith(path) }

    // Taps a grid cell as the launcher does, then delivers what the tap sends.
    fun tap(appWidgetId: Int, gridId: Int, position: Int) {
        val grid = home.getViewFor(appWidgetId).findViewById<AdapterView<*>>(gridId)!!
        // Goes through the grid's item-click handling, which sends what the widget set for the
        // cell.
        grid.performItemClick(home.cells(appWidgetId, gridId)[position], position, position.toLong())
        waitFor { true }
    }

    // Turns the screen, so that the launcher redraws the widget from what Android keeps of it, and
    // checks that the reload button and the cells still answer a tap.
    fun turn(appWidgetId: Int, reloadId: Int, gridId: Int) {
        home.reconstructWidgetViewAsIfPhoneWasRotated(appWidgetId)
        assertTrue(home.getViewFor(appWidgetId).findViewById<View>(reloadId)!!.hasOnClickListeners())
        assertNotNull(home.getViewFor(appWidgetId).findViewById<AdapterView<*>>(gridId)!!.onItemClickListener)
    }

    fun remove(appWidgetId: Int) {
        home.remove(appWidgetId)
        waitFor { true }
    }

    fun click(appWidgetId: Int, viewId: Int) {
        home.getViewFor(appWidgetId).findViewById<View>(viewId)!!.performClick()
        waitFor { true }
    }

    fun assertStarted(requestValue: String) {
        assertEquals(requestValue, prefs.getString("flutter.RequestValue", null))
        // nextStartedActivity takes the started intent off the queue, so a second call sees the
        // next one.
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
    }
}
