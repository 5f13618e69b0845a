/*
 * View holder base whose bind takes one item; T is contravariant.
 */
package com.selbenor.devicemanager.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class BaseViewHolder<in T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(item: T)

}
