package com.velnomex.connect.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors

/** A text action at the right end of [OhdTopBar]. */
data class TopBarAction(val label: String, val onClick: () -> Unit)

/** Screen top bar: back arrow, one-line title and an optional red text [action], over a divider. */
@Composable
fun OhdTopBar(title: String, onBack: () -> Unit, action: TopBarAction? = null) {
    Column(Modifier.fillMaxWidth().background(OhdColors.Bg)) {
        Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back", tint = OhdColors.Ink)
            }
            Text(
                title,
                modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                color = OhdColors.Ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.W600,
                fontFamily = OhdBody,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            action?.let {
                Text(
                    it.label,
                    modifier = Modifier.clickable(onClick = it.onClick).padding(horizontal = 12.dp, vertical = 8.dp),
                    color = OhdColors.Red,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.W600,
                    fontFamily = OhdBody,
                )
            }
        }
        OhdDivider()
    }
}
