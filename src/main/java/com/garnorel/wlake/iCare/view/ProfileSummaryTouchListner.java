/*
 * Callbacks from a summary row for a normal tap and for its delete action.
 */
package com.garnorel.wlake.iCare.view;

import android.view.View;

import com.garnorel.wlake.iCare.domain.CareProfileSummary;

public interface ProfileSummaryTouchListner {
    void onClick(View view, CareProfileSummary profileSummary);
    void onDeleteClick(View view, CareProfileSummary summary, ProfileSummaryAdapter.ProfileSummaryViewHolder viewHolder);
}
