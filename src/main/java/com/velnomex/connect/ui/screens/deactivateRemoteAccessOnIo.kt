package com.velnomex.connect.ui.screens

import android.content.Context
import com.velnomex.connect.data.ShareResponders

/** Removes the remote-access binding for [shareId]; run on the IO dispatcher. */
internal suspend fun deactivateRemoteAccessOnIo(
    ctx: Context,
    shareId: String,
) {
    // There is no dispatcher switch here. The caller supplies the IO context.
    ShareResponders.deactivate(ctx, shareId)
}
