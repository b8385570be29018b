package com.velnomex.connect.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.FormCatalog
import com.velnomex.connect.data.FormDef
import com.velnomex.connect.data.FormSpec
import com.velnomex.connect.data.FormStore
import com.velnomex.connect.ui.components.OhdButton
import com.velnomex.connect.ui.components.OhdButtonVariant
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.components.OhdValueRow
import com.velnomex.connect.ui.icons.OhdIcons
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.OhdBody

// ===================== Forms & measurements =====================

/** Accents cycled across the user's own custom forms. */
private val CUSTOM_ACCENTS = listOf(
    OhdColors.formTeal,
    OhdColors.formBlue,
    OhdColors.formRose,
    OhdColors.formPurple,
    OhdColors.formLime,
    OhdColors.formOrange,
)

/**
 * Forms & measurements — two lists: the built-in catalog and the user's own custom forms
 * (tap to edit in the form builder, long-press to edit or delete). The custom set is read from
 * [FormStore] and reloaded on every resume. "Create in form builder" opens the editor for a new form.
 */
@Composable
fun FormsSettingsScreen(
    contentPadding: PaddingValues,
    onBack: () -> Unit,
    /** Opens the form builder for a new form (null) or an existing one (its id). */
    onOpenBuilder: (formId: String?) -> Unit = {},
    /** Short confirmation for actions still stubbed (form store). */
    onToast: (String) -> Unit = {},
) {
    val ctx = LocalContext.current
    // Remembered so every recomposition uses the same catalog list.
    val catalog = remember { FormCatalog.MEASUREMENTS }
    // Kept in state so the list re-composes on edits/deletes.
    var refreshTick by remember { mutableStateOf(0) }
    // Loading here as well as in the effect means the first frame already shows the stored forms.
    var forms by remember { mutableStateOf(FormStore.load(ctx)) }
    // Keyed on refreshTick so every bump re-reads FormStore; it also runs once on first
    // composition, reloading what the initial value already holds.
    androidx.compose.runtime.LaunchedEffect(refreshTick) { forms = FormStore.load(ctx) }
    // Reload on every resume so a form created or edited in the builder shows up immediately.
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        // Each ON_RESUME bumps refreshTick, which restarts the effect keyed on it and reloads the
        // store. The observer goes when the screen leaves.
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) refreshTick++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // The custom-row edit/delete menu target (long-press).
    var manageTarget by remember { mutableStateOf<FormSpec?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(OhdColors.Bg)
            .padding(contentPadding),
    ) {
        OhdTopBar(title = "Forms & Measurements", onBack = onBack)

        // weight(1f) gives the scrolling list all the space left over, so the footer below stays
        // pinned to the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
        ) {
            // — Your forms (the built-in catalog) —
            OhdSectionHeader(title = "Your forms", onAdd = { onOpenBuilder(null) })
            for (form in catalog) {
                OhdValueRow(
                    label = form.name,
                    hint = catalogSub(form),
                    origin = form.eventType,
                )
            }

            // — Custom measurements (the user's own forms) —
            OhdSectionHeader(title = "Custom measurements", onAdd = { onOpenBuilder(null) })
            // An empty store shows a hint in place of rows, so the section never appears blank.
            if (forms.isEmpty()) {
                Text(
                    text = "No custom forms yet. Create one in the form builder — sliders, radio " +
                        "(with colour swatches), dropdowns, dates, and more.",
                    color = OhdColors.Muted,
                    fontFamily = OhdBody,
                    fontWeight = FontWeight.W400,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                )
            } else {
                // The accent follows the row's position, not the form, so deleting a form shifts
                // the colours of every form after it.
                forms.forEachIndexed { i, form ->
                    OhdValueRow(
                        label = form.name.ifBlank { "Untitled form" },
                        hint = customSub(form),
                        iconVec = OhdIcons.FileText,
                        iconBg = customAccent(i),
                        onClick = { onOpenBuilder(form.id) },
                        onLongClick = { manageTarget = form },
                    )
                }
            }

            // Bottom spacing so the last row does not sit against the divider.
            Box(Modifier.height(12.dp))
        }

        // — Footer: the two create / browse actions —
        Box(Modifier.fillMaxWidth().height(1.dp).background(OhdColors.Line))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(OhdColors.Bg)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OhdButton(
                label = "Create in form builder",
                onClick = { onOpenBuilder(null) },
                modifier = Modifier.fillMaxWidth(),
                variant = OhdButtonVariant.Ghost,
            )
            // Only raises a toast; nothing is opened.
            Text(
                text = "Browse the form store →",
                color = OhdColors.Red,
                fontFamily = OhdBody,
                fontWeight = FontWeight.W500,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onToast("The form store is coming soon.") }
                    .padding(vertical = 6.dp),
            )
        }
    }

    // Edit / delete a custom form (opened by long-pressing its row).
    manageTarget?.let { target ->
        AlertDialog(
            onDismissRequest = { manageTarget = null },
            title = {
                Text(
                    text = target.name.ifBlank { "Untitled form" },
                    color = OhdColors.Ink,
                    fontFamily = OhdBody,
                    fontWeight = FontWeight.W500,
                    fontSize = 16.sp,
                )
            },
            text = {
                Text(
                    text = "Edit this form in the builder, or delete it.",
                    color = OhdColors.Muted,
                    fontFamily = OhdBody,
                    fontSize = 13.sp,
                )
            },
            confirmButton = {
                OhdButton(
                    label = "Edit",
                    onClick = { val id = target.id; manageTarget = null; onOpenBuilder(id) },
                    variant = OhdButtonVariant.Primary,
                )
            },
            dismissButton = {
                OhdButton(
                    label = "Delete",
                    onClick = { FormStore.delete(ctx, target.id); forms = FormStore.load(ctx); manageTarget = null },
                    variant = OhdButtonVariant.Destructive,
                )
            },
            containerColor = OhdColors.Bg,
        )
    }
}

/** Catalog row sub-text: the provider + the field labels. */
private fun catalogSub(form: FormDef): String {
    val fields = form.fields.joinToString(", ") { it.label }
    // Caps the summary at 42 characters: a 50-character list keeps its first 41 and gains "…",
    // which is 42 in total.
    val shown = if (fields.length > 42) fields.take(41) + "…" else fields
    val provider = form.provider
    // With no field labels, only the provider is shown, with no trailing " · ".
    return if (shown.isBlank()) provider else "$provider · $shown"
}

/** Custom form sub-text: field count + a short fields summary. */
private fun customSub(form: FormSpec): String {
    // Returning early here means the summary never reads "0 fields · ".
    if (form.fields.isEmpty()) return "No fields yet"
    val names = form.fields.joinToString(", ") { it.name }
    // Same cap at 34 characters: a longer list keeps 33 characters plus "…".
    val shown = if (names.length > 34) names.take(33) + "…" else names
    val count = form.fields.size
    // The plural follows the count: 1 gives "1 field", 3 gives "3 fields".
    return "$count field${if (count == 1) "" else "s"} · $shown"
}

/**
 * Colours repeat in list order: with six accents, the seventh form (index 6) gets 6.mod(6) = 0,
 * the first accent again.
 */
private fun customAccent(index: Int): Color = CUSTOM_ACCENTS[index.mod(CUSTOM_ACCENTS.size)]
