package com.velnomex.connect.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velnomex.connect.ui.theme.OhdBody
import com.velnomex.connect.ui.theme.OhdColors

/** Single-line text input, full width, with an optional floating [label] and [leadingIcon]. */
@Composable
fun OhdInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    label: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    leadingIcon: ImageVector? = null,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = TextStyle(fontFamily = OhdBody, fontSize = 14.sp, color = OhdColors.Ink),
        label = label?.let { { Text(it, fontFamily = OhdBody) } },
        placeholder = { Text(placeholder, color = OhdColors.Muted, fontFamily = OhdBody, fontSize = 14.sp) },
        leadingIcon = leadingIcon?.let { { Icon(it, contentDescription = null, tint = OhdColors.Muted) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = OhdColors.Ink, unfocusedBorderColor = OhdColors.Line),
    )
}

/** [OhdInput] under a caption [label], with an optional muted [hint] below it. */
@Composable
fun OhdField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    hint: String? = null,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = OhdColors.Muted, fontSize = 12.sp, fontWeight = FontWeight.W500, fontFamily = OhdBody)
        OhdInput(value, onValueChange, placeholder = placeholder)
        hint?.let { Text(it, color = OhdColors.Muted, fontSize = 11.sp, fontFamily = OhdBody) }
    }
}
