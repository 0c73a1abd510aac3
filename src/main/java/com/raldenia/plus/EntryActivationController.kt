package com.raldenia.plus

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the automatic entry check, its background polling and the explicit user request to enter.
 *
 * Requests of one controller never overlap, and a stale generation token keeps a stopped run
 * from publishing state or calling [onAllowed].
 */
internal class EntryActivationController(
    private val scope: CoroutineScope,
    private val request: suspend () -> ActivationResponse,
    private val onState: (State) -> Unit,
    private val onAllowed: (ActivationResponse) -> Unit,
    private val pollIntervalMs: Long = 10_000L
) {
    enum class Status { CHECKING, RELEASED, BLOCKED, OFFLINE }

    data class State(
        val status: Status = Status.CHECKING,
        val busy: Boolean = false,
        val canEnter: Boolean = true,
        val noList: Boolean = false
    )

    private val requestMutex = Mutex()
    private var job: Job? = null
    private var wakeup: Channel<Unit>? = null
    private var generation = 0L
    private var running = false
    private var state = State(canEnter = false)
    private var manualRequested = false

    init {
        // The poll interval must be positive.
        require(pollIntervalMs > 0)
    }

    fun start() {
        if (running) return

        // Each run gets a new generation token; work left over from older runs is ignored.
        running = true
        manualRequested = false
        val token = ++generation
        val requestAllowed = Channel<Unit>(Channel.CONFLATED)
        wakeup = requestAllowed
        publish(State())

        // Requests are serialized by the mutex, so no two requests of this controller overlap.
        job = scope.launch {
            try {
                while (isCurrent(token)) {
                    // A manual request is served by this iteration, so its pending wakeup is dropped.
                    val manual = manualRequested
                    if (manual) requestAllowed.tryReceive()
                    val response = requestMutex.withLock {
                        try {
                            // A run cancelled while waiting for the mutex must not issue a late request.
                            currentCoroutineContext().ensureActive()
                            request()
                        } catch (cancelled: CancellationException) {
                            // Cancellation is rethrown so a stopped run ends here instead of being
                            // reported as offline.
                            throw cancelled
                        } catch (e: Exception) {
                            // Any other failure yields null, which is published as OFFLINE and
                            // retried on the next poll.
                            null
                        }
                    }
                    // stop() or a restart may have happened while the request was suspended, so
                    // nothing from an old run is published.
                    if (!isCurrent(token)) return@launch

                    if (manual) manualRequested = false
                    val next = when {
                        response == null -> State(Status.OFFLINE)
                        response.ok -> State(
                            Status.RELEASED,
                            noList = response.listas.isEmpty()
                        )
                        else -> State(Status.BLOCKED)
                    }
                    if (manual && response != null && response.ok && response.listas.isNotEmpty()) {
                        // A manual request released with a non-empty list ends the run and
                        // hands the response to onAllowed.
                        running = false
                        wakeup = null
                        requestAllowed.close()
                        publish(next.copy(canEnter = false))
                        if (generation == token) onAllowed(response)
                        return@launch
                    }
                    // If enter() arrived during a polling request, manualRequested is still true,
                    // so the state stays busy and entering stays disabled.
                    publish(next.copy(busy = manualRequested, canEnter = !manualRequested))
                    if (!isCurrent(token)) return@launch
                    // The pending manual request is served at once instead of after the poll wait;
                    // its queued wakeup is dropped at the top of the loop.
                    if (manualRequested) continue

                    // Wait for a manual wakeup or the next poll.
                    select<Unit> {
                        requestAllowed.onReceive { }
                        onTimeout(pollIntervalMs) { }
                    }
                }
            } finally {
                // Only the newest run resets shared fields, so a late-finishing old run cannot
                // clear the job or wakeup of a newer one.
                if (generation == token) {
                    running = false
                    manualRequested = false
                    wakeup = null
                    job = null
                }
                requestAllowed.close()
            }
        }
    }

    fun enter() {
        // A second tap while a manual request is pending is ignored, so one tap gives at most one
        // extra request.
        if (!running || manualRequested) return
        manualRequested = true
        // Show the check as busy and disable entering until the requested check completes.
        publish(state.copy(busy = true, canEnter = false))
        wakeup?.trySend(Unit)
    }

    fun stop() {
        // Bumping the generation first makes isCurrent false for the old token, even before the
        // cancellation takes effect.
        generation++
        running = false
        manualRequested = false
        job?.cancel()
        job = null
        wakeup?.close()
        wakeup = null
        // Publish an idle state with entering disabled.
        publish(state.copy(busy = false, canEnter = false))
    }

    private fun isCurrent(token: Long) = running && generation == token

    private fun publish(value: State) {
        state = value
        onState(value)
    }
}
