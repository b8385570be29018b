package com.velnomex.connect.ui.screens.settings

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector
import com.velnomex.connect.ui.screens._shared.StorageOption

// Re-invokes the storage option row with its captured arguments.
internal class StorageOptionItemLambda(
    private val option: StorageOption,
    private val icon: ImageVector,
    private val selected: Boolean,
    private val onClick: () -> Unit,
    private val enabled: Boolean,
    private val title: String,
    private val showDivider: Boolean,
    private val subtitle: String,
    private val detail: String,
    private val onRemove: (StorageOption) -> Unit,
    private val onToast: (String) -> Unit,
    private val `$changed`: Int,
    private val `$changed1`: Int,
) : Function2<Composer?, Int?, Unit> {
    /**
     * Every field is passed through unchanged, so each call redraws the row with the arguments
     * captured at construction. Different values need a new instance.
     */
    override operator fun invoke(p0: Composer?, p1: Int?) {
        // p0 and p1 go to `$composer` and `$force`; `$changed` and `$changed1` stay at their
        // captured values.
        storageOptionItem(
            option = this.option,
            icon = this.icon,
            selected = this.selected,
            onClick = this.onClick,
            enabled = this.enabled,
            title = this.title,
            showDivider = this.showDivider,
            subtitle = this.subtitle,
            detail = this.detail,
            onRemove = this.onRemove,
            onToast = this.onToast,
            `$changed` = this.`$changed`,
            `$changed1` = this.`$changed1`,
            `$composer` = p0,
            `$force` = p1,
        )
    }
}
