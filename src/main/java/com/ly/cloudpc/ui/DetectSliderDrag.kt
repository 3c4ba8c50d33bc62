/*
 * Turns a horizontal drag into a slider offset plus a timestamped trajectory, both held in
 * caller-owned Compose state. Drag start stamps the clock and adds an origin point, each move
 * clamps the offset and appends a point, and release either reports the result or resets the
 * slider.
 */
package com.ly.cloudpc.ui

import android.os.SystemClock
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope
import com.ly.cloudpc.data.model.TrajectoryPoint
import kotlin.math.roundToInt

// Records the slider trajectory while dragging. A release only counts as solved with
// at least 8 points, at least 300 ms of dragging and a positive offset; otherwise the
// slider is reset.
suspend fun detectSliderDrag(
    pointerInputScope: PointerInputScope,
    points: SnapshotStateList<TrajectoryPoint>,
    startedAt: MutableLongState,
    scale: Float,
    onSolved: (Int, List<TrajectoryPoint>) -> Unit,
    offset: MutableFloatState,
    maxOffset: Float,
) {
    // The drag handler consumes each change, so enclosing gesture handlers do not also react to
    // the same movement.
    pointerInputScope.detectDragGestures(
        onDragStart = {
            startedAt.longValue = SystemClock.uptimeMillis()
            points.clear()
            points.add(TrajectoryPoint(0L, 0))
        },
        onDragEnd = {
            val elapsed = SystemClock.uptimeMillis() - startedAt.longValue
            val x = (offset.floatValue * scale).roundToInt()
            if (points.size >= 8 && elapsed >= 300L && x > 0) {
                // toList passes a copy, so clearing points on the next drag start leaves the
                // reported trajectory intact.
                onSolved(x, points.toList())
            } else {
                offset.floatValue = 0f
                points.clear()
            }
        },
        onDragCancel = {
            offset.floatValue = 0f
            points.clear()
        },
    ) { change, drag ->
        change.consume()
        // Only horizontal movement counts, and it is clamped to between 0 and maxOffset.
        offset.floatValue = (offset.floatValue + drag.x).coerceIn(0f, maxOffset)
        // Times are relative to drag start, and positions are scaled, so an offset of 100 at scale
        // 1.5 records 150.
        points.add(
            TrajectoryPoint(
                SystemClock.uptimeMillis() - startedAt.longValue,
                (offset.floatValue * scale).roundToInt(),
            )
        )
    }
}
