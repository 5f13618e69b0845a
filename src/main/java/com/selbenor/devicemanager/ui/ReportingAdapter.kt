/*
 * Shows a list of UiReportingItem entries in a RecyclerView, each drawn by a holder chosen from
 * the item's viewType. updateData replaces the whole list and redraws it; getItemViewType feeds
 * each item's viewType to onCreateViewHolder, which inflates the matching layout and holder.
 * onBindViewHolder then passes the item to that holder when its class matches. The holders look up
 * their TextViews through ButterKnife on every bind, and the two status holders colour the status
 * text by the item's error flag.
 */
package com.selbenor.devicemanager.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.selbenor.devicemanager.R
import com.fennevik.sqoolcommon.tracking.Separator
import com.fennevik.sqoolcommon.tracking.ServerStatusItem
import com.fennevik.sqoolcommon.tracking.SimpleText
import com.fennevik.sqoolcommon.tracking.StatusItem
import com.fennevik.sqoolcommon.tracking.SubTitle
import com.fennevik.sqoolcommon.tracking.Title
import com.fennevik.sqoolcommon.tracking.UiReportingItem
import com.fennevik.sqoolcommon.tracking.UiReportingType

/**
 * The Context both inflates row layouts and, through the inner holders, resolves status colours.
 */
class ReportingAdapter(private val context: Context) : RecyclerView.Adapter<BaseViewHolder<*>>() {

    /**
     * The passed list's elements are copied in here, so adding to or removing from the caller's
     * list later does not change what is shown.
     */
    private val adapterDataList: MutableList<UiReportingItem> = mutableListOf()

    /**
     * Updates the status list with the passed [newList]
     * @param newList The new list of [items][UiReportingItem]
     */
    fun updateData(newList: List<UiReportingItem>) {
        // Clearing first means the new list fully replaces the old one; an empty newList leaves
        // zero rows. notifyDataSetChanged makes RecyclerView rebind every visible row.
        adapterDataList.clear()
        adapterDataList.addAll(newList)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        // Each viewType must equal one of the six UiReportingType.type values handled here, or
        // this throws. For example, an item whose viewType equals UiReportingType.TITLE.type gets
        // title_item inflated into a TitleViewHolder. attachToRoot is false because RecyclerView
        // attaches the row itself.
        return when (viewType) {
            UiReportingType.SEPARATOR.type -> {
                val view = LayoutInflater.from(context).inflate(R.layout.separator_item, parent, false)
                SeparatorViewHolder(view)
            }
            UiReportingType.TITLE.type -> {
                val view = LayoutInflater.from(context).inflate(R.layout.title_item, parent, false)
                TitleViewHolder(view)
            }
            UiReportingType.SUBTITLE.type -> {
                val view = LayoutInflater.from(context).inflate(R.layout.subtitle_item, parent, false)
                SubTitleViewHolder(view)
            }
            UiReportingType.STATUS_ITEM.type -> {
                val view = LayoutInflater.from(context).inflate(R.layout.status_item, parent, false)
                StatusItemViewHolder(view)
            }
            UiReportingType.SERVER_STATUS_ITEM.type -> {
                val view = LayoutInflater.from(context).inflate(R.layout.server_status_item, parent, false)
                ServerStatusItemViewHolder(view)
            }
            UiReportingType.SIMPLE_TEXT.type -> {
                val view = LayoutInflater.from(context).inflate(R.layout.single_text_item, parent, false)
                SimpleTextViewHolder(view)
            }
            else -> {
                throw IllegalArgumentException("Invalid view type")
            }
        }
    }

    /**
     * Reads the type straight from the item, so an item's viewType and its class must agree for
     * onBindViewHolder to bind it.
     */
    override fun getItemViewType(position: Int): Int {
        return adapterDataList[position].viewType
    }

    override fun getItemCount(): Int {
        return adapterDataList.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        // Binding happens only when holder and item class pair up; if a TitleViewHolder receives a
        // StatusItem here, bind is not called and the row keeps what it showed before. A holder of
        // any other class throws.
        val item = adapterDataList[position]
        // Check against each type and bind
        if (holder is SeparatorViewHolder) {
            if(item is Separator) {
                holder.bind(item)
            }
        } else if (holder is StatusItemViewHolder) {
            if(item is StatusItem) {
                holder.bind(item)
            }
        } else if(holder is TitleViewHolder) {
            if(item is Title) {
                holder.bind(item)
            }
        } else if(holder is SubTitleViewHolder) {
            if(item is SubTitle) {
                holder.bind(item)
            }
        } else if(holder is SimpleTextViewHolder) {
            if(item is SimpleText) {
                holder.bind(item)
            }
        } else if(holder is ServerStatusItemViewHolder) {
            if(item is ServerStatusItem) {
                holder.bind(item)
            }
        } else {
            throw IllegalArgumentException()
        }
    }

    /**
     * Separator rows carry no data; the inflated separator_item layout is all that is shown.
     */
    inner class SeparatorViewHolder(view: View): BaseViewHolder<Separator>(view) {
        override fun bind(item: Separator) {

        }
    }

    inner class TitleViewHolder(private val view: View): BaseViewHolder<Title>(view) {
        @BindView(R.id.text)
        lateinit var textView: TextView

        override fun bind(item: Title) {
            // This must run before textView is read, since the lateinit field stays unset until
            // ButterKnife fills it.
            ButterKnife.bind(this, view)
            textView.text = item.value
        }
    }

    inner class SubTitleViewHolder(private val view: View): BaseViewHolder<SubTitle>(view) {
        @BindView(R.id.text)
        lateinit var textView: TextView

        override fun bind(item: SubTitle) {
            ButterKnife.bind(this, view)
            textView.text = item.value
        }
    }

    inner class StatusItemViewHolder(private val view: View): BaseViewHolder<StatusItem>(view) {
        @BindView(R.id.item)
        lateinit var textView: TextView

        @BindView(R.id.status)
        lateinit var status: TextView

        override fun bind(item: StatusItem) {
            ButterKnife.bind(this, view)
            textView.text = item.value
            status.text = item.status
            // Both branches set a colour, so a recycled row never keeps the previous item's error
            // colour.
            if(item.error) {
                status.setTextColor(ContextCompat.getColor(context, R.color.colorError))
            } else {
                status.setTextColor(ContextCompat.getColor(context, R.color.colorSimpleText))
            }
        }
    }

    inner class SimpleTextViewHolder(private val view: View): BaseViewHolder<SimpleText>(view) {
        @BindView(R.id.text)
        lateinit var textView: TextView

        override fun bind(item: SimpleText) {
            ButterKnife.bind(this, view)
            textView.text = item.value
        }
    }

    inner class ServerStatusItemViewHolder(private val view: View): BaseViewHolder<ServerStatusItem>(view) {
        @BindView(R.id.item)
        lateinit var textView: TextView

        @BindView(R.id.status)
        lateinit var status: TextView

        override fun bind(item: ServerStatusItem) {
            ButterKnife.bind(this, view)
            textView.text = item.value
            status.text = item.status
            // Unlike StatusItemViewHolder, an error here selects colorTextInactive and no error
            // selects colorTextActive.
            if(item.error) {
                status.setTextColor(ContextCompat.getColor(context, R.color.colorTextInactive))
            } else {
                status.setTextColor(ContextCompat.getColor(context, R.color.colorTextActive))
            }
        }
    }
}
