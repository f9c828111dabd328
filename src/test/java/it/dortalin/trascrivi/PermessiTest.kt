/*
 * Drives the permission flow through Robolectric's shadow application, which decides which
 * permissions count as granted. Each test denies some permissions, starts the app, and checks the
 * blocking screen or the settings rows. It then grants permissions and brings the activity back
 * with riprendi, which moves it to CREATED and back to RESUMED so that resume-time checks run
 * again. promemoria also fires the scheduled reminder by hand and follows its notification into a
 * new activity.
 */
package it.dortalin.trascrivi

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PermessiTest : ProvaApp() {
    private fun riprendi(s: ActivityScenario<MainActivity>) { s.moveToState(Lifecycle.State.CREATED); s.moveToState(Lifecycle.State.RESUMED); rule.waitForIdle() }

    @Test fun bloccoEPermessi() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // An empty array overrides avvia's default, so both permissions stay denied.
        val s = avvia(*arrayOf<String>())
        rule.onNodeWithText("Serve un permesso per continuare").assertExists()
        // While a needed permission is missing, the home action is not shown.
        rule.onNodeWithText("Trascrivi file audio o video").assertDoesNotExist()
        rule.onNodeWithText("Concedi: Microfono").performClick()
        // The button asks the system for the microphone permission, first in the request.
        s.onActivity { assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(it).lastRequestedPermission.requestedPermissions[0]) }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        riprendi(s)
        // With only notifications missing, the app is no longer blocked but shows a banner that
        // opens the permission rows.
        rule.onNodeWithText("Alcuni permessi non sono a posto. Tocca per sistemarli.").performClick()
        rule.onNodeWithText("Microfono (necessario)").assertExists()
        rule.onNodeWithText("Notifiche (facoltativo)").assertExists()
        rule.onNodeWithText("Concesso").assertExists()
        // The microphone row shows granted and the notifications row shows missing.
        rule.onNodeWithText("Mancante").assertExists()
    }

    @Test fun promemoria() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val s = avvia(Manifest.permission.RECORD_AUDIO)
        // Starting without the notification permission must already have scheduled an alarm. Its
        // PendingIntent's saved intent is delivered to PromemoriaPermessi directly.
        val allarme = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        PromemoriaPermessi().onReceive(app, shadowOf(allarme.operation).savedIntent)
        val nm = app.getSystemService(NotificationManager::class.java)
        // The notification with id 41 opens the app with apripermessi set.
        val apri = shadowOf(shadowOf(nm).getNotification(41).contentIntent).savedIntent
        assertTrue(apri.getBooleanExtra("apripermessi", false))
        s.close()
        val s2 = ActivityScenario.launch<MainActivity>(apri)
        rule.waitForIdle()
        // That intent lands on the settings with the permission rows.
        rule.onNodeWithText("Impostazioni").assertExists()
        rule.onNodeWithText("Notifiche (facoltativo)").assertExists()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        riprendi(s2)
        // After the grant and the resume, the notification is removed.
        assertNull(shadowOf(nm).getNotification(41))
    }

    @Test fun ritornoDalleImpostazioniDiSistema() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val s = avvia(Manifest.permission.POST_NOTIFICATIONS)
        rule.onNodeWithText("Concedi: Microfono").performClick()
        // A second tap on the same button opens the system's app details settings instead of
        // requesting the permission again.
        rule.onNodeWithText("Concedi: Microfono").performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        riprendi(s)
        rule.onNodeWithText("Mancano ancora: Microfono.").assertExists()
        rule.onNodeWithText("OK").performClick()
        riprendi(s)
        // Once dismissed, the message does not come back on a further resume.
        assertEquals(0, rule.onAllNodesWithText("Mancano ancora: Microfono.").fetchSemanticsNodes().size)
    }
}
