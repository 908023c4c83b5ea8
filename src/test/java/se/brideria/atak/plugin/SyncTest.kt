/*
 * Tests the plug-in against a live SyncServer on a free local port, driving it through the
 * NativeBridge the page uses and reading back its sync state as JSON. A second device is imitated
 * with ServerClient calls made straight to the server, so its revisions reach this plug-in only
 * through the server. Answers to the page's look-ups are read from the last script the WebView
 * evaluated. JUnit runs the base class's @Before before this one and this class's @After before
 * the base one, so the plug-in starts before the server and the server stops before the plug-in.
 */
package se.brideria.atak.plugin

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.syncserver.SyncServer
import java.io.File

/** Against the sync server stand-in: enrolment, revision sync, live channel, look-ups. */
class SyncTest : StartedPlugin() {
    private lateinit var server: SyncServer

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port; the two enrolment tokens map to different orgs,
        // which the search-scope test relies on.
        server = SyncServer(0, mapOf("secret" to "org1", "other" to "org2")).start()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Parsed afresh on each call, so every read sees the current state.
     */
    private fun state() = JSONObject(native.getSyncState())

    /**
     * Unit A1 matches the unit that otherDevice enrols with and that the live-channel test
     * subscribes to.
     */
    private fun rev(id: String, hmac: String, name: String = "Kalle") =
        JSONObject().put("revId", id).put("patientKey", hmac).put("name", name).put("unit", "A1")

    private fun enroll() {
        native.setServerUrl(server.url)
        native.enroll("secret")
        settle()
    }

    /** Another device, enrolled with [token], pushing revisions itself. */
    private fun otherDevice(token: String = "secret", id: String = "dev-2"): (JSONObject) -> Unit {
        val client = ServerClient()
        // Each call enrols a further device, so calling with another token puts its revisions in
        // that token's org.
        val deviceToken = client.enroll(server.url, token, id, "uid-b", "Bravo", "A1").body!!.getString("deviceToken")
        return { rev -> assertTrue(client.pushRevisions(server.url, id, deviceToken, JSONArray().put(rev)).ok) }
    }

    private fun lastScript(containing: String) =
        await { shadowOf(host.webView).lastEvaluatedJavascript?.takeIf { it.contains(containing) } }

    /** What the page got for [reqId] through window.__fbpAsyncResult(reqId, json). */
    private fun asyncResult(reqId: String): JSONObject {
        // For window.__fbpAsyncResult("q0", "{...}"), substringAfter leaves "q0", "{...}") and
        // dropLast removes the closing parenthesis; wrapped in brackets it is a JSON array whose
        // second element is the result's JSON text.
        val args = lastScript("__fbpAsyncResult(\"$reqId\"").substringAfter("__fbpAsyncResult(").dropLast(1)
        return JSONObject(JSONArray("[$args]").getString(1))
    }

    @Test
    fun enrolmentNeedsTheRightTokenAndSurvivesARestart() {
        native.setServerUrl(server.url + "/")
        settle()
        // The trailing slash is kept as given.
        assertEquals(server.url + "/", native.getServerUrl())
        native.enroll("")
        // No settle is needed here, so an empty token is refused before any request.
        assertEquals("tomt token", state()["lastError"])
        native.enroll("wrong")
        settle()
        assertEquals("unknown enrolment token", state()["lastError"])
        assertFalse(state().getBoolean("enrolled"))

        native.enroll("secret")
        settle()
        assertEquals(listOf(true, "org1", JSONObject.NULL), listOf(state()["enrolled"], state()["org"], state()["lastError"]))
        assertTrue(JSONObject(native.getDeviceIdentity()).getBoolean("enrolled"))

        restart()
        assertEquals(listOf(true, "org1", server.url + "/"), listOf(state()["enrolled"], state()["org"], native.getServerUrl()))
        val onDisk = File(host.activity.filesDir, "fbp-sync/device-token").readText()
        // The stored token differs from its decryption, so it is kept encrypted on disk.
        assertNotEquals(onDisk, Crypto.decrypt(onDisk))
    }

    @Test
    fun revisionsWaitForEnrolmentAndA401UnenrolsButKeepsTheQueue() {
        native.setServerUrl(server.url)
        assertTrue(native.queueRevision(rev("r1", "h1").toString()))
        settle()
        // Without enrolment the revision stays queued.
        assertEquals(1, state().getInt("queued"))

        native.enroll("secret")
        settle()
        assertEquals(listOf(0, true), listOf(state()["queued"], state()["lastPushOk"]))
        val other = ServerClient()
        val token = other.enroll(server.url, "secret", "dev-2", "uid-b", "Bravo", "A1").body!!.getString("deviceToken")
        // The second device finding r1 under h1 shows the push reached the server.
        assertEquals("r1", other.fetchPatient(server.url, "dev-2", token, "h1").body!!.getJSONObject("revision")["revId"])

        // This server knows no tokens, so the next push gets 401; enrolment is dropped but r2
        // stays queued.
        val forgetful = SyncServer(0, emptyMap()).start()
        native.setServerUrl(forgetful.url)
        native.queueRevision(rev("r2", "h1").toString())
        settle()
        forgetful.stop()
        assertEquals(listOf(false, 1, "unauthorized"), listOf(state()["enrolled"], state()["queued"], state()["lastError"]))
    }

    @Test
    fun theLiveChannelBringsOtherDevicesRevisionsForMyUnitToThePage() {
        enroll()
        native.setSyncUnit("A1")
        // takeIf turns false into null, so await keeps polling until the channel is live.
        await { state().getBoolean("live").takeIf { it } }
        otherDevice()(rev("r9", "h9"))
        assertTrue(lastScript("__fbpRemoteRevision").contains("r9"))
    }

    @Test
    fun lookUpsAnswerThePageThroughAsyncResult() {
        native.searchPatients("kalle", "q0")
        assertEquals("ej registrerad", asyncResult("q0")["error"])
        enroll()
        native.queueRevision(rev("r1", "h1").toString())
        settle()
        otherDevice()(rev("r2", "h1", "Kalle B"))

        // Upper case still finds Kalle, so the search ignores case.
        native.searchPatients("KALLE", "q1")
        assertEquals("h1", asyncResult("q1").getJSONArray("results").getJSONObject(0)["hmac"])
        native.fetchPatient("h1", "q2")
        assertEquals("r2", asyncResult("q2").getJSONObject("revision")["revId"])
        native.getPatientVersions("h1", "q3")
        // Both pushes under h1 count as versions, and the two devices' revisions make h1 a
        // conflict in unit A1.
        assertEquals(2, asyncResult("q3").getJSONArray("versions").length())
        native.getConflicts("A1", "q4")
        assertEquals("h1", asyncResult("q4").getJSONArray("conflicts").getJSONObject(0)["hmac"])
        native.resolvePatient(JSONObject().put("hmac", "h1").put("revision", rev("r3", "h1")).toString(), "q5")
        assertEquals(true, asyncResult("q5")["resolved"])
        native.getConflicts("A1", "q6")
        assertEquals(0, asyncResult("q6").getJSONArray("conflicts").length())
    }

    @Test
    fun searchScopeAndLookUpErrors() {
        enroll()
        otherDevice("secret")(rev("r1", "h1"))
        otherDevice("other", "dev-3")(rev("r2", "h2", "Kalle C"))
        native.searchPatients("kalle", "own")
        // The default search sees only org1; the dev-3 revision was pushed under org2.
        assertEquals(1, asyncResult("own").getJSONArray("results").length())
        native.searchPatientsScoped("kalle", "all", "all")
        assertEquals(2, asyncResult("all").getJSONArray("results").length())

        native.fetchPatient("nobody", "q1")
        assertEquals("unknown patient", asyncResult("q1")["error"])
        native.resolvePatient("not json", "q2")
        assertEquals("ogiltig begäran", asyncResult("q2")["error"])
    }
}
