/*
 * Shows a scrollable list of device plugins read from a remote JSON directory, marks those already
 * on the device, and opens an install page for the rest. On first composition, one launched effect
 * gathers the ids of locally discovered plugins and then fetches the directory, both on the IO
 * dispatcher. The screen recomposes as each state value is set. The entries state also acts as the
 * loading flag: null while pending, an empty list on failure or an empty directory, and populated
 * otherwise.
 */
package com.velnomex.connect.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.data.devices.aidl.PluginDiscovery
import com.velnomex.connect.ui.components.OhdDivider
import com.velnomex.connect.ui.components.OhdListItem
import com.velnomex.connect.ui.components.OhdSectionHeader
import com.velnomex.connect.ui.components.OhdTopBar
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.ohdBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import java.net.URL
import kotlin.io.readText
import kotlin.io.use

/**
 * Plugins — discover and install device drivers.
 *
 * A remote directory lists the device plugins available. Installing a plugin
 * hands off to its install page via the [PluginEntry.installUrl].
 *
 * The fetch runs off the main thread; an unreachable directory shows an empty
 * state rather than crashing.
 */
@Composable
fun PluginsScreen(
    onBack: () -> Unit,
    contentPadding: PaddingValues = PaddingValues(0.dp),
) {
    val context = LocalContext.current
    // Null means the fetch has not finished, and the when block below relies on this to tell
    // loading apart from an empty result.
    var entries by remember { mutableStateOf<List<PluginEntry>?>(null) }
    // Plugins already on the device — so an installed plugin reads as such
    // rather than offering a redundant Install link.
    var installedIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Set only when the directory fetch fails, and then shown in place of the default empty-list
    // message.
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once per entry into composition. Discovery completes before the
    // fetch starts, so installed marks are already set when entries first appear.
    LaunchedEffect(Unit) {
        installedIds = withContext(Dispatchers.IO) {
            // If discovery fails, the set stays empty, so every listed plugin shows Install
            // instead of the list being blocked.
            runCatching { PluginDiscovery.discover(context).map { it.descriptor().id }.toSet() }
                .getOrDefault(emptySet())
        }
        // The error text is assigned inside getOrElse before the empty list is returned, so it is
        // already set when entries becomes empty.
        entries = withContext(Dispatchers.IO) {
            runCatching { fetchDirectory() }
                .getOrElse { error = "Couldn't reach the plugin directory."; emptyList() }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(OhdColors.Bg)
            .padding(contentPadding).verticalScroll(rememberScrollState()),
    ) {
        OhdTopBar(title = "OHD Plugins", onBack = onBack)
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "Install a driver to connect a device — a glucose sensor, a home-built meter, or your own. Drivers run as separate apps; you never open them.",
                color = OhdColors.Muted, fontSize = 13.sp, fontFamily = ohdBody,
            )

            // Copied to a local val so the null check smart-casts, which a delegated var does not
            // allow.
            val list = entries
            when {
                list == null -> Text(
                    "Loading…", color = OhdColors.Muted, fontSize = 13.sp, fontFamily = ohdBody,
                )

                list.isEmpty() -> Text(
                    error
                        ?: "No plugins listed yet. The directory grows as drivers are published; you can also sideload one directly.",
                    color = OhdColors.Muted, fontSize = 13.sp, fontFamily = ohdBody,
                )

                else -> {
                    OhdSectionHeader("AVAILABLE")
                    list.forEachIndexed { i, e ->
                        val installed = e.id in installedIds
                        // The click lambda is remembered on the installed flag, the entry and the
                        // context, so it is rebuilt only when one of them changes.
                        OhdListItem(
                            primary = e.name + if (e.verified) "  ✓" else "",
                            secondary = e.description,
                            trailing = if (installed) "Installed" else "Install",
                            onClick = remember(installed, e, context) {
                                {
                                    // A click does nothing on an installed entry or on an entry
                                    // whose installUrl is blank.
                                    if (!installed && e.installUrl.isNotBlank()) {
                                        // Hand off to the plugin's install page; never crash here.
                                        runCatching {
                                            // Failures such as no app being able to handle the
                                            // link are swallowed by runCatching.
                                            context.startActivity(
                                                Intent(Intent.ACTION_VIEW, Uri.parse(e.installUrl)),
                                            )
                                        }
                                    }
                                }
                            },
                        )
                        // Dividers go only between items: with three entries, indices 0 and 1 get
                        // one and index 2, the lastIndex, does not.
                        if (i < list.lastIndex) OhdDivider()
                    }
                }
            }
        }
    }
}

/** Fetch + parse the directory. Runs on an IO thread; throws on network/parse error. */
private fun fetchDirectory(): List<PluginEntry> {
    val url = URL("https://plugins.example/plugins.json")
    // use closes the reader, and the stream under it, even if reading throws.
    val text = url.openStream().bufferedReader().use { it.readText() }
    // The payload must be a top-level JSON array; any other shape throws here, and the caller then
    // shows its error message.
    val arr = JSONArray(text)
    return (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // Missing fields take defaults: id becomes an empty string, name falls back to id,
        // description and installUrl become empty, and verified becomes false. An element that is
        // not an object makes getJSONObject throw, which fails the whole fetch.
        PluginEntry(
            id = o.optString("id"),
            name = o.optString("name", o.optString("id")),
            description = o.optString("description", ""),
            verified = o.optBoolean("verified", false),
            installUrl = o.optString("installUrl", ""),
        )
    }
}
