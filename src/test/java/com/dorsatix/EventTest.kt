package com.dorsatix

import android.app.AlarmManager
import android.app.NotificationManager
import android.view.View
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class EventTest : AppTest() {
    @Test
    fun alarmsAreSetAtEventStartsAndShowTheirNotification() {
        Stub.admin("file/version.json", notNewer)
        val c = launch()
        val app = RuntimeEnvironment.getApplication()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // the catalog's event starts daily at 18:00 UTC: eight starts in the coming eight days
        assertEquals(8, alarms.size)
        val now = System.currentTimeMillis()
        for (a in alarms) {
            val at = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = a.triggerAtMs }
            assertEquals(18, at.get(Calendar.HOUR_OF_DAY))
            assertTrue(a.triggerAtMs > now && a.triggerAtMs <= now + 8 * 86_400_000L)
        }
        // the alarm's broadcast, delivered to its receiver as the system would
        EventNotifier.Receiver().onReceive(app, shadowOf(alarms.first().operation).savedIntent)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Drip Doge", n.extras.getString("android.title"))
        assertEquals("Double rewards", n.extras.getString("android.text"))
        assertTrue(shadowOf(n.contentIntent).isActivityIntent)
        // the event leaves the catalog: the next sync leaves no alarm for it
        Stub.admin("file/catalog.json", File("stubs/data/catalog.json").readText().replace("\"events\"", "\"pastEvents\""))
        c.get().findViewById<View>(R.id.status).performClick()
        until { !File(app.filesDir, "remote/catalog.json").readText().contains("\"events\"") && !Remote.checking }
        until { shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty() }
    }
}
