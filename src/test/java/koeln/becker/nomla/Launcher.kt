package koeln.becker.nomla

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.security.Security
import java.time.Duration

import koeln.becker.nomla.app.AppContainer
import koeln.becker.nomla.db.NomlaRepository
import koeln.becker.nomla.mumble.model.Server
import koeln.becker.nomla.mumble.net.Pkcs12Certificates
import koeln.becker.nomla.servers.PublicServerFetcher

import kotlin.system.exitProcess

import kotlinx.coroutines.runBlocking

import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, Robolectric, as a phone would: the Application and the launcher
 * activity of the manifest. Once the app has settled it writes a screenshot of the activity's window
 * to OUT.png and prints the texts it shows; then again after each tap, to OUT-1.png and on. Not a
 * test: the README's command runs it (`mvn -B -q process-test-classes -Dlaunch="OUT.png OPTIONS"`, the launch
 * profile of app/pom.xml), with the options:
 * - `--list URL`: where the public server list is fetched, e.g. the stand-in of stubs/publist;
 * - `--favourite NAME,HOST,PORT,USER`: a favourite the phone's storage holds at the start;
 * - `--tap STRING`: taps the view showing the string resource of that name, e.g. drawer_public.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launcher {
    fun start() {
        val args = System.getProperty(ARGS).split(" ").filter { it.isNotEmpty() }
        val out = File(args[0])
        val app = RuntimeEnvironment.getApplication()
        // The phone's own BKS key store, in which the app pins server certificates.
        Security.addProvider(Pkcs12Certificates.PROVIDER)
        val taps = mutableListOf<String>()
        for ((option, value) in args.drop(1).chunked(2).map { it[0] to it[1] }) {
            when (option) {
                "--list" -> AppContainer.of(app).replaceParts { it.copy(newPublicServerFetcher = { PublicServerFetcher(value) }) }
                "--favourite" -> {
                    val (name, host, port, user) = value.split(",")
                    runBlocking { NomlaRepository.get(app).io { addServer(Server(-1, name, host, port.toInt(), user, null)) } }
                }
                "--tap" -> taps += app.getString(app.resources.getIdentifier(value, "string", app.packageName))
                else -> error("Unknown option $option")
            }
        }

        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        settle()
        show(activity, out)
        taps.forEachIndexed { n, text ->
            val shown = checkNotNull(find(activity.window.decorView, text)) { "Nothing shows \"$text\"" }
            generateSequence(shown) { it.parent as? View }.first { it.isClickable }.performClick()
            settle()
            show(activity, File(out.parentFile, "${out.nameWithoutExtension}-${n + 1}.png"))
        }
    }

    /** Lets the app run for a while: fetches, pings and their answers. */
    private fun settle() {
        repeat((SETTLE_MILLIS / FRAME_MILLIS).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS))
            Thread.sleep(FRAME_MILLIS)
        }
    }

    private fun show(activity: Activity, png: File) {
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, PNG_QUALITY, it) }
        println("== ${png.path}")
        texts(window).forEach(::println)
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text.toString().takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The view showing [text]; the drawer's, shown or not, count too. */
    private fun find(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.toString() == text }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Runs [start] in a Robolectric sandbox, as the runner runs a test method. */
    class Runner(type: Class<*>) : RobolectricTestRunner(type) {
        override fun computeTestMethods(): List<FrameworkMethod> = listOf(FrameworkMethod(testClass.javaClass.getMethod("start")))

        /** The runner inside the sandbox, on the class as the sandbox loads it. */
        override fun getHelperTestRunner(bootstrappedTestClass: Class<*>): RobolectricTestRunner.HelperTestRunner =
            object : RobolectricTestRunner.HelperTestRunner(bootstrappedTestClass) {
                override fun computeTestMethods(): List<FrameworkMethod> = listOf(FrameworkMethod(testClass.javaClass.getMethod("start")))
            }
    }

    companion object {
        /** The arguments, handed into the sandbox, whose classes are loaded apart. */
        private const val ARGS = "nomla.launch"
        private const val SETTLE_MILLIS = 4_000L
        private const val FRAME_MILLIS = 20L
        private const val PNG_QUALITY = 100

        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(ARGS, args.joinToString(" "))
            val result = JUnitCore().run(Request.runner(Runner(Launcher::class.java)))
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
