package com.velnomex.connect.ui.screens.settings

import kotlin.comparisons.compareValues

/** Orders map entries by their string key. */
class EntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    /**
     * Natural String order is case-sensitive, so "Z" sorts before "a".
     */
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int =
        compareValues(a.key, b.key)
}
