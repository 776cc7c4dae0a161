/*
 * Edits one scheduled time as a row showing the time and a notification switch, kept in step with
 * a bound CareProfileScheduleTime. setTime loads the entry's minutes since midnight into the hours
 * and minutes fields and sets the switch. Tapping the time opens a time picker whose result is
 * written back to the entry through setText. When the picker closes, the owner's dismiss listener
 * runs only if the entry is new or reports changes, and switch changes are written straight to the
 * entry.
 */
package com.garnorel.wlake.iCare.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garnorel.wlake.R;
import com.garnorel.wlake.iCare.api.ProfileTimeHelper;
import com.garnorel.wlake.iCare.domain.CareProfileScheduleTime;

import java.util.Calendar;

public class TimeEditView extends LinearLayout {
    /**
     * Hours and minutes are null together until a time is loaded or picked; null shows the
     * placeholder text.
     */
    private Integer hours;
    private Integer minutes;
    /**
     * Holds the last value passed to setNotificationToggle; taps on the switch update the entry,
     * not this field.
     */
    private int notificationToggle;
    private CareProfileScheduleTime scheduleTime;
    private DialogInterface.OnDismissListener onDismissListener;

    public TimeEditView(Context context) {
        super(context);
        initializeViews(context);
    }

    public TimeEditView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initializeViews(context);
    }

    public TimeEditView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initializeViews(context);
    }

    private void initializeViews(final Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_timeedit, this);

        Switch aSwitch = this.findViewById(R.id.switchNotification);

        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Guarded because the switch can change before setTime binds an entry.
                if (scheduleTime != null) {
                    scheduleTime.setNotificationToggle(b ? 1 : 0);
                }
            }
        });

        final TextView timeEdit = this.findViewById(R.id.etTimeInput);

        // Runs before any entry is bound; hours are null then, so only the placeholder is shown
        // and no entry is written.
        this.setText();

        timeEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                // Closes any open keyboard before the dialog appears.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                int hour;
                int minute;

                // Opens at the stored time, or at the current time of day when none is set.
                if (hours != null && minutes != null) {
                    hour = hours;
                    minute = minutes;
                } else {
                    Calendar mcurrentTime = Calendar.getInstance();

                    hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                    minute = mcurrentTime.get(Calendar.MINUTE);
                }

                // The trailing false selects the 12-hour picker; a picked time updates the fields
                // and, through setText, the entry.
                TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        setHours(selectedHour);
                        setMinutes(selectedMinute);
                        setText();
                    }
                }, hour, minute, false);

                mTimePicker.setCanceledOnTouchOutside(true);

                mTimePicker.show();

                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();

                Point size = new Point();
                display.getSize(size);
                int width = size.x;

                Window window = mTimePicker.getWindow();

                if (window != null) {
                    // Dialog width is six sevenths of the display width, so 1080 px gives 925 px
                    // after integer division; the background behind is dimmed to 0.9.
                    window.setLayout(6*width/7, WindowManager.LayoutParams.WRAP_CONTENT);
                    WindowManager.LayoutParams layoutParams = window.getAttributes();
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    layoutParams.dimAmount=0.9f;
                    window.setAttributes(layoutParams);
                }

                mTimePicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Forwarded only when the entry is new or reports changes, so closing the
                        // picker without effect doesn't trigger a re-sort.
                        if (onDismissListener != null && scheduleTime != null && (scheduleTime.hasChanges() || scheduleTime.isNew())) {
                            onDismissListener.onDismiss(dialogInterface);
                        }
                    }
                });
            }
        });
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    private void setHours(int hours) {
        this.hours = hours;
    }

    private void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public int getNotificationToggle() {
        return notificationToggle;
    }

    public void setNotificationToggle(int notificationToggle) {
        this.notificationToggle = notificationToggle;

        Switch aSwitch = this.findViewById(R.id.switchNotification);

        // If this changes the switch state, its listener also writes the value to the bound entry.
        aSwitch.setChecked(notificationToggle != 0);
    }

    private void setText() {
        TextView timeEdit = this.findViewById(R.id.etTimeInput);

        if (this.hours != null && this.minutes != null) {
            timeEdit.setText(ProfileTimeHelper.toTimeString(this.hours, this.minutes));
            // Stored as minutes since midnight: 7:30 becomes 7*60+30 = 450.
            this.scheduleTime.setTriggerTimeExact(this.hours*60 + this.minutes);
        } else {
            timeEdit.setText(getContext().getString(R.string.text_select_time));
        }
    }

    public void setTime(CareProfileScheduleTime scheduleTime) {
        this.scheduleTime = scheduleTime;
        Integer totalMinutes = scheduleTime.getTriggerTimeExact();

        // A null trigger time means none has been chosen and leads to the placeholder.
        if (totalMinutes == null) {
            this.minutes = null;
            this.hours = null;
        } else {
            // Inverse of setText's encoding: 450 splits into hours 7 and minutes 30.
            this.minutes = totalMinutes % 60;
            this.hours = totalMinutes / 60;
        }

        this.setText();
        this.setNotificationToggle(scheduleTime.getNotificationToggle());
    }
}
