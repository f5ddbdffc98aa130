/*
 * Sorts jsoup elements so that the one whose inner HTML holds the most of a fixed set of weighted
 * marker strings comes first.
 */
package com.valridex.share.util

import org.jsoup.nodes.Element

class ElementScoreComparator : Comparator<Element>{

    /**
     * Each marker adds its weight once, however often it appears, for a maximum of 38. For
     * example, text plus cover plus videoData scores 25 and UNIVERSAL_DATA alone scores 3, so
     * compareValues(3, 25) is negative and the 25-point element sorts first. Equal scores return
     * 0, so a stable sort keeps their original order.
     */
    override fun compare(element1: Element, element2: Element): Int {
        var score1 = 0
        var score2 = 0

        val sharedDataHTML = element1.html()
        run {
            if (sharedDataHTML.contains("\"text\":")) score1 += 10
            if (sharedDataHTML.contains("\"cover\":")) score1 += 10
            if (sharedDataHTML.contains("videoData")) score1 += 5
            if (sharedDataHTML.contains("itemInfo")) score1 += 5
            if (sharedDataHTML.contains("tiktokcdn")) score1 += 5
            if (sharedDataHTML.contains("UNIVERSAL_DATA")) score1 += 3
        }

        val sharedDataHTML2 = element2.html()
        run {
            if (sharedDataHTML2.contains("\"text\":")) score2 += 10
            if (sharedDataHTML2.contains("\"cover\":")) score2 += 10
            if (sharedDataHTML2.contains("videoData")) score2 += 5
            if (sharedDataHTML2.contains("itemInfo")) score2 += 5
            if (sharedDataHTML2.contains("tiktokcdn")) score2 += 5
            if (sharedDataHTML2.contains("UNIVERSAL_DATA")) score2 += 3
        }

        // Comparer les scores par ordre décroissant
        return compareValues(score2, score1)
    }

}
