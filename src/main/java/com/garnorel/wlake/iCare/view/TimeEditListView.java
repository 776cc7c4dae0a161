/*
 * Edits a schedule's times as a column of TimeEditView rows, one per entry in
 * schedule.ScheduledTimes, with row i showing entry i. setItems rebuilds all rows from the
 * schedule; adjustItemSize grows or shrinks the visible rows, where shrinking flags entries
 * deleted and growing revives flagged entries before creating new ones. When a row's picker closes
 * with a changed or new time, sortItems sorts the entries, rebuilds the rows and restores the row
 * count seen before sorting. setItems must run before the other public methods, which read the
 * stored schedule.
 */
package com.garnorel.wlake.iCare.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.garnorel.wlake.R;
import com.garnorel.wlake.iCare.domain.CareProfileSchedule;
import com.garnorel.wlake.iCare.domain.CareProfileScheduleTime;

import java.util.Collections;
import java.util.Comparator;

public class TimeEditListView extends LinearLayout {
    /**
     * Set by setItems; its ScheduledTimes list is changed in place by sorting, appending and
     * delete flags.
     */
    private CareProfileSchedule schedule;

    public TimeEditListView(Context context) {
        super(context);
        initializeViews(context);
    }

    public TimeEditListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initializeViews(context);
    }

    public TimeEditListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_timeeditlist, this);
    }

    /**
     * Counts rows against entries before rebuilding, since setItems makes one row per entry
     * including flagged ones; the difference is then re-applied so the visible count stays the
     * same. Example: 3 entries shown in 2 rows gives extra -1, so after the rebuild the last row
     * is removed and its entry flagged again.
     */
    private void sortItems() {
        LinearLayout timeList = this.findViewById(R.id.timeEditList);

        if (this.schedule != null && this.schedule.ScheduledTimes != null) {
            int extra = timeList.getChildCount() - this.schedule.ScheduledTimes.size();

            Collections.sort(this.schedule.ScheduledTimes, new Comparator<CareProfileScheduleTime>() {
                @Override
                public int compare(CareProfileScheduleTime careProfileScheduleTime, CareProfileScheduleTime t1) {
                    return careProfileScheduleTime.compareTo(t1);
                }
            });

            this.setItems(this.schedule);

            if (extra > 0) {
                this.addNewItems(extra);
            } else if (extra < 0) {
                this.removeFromEnd(Math.abs(extra));
            }
        }
    }

    public void setItems(CareProfileSchedule schedule) {
        this.schedule = schedule;

        LinearLayout timeList = this.findViewById(R.id.timeEditList);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Old rows are dropped first so rows and entries match one to one.
        timeList.removeAllViews();

        for (int i = 0; i < schedule.ScheduledTimes.size(); i++) {
            TimeEditView timeEdit = (TimeEditView) layoutInflater.inflate(R.layout.content_timeeditlist, null);
            CareProfileScheduleTime scheduleTime = schedule.ScheduledTimes.get(i);
            timeEdit.setTime(scheduleTime);
            // Each row reports back through sortItems, so a changed time re-sorts the list.
            timeEdit.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    sortItems();
                }
            });

            timeList.addView(timeEdit);
        }
    }

    public void addNewItems(int count) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout timeList = this.findViewById(R.id.timeEditList);
        // Row index i+editSize lines up with the entry index: past the list's end a new entry is
        // appended, otherwise a flagged entry is revived. Example: 3 entries, 1 row and count 3
        // revive entries 1 and 2 and append a fourth.
        int size = this.schedule.ScheduledTimes.size();
        int editSize = timeList.getChildCount();

        for (int i = 0; i < count; i++) {
            TimeEditView timeEdit = (TimeEditView) layoutInflater.inflate(R.layout.content_timeeditlist, null);
            timeEdit.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    sortItems();
                }
            });
            timeList.addView(timeEdit);

            if (i + editSize >= size) {
                CareProfileScheduleTime scheduleTime = new CareProfileScheduleTime(this.schedule);
                this.schedule.ScheduledTimes.add(scheduleTime);
                timeEdit.setTime(scheduleTime);
            } else {
                CareProfileScheduleTime scheduleTime = this.schedule.ScheduledTimes.get(i + editSize);
                scheduleTime.setDeleted(false);
                timeEdit.setTime(scheduleTime);
            }
        }
    }

    public void removeFromEnd(int count) {
        LinearLayout timeList = this.findViewById(R.id.timeEditList);
        // Clamped to the rows present, so a larger count just removes them all.
        int countToRemove = Math.min(count, timeList.getChildCount());
        timeList.removeViews(timeList.getChildCount() - countToRemove, countToRemove);

        // Entries are only flagged deleted, not removed, so addNewItems can revive them later. Row i
        // shows entry i, so the entries of the removed rows are flagged, not the list's last ones.
        for (int i = timeList.getChildCount(); i < timeList.getChildCount() + countToRemove; i++) {
            this.schedule.ScheduledTimes.get(i).setDeleted(true);
        }
    }

    public void adjustItemSize(int count) {
        LinearLayout timeList = this.findViewById(R.id.timeEditList);
        // A positive difference removes that many rows; zero calls removeFromEnd(0), which changes
        // nothing.
        int countDiff = timeList.getChildCount() - count;

        if (countDiff < 0) {
            this.addNewItems(Math.abs(countDiff));
        } else {
            this.removeFromEnd(countDiff);
        }
    }
}
