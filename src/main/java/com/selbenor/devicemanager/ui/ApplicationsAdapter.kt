/*
 * Shows a list of package names as rows with each installed app's icon and label; tapping the icon
 * launches that app. Every position inflates the same row layout and gets an
 * ApplicationViewHolder. onBindViewHolder hands the package name at that index to the holder's
 * bind, which resolves it through the PackageManager.
 */
package com.selbenor.devicemanager.ui

import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.selbenor.devicemanager.R
import com.fennevik.common.android.ContextUtils

class ApplicationsAdapter(private val context: Context,
                          private val adapterDataList: Array<String>) : RecyclerView.Adapter<BaseViewHolder<*>>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        val view =
            LayoutInflater.from(
                context
            )
                .inflate(
                    R.layout.application_item,
                    parent,
                    false
                )
        return ApplicationViewHolder(
            view
        )
    }

    override fun getItemCount(): Int {
        return adapterDataList.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        val current = adapterDataList[position]

        // onCreateViewHolder only ever returns ApplicationViewHolder, so the else branch throws
        // only if some other BaseViewHolder is passed in.
        when (holder) {
            is ApplicationViewHolder -> {
                holder.bind(current)
            }
            else -> throw IllegalArgumentException()
        }
    }

    inner class ApplicationViewHolder(private val view: View) : BaseViewHolder<String>(view) {
        // Represents an individual item in a RecyclerView

        @BindView(R.id.image)
        lateinit var imageButton: ImageButton

        @BindView(R.id.text)
        lateinit var textView: TextView

        override fun bind(item: String) {
            // Views are bound on every bind call, not once at construction, and this must run
            // before the lateinit imageButton and textView are touched.
            ButterKnife.bind(this, view)
            // A package that is not installed throws NameNotFoundException; the row is then cleared
            // of what an earlier bind set.
            try {
                // Flag 0 asks for no extra metadata; a package name that is not installed jumps
                // straight to the catch below.
                val appInfo = context.packageManager
                    .getApplicationInfo(
                        item,
                        0
                    )
                val appIcon = context.packageManager.getApplicationIcon(appInfo)
                imageButton.setImageDrawable(appIcon)
                // The listener captures this bind's item, so a recycled row launches the package
                // it currently shows.
                imageButton.setOnClickListener {
                    ContextUtils.launchApplication(
                        context,
                        item
                    )
                }
                textView.text =
                    context.packageManager.getApplicationLabel(appInfo)
            } catch (e: PackageManager.NameNotFoundException) {
                imageButton.setImageDrawable(null)
                imageButton.setOnClickListener(null)
                textView.text = null
            }
        }
    }
}
