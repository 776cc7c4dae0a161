/*
 * Shows one care profile as a list row whose content panel can be dragged left to reveal a delete
 * button hidden past its right edge. initializeViews inflates the row and, after the first usable
 * layout, records the button's revealed X (dX) and hidden X (maxX). setProfileSummary binds a
 * summary, resets both panels to the closed position and wires taps and swipes to the given
 * ProfileSummaryTouchListner. A touch listener on the content panel tells taps from swipes by
 * horizontal distance and flings content and button together, each clamped to the range the layout
 * listener measured. The row colour cycles through four colours by position.
 */
package com.garnorel.wlake.iCare.view;

import android.content.Context;
import android.support.animation.DynamicAnimation;
import android.support.animation.FlingAnimation;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnorel.wlake.R;
import com.garnorel.wlake.iCare.api.ProfileIconManager;
import com.garnorel.wlake.iCare.domain.CareProfileSummary;

public class ProfileSummaryView extends RelativeLayout {
    /**
     * Raw screen X of the last ACTION_DOWN; it is not updated on MOVE, so every drag is measured
     * from where the finger first touched.
     */
    private float lastX;
    private ImageButton btnDelete;
    private ImageButton btnProfileIcon;
    private RelativeLayout summaryContent;
    /**
     * Delete button's X as laid out, which is where it rests when revealed; 0 until the layout
     * listener has run.
     */
    private float dX;
    /**
     * Delete button's hidden X, one button width right of dX; 0 until measured, which
     * setProfileSummary checks before using it.
     */
    private float maxX;
    /**
     * Fixed row height in pixels from the two-argument constructor; 0 keeps the height given in
     * the layout.
     */
    private int height;

    public ProfileSummaryView(Context context) {
        super(context);
        initializeViews(context);
    }

    public ProfileSummaryView(Context context, int viewHeight) {
        super(context);
        // Must be set before initializeViews, which reads it to size the root.
        this.height = viewHeight;
        initializeViews(context);
    }

    public ProfileSummaryView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public ProfileSummaryView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_profilesummary, this);
        this.btnDelete = findViewById(R.id.btnDeleteIcon);
        // Kept invisible until its hidden position is known, so it never shows at its revealed
        // spot before being parked.
        this.btnDelete.setVisibility(INVISIBLE);
        this.btnProfileIcon = findViewById(R.id.btnProfileIcon);
        this.summaryContent = findViewById(R.id.rlSummary);
        if (this.height != 0) {
            RelativeLayout profileSummaryRoot = findViewById(R.id.profileSummaryRoot);
            profileSummaryRoot.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.height));
        }

        btnDelete.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Ignores layout passes where the button has no width yet or sits at X 0; removing
                // the listener first means dX and maxX are measured only once.
                if (view.getWidth() != 0 && btnDelete.getX() != 0) {
                    btnDelete.removeOnLayoutChangeListener(this);
                    dX = btnDelete.getX();
                    // Example: a button laid out at X 900 with width 180 gives dX 900 and maxX
                    // 1080, parking it just past the content.
                    maxX = dX + btnDelete.getWidth();
                    btnDelete.setX(maxX);
                    btnDelete.setVisibility(VISIBLE);
                }
            }
        });
    }

    /**
     * Maps position modulo 4 to a colour: remainder 0 gives colorSummary1, 1 gives colorSummary2,
     * 2 gives colorSummary3, 3 gives colorSummary4, so position 5 gets colorSummary2. A negative
     * position yields a negative remainder and falls through to colorSummary1.
     */
    private int getColorByPosition(int position) {
        int colorResource = R.color.colorSummary1;

        switch (position % 4) {
            case 1:
                colorResource = R.color.colorSummary2;

                break;
            case 2:
                colorResource = R.color.colorSummary3;

                break;
            case 3:
                colorResource = R.color.colorSummary4;

                break;
        }

        return colorResource;
    }

    public void setProfileSummary(final CareProfileSummary summary, final ProfileSummaryAdapter.ProfileSummaryViewHolder summaryViewHolder, final ProfileSummaryTouchListner touchListner, int position) {
        TextView profileName = findViewById(R.id.tvProfileName);
        TextView profileDesc = findViewById(R.id.tvProfileDesc);
        RelativeLayout profileSummaryRoot = findViewById(R.id.profileSummaryRoot);

        // Reset to the closed state so a row left swiped open shows closed when bound to another
        // summary.
        summaryContent.setX(0);

        profileSummaryRoot.setBackgroundColor(ContextCompat.getColor(getContext(), getColorByPosition(position)));

        // Skipped until maxX has been measured; before that the layout listener parks the button
        // itself.
        if (maxX != 0) {
            btnDelete.setX(maxX);
        }

        this.btnDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                touchListner.onDeleteClick(view, summary, summaryViewHolder);
            }
        });

        this.btnProfileIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                touchListner.onClick(summaryContent, summary);
            }
        });

        this.summaryContent.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only DOWN and a MOVE past the threshold consume the event; UP returns false.
                boolean returnValue = false;
                float deleteWidth = btnDelete.getWidth();

                switch (motionEvent.getAction())
                {
                    case (MotionEvent.ACTION_DOWN):
                        // Returning true on DOWN is what makes this view receive the following
                        // MOVE and UP events.
                        returnValue = true;
                        lastX = motionEvent.getRawX();
                        break;

                    case (MotionEvent.ACTION_UP):
                        // Less than 25 px of total horizontal travel between DOWN and UP counts as
                        // a tap, reported here to the same onClick the icon button uses.
                        if (Math.abs(lastX - motionEvent.getRawX()) < 25) {
                            touchListner.onClick(summaryContent, summary);
                        }

                        break;

                    case (MotionEvent.ACTION_MOVE):
                        // Movement under the same 25 px threshold neither flings nor consumes the
                        // event.
                        if (Math.abs(lastX - motionEvent.getRawX()) < 25) { break; }

                        returnValue = true;

                        // Finger left of the down point: fling the content left, stopping at
                        // -deleteWidth, and the button from maxX toward dX so it slides in beside
                        // it. Each MOVE past the threshold starts new flings.
                        if (lastX - motionEvent.getRawX() > 0) {
                            FlingAnimation contentAnimationHide = new FlingAnimation(view, DynamicAnimation.X);

                            contentAnimationHide.setStartVelocity(-2500).setFriction(0.1f)
                                    .setMinValue(-deleteWidth)
                                    .setMaxValue(0);

                            contentAnimationHide.start();

                            FlingAnimation deleteAnimation = new FlingAnimation(btnDelete, DynamicAnimation.X);

                            deleteAnimation.setStartVelocity(-2500).setFriction(0.1f)
                                    .setMinValue(dX)
                                    .setMaxValue(maxX);

                            deleteAnimation.start();
                        } else {
                            // Finger right of the down point: fling the content back to 0 and the
                            // button back out to maxX.
                            FlingAnimation contentAnimationShow = new FlingAnimation(view, DynamicAnimation.X);

                            contentAnimationShow.setStartVelocity(2500).setFriction(0.1f)
                                    .setMinValue(-deleteWidth)
                                    .setMaxValue(0);

                            contentAnimationShow.start();

                            FlingAnimation deleteAnimation = new FlingAnimation(btnDelete, DynamicAnimation.X);

                            deleteAnimation.setStartVelocity(2500).setFriction(0.1f)
                                    .setMinValue(dX)
                                    .setMaxValue(maxX);

                            deleteAnimation.start();
                        }

                        break;
                }

                return returnValue;
            }
        });

        String desc = getContext().getString(R.string.profile_summary_desc);
        String descMultiple = getContext().getString(R.string.profile_summary_desc_multiple);
        String descMultiple_single = getContext().getString(R.string.profile_summary_desc_multiple_single);
        String descSingle_single = getContext().getString(R.string.profile_summary_desc_single_single);

        profileName.setText(summary.getName());
        // Cleared first so a reused row doesn't keep the previous summary's text when dosage is
        // missing.
        profileDesc.setText(null);

        // Picks one of four strings by whether items per dose is 1 and whether times per day is 1;
        // for example 2 items 3 times a day uses descMultiple. Each gets the item count text and
        // the times per day.
        if (summary.getItemTakenEachTime() == 0 || summary.getTimesPerDay() == 0) {
            // No dosage information: the description stays empty
        } else if (summary.getItemTakenEachTime() == 1) {
            if (summary.getTimesPerDay() == 1) {
                profileDesc.setText(String.format(descSingle_single, summary.getItemTakenEachTimeString(), summary.getTimesPerDay()));
            } else {
                profileDesc.setText(String.format(desc, summary.getItemTakenEachTimeString(), summary.getTimesPerDay()));
            }
        } else {
            if (summary.getTimesPerDay() == 1) {
                profileDesc.setText(String.format(descMultiple_single, summary.getItemTakenEachTimeString(), summary.getTimesPerDay()));
            } else {
                profileDesc.setText(String.format(descMultiple, summary.getItemTakenEachTimeString(), summary.getTimesPerDay()));
            }
        }

        // The icon resource is looked up by the summary's icon name.
        this.btnProfileIcon.setImageResource(ProfileIconManager.getSystemIcon(summary.getIconName()));
    }
}
