package com.selbenor.devicemanager.j2v8.library

import android.app.AlertDialog
import android.content.DialogInterface

data class AlertDialogOptions(
        val positive: String? = null,
        val negative: String? = null,
        val neutral: String? = null,
        val cancelable: Boolean = true,
        val icon: String? = null,
        val canceledOnTouchOutside: Boolean = true
) {

    /**
     * A button is added only for a non-null label. All three report to the same callback, told
     * apart by `which`.
     */
    fun apply(builder: AlertDialog.Builder, callback: (dialog: DialogInterface, which: Int) -> Unit) {
        positive?.let {
            builder.setPositiveButton(it) { dialog: DialogInterface, which: Int ->
                callback(dialog, which)
            }
        }
        negative?.let {
            builder.setNegativeButton(it) { dialog: DialogInterface, which: Int ->
                callback(dialog, which)
            }
        }
        neutral?.let {
            builder.setNeutralButton(it) { dialog: DialogInterface, which: Int ->
                callback(dialog, which)
            }
        }
        builder.setCancelable(cancelable)
        // Icon is "type:name", e.g. "drawable:ic_x" looks up ic_x of type drawable in the app
        // package. Without a colon it is ignored.
        icon.takeIf { !it.isNullOrBlank() && it.contains(':') }?.split(":")?.let {
            builder.setIcon(builder.context.resources.getIdentifier(it[1], it[0], builder.context.packageName))
        }
    }

}
