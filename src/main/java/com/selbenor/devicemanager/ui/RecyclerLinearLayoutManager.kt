/*
 * A LinearLayoutManager that keeps the parent's constructors but turns off predictive item
 * animations.
 */
package com.selbenor.devicemanager.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager

class RecyclerLinearLayoutManager : LinearLayoutManager {
    constructor(context: Context) : super(context)
    constructor(context: Context, orientation: Int, reverseLayout: Boolean)
            : super(context, orientation, reverseLayout)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * With false, RecyclerView skips the predictive pre-layout pass, so items entering or leaving
     * the screen are not animated from estimated positions.
     */
    override fun supportsPredictiveItemAnimations(): Boolean = false
}
