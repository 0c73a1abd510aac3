/*
 * Builds the Lists and Settings screens of MainActivity and the in-app update flow. Both screens
 * use settingsScreen for the page shell and settingsRow for each full-width button. renderSettings
 * rebuilds the whole page after each change and passes the row's position, so focus returns to
 * that row. The Lists screen marks and focuses the list that activeListIndex resolves to.
 * refreshList swaps in the new catalog only if the user is still on that screen and the catalog is
 * the same one. checkUpdate and installUpdate run their network and file work through updateStep,
 * whose dialog holds a cancellable coroutine job.
 */
package com.raldenia.plus

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Labels shown for the values AppPrefs stores ("lista", "fhd", "hd", "sd" as Quality.preferred reads them).
private val qualityChoices = listOf("Da lista" to "lista", "Full HD" to "fhd", "HD" to "hd", "SD" to "sd")
/**
 * Language codes stored in AppPrefs.language, which PlayerActivity also passes to ExoPlayer as the
 * preferred audio and subtitle language.
 */
private val languageChoices = listOf("Português" to "pt", "Inglês" to "en", "Espanhol" to "es")

/**
 * Opens the Lists screen with no status line above the rows.
 */
fun MainActivity.showLists() = renderLists(null)

/**
 * Reloads the active list with a strict refresh. The current catalog stays until the new one has
 * loaded; a failure keeps it and says why.
 */
fun MainActivity.refreshList() {
    // activeListIndex falls back to 0, so this returns early only when there is no activation or
    // it has no lists.
    val server = activation?.listas.orEmpty().getOrNull(activeListIndex()) ?: return
    // Compared by identity (===) after the load, to tell whether another list replaced the catalog
    // in the meantime.
    val before = catalog
    // Runs before load, so the strict refresh starts from cleared repository caches.
    repo.invalidateCaches()
    // Redraws the screen at once with a status line; the old catalog stays in place while the load
    // runs.
    renderLists("Atualizando ${server.nome}…")
    lifecycleScope.launch {
        val refreshed = try {
            repo.load(server, activation?.canaisExtras.orEmpty(), strictRefresh = true)
        } catch (e: CancellationException) {
            // Cancellation, for example when the lifecycle scope ends, is rethrown so that it is
            // never shown as a load failure.
            throw e
        } catch (e: Exception) {
            // A result that arrives after the user left the screen or loaded another list is dropped.
            if (currentRoute == "lists" && catalog === before) {
                renderLists(null)
                TvDialogs.message(this@refreshList, "Não foi possível atualizar", e.message ?: "A lista não respondeu.")
            }
            return@launch
        }
        // Same guard as the failure path: the new catalog replaces the old one only when the user
        // is still on the lists route and no other list has replaced the catalog.
        if (currentRoute == "lists" && catalog === before) {
            catalog = refreshed
            showHome()
        }
    }
}

/**
 * Opens Settings with focus on the first row, position 0.
 */
fun MainActivity.showSettings() = renderSettings(0)

/** The list AppPrefs.activeListIndex points at; an index past the end means the first, as onAllowed loads it. */
internal fun MainActivity.activeListIndex(): Int =
    AppPrefs.activeListIndex.takeIf { it in activation?.listas.orEmpty().indices } ?: 0

/**
 * Rebuilds the whole Lists page; status, when given, shows above the rows. Example: with three
 * lists and activeListIndex 1, row 1 gets the check-mark prefix, isSelected and focus, and
 * ATUALIZAR follows as the last row.
 */
private fun MainActivity.renderLists(status: String?) {
    val (page, column) = settingsScreen("lists", "Listas")
    status?.let { column.addView(UiKit.muted(this, it, 14f).apply { setPadding(0, 0, 0, UiKit.dp(context, 8)) }) }
    val lists = activation?.listas.orEmpty()
    if (lists.isEmpty()) column.addView(UiKit.muted(this, "Nenhuma lista liberada para este aparelho.", 14f))
    val active = activeListIndex()
    lists.forEachIndexed { index, server ->
        val button = settingsRow(column, (if (index == active) "✓  " else "") + server.nome) {
            // The choice is stored before loading, so activeListIndex and refreshList then point
            // at this list.
            AppPrefs.activeListIndex = index
            loadList(server)
        }
        button.isSelected = index == active
        // post defers the focus request until after setContent has put the page on screen.
        if (index == active) button.post { button.requestFocus() }
    }
    // The refresh row appears only when there is a list to refresh, and it uses the accent style.
    if (lists.isNotEmpty()) settingsRow(column, "ATUALIZAR", true) { refreshList() }
    setContent(page, "lists")
}

/**
 * focus is the position of the row to focus after the rebuild. Positions follow the order in which
 * rows are added, so inserting a row shifts the positions that later rows' done() callbacks
 * restore.
 */
private fun MainActivity.renderSettings(focus: Int) {
    val (page, column) = settingsScreen("settings", "Configurações")
    var count = 0
    // Each row shows its label and current value; done() re-renders the screen with focus kept on the row.
    fun setting(text: String, action: (done: () -> Unit) -> Unit) {
        // Captured for each row so that done() comes back to it. Example: Pular abertura is the
        // fourth row, so it has position 3 and re-renders with renderSettings(3).
        val position = count++
        val button = settingsRow(column, text) { action { renderSettings(position) } }
        if (position == focus) button.post { button.requestFocus() }
    }
    fun onOff(value: Boolean) = if (value) "Ligado" else "Desligado"
    // Clearing rows ask for confirmation first. done() runs only after the user confirms and the
    // data is cleared, so cancelling leaves the screen as it is.
    fun clearing(text: String, title: String, what: String, clear: () -> Unit) = setting(text) { done ->
        TvDialogs.confirm(this, title, "Apagar $what deste aparelho? Não é possível desfazer.", "LIMPAR") { clear(); done() }
    }

    // The label shows the stored value through choiceLabel; a stored value that is not in
    // qualityChoices is shown raw.
    setting("Qualidade preferida: ${choiceLabel(qualityChoices, AppPrefs.qualityPreference)}") { done ->
        choose("QUALIDADE PREFERIDA", qualityChoices, AppPrefs.qualityPreference) { AppPrefs.qualityPreference = it; done() }
    }
    // Each toggle flips its AppPrefs flag and re-renders, so the Ligado/Desligado text follows the
    // new value.
    setting("Buffer alto: ${onOff(AppPrefs.highBuffer)}") { done -> AppPrefs.highBuffer = !AppPrefs.highBuffer; done() }
    setting("Idioma de áudio e legendas: ${choiceLabel(languageChoices, AppPrefs.language)}") { done ->
        choose("IDIOMA DE ÁUDIO E LEGENDAS", languageChoices, AppPrefs.language) { AppPrefs.language = it; done() }
    }
    setting("Pular abertura: ${onOff(AppPrefs.skipIntro)}") { done -> AppPrefs.skipIntro = !AppPrefs.skipIntro; done() }
    setting("Exigir tela de entrada: ${onOff(AppPrefs.requireEntry)}") { done -> AppPrefs.requireEntry = !AppPrefs.requireEntry; done() }
    setting("Iniciar com o aparelho: ${onOff(AppPrefs.autoStart)}") { done -> AppPrefs.autoStart = !AppPrefs.autoStart; done() }
    setting("Conteúdo adulto: ${if (AppPrefs.showAdult) "Visível" else "Oculto"}") { done ->
        // Hiding needs no PIN; showing needs the right one.
        if (AppPrefs.showAdult) {
            AppPrefs.showAdult = false
            done()
        } else askAdultPin("CONTEÚDO ADULTO", "LIBERAR") { AppPrefs.showAdult = true; done() }
    }
    // This row never calls done(): its label does not change, so the screen is not rebuilt.
    setting("Alterar PIN adulto") { _ ->
        askAdultPin("PIN ATUAL", "CONTINUAR") {
            // PinDialog hands over only a valid four-digit PIN.
            PinDialog.show(this, "NOVO PIN", "SALVAR") { pin ->
                AppPrefs.adultPinHash = AdultPin.digest(identity.code, pin)
                TvDialogs.message(this, "PIN ALTERADO", "O novo PIN foi salvo.")
            }
        }
    }
    // Each count is read when the page is built. It updates after clearing because done() rebuilds
    // the page.
    clearing("Limpar favoritos: ${AppPrefs.favorites().size}", "LIMPAR FAVORITOS", "os favoritos") { AppPrefs.clearFavorites() }
    clearing("Limpar histórico: ${AppPrefs.recent().size}", "LIMPAR HISTÓRICO", "o histórico") { AppPrefs.clearRecent() }
    clearing("Limpar progresso: ${AppPrefs.progressMap().size}", "LIMPAR PROGRESSO", "o progresso de filmes e episódios") { AppPrefs.clearProgress() }
    clearing("Limpar todos os dados", "LIMPAR TODOS OS DADOS", "favoritos, histórico e progresso") { AppPrefs.clearAllUserData() }
    setting("Teste de velocidade") { _ -> InternetSpeedDialog.show(this) }
    // versionName can be null; orEmpty keeps the label from showing the word null.
    setting("Verificar atualização: versão ${packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()}") { _ -> checkUpdate() }
    setContent(page, "settings")
}

/** A shell page: the top bar, then a title and a scrolling column of rows. */
private fun MainActivity.settingsScreen(route: String, title: String): Pair<View, LinearLayout> {
    val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; background = goldBackdrop() }
    // The top bar gets this page's route and a fixed height of 46dp.
    page.addView(topNavigation(route), LinearLayout.LayoutParams(-1, UiKit.dp(this, 46)))
    val column = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(UiKit.dp(context, 24), UiKit.dp(context, 10), UiKit.dp(context, 24), UiKit.dp(context, 10))
    }
    // A height of 0 with weight 1 lets the ScrollView take all the height left under the top bar,
    // so a long column scrolls instead of overflowing.
    page.addView(ScrollView(this).apply { addView(column) }, LinearLayout.LayoutParams(-1, 0, 1f))
    // The title is the column's first child, so the rows are added below it.
    column.addView(UiKit.title(this, title, 22f).apply { setPadding(0, 0, 0, UiKit.dp(context, 8)) })
    return page to column
}

/**
 * Adds the row to column as a side effect and returns it, so callers can set selection or focus.
 * Each row is full width and 44dp high, with a 6dp gap below.
 */
private fun MainActivity.settingsRow(column: LinearLayout, text: String, accent: Boolean = false, onClick: () -> Unit): Button =
    UiKit.button(this, text, accent).apply {
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        setPadding(UiKit.dp(context, 14), 0, UiKit.dp(context, 14), 0)
        setOnClickListener { onClick() }
        column.addView(this, LinearLayout.LayoutParams(-1, UiKit.dp(context, 44)).apply { bottomMargin = UiKit.dp(context, 6) })
    }

/**
 * Maps a stored value to its label, for example "fhd" to Full HD; a value not found in choices is
 * returned as it is.
 */
private fun choiceLabel(choices: List<Pair<String, String>>, value: String) = choices.firstOrNull { it.second == value }?.first ?: value

private fun MainActivity.choose(title: String, choices: List<Pair<String, String>>, current: String, onChoose: (String) -> Unit) {
    // indexOfFirst gives -1 when current matches no choice, and that -1 is passed on as the
    // selected index. The callback maps the picked position back to the stored value.
    TvDialogs.choices(this, title, choices.map { it.first }, choices.indexOfFirst { it.second == current }) { onChoose(choices[it].second) }
}

/** Runs onRight only for the stored adult PIN ("0000" while none is stored); a wrong PIN changes nothing. */
private fun MainActivity.askAdultPin(heading: String, action: String, onRight: () -> Unit) {
    // The check combines this device's identity code with the typed PIN, the same code that
    // Alterar PIN adulto passes to AdultPin.digest.
    PinDialog.show(this, heading, action) { pin ->
        if (AdultPin.matches(identity.code, pin, AppPrefs.adultPinHash)) onRight()
        else TvDialogs.message(this, "PIN INCORRETO", "O PIN digitado não confere. Nada foi alterado.")
    }
}

private fun MainActivity.checkUpdate() {
    // One PlusUpdates instance serves both the check and the download that may follow it.
    val updates = PlusUpdates()
    updateStep("Procurando uma versão nova…") {
        // The installed version comes from the package info; a null release means there is nothing
        // newer.
        val release = updates.check(ApkUpdateInstaller.version(packageManager.getPackageInfo(packageName, 0)))
        if (release == null) TvDialogs.message(this, "ATUALIZAÇÃO", "Você já tem a versão mais recente.")
        else TvDialogs.confirm(this, "NOVA VERSÃO", "A versão ${release.version} está disponível. Baixar e instalar agora?", "BAIXAR") {
            // installUpdate starts its own updateStep, with its own dialog and job.
            installUpdate(updates, release)
        }
    }
}

private fun MainActivity.installUpdate(updates: PlusUpdates, release: PlusRelease) {
    // Example: at 42% the line reads "Baixando a versão X… 42%", where X is the release version.
    val downloading = "Baixando a versão ${release.version}…"
    updateStep("$downloading 0%") { status ->
        // The progress comes from OkHttp's thread.
        val file = updates.download(release, File(cacheDir, "updates")) { percent -> runOnUiThread { status.text = "$downloading $percent%" } }
        // After download returns, the coroutine is back on lifecycleScope's main dispatcher, so
        // status can be set directly.
        status.text = "Conferindo o arquivo…"
        // verify runs on the IO dispatcher with the release's code. An exception it throws ends
        // the step through updateStep's error dialog before any install starts.
        withContext(Dispatchers.IO) { ApkUpdateInstaller.verify(this@installUpdate, file, release.code) }
        // Without permission to install unknown apps, the user is sent to the system settings
        // screen for this package instead of the installer.
        startActivity(
            if (ApkUpdateInstaller.hasPermission(this)) ApkUpdateInstaller.intent(this, file)
            else Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
        )
    }
}

/**
 * Runs work while a dialog shows its status line; CANCELAR or Back cancels it. Errors reach the
 * screen: the messages of PlusUpdates and ApkUpdateInstaller.verify as they are.
 */
private fun MainActivity.updateStep(text: String, work: suspend (status: TextView) -> Unit) {
    val status = UiKit.muted(this, text, 15f)
    // The cancel callback reads job only when it runs, and job is set right after the dialog is
    // built.
    var job: Job? = null
    val dialog = TvDialogs.show(this, "ATUALIZAÇÃO", status, { job?.cancel() }, "CANCELAR")
    job = lifecycleScope.launch {
        try {
            work(status)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only an IOException's message is shown as it is; any other exception, or an
            // IOException with no message, shows the generic text.
            TvDialogs.message(this@updateStep, "ATUALIZAÇÃO", (e as? IOException)?.message ?: "A atualização não pôde ser concluída.")
        } finally {
            // Closing the dialog here must not cancel the work that is ending.
            dialog.setOnDismissListener(null)
            dialog.dismiss()
        }
    }
}
