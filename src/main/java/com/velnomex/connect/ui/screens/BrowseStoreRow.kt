/*
 * Renders a centred, full-width text link as a lazy list item; tapping it only shows a short toast
 * and changes no state.
 */
package com.velnomex.connect.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.ui.theme.OhdColors
import com.velnomex.connect.ui.theme.ohdBody

@Composable
private fun LazyItemScope.BrowseStoreRow(context: Context) {
    // Because clickable comes before padding, the 24 dp vertical padding is inside the tap target,
    // so the whole padded band responds to touch.
    Text(
        text = "Browse the form store →",
        color = OhdColors.Red,
        fontFamily = ohdBody,
        fontWeight = FontWeight.W600,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { Toast.makeText(context, "Form store coming soon", Toast.LENGTH_SHORT).show() }
            .padding(vertical = 24.dp),
    )
}
