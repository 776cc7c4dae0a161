/*
 * RecyclerView adapter that shows a list of CareProfileSummary objects as ProfileSummaryView rows
 * of a configurable height. Each bind passes the summary, its holder, the shared touch listener
 * and the position to the row view, which lets a row's delete action call back into removeItem
 * with its holder.
 */
package com.garnorel.wlake.iCare.view;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garnorel.wlake.iCare.domain.CareProfileSummary;

import java.util.List;

public class ProfileSummaryAdapter extends RecyclerView.Adapter<ProfileSummaryAdapter.ProfileSummaryViewHolder> {
    public class ProfileSummaryViewHolder extends RecyclerView.ViewHolder {
        public ProfileSummaryView profileSummaryView;
        public ProfileSummaryViewHolder(ProfileSummaryView v) {
            super(v);
            profileSummaryView = v;
        }
    }

    private List<CareProfileSummary> summaries;
    /**
     * Defaults to 0; it is read only when holders are created, so it must be set before the first
     * layout, and later changes reach only newly created rows.
     */
    private int profileSummaryHeight;
    private ProfileSummaryTouchListner touchListner;

    public ProfileSummaryAdapter(List<CareProfileSummary> inputSummaries, ProfileSummaryTouchListner touchListner) {
        // The caller's list is kept, not copied, so removeItem also removes entries from that
        // list.
        this.summaries = inputSummaries;
        this.touchListner = touchListner;
    }

    @Override
    public ProfileSummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ProfileSummaryView itemView = new ProfileSummaryView(parent.getContext(), profileSummaryHeight);
        return new ProfileSummaryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ProfileSummaryViewHolder holder, int position) {
        CareProfileSummary summary = summaries.get(position);
        holder.profileSummaryView.setProfileSummary(summary, holder, touchListner, position);
    }

    @Override
    public int getItemCount() {
        return summaries.size();
    }

    /**
     * Uses the holder's current adapter position. For example, removing position 2 from five rows
     * deletes it, then marks positions from 2 onward as changed so the remaining rows rebind with
     * their new positions.
     */
    public void removeItem(ProfileSummaryViewHolder summaryViewHolder) {
        int newPosition = summaryViewHolder.getAdapterPosition();
        summaries.remove(newPosition);
        notifyItemRemoved(newPosition);
        notifyItemRangeChanged(newPosition, summaries.size());
    }

    public int getProfileSummaryHeight() {
        return profileSummaryHeight;
    }

    public void setProfileSummaryHeight(int profileSummaryHeight) {
        this.profileSummaryHeight = profileSummaryHeight;
    }
}
