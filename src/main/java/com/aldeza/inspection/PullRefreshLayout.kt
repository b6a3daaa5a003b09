/*
 * Lets the user drag the inner ScrollView down from its top to request a refresh, with a
 * ProgressBar layered above it. A gesture becomes a pull in one of two places, both using the same
 * test. It happens in onInterceptTouchEvent when a child was receiving the touch, or in
 * onTouchEvent when the scroll view held it itself. Releasing past 56dp calls setRefreshing(true)
 * and then refresh(), and because refreshing blocks new pulls, the owner must call
 * setRefreshing(false) when the work ends.
 */
package com.aldeza.inspection

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.core.view.isVisible

/** Pull-to-refresh wrapper around a scroll view. */
class PullRefreshLayout(
    context: Context,
    private val canRefresh: () -> Boolean,
    private val refresh: () -> Unit,
) : FrameLayout(context) {
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private val indicator = ProgressBar(context).apply {
        isVisible = false
        contentDescription = "Refreshing assignments and history"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }
    /**
     * These fields are shared between both touch paths; downX and downY are recorded only on
     * ACTION_DOWN in onInterceptTouchEvent.
     */
    private var downX = 0f
    private var downY = 0f
    private var distance = 0f
    private var refreshing = false

    val scroll: ScrollView = object : ScrollView(context) {
        private var startedAtTop = false
        private var dragging = false

        override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    downY = event.rawY
                    // Only gestures that begin with the list already at the top may pull, so
                    // scrolling up to the top and continuing in one drag does not refresh.
                    startedAtTop = !canScrollVertically(-1)
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dy = event.rawY - downY
                    // A pull needs more than twice the touch slop downward and a mostly vertical
                    // move: with a slop of 8px and dx of 10px, dy must exceed both 16 and 15.
                    if (!refreshing && canRefresh() && startedAtTop && !canScrollVertically(-1) &&
                        dy > slop * 2 && dy > kotlin.math.abs(event.x - downX) * 1.5f
                    ) {
                        dragging = true
                        // Keeps ancestors from taking the drag once it is claimed.
                        parent.requestDisallowInterceptTouchEvent(true)
                        return true
                    }
                }
            }
            return super.onInterceptTouchEvent(event)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (!dragging && event.actionMasked == MotionEvent.ACTION_MOVE) {
                val dy = event.rawY - downY
                if (!refreshing && canRefresh() && startedAtTop && !canScrollVertically(-1) &&
                    dy > slop * 2 && dy > kotlin.math.abs(event.x - downX) * 1.5f
                ) {
                    // End the scroll view's own gesture before taking over the drag
                    val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                    super.onTouchEvent(cancel)
                    cancel.recycle()
                    dragging = true
                    parent.requestDisallowInterceptTouchEvent(true)
                }
            }
            if (!dragging) return super.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    // Movement is damped to 45% and capped at 96dp: at density 2, a 300px drag
                    // gives 135px, past the 112px refresh threshold.
                    distance = ((event.rawY - downY) * 0.45f).coerceIn(0f, dp(96).toFloat())
                    translationY = distance
                    indicator.isVisible = distance > dp(12)
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    dragging = false
                    // canRefresh is checked again at release, so a refresh disabled mid-drag just
                    // springs back.
                    if (distance >= dp(56) && canRefresh()) {
                        setRefreshing(true)
                        refresh()
                    } else setRefreshing(false)
                    return true
                }
                MotionEvent.ACTION_CANCEL -> {
                    dragging = false
                    setRefreshing(false)
                    return true
                }
            }
            return true
        }
    }.apply {
        isFillViewport = true
        clipToPadding = false
    }

    init {
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(indicator, LayoutParams(dp(28), dp(28), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = dp(8)
        })
    }

    fun setRefreshing(value: Boolean) {
        refreshing = value
        distance = 0f
        indicator.isVisible = value
        // While refreshing, the list rests 44dp down, below the indicator's 8dp margin plus its
        // 28dp height.
        scroll.animate().translationY(if (value) dp(44).toFloat() else 0f)
            .setDuration(160).start()
    }
}
