package com.velnomex.connect.ui.screens

import android.content.Context
import com.velnomex.connect.data.ShareResponders

/**
 * Activates remote access for the share through [ShareResponders.activate], using the relay
 * origin and tunnel URL derived from [host].
 */
internal suspend fun activateRemoteAccessResult(
    ctx: Context,
    shareId: String,
    shareLabel: String,
    host: String,
): Result<ShareResponders.Binding> =
    ShareResponders.activate(
        ctx,
        shareId,
        shareLabel,
        ShareResponders.relayOriginForHost(host),
        ShareResponders.relayTunnelUrlForHost(host),
    )
