/*
 * Holds the app's screen state for sign-in, the task list, boost creation, the wallet and the
 * profile, all kept as flows that screens collect. Repository streams are turned into StateFlows
 * with stateIn, or copied into private MutableStateFlows by collectors started in init. Every
 * action launches in viewModelScope, calls the repository, and folds the Result into the matching
 * UI state with update. A task goes through openTask, which claims it and starts the countdown,
 * then markReturnedFromTikTok, then confirmTask or skipTask. All of these share tasksState and the
 * single timerJob.
 */
package com.valrarix.tikboost.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valrarix.tikboost.data.model.Boost
import com.valrarix.tikboost.data.model.BoostStatus
import com.valrarix.tikboost.data.model.BoostType
import com.valrarix.tikboost.data.model.CoinTransaction
import com.valrarix.tikboost.data.model.Task
import com.valrarix.tikboost.data.model.TikTokAccount
import com.valrarix.tikboost.data.model.User
import com.valrarix.tikboost.data.repository.TikBoostRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The repository is injected by Hilt; every coroutine started here runs in viewModelScope and is
 * cancelled when the ViewModel is cleared.
 */
@HiltViewModel
class TikBoostViewModel @Inject constructor(
    private val repo: TikBoostRepository
) : ViewModel() {

    // ── Auth ──────────────────────────────────────────────────────────────────

    val currentUser: StateFlow<User?> = repo.observeCurrentUser()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /**
     * The initial value is read from repo.isLoggedIn once, at construction, so the flag is correct
     * before the first auth emission. WhileSubscribed(5000) keeps the upstream alive for 5 s after
     * the last collector leaves.
     */
    val isAuthenticated: StateFlow<Boolean> = repo.observeAuthState()
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), repo.isLoggedIn)

    /**
     * Written only by the four sign-in actions. Each one sets isLoading and clears error before
     * the call, then resets isLoading when the call finishes.
     */
    private val _authState = MutableStateFlow(AuthUiState())
    val authState: StateFlow<AuthUiState> = _authState.asStateFlow()

    // Fires once after a successful login/registration.
    private val _navigateToHome = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_LATEST
    )
    /**
     * With replay 0, an emission reaches only collectors active at that moment. The one-slot
     * buffer holds it for a slow collector, and DROP_LATEST discards a second emission while the
     * slot is full, so tryEmit never suspends.
     */
    val navigateToHome: SharedFlow<Unit> = _navigateToHome.asSharedFlow()

    // ── Tasks ─────────────────────────────────────────────────────────────────

    private val _tasksState = MutableStateFlow(TasksUiState())
    /**
     * Written by the list collector below, openTask, startTimer, markReturnedFromTikTok,
     * confirmTask and skipTask.
     */
    val tasksState: StateFlow<TasksUiState> = _tasksState.asStateFlow()

    // Keeps the task list in sync with the repository.
    init {
        viewModelScope.launch {
            // Only tasks and isLoading are replaced, so activeTask, the timer and the flags
            // survive each list refresh.
            repo.observeAvailableTasks().collect { tasks ->
                _tasksState.update { it.copy(tasks = tasks, isLoading = false) }
            }
        }
    }

    /**
     * Holds the one running countdown. startTimer and skipTask cancel it, so two countdowns never
     * write timerSeconds at once.
     */
    private var timerJob: Job? = null

    // ── Boosts ────────────────────────────────────────────────────────────────

    private val _boostState = MutableStateFlow(BoostUiState())
    val boostState: StateFlow<BoostUiState> = _boostState.asStateFlow()

    // Keeps the boost list in sync with the repository.
    init {
        viewModelScope.launch {
            // Replaces myBoosts wholesale, so the boost that submitBoost prepends lasts only until
            // the next emission.
            repo.observeMyBoosts().collect { boosts ->
                _boostState.update { it.copy(myBoosts = boosts) }
            }
        }
    }

    // ── Wallet ────────────────────────────────────────────────────────────────

    val transactions: StateFlow<List<CoinTransaction>> = repo.observeMyTransactions()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // ── Auth actions ──────────────────────────────────────────────────────────

    val isLoggedIn: Boolean get() = repo.isLoggedIn

    /**
     * On failure, error takes the exception's message, which may be null, so the UI can get
     * isLoading false with no text.
     */
    fun signInAnonymously() = viewModelScope.launch {
        _authState.update { it.copy(isLoading = true, error = null) }
        repo.signInAnonymously()
            .onSuccess { _authState.update { it.copy(isLoading = false) }; _navigateToHome.tryEmit(Unit) }
            .onFailure { e -> _authState.update { it.copy(isLoading = false, error = e.message) } }
    }

    fun signInWithEmail(email: String, password: String) = viewModelScope.launch {
        _authState.update { it.copy(isLoading = true, error = null) }
        repo.signInWithEmail(email, password)
            .onSuccess { _authState.update { it.copy(isLoading = false) }; _navigateToHome.tryEmit(Unit) }
            .onFailure { e -> _authState.update { it.copy(isLoading = false, error = e.message) } }
    }

    fun signInWithGoogle(idToken: String) = viewModelScope.launch {
        _authState.update { it.copy(isLoading = true, error = null) }
        repo.signInWithGoogle(idToken)
            .onSuccess { _authState.update { it.copy(isLoading = false) }; _navigateToHome.tryEmit(Unit) }
            .onFailure { e -> _authState.update { it.copy(isLoading = false, error = e.message) } }
    }

    /**
     * Follows the same loading, error and navigation pattern as the sign-in actions, and also
     * passes name to the repository.
     */
    fun registerWithEmail(email: String, password: String, name: String) = viewModelScope.launch {
        _authState.update { it.copy(isLoading = true, error = null) }
        repo.registerWithEmail(email, password, name)
            .onSuccess { _authState.update { it.copy(isLoading = false) }; _navigateToHome.tryEmit(Unit) }
            .onFailure { e -> _authState.update { it.copy(isLoading = false, error = e.message) } }
    }

    /**
     * Leaves authState untouched; isAuthenticated and currentUser change only when the
     * repository's streams emit.
     */
    fun signOut() {
        repo.signOut()
    }

    // ── Task actions ──────────────────────────────────────────────────────────

    fun openTask(task: Task) {
        // If the claim fails, the coroutine returns without setting an error, so the UI shows no
        // change.
        viewModelScope.launch {
            // Claim the task before starting its timer; a task someone else has claimed is not opened
            if (repo.claimTask(task.id).isFailure) return@launch
            // Clears the flags left by a previous task. timerSeconds is preset so the dialog shows
            // the full count before the countdown's first write.
            _tasksState.update {
                it.copy(
                    activeTask = task,
                    timerSeconds = task.timerSeconds,
                    canConfirm = false,
                    hasReturnedFromTikTok = false,
                    error = null
                )
            }
            startTimer(task.timerSeconds)
        }
    }

    /**
     * confirmTask refuses to proceed until this flag is set. openTask and a successful confirm
     * reset it.
     */
    fun markReturnedFromTikTok() {
        _tasksState.update { it.copy(hasReturnedFromTikTok = true) }
    }

    private fun startTimer(seconds: Int) {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            var remaining = seconds
            // Counts down inclusively, so seconds = 3 publishes 3, 2, 1, 0 over about 3 s and only
            // then sets canConfirm. A negative start skips the loop and never sets canConfirm.
            while (remaining >= 0) {
                _tasksState.update { it.copy(timerSeconds = remaining) }
                // The break runs right after canConfirm is set, so no delay follows the final
                // zero.
                if (remaining == 0) { _tasksState.update { it.copy(canConfirm = true) }; break }
                delay(1000L)
                remaining--
            }
        }
    }

    fun confirmTask() {
        val task = _tasksState.value.activeTask ?: return
        if (_tasksState.value.isClaiming) return
        if (!_tasksState.value.hasReturnedFromTikTok) {
            _tasksState.update { it.copy(error = "Debes confirmar que regresaste de TikTok") }
            return
        }

        // Set before the coroutine launches, so the isClaiming guard sees it on any later call.
        _tasksState.update {
            it.copy(
                isClaiming = true,
                error = null
            )
        }
        viewModelScope.launch {
            repo.confirmTaskCompleted(task)
                .onSuccess {
                    // Closes the dialog and stores task.coinsReward in justEarned for the reward
                    // popup.
                    _tasksState.update {
                        it.copy(
                            activeTask = null,
                            canConfirm = false,
                            justEarned = task.coinsReward,
                            hasReturnedFromTikTok = false,
                            error = null,
                            isClaiming = false
                        )
                    }
                    // Clear the reward popup after 2s
                    delay(2000)
                    _tasksState.update { it.copy(justEarned = null) }
                }
                .onFailure { e ->
                    _tasksState.update {
                        // Falls back to "desconocido" when the exception carries no message.
                        it.copy(
                            isClaiming = false,
                            error = "Error al reclamar: ${e.message ?: "desconocido"}"
                        )
                    }
                }
        }
    }

    fun skipTask() {
        // Reads the open task at call time. The dialog is then closed whatever repo.skipTask
        // returns, since the result is not inspected.
        val task = _tasksState.value.activeTask ?: return
        viewModelScope.launch {
            // The countdown is stopped before awaiting the skip, so it cannot flip canConfirm
            // for a task being dismissed.
            timerJob?.cancel()
            repo.skipTask(task.id)
            _tasksState.update { it.copy(activeTask = null, canConfirm = false, error = null) }
        }
    }

    /**
     * Releases the tasks this user claimed and left without confirming or skipping, all but the
     * one open in the dialog. TasksScreen calls it on every resume.
     */
    fun respawnDueTasks() {
        // Captured before the launch and null when no dialog is open, so the repository is told
        // which claimed task to leave alone.
        val openTaskId = _tasksState.value.activeTask?.id
        viewModelScope.launch { repo.respawnDueTasks(openTaskId) }
    }

    // Drops a navigate-to-home event that nobody has collected yet.
    fun clearNavFlags() = _navigateToHome.resetReplayCache()

    // ── Boost actions ─────────────────────────────────────────────────────────

    fun updateBoostType(type: BoostType) = _boostState.update { it.copy(boostType = type) }
    fun updateTargetUsername(v: String) = _boostState.update { it.copy(targetUsername = v) }
    fun updateTargetVideoUrl(v: String) = _boostState.update { it.copy(targetVideoUrl = v) }
    /**
     * Clamped to 5..25; for example, 30 becomes 25 and 0 becomes 5.
     */
    fun updateCoinsPerAction(v: Int) = _boostState.update {
        it.copy(coinsPerAction = v.coerceIn(5, 25))
    }
    /**
     * Clamped to 1..100; for example, 150 becomes 100.
     */
    fun updateActionsTarget(v: Int) = _boostState.update {
        it.copy(actionsTarget = v.coerceIn(1, 100))
    }

    fun submitBoost() = viewModelScope.launch {
        // The form is read once as a snapshot, so edits made while createBoost is awaited do not
        // change the boost sent.
        val s = _boostState.value
        if (s.targetUsername.isBlank()) {
            _boostState.update { it.copy(error = "Enter a TikTok username") }; return@launch
        }
        // currentUser.value is null when no user has been delivered, and null counts as 0 coins.
        // For example, a null user with totalCost 50 fails with "Not enough coins (need 50)".
        val user = currentUser.value
        if ((user?.coins ?: 0) < s.totalCost) {
            _boostState.update { it.copy(error = "Not enough coins (need ${s.totalCost})") }; return@launch
        }

        // isLoading is raised only after both checks pass, so a validation error never leaves the
        // form in a loading state.
        _boostState.update { it.copy(isLoading = true, error = null) }

        // Fields that are not named here keep their defaults from Boost.
        val boost = Boost(
            ownerUsername = user?.displayName ?: "You",
            type = s.boostType,
            targetUsername = s.targetUsername,
            targetVideoUrl = s.targetVideoUrl,
            totalCoinsSpent = s.totalCost,
            coinsPerAction = s.coinsPerAction,
            actionsTarget = s.actionsTarget
        )

        repo.createBoost(boost)
            .onSuccess { boostId ->
                _boostState.update { it.copy(isLoading = false, success = "Boost created!") }
                // Prepend the new boost so the list updates immediately
                val newBoost = Boost(
                    boostId,
                    currentUser.value?.uid ?: "",
                    currentUser.value?.displayName ?: "You",
                    s.boostType,
                    s.targetUsername,
                    s.targetVideoUrl,
                    s.totalCost,
                    s.coinsPerAction,
                    s.actionsTarget,
                    0,
                    BoostStatus.ACTIVE
                )
                _boostState.update {
                    // The filter drops any entry with the same id that the collector may already
                    // have delivered, so the boost appears only once.
                    it.copy(myBoosts = listOf(newBoost) + it.myBoosts.filter { b -> b.id != boostId })
                }
                // The success message stays for 2.5 s in this same coroutine, then is cleared.
                delay(2500)
                _boostState.update { it.copy(success = null) }
            }
            .onFailure { e ->
                _boostState.update { it.copy(isLoading = false, error = e.message) }
            }
    }

    /**
     * Clears only the error; the form fields and success keep their values.
     */
    fun clearBoostError() { _boostState.update { it.copy(error = null) } }

    fun cancelBoost(boostId: String) = viewModelScope.launch {
        // The result is not inspected; the list changes only through the observeMyBoosts
        // collector.
        repo.cancelBoost(boostId)
    }

    // ── Profile actions ───────────────────────────────────────────────────────

    fun addTikTokAccount(username: String, label: String, avatarUrl: String = "") = viewModelScope.launch {
        // All leading '@' characters are stripped before one is added back; for example, "@@bob"
        // and "bob" both become "@bob".
        val handle = username.trimStart('@').let { "@$it" }
        // Only surrounding whitespace is removed; an empty string is passed through as it is.
        val avatar = avatarUrl.trim()
        // isPrimary is true only when the user is loaded and has no accounts yet, which marks the
        // first added account.
        repo.addTikTokAccount(
            TikTokAccount(
                username = handle,
                displayLabel = label.ifBlank { "@${username.trimStart('@')}" },
                avatarUrl = avatar,
                isPrimary = currentUser.value?.tikTokAccounts?.isEmpty() == true
            )
        )
    }

    fun removeTikTokAccount(username: String) = viewModelScope.launch {
        repo.removeTikTokAccount(username)
    }

    /**
     * The amount defaults to 12 and is passed to the repository unchecked.
     */
    fun claimAdReward(amount: Int = 12) = viewModelScope.launch {
        repo.awardAdBonus(amount)
    }
}
