/*
 * Orders ChannelInfo values by their dotted field, in its natural order.
 */
package com.velnomex.connect.ui.screens._shared

import com.velnomex.connect.data.ChannelInfo

/** Sort channels by dotted path. */
internal class ChannelInfoDottedComparator : Comparator<ChannelInfo> {
    /**
     * Ties give zero, so equal paths keep no set order.
     */
    override fun compare(a: ChannelInfo, b: ChannelInfo): Int =
        compareValues(a.dotted, b.dotted)
}
