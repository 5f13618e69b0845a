/*
 * Binds an array of configurable-parameter items into RecyclerView rows, each showing a title,
 * subtitle and switch. Every row is inflated from one layout into one holder type, and binding
 * copies the item's fields into its views. Switch clicks go to the supplied listener with the item
 * and the switch's new state; the adapter never updates the array or the item, so the listener
 * owns any state change.
 */
package com.selbenor.devicemanager.configurableparameters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.selbenor.devicemanager.R
import com.selbenor.devicemanager.configurableparameters.domain.ConfigurableParametersListItem

class ConfigurableParametersAdapter(
    private val context: Context,
    private val adapterDataList: Array<ConfigurableParametersListItem>,
    private val parametersSwitchListener: ParametersSwitchListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.blocked_parameters_item, parent, false)
        return BlockedParametersViewHolder(view)
    }

    override fun getItemCount(): Int = adapterDataList.size

    /**
     * Only BlockedParametersViewHolder is ever created, so any other holder type is rejected.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is BlockedParametersViewHolder -> {
                holder.bind(adapterDataList[position])
            }
            else -> throw IllegalArgumentException()
        }
    }

    inner class BlockedParametersViewHolder(private val view: View) :
        RecyclerView.ViewHolder(view) {
        var blockedParametersTitle: TextView
        var blockedParametersSubTitle: TextView
        var blockedParametersSwitch: SwitchCompat

        init {
            // The !! makes a layout that lacks any of these ids fail when the holder is built, not
            // at bind time.
            blockedParametersTitle = view.findViewById(R.id.blocked_parameters_title)!!
            blockedParametersSubTitle = view.findViewById(R.id.blocked_parameters_subtitle)!!
            blockedParametersSwitch = view.findViewById(R.id.blocked_parameters_switch)!!
        }

        fun bind(item: ConfigurableParametersListItem) {
            view.tag = item
            blockedParametersTitle.text = item.title
            blockedParametersSubTitle.text = item.subtitle
            blockedParametersSwitch.isChecked = item.isEnabled
            // This listener is set again on every bind because holders are recycled. By the time
            // it runs, the click has already toggled the switch, so isChecked holds the new state.
            blockedParametersSwitch.setOnClickListener {
                parametersSwitchListener.onConfigurableParameterSwitchClick(
                    item,
                    blockedParametersSwitch.isChecked
                )
            }
        }
    }
}
