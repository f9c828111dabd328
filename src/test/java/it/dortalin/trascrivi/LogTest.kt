package it.dortalin.trascrivi

import android.content.Intent
import android.content.ContentProvider
import android.content.ContentValues
import android.os.Bundle
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A folder picked by the user: a small document tree over a temporary folder (the host's part). */
class CartellaProva : ContentProvider() {
    val base: File get() = File(context!!.cacheDir, "albero").apply { mkdirs() }
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
        MatrixCursor(p).apply { newRow().add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR).add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE) }
    override fun call(metodo: String, arg: String?, extra: Bundle?): Bundle {
        val nome = extra!!.getString(Document.COLUMN_DISPLAY_NAME)!!.also { File(base, it).createNewFile() }
        return Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(extra.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java), nome)) }
    }
    override fun openFile(uri: Uri, modo: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(base, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(modo))
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, v: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

class LogTest : ProvaApp() {
    private fun tieni() {
        rule.onNodeWithText("Analyst: Mirtillo", substring = true).performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(5200)
        rule.onNodeWithText("Analyst: Mirtillo", substring = true).performTouchInput { up() }
        rule.waitForIdle()
    }

    @Test fun logDalPiede() {
        val s = avvia()
        rule.runOnIdle { vaisezionefnz("impostazioni") }
        tieni()
        assertTrue(gloattivolog)
        assertTrue(filelogfnz().readText().contains("log attivato"))
        tieni()
        rule.onNodeWithText("Condividi").performClick()
        val scelta = shadowOf(app).nextStartedActivity
        val invio = scelta.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("content://it.dortalin.trascrivi.fileprovider/log/log.json", invio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString())

        Robolectric.setupContentProvider(CartellaProva::class.java, "prova.documenti")
        val albero = DocumentsContract.buildTreeDocumentUri("prova.documenti", "radice")
        tieni()
        rule.onNodeWithText("Ferma").performClick()
        rule.onNodeWithText("Salva su cartella...").performClick()
        scegli(s, albero)
        val copie = File(app.cacheDir, "albero").listFiles()!!
        assertEquals(1, copie.size)
        assertTrue(copie[0].readText().contains("log attivato"))
        assertFalse(filelogfnz().exists())
        assertFalse(gloattivolog)
        assertEquals(albero.toString(), glocfg.getString("cartellalog"))
    }

    @Test fun logSpentoNonScrive() {
        avvia()
        scrivilogfnz("prova", "riga")
        assertFalse(filelogfnz().exists())
        // a press cancelled before 5 s (the finger leaves the footer) is not a hold
        rule.runOnIdle { vaisezionefnz("impostazioni") }
        rule.onNodeWithText("Analyst: Mirtillo", substring = true).performTouchInput { down(center); moveTo(Offset(center.x, -100f)); up() }
        rule.waitForIdle()
        assertFalse(gloattivolog)
    }
}
