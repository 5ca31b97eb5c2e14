package com.bravorix.youtubenomad

import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Robolectric's content resolver keeps no bytes: what the app saves through MediaStore goes to [dir] under its display name. */
fun keepDownloads(dir: File) {
    val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
    dir.mkdirs()
    for (n in 1L..100L) resolver.registerOutputStreamSupplier(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, n)) {
        FileOutputStream(File(dir, resolver.insertStatements.last().contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME)))
    }
}

/** Runs the main looper until the job that is running has ended. */
fun awaitJob() {
    while (Downloader.busy.value) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Starts the app as Android would, from its launcher intent or from a share of -Dlink=TEXT, taps the
 * views named in -Dtap=id,id, waits for the job they started and prints the status and the history;
 * the screen goes to target/screen.png. Not a test: `mvn test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @Test
    fun start() {
        keepDownloads(File("target/Download"))
        val activity = launch(System.getProperty("link")?.let { Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it) })
        for (name in System.getProperty("tap", "").split(',').filter { it.isNotBlank() }) {
            activity.tap(R.id::class.java.getField(name).getInt(null))
            awaitJob()
        }
        println("Status: ${Downloader.status.value}")
        HistoryStore.items.value.forEach { println("${if (it.success) "Saved " else "Failed"}  ${it.quality}  ${it.title}  ${it.uri ?: ""}") }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
