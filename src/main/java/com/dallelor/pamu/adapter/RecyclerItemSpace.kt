/*
 * Adds a gap of the given number of pixels below every item of a RecyclerView list.
 */
package com.dallelor.pamu.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 列表项之间的间距（px），加在每一项的下方
 */
class RecyclerItemSpace(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The last item gets the gap as well.
        outRect.bottom = space
    }
}
