package se.brideria.atak.plugin

import android.util.Base64
import com.atakmap.android.contact.Contacts
import com.atakmap.android.contact.IndividualContact
import com.atakmap.android.cot.CotMapComponent
import com.atakmap.android.cot.importer.CotImporterManager
import com.atakmap.android.util.NotificationUtil
import com.atakmap.coremap.cot.event.CotDetail
import com.atakmap.coremap.cot.event.CotEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import se.brideria.atak.plugin.example.ExampleHost.Companion.DEVICE_UID
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** Patient cards over CoT, loopback, presence and page-state backup, through window.Native. */
class CotCardsTest : StartedPlugin() {
    private val sent get() = CotMapComponent.getExternalDispatcher().sent
    private val card = """{"name":"Kalle"}"""

    private fun decode(e: CotEvent) = JSONObject(
        GZIPInputStream(Base64.decode(e.findDetail("__fbp").innerText, Base64.NO_WRAP).inputStream()).reader().readText(),
    )

    private fun gz64(text: String) = Base64.encodeToString(
        ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray(),
        Base64.NO_WRAP,
    )

    private fun envelope(kind: String, msgId: String, audience: String = DEVICE_UID, unit: String? = null) = JSONObject()
        .put("v", 1).put("kind", kind).put("msgId", msgId).put("audience", audience).put("payload", card)
        .put("from", JSONObject().put("uid", "uid-b").put("callsign", "Bravo").putOpt("unit", unit))

    /** The network delivers a CoT event from uid-b to the registered importers. */
    private fun arrive(env: JSONObject, detailText: String = gz64(env.toString())) {
        CotImporterManager.getInstance().importEvent(CotEvent().apply {
            type = CotTransport.EVENT_TYPE
            uid = "uid-b.fbp.1"
            setDetail(CotDetail("detail").apply {
                addChild(CotDetail("__fbp").apply { setAttribute("enc", "gz64"); innerText = detailText })
            })
        })
        settle()
    }

    private fun status(requestId: String): String {
        val all = JSONArray(native.getSendStatuses())
        return (0 until all.length()).map { all.getJSONObject(it) }.single { it["requestId"] == requestId }.getString("status")
    }

    private fun inbox() = JSONArray(native.takeInbox())

    @Test
    fun aSentCardIsResentUntilTheReceiverAcks() {
        assertTrue(native.sendPatient("req-1", card, "uid-b"))
        settle()
        val env = decode(sent.single())
        assertEquals(listOf(1, "patient", "uid-b", card), listOf(env["v"], env["kind"], env["audience"], env["payload"]))
        assertEquals(DEVICE_UID, env.getJSONObject("from").getString("uid"))
        assertEquals("sending", status("req-1"))

        advance(Duration.ofSeconds(5))
        assertEquals(2, sent.size)
        arrive(JSONObject().put("v", 1).put("kind", "ack").put("msgId", "ack-1").put("ackFor", env["msgId"])
            .put("audience", DEVICE_UID).put("from", JSONObject().put("uid", "uid-b")))
        assertEquals("delivered", status("req-1"))
        advance(Duration.ofSeconds(10))
        assertEquals(2, sent.size)
    }

    @Test
    fun anUnackedSendResumesAfterARestartAndTimesOut() {
        native.sendPatient("req-1", card, "uid-b")
        settle()
        restart()
        settle()
        assertEquals("sending", status("req-1"))
        assertEquals(2, sent.size)
        assertEquals(decode(sent[0])["msgId"], decode(sent[1])["msgId"])
        advance(Duration.ofSeconds(95))
        assertEquals("timeout", status("req-1"))
    }

    @Test
    fun badSendsFailAndNothingGoesOut() {
        native.sendPatient("empty", "", "uid-b")
        native.sendPatient("large", "x".repeat(8193), "uid-b")
        native.sendPatient("nobody", card, "")
        assertFalse(native.sendPatient("long-audience", card, "a".repeat(129)))
        settle()
        assertEquals(listOf("failed", "failed", "failed"), listOf(status("empty"), status("large"), status("nobody")))
        assertTrue(sent.isEmpty())
    }

    @Test
    fun aReceivedCardIsStoredNotifiedAndAckedButStoredOnce() {
        arrive(envelope("patient", "m-1"))
        val item = inbox().getJSONObject(0)
        assertEquals(listOf("m-1", "Bravo", card), listOf(item["msgId"], item["fromCallsign"], item["payload"]))
        assertFalse(File(JSONObject(native.getSelfInfo()).getString("storeRoot"), "inbox.json").readText().contains("Kalle"))
        assertEquals("Fältjournalen: Patientkort mottaget från Bravo", NotificationUtil.getInstance().posted.single())
        val ack = decode(sent.single())
        assertEquals(listOf("ack", "m-1", "uid-b"), listOf(ack["kind"], ack["ackFor"], ack["audience"]))

        arrive(envelope("patient", "m-1"))
        assertEquals(2, sent.size)
        assertEquals(1, inbox().length())
        assertTrue(native.confirmImported("m-1"))
        assertFalse(native.confirmImported("m-1"))

        restart()
        arrive(envelope("patient", "m-1"))
        assertEquals(0, inbox().length())
        assertEquals("ack", decode(sent.last())["kind"])
    }

    @Test
    fun cardsForOthersAndMalformedEnvelopesAreDroppedWithoutAck() {
        arrive(envelope("patient", "m-1", audience = "uid-x"))
        arrive(envelope("patient", "m-2"), detailText = "!!not base64!!")
        arrive(envelope("patient", "m-3").put("v", 2))
        arrive(envelope("gossip", "m-4"))
        arrive(envelope("patient", "bad id!"))
        arrive(envelope("patient", "m-5").put("payload", "x".repeat(8193)))
        arrive(envelope("patient", "m-6"), detailText = "A".repeat(60_001))
        assertEquals(0, inbox().length())
        assertTrue(sent.isEmpty())
        arrive(envelope("patient", "m-7"))
        assertEquals(1, inbox().length())
    }

    @Test
    fun inLoopbackACardToMyselfLandsInMyInbox() {
        native.setLoopback(true)
        val me = JSONArray(native.getContacts()).getJSONObject(0)
        assertEquals(DEVICE_UID, me.getString("uid"))
        native.sendPatient("req-1", card, DEVICE_UID)
        settle()
        assertEquals(card, inbox().getJSONObject(0).getString("payload"))
        assertEquals("delivered", status("req-1"))
    }

    @Test
    fun theUnitRidesInEnvelopesAndPresenceLabelsContacts() {
        Contacts.getInstance().setContacts(listOf(IndividualContact("Bravo", "uid-b")))
        advance(Duration.ofSeconds(3))
        assertTrue(sent.isEmpty())

        native.setSyncUnit("A1")
        advance(Duration.ofSeconds(30))
        val presence = decode(sent.single())
        assertEquals(listOf("presence", "all", "A1"), listOf(presence["kind"], presence["audience"], presence.getJSONObject("from")["unit"]))
        native.sendPatient("req-1", card, "uid-b")
        settle()
        assertEquals("A1", decode(sent.last()).getJSONObject("from").getString("unit"))

        arrive(envelope("presence", "p-1", audience = "all", unit = "B2"))
        val bravo = JSONArray(native.getContacts()).getJSONObject(0)
        assertEquals(listOf("B2", "Bravo"), listOf(bravo["callsign"], bravo["atakCallsign"]))
    }

    @Test
    fun backupsRotateAndRestoreTheNewestValidSnapshot() {
        fun snapshot(ts: Int) = """{"keys":{"n":$ts},"ts":$ts}"""
        for (ts in 1..3) assertTrue(native.backupState(snapshot(ts)))
        assertEquals(snapshot(3), native.restoreState())
        val root = JSONObject(native.getSelfInfo()).getString("storeRoot")
        File(root, "backup/state-A.json").writeText("not json") // held 1, then 3
        assertEquals(snapshot(2), native.restoreState())

        val path = native.exportSnapshot()
        assertTrue(path, path.matches(Regex("\\Q$root\\E/export/brideria-\\d{8}-\\d{6}\\.json")))
        assertTrue(File(path).isFile)

        assertFalse(native.backupState("""{"ts":4}"""))
        assertFalse(native.backupState("not json"))
        assertFalse(native.backupState("""{"keys":"${"x".repeat(6_000_000)}"}"""))
        assertEquals(snapshot(2), native.restoreState())
    }
}
