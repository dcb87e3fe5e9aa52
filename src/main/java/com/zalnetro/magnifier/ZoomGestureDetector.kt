/*
 * Turns touch events into a running pan, pinch-scale and twist-rotation transform, with an
 * optional fling after the last finger lifts. onTouchEvent updates scale, rotation and translation
 * from the moving focal point and from the pointer positions saved on the previous event. It then
 * rebuilds a draw matrix, which updateCanvasMatrix applies to a Canvas, and its inverse touch
 * matrix, which updateTouchLocation uses to map events into content coordinates. Each change is
 * reported through Listener.onZoom. The pivot is re-anchored whenever the set of pointers changes,
 * so the content does not jump.
 */
package com.zalnetro.magnifier

import android.graphics.Canvas
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_POINTER_UP
import android.view.MotionEvent.ACTION_UP
import android.view.VelocityTracker
import android.view.View
import androidx.core.math.MathUtils
import androidx.dynamicanimation.animation.FlingAnimation
import androidx.dynamicanimation.animation.FloatValueHolder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

class ZoomGestureDetector(
  private val listener: Listener,
  private val view: View
) {

  var isZoomEnabled = true
  var isScaleEnabled = true
  var isRotationEnabled = true
  var isTranslationEnabled = true
  var isFlingEnabled = false

  /**
   * Set on each down or pointer down; every scale, rotation and translation step on MOVE requires
   * it.
   */
  private var mIsDownOnImage = false

  private var mPreviousFocusX = 0f
  private var mPreviousFocusY = 0f
  private var mPivotX = 0f
  private var mPivotY = 0f
  private var mTranslationX = 0f
  private var mTranslationY = 0f
  private var mRotation = 0f

  private var mFlingAnimX: FlingAnimation? = null
  private var mFlingAnimY: FlingAnimation? = null
  private var mVelocityTracker: VelocityTracker? = null

  private val mDrawMatrix = Matrix()
  private val mTouchMatrix = Matrix()
  /**
   * Pointer id mapped to its position on the previous event; rotation compares against it.
   */
  private val mPointerMap = HashMap<Int, Pair<Float, Float>>()

  private val mTouchPoint = floatArrayOf(0f, 0f)
  private val mPivotPoint = floatArrayOf(0f, 0f)

  /**
   * Accumulated zoom factor, kept within MIN_SCALE..MAX_SCALE.
   */
  private var mScaling = 1f
  /**
   * Starts at 1 rather than 0, so the first ratio in scaling never divides by zero.
   */
  private var mPreviousTouchSpan = 1f

  /**
   * Mutates the event in place, moving its location from screen space into content space through
   * the touch matrix.
   */
  fun updateTouchLocation(event: MotionEvent) {
    mTouchPoint[0] = event.x
    mTouchPoint[1] = event.y
    mTouchMatrix.mapPoints(mTouchPoint)
    event.setLocation(mTouchPoint[0], mTouchPoint[1])
  }

  fun updateCanvasMatrix(canvas: Canvas) {
    canvas.setMatrix(mDrawMatrix)
  }

  fun onTouchEvent(event: MotionEvent): Boolean {
    // The tracker is obtained lazily here and recycled on ACTION_UP.
    if (isFlingEnabled) {
      if (mVelocityTracker == null) {
        mVelocityTracker = VelocityTracker.obtain()
      }
      mVelocityTracker?.addMovement(event)
    }

    when (event.actionMasked) {
      ACTION_DOWN -> {
        mIsDownOnImage = isPointOnImage(event.rawX, event.rawY)
        mPreviousFocusX = event.x
        mPreviousFocusY = event.y
        // Seeds the pointer map, so the first MOVE can measure rotation.
        savePointers(event)
        if (isFlingEnabled) {
          // A running fling is cancelled so that the finger takes hold of the content where it is.
          mFlingAnimX?.cancel()
          mFlingAnimY?.cancel()
        }
        return true
      }

      ACTION_POINTER_DOWN -> {
        mIsDownOnImage = isPointOnImage(event.rawX, event.rawY)
        updateTouchParameters(event)
        return true
      }

      ACTION_MOVE -> {
        val (focusX, focusY) = focalPoint(event)

        if (event.pointerCount > 1) {
          if (isScaleEnabled && mIsDownOnImage) {
            val touchSpan = touchSpan(event, focusX, focusY)
            // Multiplies by the span ratio: a span going from 100 to 150 at scale 2 gives 3, then
            // the result is clamped to 1..100.
            mScaling *= scaling(touchSpan)
            mScaling = MathUtils.clamp(mScaling, MIN_SCALE, MAX_SCALE)
            mPreviousTouchSpan = touchSpan
          }

          if (isRotationEnabled && mIsDownOnImage) {
            mRotation += rotation(event, focusX, focusY)
          }

          if (isTranslationEnabled && mIsDownOnImage && isPointOnImage(event.rawX, event.rawY)) {
            val (dx, dy) = translation(focusX, focusY)
            mTranslationX += dx
            mTranslationY += dy
          }
        } else {
          if (isTranslationEnabled && mIsDownOnImage && isPointOnImage(event.rawX, event.rawY)) {
            val (dx, dy) = translation(focusX, focusY)
            mTranslationX += dx
            mTranslationY += dy
          }
        }

        // The previous focus is stored only after the deltas above have read the old one.
        mPreviousFocusX = focusX
        mPreviousFocusY = focusY
        updateTouchMatrix()
        updateDrawMatrix()
        // Saved after rotation has used the old positions, ready for the next MOVE.
        savePointers(event)

        listener.onZoom(mScaling, mRotation, mTranslationX to mTranslationY, mPivotX to mPivotY)
        return true
      }

      ACTION_POINTER_UP -> {
        if (isFlingEnabled && mVelocityTracker != null) {
          val index = event.actionIndex
          val id = event.getPointerId(index)
          // Velocity is in pixels per second (units of 1000 ms), capped at MAX_FLING_VELOCITY.
          mVelocityTracker?.computeCurrentVelocity(1000, MAX_FLING_VELOCITY)
          val xv = mVelocityTracker?.getXVelocity(id) ?: 0f
          val yv = mVelocityTracker?.getYVelocity(id) ?: 0f

          // Drop the gathered velocity if the lifted pointer moved against another one
          for (i in 0 until event.pointerCount) {
            if (i == index) continue
            val touchId = event.getPointerId(i)
            val alsoXv = mVelocityTracker?.getXVelocity(touchId) ?: 0f
            val alsoYv = mVelocityTracker?.getYVelocity(touchId) ?: 0f
            // A negative dot product means the fingers move more than 90 degrees apart, as in a
            // pinch; for example (100,0)·(-80,10) = -8000.
            val dot = xv * alsoXv + yv * alsoYv
            if (dot < 0) {
              mVelocityTracker?.clear()
              break
            }
          }
        }
        updateTouchParameters(event)
        return true
      }

      ACTION_UP -> {
        if (isFlingEnabled && mVelocityTracker != null) {
          // On ACTION_UP only the final pointer remains, at index 0.
          val pointerId = event.getPointerId(0)
          mVelocityTracker?.computeCurrentVelocity(1000, MAX_FLING_VELOCITY)
          val velocityY = mVelocityTracker?.getYVelocity(pointerId) ?: 0f
          val velocityX = mVelocityTracker?.getXVelocity(pointerId) ?: 0f

          // Either axis above 50 px/s starts flings on both axes.
          if (abs(velocityY) > MIN_FLING_VELOCITY || abs(velocityX) > MIN_FLING_VELOCITY) {
            val startX = mTranslationX
            val startY = mTranslationY
            val target = FloatValueHolder()

            mFlingAnimX = FlingAnimation(target).apply {
              setStartVelocity(velocityX)
              // The animated value is an offset from zero, added to the translation captured at
              // release.
              setStartValue(0f)
              addUpdateListener { _, value, _ ->
                mTranslationX = startX + value
                updateDrawMatrix()
                listener.onZoom(mScaling, mRotation, mTranslationX to mTranslationY, mPivotX to mPivotY)
              }
              // During the fling only the draw matrix changes; the touch matrix is rebuilt once
              // the animation ends.
              addEndListener { _, _, _, _ ->
                updateTouchMatrix()
              }
            }.also { it.start() }

            mFlingAnimY = FlingAnimation(target).apply {
              setStartVelocity(velocityY)
              setStartValue(0f)
              addUpdateListener { _, value, _ ->
                mTranslationY = startY + value
                updateDrawMatrix()
                listener.onZoom(mScaling, mRotation, mTranslationX to mTranslationY, mPivotX to mPivotY)
              }
              addEndListener { _, _, _, _ ->
                updateTouchMatrix()
              }
            }.also { it.start() }
          }
          mVelocityTracker?.recycle()
          mVelocityTracker = null
        }
        return true
      }
    }

    // Any other action, such as cancel, is consumed without changing the transform.
    return true
  }

  /**
   * Resets the focus and span baselines to the new pointer set, so the next MOVE measures deltas
   * from it, then moves the pivot.
   */
  private fun updateTouchParameters(event: MotionEvent) {
    val (focusX, focusY) = focalPoint(event)
    mPreviousFocusX = focusX
    mPreviousFocusY = focusY
    mPreviousTouchSpan = touchSpan(event, focusX, focusY)

    updatePivotPoint(focusX, focusY)
    updateTouchMatrix()
    updateDrawMatrix()
    savePointers(event)

    listener.onZoom(mScaling, mRotation, mTranslationX to mTranslationY, mPivotX to mPivotY)
  }

  /**
   * Maps the point back through the inverted draw matrix and checks it against the view bounds,
   * inclusive. With scale 2 about (0,0) and no translation, (300,100) becomes (150,50).
   */
  private fun isPointOnImage(x: Float, y: Float): Boolean {
    val src = floatArrayOf(x, y)
    val dst = floatArrayOf(0f, 0f)

    Matrix().also {
      it.reset()
      mDrawMatrix.invert(it)
      it.mapPoints(dst, src)
    }

    return (dst[0].toInt() in 0..view.width)
      && (dst[1].toInt() in 0..view.height)
  }

  /**
   * Undoes the translation, then the rotation, then the scale about the pivot. This is the exact
   * inverse of the draw matrix, because uniform scale and rotation about one pivot commute.
   */
  private fun updateTouchMatrix() {
    mTouchMatrix.reset()
    mTouchMatrix.preTranslate(-mTranslationX, -mTranslationY)
    mTouchMatrix.postRotate(-mRotation, mPivotX, mPivotY)
    mTouchMatrix.postScale(1 / mScaling, 1 / mScaling, mPivotX, mPivotY)
  }

  /**
   * Rotates about the pivot, scales about the pivot, then translates.
   */
  private fun updateDrawMatrix() {
    mDrawMatrix.reset()
    mDrawMatrix.preScale(mScaling, mScaling, mPivotX, mPivotY)
    mDrawMatrix.preRotate(mRotation, mPivotX, mPivotY)
    mDrawMatrix.postTranslate(mTranslationX, mTranslationY)
  }

  /**
   * The new pivot is the focus expressed in content space. Translation is reset to Q − P, where Q
   * is where the old draw matrix put the new pivot P, so the rebuilt matrix places content exactly
   * where it was. For example, P (50,50) drawn at (120,80) gives translation (70,30).
   */
  private fun updatePivotPoint(focusX: Float, focusY: Float) {
    mPivotPoint[0] = focusX
    mPivotPoint[1] = focusY
    mTouchMatrix.mapPoints(mPivotPoint)
    mPivotX = mPivotPoint[0]
    mPivotY = mPivotPoint[1]

    mDrawMatrix.mapPoints(mPivotPoint)
    mTranslationX -= mPivotX + mTranslationX - mPivotPoint[0]
    mTranslationY -= mPivotY + mTranslationY - mPivotPoint[1]
  }

  /**
   * Mean pointer position, leaving out the pointer that is lifting: (0,0) and (100,0), with
   * (50,90) going up, give (50,0).
   */
  private fun focalPoint(event: MotionEvent): Pair<Float, Float> {
    val pointerUp = if (event.actionMasked == ACTION_POINTER_UP) event.actionIndex else -1
    val sumX = (0 until event.pointerCount).filter { it != pointerUp }.sumOf { event.getX(it).toDouble() }.toFloat()
    val sumY = (0 until event.pointerCount).filter { it != pointerUp }.sumOf { event.getY(it).toDouble() }.toFloat()

    val count = if (pointerUp != -1) event.pointerCount - 1 else event.pointerCount
    return sumX / count to sumY / count
  }

  /**
   * Mean absolute x offset plus mean absolute y offset from the focus. Pointers at (0,0) and
   * (100,0) around (50,0) give 50. With fewer than two pointers it returns the previous span, so
   * the scale factor stays 1.
   */
  private fun touchSpan(event: MotionEvent, currentFocusX: Float, currentFocusY: Float): Float {
    var sumX = 0f
    var sumY = 0f
    var count = 0

    val pointerUp = if (event.actionMasked == ACTION_POINTER_UP) event.actionIndex else -1

    for (index in 0 until event.pointerCount) {
      if (index == pointerUp) continue
      sumX += abs(currentFocusX - event.getX(index))
      sumY += abs(currentFocusY - event.getY(index))
      count++
    }

    return if (count > 1) {
      sumX / count + sumY / count
    } else mPreviousTouchSpan
  }

  /**
   * Ratio of the current span to the previous one; above 1 zooms in.
   */
  private fun scaling(currentTouchSpan: Float): Float {
    return currentTouchSpan / mPreviousTouchSpan
  }

  /**
   * For each pointer with a saved position, finds the signed angle between its previous and
   * current offset from the focus using atan2(cross, dot). Each angle is weighted by the size of
   * the current offset, averaged, and converted to degrees. An offset moving from (10,0) to (0,10)
   * gives 90. New pointers are skipped.
   */
  private fun rotation(event: MotionEvent, currentFocusX: Float, currentFocusY: Float): Float {
    var deltaRotation = 0f
    var totalDelta = 0f

    for (index in 0 until event.pointerCount) {
      val pointerId = event.getPointerId(index)
      val currentX = event.getX(index)
      val currentY = event.getY(index)

      val previousPosition = mPointerMap[pointerId] ?: continue
      val (previousX, previousY) = previousPosition

      val currentDeltaX = currentX - currentFocusX
      val currentDeltaY = currentY - currentFocusY
      val previousDeltaX = previousX - mPreviousFocusX
      val previousDeltaY = previousY - mPreviousFocusY

      val cross = previousDeltaX * currentDeltaY - previousDeltaY * currentDeltaX
      val dot = currentDeltaX * previousDeltaX + currentDeltaY * previousDeltaY
      val rotation = atan2(cross, dot)

      val deltaScalar = abs(currentDeltaX) + abs(currentDeltaY)
      deltaRotation += (rotation * deltaScalar)
      totalDelta += deltaScalar
    }

    return if (totalDelta > 0) deltaRotation / totalDelta * 180.0f / PI.toFloat() else 0f
  }

  /**
   * The movement of the focal point since the last event.
   */
  private fun translation(currentFocusX: Float, currentFocusY: Float): Pair<Float, Float> {
    val dx = currentFocusX - mPreviousFocusX
    val dy = currentFocusY - mPreviousFocusY
    return dx to dy
  }

  /**
   * Rebuilt from scratch, so lifted pointers drop out.
   */
  private fun savePointers(event: MotionEvent) {
    mPointerMap.clear()
    for (index in 0 until event.pointerCount) {
      val pointerId = event.getPointerId(index)
      mPointerMap[pointerId] = event.getX(index) to event.getY(index)
    }
  }

  /**
   * Receives the total scale, rotation in degrees, translation, and the pivot in content
   * coordinates.
   */
  interface Listener {
    fun onZoom(scaling: Float, rotation: Float, translation: Pair<Float, Float>, pivot: Pair<Float, Float>)
  }

  companion object {
    const val MIN_FLING_VELOCITY = 50f
    const val MAX_FLING_VELOCITY = 8000f

    /**
     * A minimum of 1 stops zooming out below the original size.
     */
    const val MIN_SCALE = 1.0f
    const val MAX_SCALE = 100f
  }
}
