/*
 * Edits one care profile: its name, how many items are taken each time, how many times per day,
 * its time list and its icon. onCreate builds the selection items and their lookup maps once.
 * onStart then reads the "profileSummary" extra and either loads the stored profile, makes a new
 * one, or keeps the one already shown, and fills the form only when the profile object changed.
 * Saving copies the form back into the profile, stores it through ProfileManager, resets the alarm
 * and returns to ProfileActivity. The beginEdit and stopEdit calls on the profile bracket each
 * visible editing session.
 */
package com.garnorel.wlake.iCare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garnorel.wlake.R;
import com.garnorel.wlake.iCare.api.ProfileIconManager;
import com.garnorel.wlake.iCare.api.ProfileManager;
import com.garnorel.wlake.iCare.api.ProfileNotificationManager;
import com.garnorel.wlake.iCare.domain.CareProfile;
import com.garnorel.wlake.iCare.domain.CareProfilePicture;
import com.garnorel.wlake.iCare.domain.CareProfileSchedule;
import com.garnorel.wlake.iCare.domain.CareProfileSummary;
import com.garnorel.wlake.iCare.view.NumberSelectionChangedHandler;
import com.garnorel.wlake.iCare.view.NumberSelectionItem;
import com.garnorel.wlake.iCare.view.NumberSelectionView;
import com.garnorel.wlake.iCare.view.TimeEditListView;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;

public class ProfileEditActivity extends AppCompatActivity {

    private ProfileManager profileManager;
    private CareProfile profile;
    private CareProfileSummary profileSummary;
    /**
     * Raised for the duration of save() so that a second save request arriving meanwhile does
     * nothing; onStart also clears it.
     */
    private boolean isSaving;
    /**
     * Maps each preset's value string to its item so that loadProfile can select by value; the key
     * "+" holds the custom item whose value is typed in.
     */
    private Hashtable<String, NumberSelectionItem> takenEachTimeMap;
    /**
     * Same scheme as takenEachTimeMap, with whole-number keys and "+".
     */
    private Hashtable<String, NumberSelectionItem> timesPerDayMap;
    /**
     * Icon items keyed by icon name, used to reselect a stored icon.
     */
    private Hashtable<String, NumberSelectionItem> iconMap;
    /**
     * May be null when no support action bar is available, so every use checks it first.
     */
    private ActionBar actionBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        profileManager = new ProfileManager(this.getApplicationContext());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Must run after setContentView, which creates the views it fills, and before onStart,
        // whose loadProfile looks values up in the maps it builds.
        startEdit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (profile != null) {
            // Closes the previous editing session before choosing which profile to show; beginEdit
            // below opens a new one.
            profile.stopEdit();
        }
        isSaving = false;
        // Kept so that the code below can tell whether the profile object was replaced.
        CareProfile shownProfile = profile;
        // The extra is read again on every start, and a returning activity reloads only when the
        // id differs, or makes a new profile only when it has none yet.
        profileSummary = this.getIntent().getParcelableExtra("profileSummary");
        if (profileSummary != null) {
            if (profileSummary.getProfileId() != null) {
                if (actionBar != null)
                    actionBar.setTitle(getString(R.string.title_activity_profile_edit));
                if (profile != null &&
                        profile.getProfileId().equals(profileSummary.getProfileId())) {
                        //do NOT refresh.
                } else {
                    // A different id, or no profile yet, loads the stored profile for this
                    // summary.
                    profile = profileManager.loadProfile(profileSummary);
                }
            } else if (profile == null) {
                if (actionBar != null)
                    actionBar.setTitle(getString(R.string.title_activity_profile_add));
                // A new profile starts at once a day, one item each time, and the first name
                // returned by getAllSystemIcons as its icon.
                profile = new CareProfile();
                profile.schedule = new CareProfileSchedule(profile);
                profile.schedule.setTimesPerDay(1);
                profile.schedule.setItemTakenEachTime(1);
                profile.picture = new CareProfilePicture(profile);
                profile.picture.setIconName(ProfileIconManager.getAllSystemIcons()[0]);
            }
        }
        // With no extra and no earlier profile, nothing is loaded and no editing session begins.
        if (profile != null) {
            profile.beginEdit();
            // The form is filled only from a profile just loaded or made, so a restart keeps what
            // the user has typed but not saved.
            if (profile != shownProfile) {
                loadProfile(profile);
            }
            final LinearLayout rootView = findViewById(R.id.profileEditRoot);
            // Posted so the resize runs after layout, when the times-per-day items have a measured
            // width; icons are sized to 110% of it, so 100 px items give Math.round(110.0) = 110
            // px icons.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    NumberSelectionView perDayView = findViewById(R.id.nsvTimesPerDay);
                    NumberSelectionView iconView = findViewById(R.id.nsvIconSelect);
                    iconView.resizeItems(Math.round(perDayView.getItemWidth() * 1.1f), true);
                }
            });
        }
    }

    private void startEdit() {
        // An initial capacity of 5 covers the three presets plus "+".
        timesPerDayMap = new Hashtable<>(5);
        takenEachTimeMap = new Hashtable<>(5);
        String[] systemIcons = ProfileIconManager.getAllSystemIcons();
        iconMap = new Hashtable<>(systemIcons.length);
        ArrayList<NumberSelectionItem> takenEachTimes = new ArrayList<>(5);
        // Keyed below by getValue(), so the preset keys take the "1.0" form that loadProfile
        // produces with %.1f.
        takenEachTimes.add(new NumberSelectionItem("1", null, "1.0"));
        takenEachTimes.add(new NumberSelectionItem("2", null, "2.0"));
        takenEachTimes.add(new NumberSelectionItem("3", null, "3.0"));
        // The custom entry starts empty; loadProfile or the user gives it a value.
        NumberSelectionItem customTaken = new NumberSelectionItem(null, null, null);
        for (int i = 0; i < takenEachTimes.size(); i++) {
            NumberSelectionItem item = takenEachTimes.get(i);
            takenEachTimeMap.put(item.getValue(), item);
        }
        takenEachTimeMap.put("+", customTaken);
        final NumberSelectionView takenView = findViewById(R.id.nsvTakenEachTime);
        // The custom amount accepts decimals, which updateToProfile parses as a float.
        takenView.setItems(takenEachTimes, customTaken, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, null, true);
        ArrayList<NumberSelectionItem> numPerDay = new ArrayList<>(5);
        numPerDay.add(new NumberSelectionItem("1", null, "1"));
        numPerDay.add(new NumberSelectionItem("2", null, "2"));
        numPerDay.add(new NumberSelectionItem("3", null, "3"));
        NumberSelectionItem customNumPerDay = new NumberSelectionItem(null, null, null);
        for (int i = 0; i < numPerDay.size(); i++) {
            NumberSelectionItem item = numPerDay.get(i);
            timesPerDayMap.put(item.getValue(), item);
        }
        timesPerDayMap.put("+", customNumPerDay);
        NumberSelectionView perDayView = findViewById(R.id.nsvTimesPerDay);
        // Times per day accepts digits only, matching the Integer.parseInt applied on save.
        perDayView.setItems(numPerDay, customNumPerDay, InputType.TYPE_CLASS_NUMBER, null, true);

        ArrayList<NumberSelectionItem> icons = new ArrayList<>(systemIcons.length);
        for (int i = 0; i < systemIcons.length; i++) {
            icons.add(new NumberSelectionItem(systemIcons[i], systemIcons[i], systemIcons[i]));
        }
        // Sorting by value orders the icons by name, whatever order getAllSystemIcons returns them
        // in.
        Collections.sort(icons, new Comparator<NumberSelectionItem>() {
            @Override
            public int compare(NumberSelectionItem numberSelectionItem, NumberSelectionItem t1) {
                return numberSelectionItem.getValue().compareTo(t1.getValue());
            }
        });
        for (int i = 0; i < icons.size(); i++) {
            NumberSelectionItem item = icons.get(i);
            iconMap.put(item.getValue(), item);
        }
        NumberSelectionView iconView = findViewById(R.id.nsvIconSelect);
        // Icons get no custom entry, so only listed icons can be chosen.
        iconView.setItems(icons, null, null, null, false);
        // Changing the times per day resizes the time list immediately, before any save.
        perDayView.addSelectionChangedHandler(perDayChangedHandler);
        EditText nameEdit = findViewById(R.id.etName);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean ret = false;
                // Search, Next, Done or a hardware Enter key-down hide the keyboard and move focus
                // to the selected taken-each-time item; returning true consumes the action, and
                // any other action falls through to the default handling.
                if ( (actionId == EditorInfo.IME_ACTION_SEARCH) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT) ||
                        (actionId == EditorInfo.IME_ACTION_DONE) ||
                        ((keyEvent != null) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                    takenView.focusOnSelectedItem();
                    ret = true;
                }
                return ret;
            }
        });
    }



    /**
     * Pushes the profile's values into the form; called only when onStart has a newly loaded or
     * newly made profile.
     */
    private void loadProfile(CareProfile profile) {
        EditText etName = findViewById(R.id.etName);
        NumberSelectionView takenView = findViewById(R.id.nsvTakenEachTime);
        NumberSelectionView perDayView = findViewById(R.id.nsvTimesPerDay);
        TimeEditListView timeList = findViewById(R.id.teTimeEditList);
        NumberSelectionView iconView = findViewById(R.id.nsvIconSelect);
        etName.setText(profile.getName());
        if (profile.schedule != null) {
            // A value with no preset goes into the custom item, e.g. 2.5 puts "2.5" on "+".
            // Formatted with a '.' whatever the locale, to match the preset keys.
            String taken = String.format(Locale.ROOT, "%.1f", profile.schedule.getItemTakenEachTime());
            if (takenEachTimeMap.containsKey(taken)) {
                takenView.setSelectedItem(takenEachTimeMap.get(taken));
            } else {
                NumberSelectionItem item = takenEachTimeMap.get("+");
                // The one custom item is reused, so each load overwrites whatever value it held
                // before.
                item.setValue(taken);
                takenView.setSelectedItem(item);
            }
            // The count becomes a plain integer string; 4, for example, has no preset, so the "+"
            // item takes "4".
            String perDay = Integer.toString(profile.schedule.getTimesPerDay());
            if (timesPerDayMap.containsKey(perDay)) {
                perDayView.setSelectedItem(timesPerDayMap.get(perDay));
            } else {
                NumberSelectionItem item = timesPerDayMap.get("+");
                item.setValue(perDay);
                perDayView.setSelectedItem(item);
            }
        } else {
            // With no schedule, a blank one is attached and the two selectors keep their current
            // state.
            profile.schedule = new CareProfileSchedule(profile);
        }
        if ( profile.picture != null && profile.picture.getIconName() != null) {
            // An icon name that is not in the list leaves the current icon selection unchanged.
            if (iconMap.containsKey(profile.picture.getIconName())) {
                iconView.setSelectedItem(iconMap.get(profile.picture.getIconName()));
            }
        }
        if (profile.schedule != null) {
            // The time list is bound to the schedule and sized to its number of times per day.
            timeList.setItems(profile.schedule);
            timeList.adjustItemSize(profile.schedule.getTimesPerDay());
        }
        // Focus goes to the name field, the first field the user is likely to edit.
        etName.requestFocus();
    }

    /**
     * Copies the form into targetProfile and returns false when the name is blank or a number does
     * not parse. Even then the other fields are still written; a blank name shows the error on the
     * name field.
     */
    private boolean updateToProfile(CareProfile targetProfile) {
        boolean sucessfulUpdate = true;
        EditText etName = findViewById(R.id.etName);
        NumberSelectionView takenView = findViewById(R.id.nsvTakenEachTime);
        NumberSelectionView perDayView = findViewById(R.id.nsvTimesPerDay);
        NumberSelectionView iconView = findViewById(R.id.nsvIconSelect);
        String  name = etName.getText().toString();
        if (name == null) {
            sucessfulUpdate = false;
            etName.requestFocus();
            etName.setError(getString(R.string.errmsg_name_required));
        } else {
            // The trimmed name is what gets stored, so "  Iron " is saved as "Iron".
            name = name.trim();
            if (name.length() == 0) {
                sucessfulUpdate = false;
                etName.requestFocus();
                etName.setError(getString(R.string.errmsg_name_required));
            }
        }
        targetProfile.setName(name);
        if (targetProfile.schedule == null) {
            targetProfile.schedule = new CareProfileSchedule(targetProfile);
        }
        // Read after the name check, so these are written even when the name failed.
        NumberSelectionItem taken = takenView.getSelectedItem();
        NumberSelectionItem perDay = perDayView.getSelectedItem();
        NumberSelectionItem icon = iconView.getSelectedItem();
        // Both values share one try, so if the taken value fails to parse, times per day is left
        // as it was too, and the update fails. A typed value may use the locale's separator.
        try {
            if (taken != null) {
                targetProfile.schedule.setItemTakenEachTime(Float.parseFloat(
                        taken.getValue().replace(new DecimalFormatSymbols().getDecimalSeparator(), '.')));
            }
            if (perDay != null) {
                // A value such as "2.5" or an empty string throws here and marks the update as
                // failed.
                targetProfile.schedule.setTimesPerDay(Integer.parseInt(perDay.getValue()));
            }
        } catch(Exception ex) {
            sucessfulUpdate = false;
        }
        if (icon != null) {
            // A missing picture is created only when an icon is selected.
            if (targetProfile.picture == null) {
                targetProfile.picture = new CareProfilePicture(targetProfile);
            }
            targetProfile.picture.setIconName(icon.getValue());
        }
        return sucessfulUpdate;
    }

    /**
     * Resizes the time list to the newly chosen count. A missing value leaves timePerDay at 0, a
     * non-number throws and is swallowed, and the > 0 check skips zero and negative counts, so in
     * each of these cases the list keeps its current size.
     */
    private NumberSelectionChangedHandler perDayChangedHandler = new NumberSelectionChangedHandler() {
        @Override
        public void handleSelectionChanged(NumberSelectionItem before, NumberSelectionItem after) {
            int timePerDay = 0;
            try {
                if (after != null && after.getValue() != null) {
                    timePerDay = Integer.parseInt(after.getValue());
                }
                if (timePerDay > 0) {
                    TimeEditListView timeList = findViewById(R.id.teTimeEditList);
                    timeList.adjustItemSize(timePerDay);
                }
            } catch(Exception ex) {
            }
        }
    };




    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profileeditmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_save:
                handled = true;
                // Navigation happens only when save() returns true.
                if (save()) {
                    goToProfile(profileSummary);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Returns false only when updateToProfile rejects the form. It returns true when a save is
     * already running, when there is no profile or summary, or when saveCareProfile reports
     * failure, so the caller still leaves the screen in those cases.
     */
    private boolean save() {
        boolean save = true;
        if (!isSaving) { // prevent double save
            if (profile != null && profileSummary != null) {
                Context mContext = this.getApplicationContext();
                try {
                    isSaving = true;
                    if (updateToProfile(profile)) {
                        // The editing session closes before storing; when the form fails, the
                        // session stays open so the user can correct the input.
                        profile.stopEdit();
                        if (profileManager.saveCareProfile(profileSummary, profile)) {
                            Toast toast = Toast.makeText(mContext, "Changes saved.", Toast.LENGTH_SHORT);
                            toast.show();
                            ProfileNotificationManager profileNotificationManager
                                    = new ProfileNotificationManager();
                            // Any existing alarm is cancelled before a new one is created with the
                            // same profileManager.
                            profileNotificationManager.cancelAlarm(mContext);
                            profileNotificationManager.createAlarm(mContext, profileManager, null);
                        }
                    } else {
                        save = false;
                    }
                }
                finally {
                    // Cleared in finally so that an exception from the update or the store does
                    // not block later saves.
                    isSaving = false;
                }
            }
        }
        return save;
    }


    private void goToProfile(CareProfileSummary profSummary) {
        Intent profileActivityIntent = new Intent(this, ProfileActivity.class);
        profileActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        // A null summary is replaced by one with a null id, so the extra is always present.
        profileActivityIntent.putExtra("profileSummary", profSummary == null ? new CareProfileSummary(null) : profSummary);
        startActivity(profileActivityIntent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }



}
