/*
 * Picks which layout element gets focus when moving in one of four directions from the current
 * one. findNextElement keeps only candidates whose span on the other axis overlaps the current
 * element's span. It scores each with calculateNavigationScore and returns the one with the lowest
 * score. A missing x or y counts as 0 and a missing width or height as 100, the same in both
 * helpers. Candidates whose center is not strictly ahead in the direction are dropped.
 */
package com.pelmelia.launcher.ui.screen

import com.pelmelia.launcher.data.model.LayoutElement
import kotlin.math.abs

internal object NavigationHelper {

    enum class NavigationDirection {
        LEFT, RIGHT, UP, DOWN
    }

    /**
     * Score is the center distance along the direction, lowered by half the overlap on the other
     * axis. Example, moving RIGHT: from is 0,0 at 100x100 (center 50), to is 150,20 at 100x100
     * (center 200). The primary distance is 150, the y overlap of 0..100 and 20..120 is 80, so the
     * score is 150 − 40 = 110.
     */
    private fun calculateNavigationScore(
        from: LayoutElement,
        to: LayoutElement,
        direction: NavigationDirection
    ): Float {
        val fromX = from.x ?: 0
        val fromY = from.y ?: 0
        val fromWidth = from.width ?: 100
        val fromHeight = from.height ?: 100
        val fromCenterX = fromX + fromWidth / 2f
        val fromCenterY = fromY + fromHeight / 2f

        val toX = to.x ?: 0
        val toY = to.y ?: 0
        val toWidth = to.width ?: 100
        val toHeight = to.height ?: 100
        val toCenterX = toX + toWidth / 2f
        val toCenterY = toY + toHeight / 2f

        val primaryDistance = when (direction) {
            NavigationDirection.LEFT -> fromCenterX - toCenterX
            NavigationDirection.RIGHT -> toCenterX - fromCenterX
            NavigationDirection.UP -> fromCenterY - toCenterY
            NavigationDirection.DOWN -> toCenterY - fromCenterY
        }
        // Centers level with or behind the start get MAX_VALUE, which findNextElement treats as
        // not reachable, so the current element itself never scores.
        if (primaryDistance <= 0) return Float.MAX_VALUE

        val secondaryDistance = when (direction) {
            NavigationDirection.LEFT, NavigationDirection.RIGHT ->
                abs(fromCenterY - toCenterY)
            NavigationDirection.UP, NavigationDirection.DOWN ->
                abs(fromCenterX - toCenterX)
        }

        val secondaryOverlap = when (direction) {
            NavigationDirection.LEFT, NavigationDirection.RIGHT ->
                calculateOverlap(fromY, fromY + fromHeight, toY, toY + toHeight)
            NavigationDirection.UP, NavigationDirection.DOWN ->
                calculateOverlap(fromX, fromX + fromWidth, toX, toX + toWidth)
        }

        // Overlapping elements get a bonus, others a penalty for their offset on the other axis
        return primaryDistance + if (secondaryOverlap > 0) {
            -secondaryOverlap * 0.5f
        } else {
            1.5f * secondaryDistance
        }
    }

    /**
     * Returns the length shared by the two half-open spans, or 0 when they only touch or are
     * apart.
     */
    private fun calculateOverlap(start1: Int, end1: Int, start2: Int, end2: Int): Float {
        val overlapStart = maxOf(start1, start2)
        val overlapEnd = minOf(end1, end2)
        return if (overlapEnd > overlapStart) {
            (overlapEnd - overlapStart).toFloat()
        } else {
            0f
        }
    }

    /**
     * Checks the same overlap as calculateOverlap, but only as a yes or no, and is used to filter
     * candidates before scoring.
     */
    private fun hasSecondaryAxisOverlap(
        from: LayoutElement,
        to: LayoutElement,
        direction: NavigationDirection
    ): Boolean {
        val fromX = from.x ?: 0
        val fromY = from.y ?: 0
        val fromWidth = from.width ?: 100
        val fromHeight = from.height ?: 100

        val toX = to.x ?: 0
        val toY = to.y ?: 0
        val toWidth = to.width ?: 100
        val toHeight = to.height ?: 100

        return when (direction) {
            NavigationDirection.LEFT, NavigationDirection.RIGHT -> {
                val overlapStart = maxOf(fromY, toY)
                val overlapEnd = minOf(fromY + fromHeight, toY + toHeight)
                overlapEnd > overlapStart
            }
            NavigationDirection.UP, NavigationDirection.DOWN -> {
                val overlapStart = maxOf(fromX, toX)
                val overlapEnd = minOf(fromX + fromWidth, toX + toWidth)
                overlapEnd > overlapStart
            }
        }
    }

    fun findNextElement(
        current: LayoutElement,
        candidates: List<LayoutElement>,
        direction: NavigationDirection
    ): LayoutElement? {
        // An empty list or no overlapping candidate gives null, so focus stays where it is.
        if (candidates.isEmpty()) return null

        val filteredCandidates = candidates.filter { element ->
            hasSecondaryAxisOverlap(current, element, direction)
        }

        if (filteredCandidates.isEmpty()) return null

        val scoredCandidates = filteredCandidates.map { element ->
            element to calculateNavigationScore(current, element, direction)
        }

        // minByOrNull keeps the first of equally scored candidates, so on ties the order of the
        // list decides.
        return scoredCandidates
            .filter { it.second < Float.MAX_VALUE }
            .minByOrNull { it.second }
            ?.first
    }
}
