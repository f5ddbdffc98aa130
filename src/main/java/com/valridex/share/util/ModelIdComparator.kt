/*
 * Orders string pairs by their first element in natural string order, leaving the second element
 * out of the comparison.
 */
package com.valridex.share.util

import kotlin.comparisons.compareValues

class ModelIdComparator : Comparator<Pair<String, String>> {
    /**
     * Orders by the first element only. Display names are ignored, and equal ids compare as 0.
     */
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int = compareValues(a.first, b.first)
}
