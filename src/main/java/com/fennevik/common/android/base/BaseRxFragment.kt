/*
 * Gives fragments the same scheduler and progress transformers as BaseRxActivity by building them
 * with the host activity. The host must be a BaseRxActivity, or the cast in rxActivity throws.
 */
package com.fennevik.common.android.base

import com.trello.rxlifecycle3.components.support.RxFragment
import com.fennevik.common.android.utils.rx.ProgressTransformer
import com.fennevik.common.android.utils.rx.SchedulerTransformer

open class BaseRxFragment : RxFragment() {
    val rxActivity: BaseRxActivity
        get() = activity as BaseRxActivity

    fun <T> applySchedulers(): SchedulerTransformer<T> {
        return SchedulerTransformer(rxActivity)
    }

    fun <T> progress(timeout: Long = -1): ProgressTransformer<T> {
        return ProgressTransformer(rxActivity, timeout)
    }

    fun isActivityFinishing(): Boolean {
        // The null check runs first, so the cast in rxActivity is skipped when the fragment has no
        // activity.
        return activity == null || this.rxActivity.isFinishing
    }

    fun hideProgressDialog() {
    }

    fun showProgressDialog() {
    }
}
