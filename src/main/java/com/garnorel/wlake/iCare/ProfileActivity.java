/*
 * Lists the active care profiles in a RecyclerView and opens ProfileEditActivity for a tapped row
 * or, from the floating button, for a new profile marked by a summary with a null id. Loading
 * waits for the first layout pass that gives profileRoot a real height, because each row's height
 * is set to a quarter of it before the list is filled. If no active profile is found for the
 * current date, the editor opens straight away for a new profile. Deleting a row first removes the
 * stored profile through ProfileManager, then drops the row from the adapter.
 */
package com.garnorel.wlake.iCare;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.garnorel.wlake.R;
import com.garnorel.wlake.iCare.api.ProfileManager;
import com.garnorel.wlake.iCare.domain.CareProfileSummary;
import com.garnorel.wlake.iCare.view.ProfileSummaryAdapter;
import com.garnorel.wlake.iCare.view.ProfileSummaryTouchListner;

import java.util.ArrayList;
import java.util.Date;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Handed to the adapter once; loadProfiles refills this same list object rather than replacing
     * it.
     */
    private ArrayList<CareProfileSummary> profileSummaries;
    private ProfileSummaryAdapter mAdapter;
    private ProfileManager pm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        pm = new ProfileManager(this.getApplicationContext());
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A summary with a null id tells the editor to create a profile instead of loading
                // one.
                goToProfileEdit(new CareProfileSummary(null));
            }
        });

        profileSummaries = new ArrayList<CareProfileSummary>();
        RecyclerView profileList = findViewById(R.id.profileSummaryList);
        mAdapter = new ProfileSummaryAdapter(profileSummaries, new ProfileSummaryTouchListner() {

            @Override
            public void onClick(View view, CareProfileSummary profileSummary) {
                goToProfileEdit(profileSummary);
            }

            @Override
            public void onDeleteClick(View view, CareProfileSummary summary, ProfileSummaryAdapter.ProfileSummaryViewHolder summaryViewHolder) {
                // The stored profile goes first, so a row is removed only after its delete has
                // been requested.
                pm.deleteCareProfile(summary);
                mAdapter.removeItem(summaryViewHolder);
            }
        });
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        profileList.setLayoutManager(mLayoutManager);
        profileList.setItemAnimator(new DefaultItemAnimator());
        profileList.setAdapter(mAdapter);
        final View profileActivityRoot = findViewById(R.id.profileActivityRoot);
        final LinearLayout profileRoot = findViewById(R.id.profileRoot);
        profileActivityRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Early layout passes can report a height of zero, so the listener stays attached
                // until a real height arrives, then removes itself so loading happens only once;
                // for example, a root 1600 px tall gives rows 400 px tall.
                if (profileRoot.getHeight() != 0) {
                    profileActivityRoot.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mAdapter.setProfileSummaryHeight(profileRoot.getHeight() / 4);
                    startProfile();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void startProfile() {
        // Profiles are looked up as active at the current date and time.
        ArrayList<CareProfileSummary> summaries = pm.loadAllActiveCareProfileSummary(new Date());
        if (summaries == null || summaries.isEmpty()) {
            // A missing or empty result opens the editor for a new profile, and this activity
            // stays beneath it with an empty list.
            goToProfileEdit(new CareProfileSummary(null));
            return;
        }
        loadProfiles(summaries);
    }

    public void loadProfiles(ArrayList<CareProfileSummary> summaries) {
        // Clearing and refilling in place, then notifying, keeps the adapter pointed at the list
        // it was given.
        profileSummaries.clear();
        profileSummaries.addAll(summaries);
        mAdapter.notifyDataSetChanged();
    }

    public void goToProfileEdit(CareProfileSummary profileSummary) {
        Intent profileEdit = new Intent(this, ProfileEditActivity.class);
        // Sent under the key "profileSummary", which ProfileEditActivity reads back in onStart.
        profileEdit.putExtra("profileSummary", profileSummary);
        startActivity(profileEdit);
    }
}
