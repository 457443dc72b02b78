/*
 * Runs after an existing estimate is overwritten: it hides loading and finishes the activity.
 */
package com.ralnelio.invoice.ui

import com.google.android.gms.tasks.OnSuccessListener

class SaveEstimateSuccessListener(private val listener: SaveEstimateClickListener) : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
        listener.activity.hideLoading()
        listener.activity.finish()
    }
}
