/*
 * Carries patient cards, acknowledgements and presence notices between devices as JSON envelopes,
 * gzip-compressed, base64-encoded and placed in one CoT detail child. Outgoing envelopes go
 * through buildEvent and dispatch. Incoming events of EVENT_TYPE arrive through the registered
 * importer and pass through parseAndValidate before being routed by their "kind". Patient cards
 * are kept in an outbox and rebroadcast on the handler thread until an ack removes them or their
 * deadline passes. Received cards are deduplicated by msgId and held in an inbox until
 * confirmImported. start() must run before send(), and the inbox, outbox and seen-id set are
 * written to the FileStore so they survive a restart.
 */
package se.brideria.atak.plugin

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.util.Log
import com.atakmap.android.contact.Contacts
import com.atakmap.android.contact.IndividualContact
import com.atakmap.android.cot.CotMapComponent
import com.atakmap.android.cot.importer.CotEventTypeImporter
import com.atakmap.android.cot.importer.CotImporterManager
import com.atakmap.android.maps.MapView
import com.atakmap.android.util.ATAKConstants
import com.atakmap.android.util.NotificationUtil
import com.atakmap.comms.CommsMapComponent.ImportResult
import com.atakmap.coremap.cot.event.CotDetail
import com.atakmap.coremap.cot.event.CotEvent
import com.atakmap.coremap.cot.event.CotPoint
import com.atakmap.coremap.maps.coords.GeoPoint
import com.atakmap.coremap.maps.time.CoordinatedTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Transport mellan fältjournalen och ATAK över det vanliga CoT-nätet.
 *
 * Sändning: bygger ett CoT-event (typ u-fbp-patient) med patientkortet
 * gzip64-komprimerat i <__fbp enc="gz64"> och skickar det på broadcast.
 * Kuverten redundanssänds var 5:e sekund i högst 90 sekunder tills mottagaren
 * kvitterar med en ack — då räknas kortet som levererat.
 *
 * Mottagning: en CotEventImporter registreras för eventtypen och lämnar
 * inkommande events hit.
 *
 * Patientkort dedupliceras på msgId; varje mottaget kort kvitteras,
 * även dubbletter.
 */
class CotTransport(
    private val mapView: MapView,
    private val store: FileStore,
) {

    /**
     * Limits and timings shared by the sending and receiving paths, so a card accepted by send()
     * also passes the receiver's checks.
     */
    companion object {
        private const val TAG = "FbpCotTransport"
        const val EVENT_TYPE = "u-fbp-patient"
        private const val DETAIL_TAG = "__fbp"
        private const val PROTOCOL_VERSION = 1

        /**
         * Applied in send, parseAndValidate and injectReceivedCard, so every path into the inbox
         * uses the same payload size bound.
         */
        private const val MAX_PAYLOAD_CHARS = 8192
        /**
         * Bounds the base64 text both when building and when parsing; times four (240,000 bytes)
         * it also caps the decompressed envelope.
         */
        private const val MAX_DETAIL_CHARS = 60000

        /**
         * With a 5 s interval and a 90 s window, an unacknowledged card is rebroadcast roughly
         * eighteen times after its first dispatch before it is marked timeout.
         */
        private const val RESEND_INTERVAL_MS = 5_000L
        private const val RESEND_WINDOW_MS = 90_000L
        /**
         * The first presence goes out 3 s after start(), then every 30 s.
         */
        private const val PRESENCE_INTERVAL_MS = 30_000L
        private const val STALE_MINUTES = 5

        /**
         * Each cap evicts the oldest insertion-ordered entries, except statuses, whose map has no
         * insertion order.
         */
        private const val SEEN_CAP = 2_000
        private const val INBOX_CAP = 5_000
        private const val STATUS_CAP = 500

        // Notisen innehåller inga patientuppgifter.
        private const val NOTIFICATION_ID = 42_170

        private const val INBOX_FILE = "inbox.json"
        private const val OUTBOX_FILE = "outbox.json"
        private const val SEEN_FILE = "seen.json"
        // seen.json skrivs var tionde ändring och alltid vid stop.
        private const val SEEN_PERSIST_EVERY = 10
    }

    // callback som kallas efter ändringar (sände-status klar/timeout,
    // mottagna kort) — fältjournalen uppdaterar gränssnittet.
    @Volatile var onChanged: (() -> Unit)? = null

    // Planenhet ("A1" ...) som skickas med i from och i presence.
    @Volatile var unitProvider: (() -> String?)? = null

    // Loopback: egna kuvert hanteras även lokalt.
    @Volatile
    var loopback: Boolean = false

    /**
     * Every dispatch, resend timer and presence tick runs on this thread; handler stays null until
     * start(), and send() treats that as failure.
     */
    private val handlerThread = HandlerThread("FbpCotTransport")
    private var handler: Handler? = null
    /**
     * Counter appended to event uids so two events built in the same millisecond still get
     * distinct uids.
     */
    private val seq = AtomicLong()
    private var importer: CotEventTypeImporter? = null

    // mottaget men ej importerat (stannar tills confirmImported)
    private val pendingInbox = LinkedHashMap<String, JSONObject>() // synkas på this
    // msgId:n för redan mottagna patientkort (dedup)
    private val seenMsgIds = LinkedHashSet<String>()
    // utgående som väntar på mottagar-ack
    private val outbox = ConcurrentHashMap<String, OutboxEntry>() // msgId -> entry
    // msgStatus-uppslag (requestId -> status)
    private val statuses = ConcurrentHashMap<String, String>()
    // fältenheter bakom andra uid:n (för kontaktval/etikett): uid -> "A1"
    private val unitByUid = ConcurrentHashMap<String, String>()

    /**
     * Number of seen-set changes since the last write; it is only touched while holding the lock
     * on this.
     */
    private var seenDirtyCount = 0

    /**
     * Also the prefix of every event uid built here, which handleIncoming uses to recognise its
     * own events.
     */
    private val selfUid: String get() = MapView.getDeviceUid()

    /**
     * Falls back to the uid when the callsign is null or blank.
     */
    private val selfCallsign: String
        get() = mapView.deviceCallsign?.takeIf { it.isNotBlank() } ?: selfUid

    /**
     * envelopeJson is kept so the entry can be written to OUTBOX_FILE; event is built once and the
     * same object is rebroadcast on each resend, so resends share one CoT uid and time.
     */
    private class OutboxEntry(
        val requestId: String,
        val msgId: String,
        val envelopeJson: String,
        val deadlineAt: Long,
        val event: CotEvent,
    )

    // -- livscykel ---------------------------------------------------------

    fun start() {
        /**
         * The handler must exist before loadPersistedState, because resumed outbox entries post
         * their dispatch to it.
         */
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        loadPersistedState()

        /**
         * Routes every incoming event of EVENT_TYPE to handleIncoming; that method returns SUCCESS
         * on every path, rejected envelopes included.
         */
        val imp = object : CotEventTypeImporter(mapView, arrayOf(EVENT_TYPE)) {
            override fun importData(event: CotEvent, extras: Bundle): ImportResult =
                handleIncoming(event)
        }
        CotImporterManager.getInstance().registerImporter(imp)
        importer = imp
        Log.i(TAG, "startad, importer registrerad för $EVENT_TYPE (uid=$selfUid, inkorg=${pendingInbox.size}, outbox=${outbox.size})")

        /**
         * Starts the self-rescheduling presence loop.
         */
        handler?.postDelayed({ schedulePresence() }, 3_000)
    }

    /**
     * Unregistering first stops new incoming cards. The forced write saves seen ids that were not
     * yet on disk. quitSafely drops delayed resend and presence posts, while the outbox file keeps
     * unacknowledged entries for the next start().
     */
    fun stop() {
        importer?.let { CotImporterManager.getInstance().unregisterImporter(it) }
        importer = null
        onChanged = null
        synchronized(this) { persistSeen(force = true) }
        handlerThread.quitSafely()
        Log.i(TAG, "stoppad")
    }

    /**
     * Reads seen ids and the inbox under the lock, then the outbox. A parse error stops reading
     * that file at that point, and items already read are kept.
     */
    private fun loadPersistedState() {
        synchronized(this) {
            try {
                store.read(SEEN_FILE)?.let { s ->
                    val arr = JSONArray(s)
                    for (i in 0 until arr.length()) seenMsgIds.add(arr.getString(i))
                }
            } catch (e: Exception) {
                Log.w(TAG, "kunde inte läsa $SEEN_FILE", e)
            }
            try {
                store.read(INBOX_FILE)?.let { s ->
                    val arr = JSONArray(s)
                    for (i in 0 until arr.length()) {
                        val item = arr.getJSONObject(i)
                        val msgId = item.optString("msgId")
                        if (msgId.isNotEmpty()) pendingInbox[msgId] = item
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "kunde inte läsa $INBOX_FILE", e)
            }
        }
        // utkorgen: utgångna sändningar markeras timeout, övriga återupptas
        try {
            store.read(OUTBOX_FILE)?.let { s ->
                val arr = JSONArray(s)
                val now = System.currentTimeMillis()
                for (i in 0 until arr.length()) {
                    val item = arr.getJSONObject(i)
                    val requestId = item.optString("requestId")
                    val msgId = item.optString("msgId")
                    val envelopeJson = item.optString("envelope")
                    val deadline = item.optLong("deadlineAt")
                    // optString gives "" for missing keys, so incomplete entries are skipped and
                    // vanish from disk at the persistOutbox below.
                    if (requestId.isEmpty() || msgId.isEmpty() || envelopeJson.isEmpty()) continue
                    // A missing deadlineAt reads as 0, so such an entry is always marked timeout;
                    // these statuses live only in memory.
                    if (now > deadline) {
                        statuses[requestId] = "timeout"
                        continue
                    }
                    // The event is rebuilt with a new CoT uid and time, but the msgId is
                    // unchanged, so a receiver that already saw the card treats it as a duplicate
                    // and still acks it.
                    val event = try { buildEvent(JSONObject(envelopeJson)) } catch (_: JSONException) { null }
                    if (event == null) continue
                    statuses[requestId] = "sending"
                    outbox[msgId] = OutboxEntry(requestId, msgId, envelopeJson, deadline, event)
                    // Posted rather than called directly, so dispatch and the resend timers run on
                    // the handler thread.
                    handler?.post {
                        dispatch(event)
                        scheduleResend(msgId)
                    }
                    Log.i(TAG, "återupptog omsändning av $msgId (req=$requestId)")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "kunde inte läsa $OUTBOX_FILE", e)
        }
        // Rewrites the file with only the resumed entries, dropping expired and unbuildable ones.
        persistOutbox()
    }

    // inkorgen skrivs till disk efter varje ändring
    private fun persistInbox() {
        // The inbox is serialized and written under the lock, so an older snapshot can never be
        // written after a newer one.
        synchronized(this) {
            // Serialisation happens inside the lock so the snapshot matches pendingInbox at one
            // moment, e.g. two cards give a two-element array.
            val s = JSONArray().apply { pendingInbox.values.forEach { put(it) } }.toString()
            store.write(INBOX_FILE, s)
        }
    }

    /**
     * Locks on this, the same monitor as the inbox and seen set; outbox itself is a concurrent map
     * and can change while it is iterated here.
     */
    @Synchronized
    private fun persistOutbox() {
        val arr = JSONArray()
        for (e in outbox.values) {
            arr.put(
                JSONObject()
                    .put("requestId", e.requestId)
                    .put("msgId", e.msgId)
                    .put("envelope", e.envelopeJson)
                    .put("deadlineAt", e.deadlineAt)
            )
        }
        store.write(OUTBOX_FILE, arr.toString())
    }

    /**
     * Callers must hold the lock on this. With force false, the tenth call writes the file and
     * resets the count, so if the process ends without stop(), up to nine recent ids are missing
     * from disk.
     */
    private fun persistSeen(force: Boolean) {
        if (!force && ++seenDirtyCount < SEEN_PERSIST_EVERY) return
        seenDirtyCount = 0
        val s = JSONArray().apply { seenMsgIds.forEach { put(it) } }.toString()
        store.write(SEEN_FILE, s)
    }

    // -- identitet ---------------------------------------------------------

    private fun fromJson(): JSONObject =
        JSONObject()
            .put("uid", selfUid)
            .put("callsign", selfCallsign)
            .apply {
                // planenhet ("A1") om den är satt
                unitProvider?.invoke()?.takeIf { it.isNotBlank() }?.let { put("unit", it) }
            }

    // -- sändning ----------------------------------------------------------

    /** Skicka ett patientkort till en adressat (ATAK-uid) med redundanssändning. */
    fun send(requestId: String, payload: String, audienceUid: String) {
        // Before start(), or if start() was never called, the request fails at once without
        // touching the outbox.
        val h = handler
        if (h == null) {
            setStatus(requestId, "failed")
            return
        }
        // Mirrors the receiver's checks: payload of 1..8192 chars and audience of at most 128
        // chars.
        if (payload.length > MAX_PAYLOAD_CHARS || payload.isEmpty() || audienceUid.isEmpty() || audienceUid.length > 128) {
            Log.w(TAG, "send avvisad: payload=${payload.length} tecken")
            setStatus(requestId, "failed")
            return
        }

        // A random UUID is 36 letters, digits and hyphens, within the receiver's 64-character
        // msgId rule.
        val msgId = UUID.randomUUID().toString()
        val envelope = JSONObject()
            .put("v", PROTOCOL_VERSION)
            .put("kind", "patient")
            .put("msgId", msgId)
            .put("audience", audienceUid)
            .put("from", fromJson())
            .put("payload", payload)
            .put("ts", System.currentTimeMillis())

        // buildEvent returns null if gzip fails or the base64 text exceeds 60,000 chars.
        val event = buildEvent(envelope)
        if (event == null || !event.isValid) {
            Log.w(TAG, "send: ogiltigt event (för stort kuvert?)")
            setStatus(requestId, "failed")
            return
        }

        setStatus(requestId, "sending")
        // The deadline is fixed at creation, 90 s from now; resends never extend it.
        val entry = OutboxEntry(requestId, msgId, envelope.toString(), System.currentTimeMillis() + RESEND_WINDOW_MS, event)
        outbox[msgId] = entry
        // utkorgen skrivs till disk före första sändningen
        h.post {
            persistOutbox()
            dispatch(event)
            scheduleResend(msgId)
        }
        Log.i(TAG, "patientkort $msgId → $audienceUid (req=$requestId)")
    }

    /**
     * Each tick either rebroadcasts and schedules the next tick, or, once the deadline has passed,
     * removes the entry, saves the outbox and reports timeout.
     */
    private fun scheduleResend(msgId: String) {
        handler?.postDelayed({
            // If handleAck already removed the entry, the chain ends here without a status change.
            val entry = outbox[msgId] ?: return@postDelayed
            if (System.currentTimeMillis() > entry.deadlineAt) {
                outbox.remove(msgId)
                persistOutbox()
                setStatus(entry.requestId, "timeout")
                Log.w(TAG, "ingen kvittens för $msgId inom fönstret")
            } else {
                dispatch(entry.event)
                scheduleResend(msgId)
            }
        }, RESEND_INTERVAL_MS)
    }

    /**
     * A broadcast exception is only logged; the resend chain continues, so a later tick can still
     * get through.
     */
    private fun dispatch(event: CotEvent) {
        if (!event.isValid) {
            Log.w(TAG, "dispatch hoppad: ogiltigt event")
            return
        }
        try {
            CotMapComponent.getExternalDispatcher().dispatchToBroadcast(event)
        } catch (e: Exception) {
            Log.e(TAG, "dispatchToBroadcast misslyckades", e)
        }
        // loopback: hantera det egna kuvertet lokalt
        if (loopback) {
            // Posted to the handler so the own envelope is handled after this dispatch returns;
            // handlePatient still only accepts it if its audience is this uid or "all".
            handler?.post { handleIncoming(event) }
        }
    }

    // -- mottagning --------------------------------------------------------

    private fun handleIncoming(event: CotEvent): ImportResult {
        // Events without a uid are ignored but still reported as SUCCESS.
        val eventUid = event.uid ?: return ImportResult.SUCCESS
        // egna events ignoreras utom i loopback
        if (!loopback && eventUid.startsWith(selfUid)) return ImportResult.SUCCESS

        val envelope = parseAndValidate(event) ?: return ImportResult.SUCCESS
        recordUnit(envelope)

        when (envelope.optString("kind")) {
            "patient" -> handlePatient(envelope)
            "ack" -> handleAck(envelope)
            // presence: enheten registreras i recordUnit, ingen kvittens
            "presence" -> { }
        }
        return ImportResult.SUCCESS
    }

    /**
     * ConcurrentHashMap.put returns the previous value, so onChanged fires only when a uid's unit
     * is new or differs, e.g. a second "A1" from the same uid triggers nothing.
     */
    private fun recordUnit(envelope: JSONObject) {
        val from = envelope.optJSONObject("from") ?: return
        val uid = from.optString("uid")
        val unit = from.optString("unit")
        if (uid.isNotEmpty() && uid != selfUid && unit.isNotEmpty() &&
            unitByUid.put(uid, unit) != unit
        ) {
            Log.i(TAG, "Fältjournal-enhet '$unit' ← $uid")
            onChanged?.invoke()
        }
    }

    /**
     * Every copy of a card is acked, so several acks per msgId are normal; only the first finds
     * the entry, and later or unknown ackFor values return silently.
     */
    private fun handleAck(envelope: JSONObject) {
        val ackFor = envelope.optString("ackFor")
        val entry = outbox.remove(ackFor) ?: return
        persistOutbox()
        setStatus(entry.requestId, "delivered")
        Log.i(TAG, "kvittens mottagen för $ackFor")
        onChanged?.invoke()
    }

    /**
     * Accepts only cards addressed to this uid or "all", deduplicates them, persists new ones and
     * notifies, then acks the card whether it is new or not.
     */
    private fun handlePatient(envelope: JSONObject) {
        val audience = envelope.optString("audience")
        // Bara kort adresserade till oss eller till "all" tas emot;
        // övriga droppas utan kvittens.
        if (audience != selfUid && audience != "all") return
        val msgId = envelope.optString("msgId")
        val from = envelope.optJSONObject("from") ?: return
        val senderUid = from.optString("uid")

        var isNew = false
        // Membership test and insertion happen under one lock, so two copies arriving at once
        // cannot both count as new. The set evicts its oldest ids beyond 2,000, after which an old
        // msgId would be accepted again.
        synchronized(this) {
            if (msgId !in seenMsgIds) {
                seenMsgIds.add(msgId)
                while (seenMsgIds.size > SEEN_CAP) seenMsgIds.remove(seenMsgIds.first())
                persistSeen(force = false)
                isNew = true
            }
        }

        // inkorgen persisteras innan vi kvitterar
        if (isNew) {
            // avsändarens ts capas till nu + 1 dygn
            val now = System.currentTimeMillis()
            // A missing ts becomes now. A sender clock far ahead is clamped, e.g. now plus two
            // days becomes now + 86,400,000 ms.
            val ts = envelope.optLong("ts", now).coerceAtMost(now + 86_400_000L)
            val item = JSONObject()
                .put("msgId", msgId)
                .put("fromUid", senderUid)
                .put("fromCallsign", from.optString("callsign", senderUid))
                .put("payload", envelope.optString("payload"))
                .put("ts", ts)
            synchronized(this) {
                pendingInbox[msgId] = item
                // Past 5,000 entries the oldest card is dropped even if it was never imported.
                while (pendingInbox.size > INBOX_CAP) pendingInbox.remove(pendingInbox.keys.first())
            }
            // Written before sendAck below, so any card that has been acked is already on disk.
            persistInbox()
            Log.i(TAG, "patientkort mottaget och persisterat: $msgId från $senderUid")
            // Notis utan patientinnehåll.
            try {
                val text = "Patientkort mottaget från ${from.optString("callsign", senderUid)}"
                NotificationUtil.getInstance().postNotification(
                    NOTIFICATION_ID,
                    ATAKConstants.getIconId(),
                    "Fältjournalen",
                    text,
                    text,
                )
            } catch (e: Exception) {
                Log.w(TAG, "kunde inte posta notis", e)
            }
        }

        // kvittera alltid, även dubbletter
        sendAck(senderUid, msgId)
        if (isNew) onChanged?.invoke()
    }

    /**
     * Each ack gets its own msgId and carries the acknowledged msgId in ackFor; the sender matches
     * only on ackFor against its outbox.
     */
    private fun sendAck(toUid: String, ackForMsgId: String) {
        // utan avsändar-uid skickas ingen kvittens
        if (toUid.isEmpty()) return
        val envelope = JSONObject()
            .put("v", PROTOCOL_VERSION)
            .put("kind", "ack")
            .put("msgId", UUID.randomUUID().toString())
            .put("ackFor", ackForMsgId)
            .put("audience", toUid)
            .put("from", fromJson())
            .put("ts", System.currentTimeMillis())
        val event = buildEvent(envelope) ?: return
        // Dispatched on the handler thread like all other outgoing events.
        handler?.post { dispatch(event) }
    }

    // -- närvaro -----------------------------------------------------------

    private fun broadcastPresence() {
        // presence skickas bara när en planenhet är satt
        if (unitProvider?.invoke()?.takeIf { it.isNotBlank() } == null) return
        val envelope = JSONObject()
            .put("v", PROTOCOL_VERSION)
            .put("kind", "presence")
            .put("msgId", UUID.randomUUID().toString())
            .put("audience", "all")
            .put("from", fromJson())
            .put("ts", System.currentTimeMillis())
        val event = buildEvent(envelope) ?: return
        dispatch(event)
    }

    /**
     * Reschedules itself every 30 s on the handler until the thread quits.
     */
    private fun schedulePresence() {
        broadcastPresence()
        handler?.postDelayed({ schedulePresence() }, PRESENCE_INTERVAL_MS)
    }

    // -- kuvert ↔ CoT-event ------------------------------------------------

    private fun buildEvent(envelope: JSONObject): CotEvent? {
        val json = envelope.toString()

        // gzip + base64
        val gz64: String = try {
            val out = ByteArrayOutputStream()
            // use closes the gzip stream, writing its trailer, before the bytes are taken; reading
            // them earlier would give a truncated stream.
            GZIPOutputStream(out).use { it.write(json.toByteArray(Charsets.UTF_8)) }
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "gzip misslyckades", e)
            return null
        }

        if (gz64.length > MAX_DETAIL_CHARS) {
            Log.w(TAG, "kuvert för stort: ${gz64.length} tecken")
            return null
        }

        val detail = CotDetail("detail").apply {
            addChild(CotDetail(DETAIL_TAG).apply {
                setAttribute("enc", "gz64")
                innerText = gz64
            })
        }

        val now = CoordinatedTime()
        return CotEvent().apply {
            version = "2.0"
            type = EVENT_TYPE
            // The prefix is what handleIncoming checks against selfUid to skip own events.
            uid = "${selfUid}.fbp.${System.currentTimeMillis()}.${seq.getAndIncrement()}"
            how = "m-g"
            time = now
            start = now
            // Stale is five minutes after creation; an event rebroadcast within the 90 s window
            // stays inside that.
            stale = now.addMinutes(STALE_MINUTES)
            point = selfPoint()
            setDetail(detail)
        }
    }

    /**
     * Uses CotPoint.ZERO when there is no self marker, its point is invalid, or reading it throws.
     */
    private fun selfPoint(): CotPoint = try {
        val p: GeoPoint? = mapView.selfMarker?.point
        if (p == null || !p.isValid) CotPoint.ZERO else CotPoint(p)
    } catch (e: Exception) {
        CotPoint.ZERO
    }

    /** Avkoda och validera ett inkommande event. Returnerar null vid avslag. */
    private fun parseAndValidate(event: CotEvent): JSONObject? {
        // Looks for a direct child of the detail first, then falls back to findDetail.
        val detail = event.detail?.getChild(DETAIL_TAG) ?: event.findDetail(DETAIL_TAG)
        if (detail == null) {
            Log.w(TAG, "detail $DETAIL_TAG saknas")
            return null
        }
        // The length check runs before decoding, so oversized input is rejected without being
        // decoded.
        val inner = detail.innerText ?: return null
        if (inner.length > MAX_DETAIL_CHARS) return null

        val raw: ByteArray = try {
            Base64.decode(inner, Base64.NO_WRAP)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "trasig base64")
            return null
        }

        // A missing enc attribute is treated as gz64, "b64" is read as plain UTF-8, and any other
        // value is rejected.
        val enc = detail.getAttribute("enc") ?: "gz64"
        val jsonText: String = when (enc) {
            "gz64" -> try {
                GZIPInputStream(ByteArrayInputStream(raw)).use { gis ->
                    // räkna faktiskt läst längd: skydd mot dekompressionsbomb
                    val out = ByteArrayOutputStream()
                    val buf = ByteArray(8192)
                    var total = 0
                    while (true) {
                        val n = gis.read(buf)
                        if (n < 0) break
                        total += n
                        // Counts the bytes actually inflated and gives up past 240,000. The early
                        // return from inside use still closes the stream.
                        if (total > MAX_DETAIL_CHARS * 4) return null
                        out.write(buf, 0, n)
                    }
                    out.toString("UTF-8")
                }
            } catch (e: Exception) {
                Log.w(TAG, "kunde inte packa upp kuvert")
                return null
            }
            "b64" -> String(raw, Charsets.UTF_8)
            else -> return null
        }

        val envelope: JSONObject = try {
            JSONObject(jsonText)
        } catch (e: JSONException) {
            Log.w(TAG, "kuvertet är inte JSON")
            return null
        }

        // optInt gives 0 for a missing "v", so envelopes without a version are rejected.
        if (envelope.optInt("v") != PROTOCOL_VERSION) return null
        val kind = envelope.optString("kind")
        if (kind != "patient" && kind != "ack" && kind != "presence") return null

        val msgId = envelope.optString("msgId")
        // msgId must be 1..64 characters drawn only from letters, digits, '-', '_' and '.'.
        if (msgId.isEmpty() || msgId.length > 64 || !msgId.all { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }) {
            return null
        }

        // audience får vara högst 128 tecken
        if (envelope.optString("audience").length > 128) return null

        val from = envelope.optJSONObject("from") ?: return null
        // Every kind needs a sender uid of 1..128 characters, because handlePatient acks that uid
        // and recordUnit keys on it.
        if (from.optString("uid").isEmpty() || from.optString("uid").length > 128) return null

        if (kind == "patient") {
            val payload = envelope.optString("payload")
            if (payload.isEmpty() || payload.length > MAX_PAYLOAD_CHARS) return null
        }
        // An ack must name a msgId of 1..64 characters; the same character set is not checked
        // here.
        if (kind == "ack" && envelope.optString("ackFor").length !in 1..64) return null

        return envelope
    }

    // -- val för pekaren ---------------------------------------------------

    /** Egen uid, callsign, loopback-läge och lagringsrot som JSON. */
    fun selfInfoJson(): String =
        JSONObject()
            .put("uid", selfUid)
            .put("callsign", selfCallsign)
            .put("loopback", loopback)
            .put("storeRoot", store.root.absolutePath)
            .toString()

    /**
     * Lists individual contacts except this device and the pseudo contacts, labelling each by its
     * reported unit when one is known and otherwise by its contact name.
     */
    fun contactsJson(): String {
        val arr = JSONArray()
        try {
            for (c in Contacts.getInstance().allContacts) {
                if (c !is IndividualContact) continue
                val uid = c.uid ?: continue
                if (uid == selfUid || uid in PSEUDO_CONTACT_UIDS) continue
                val atakCallsign = c.name ?: uid
                // A unit learnt through recordUnit replaces the contact name as callsign, and the
                // contact name is still given as atakCallsign.
                val callsign = unitByUid[uid] ?: atakCallsign
                arr.put(
                    JSONObject()
                        .put("uid", uid)
                        .put("callsign", callsign)
                        .put("atakCallsign", atakCallsign)
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "kunde inte läsa kontaktlistan", e)
        }
        // loopback: enheten själv listas som kontakt
        if (loopback) {
            // In loopback the device can address itself; this entry has no atakCallsign field.
            arr.put(JSONObject().put("uid", selfUid).put("callsign", "$selfCallsign (denna enhet)"))
        }
        return arr.toString()
    }

    // Returnerar inkorgens innehåll utan att tömma den; kort tas bort
    // via confirmImported.
    fun takeInboxJson(): String = synchronized(this) {
        // A snapshot taken under the lock. Cards stay in the inbox, so repeated calls return them
        // again until confirmImported.
        JSONArray().apply { pendingInbox.values.forEach { put(it) } }.toString()
    }

    // Kort mottaget via WiFi Direct läggs i samma inkorg som CoT-kuverten;
    // ingen kvittens skickas.
    fun injectReceivedCard(payload: String, fromName: String) {
        if (payload.isEmpty() || payload.length > MAX_PAYLOAD_CHARS) return
        val msgId = "wd-${UUID.randomUUID()}"
        val item = JSONObject()
            .put("msgId", msgId)
            .put("fromUid", "wifidirect")
            .put("fromCallsign", fromName)
            .put("payload", payload)
            .put("ts", System.currentTimeMillis())
        synchronized(this) {
            pendingInbox[msgId] = item
            while (pendingInbox.size > INBOX_CAP) pendingInbox.remove(pendingInbox.keys.first())
        }
        persistInbox()
        Log.i(TAG, "patientkort mottaget via WiFi Direct från $fromName")
        try {
            val text = "Patientkort mottaget (WiFi Direct) från $fromName"
            NotificationUtil.getInstance().postNotification(
                NOTIFICATION_ID,
                ATAKConstants.getIconId(),
                "Fältjournalen",
                text,
                text,
            )
        } catch (e: Exception) {
            Log.w(TAG, "kunde inte posta notis", e)
        }
        onChanged?.invoke()
    }

    // Tar bort ett importerat kort ur inkorgen; returnerar om det fanns där.
    fun confirmImported(msgId: String): Boolean {
        // The file is rewritten only when something was removed; an unknown or already-confirmed
        // msgId returns false.
        val removed = synchronized(this) { pendingInbox.remove(msgId) != null }
        if (removed) {
            persistInbox()
            Log.i(TAG, "import bekräftad: $msgId")
        }
        return removed
    }

    /**
     * Iterates a ConcurrentHashMap, so the order of entries is not defined.
     */
    fun statusesJson(): String {
        val arr = JSONArray()
        for ((requestId, status) in statuses) {
            arr.put(JSONObject().put("requestId", requestId).put("status", status))
        }
        return arr.toString()
    }

    /**
     * Beyond 500 entries, other keys are removed in the map's iteration order, which is not
     * insertion order, until 500 remain. With 501 entries exactly one other request's status is
     * removed, not necessarily the oldest.
     */
    private fun setStatus(requestId: String, status: String) {
        statuses[requestId] = status
        // tak för antalet sparade statusar
        if (statuses.size > STATUS_CAP) {
            val it = statuses.keys.iterator()
            while (statuses.size > STATUS_CAP && it.hasNext()) {
                // The status just set is skipped, so its caller can still read it.
                if (it.next() != requestId) it.remove()
            }
        }
        onChanged?.invoke()
    }

}

// pseudo-kontakter i ATAK-kontaktlistan som inte är fältdeltagare
private val PSEUDO_CONTACT_UIDS = setOf("All Chat Rooms", "All Streaming")
