package com.valridex.share.ui.viewmodel

import java.util.Comparator

import kotlin.comparisons.compareValues

// Orders map entries by their value, largest first.
class DescendingEntryValueComparator : Comparator<Map.Entry<*, Int>> {
    override fun compare(o1: Map.Entry<*, Int>, o2: Map.Entry<*, Int>): Int {
        // Arguments are swapped so larger values sort first, e.g. 5 before 3.
        return compareValues(o2.value, o1.value)
    }
}
