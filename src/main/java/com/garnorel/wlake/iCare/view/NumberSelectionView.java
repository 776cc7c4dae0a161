/*
 * Horizontal picker that fills its inputPanel with one button per standard item and an optional
 * editable field for a custom value. viewItemMapping links each child view back to its item, and
 * selectedView records which one is chosen. Taps, focus changes and setSelectedItem all go through
 * handleItemSelected, which swaps the highlight backgrounds and notifies the registered handlers
 * with the old and new items. Edits to the custom field are written into its item and reported
 * with that item as both the old and new value. Items are sized either by layout weight in
 * setItems or by a fixed width in resizeItems, which also scrolls toward the selection.
 */
package com.garnorel.wlake.iCare.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnorel.wlake.R;
import com.garnorel.wlake.iCare.api.ProfileIconManager;
import com.garnorel.wlake.iCare.view.filter.InputFilterDecimalDigits;
import com.garnorel.wlake.iCare.view.filter.InputFilterMinMax;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class NumberSelectionView extends LinearLayout {

    /**
     * Serializes handleItemSelected, so highlight, focus and selectedView updates from one
     * selection are never interleaved with another.
     */
    private final Object syncLock = new Object();
    /**
     * Keys are the inflated child views, so lookups need the exact view instance that setItems
     * added.
     */
    private Hashtable<View, NumberSelectionItem> viewItemMapping;
    private View selectedView;
    /**
     * Remembers the last setItems choice; resizeItems scrolls manually only when weights were not
     * used.
     */
    private boolean isSetItemWeight;
    private ArrayList<NumberSelectionChangedHandler> selectionChangedHandlers;

    public NumberSelectionView(Context context) {
        super(context);
        initializeViews(context);
    }

    public NumberSelectionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public NumberSelectionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    /**
     * Inflates the layout that provides inputPanel and numberSelectionScroll, which later methods
     * look up by id.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_numberselection, this);
        this.viewItemMapping = new Hashtable<>();
        this.selectionChangedHandlers = new ArrayList<>();
    }

    public void setItems(
            ArrayList<NumberSelectionItem> items,
            NumberSelectionItem customItem,
            Integer customInputType,
            NumberSelectionItem selectedItem,
            boolean setItemWeight
    ) {
        // Splits the row evenly. For example, three items plus a custom item give 1/4 = 0.25 each.
        // Math.max keeps the item count at least 1, so an empty list with a custom item gives 1/2.
        float itemWeight = 1.0f / (Math.max(1, items.size()) + (customItem == null ? 0 : 1));
        isSetItemWeight = setItemWeight;

        LinearLayout ll = this.findViewById(R.id.inputPanel);
        // Clears the old children, mappings and selection first, so views from a previous call can
        // no longer be selected or reported.
        ll.removeAllViews();
        viewItemMapping.clear();
        selectedView = null;


        LayoutInflater inflater = (LayoutInflater) this.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (int i = 0; i < items.size(); i++) {
            NumberSelectionItem item = items.get(i);
            View control;
            // Selection is matched by reference, so selectedItem must be the same instance as one
            // in the list.
            boolean isSelected = item == selectedItem;
            control = addStandardItem(inflater, item, isSelected);
            if (setItemWeight) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = itemWeight;
                control.setLayoutParams(params);
            }
            control.setFocusable(true);
            control.setFocusableInTouchMode(true);
            ll.addView(control);
            if (isSelected) {
                // Runs the normal selection path, which also requests focus and notifies any
                // handlers already registered.
                handleItemSelected(control, false);
            }
        }

        if (customItem != null) {
            boolean isSelected = customItem == selectedItem;
            EditText et = addCustomItem(inflater, customItem, isSelected);
            // The field starts non-focusable; handleItemSelected makes it focusable only once it
            // is chosen, so the keyboard does not open for an unselected field.
            et.setFocusable(false); //Just set the level of focus, but don't highlight it
            if (setItemWeight) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = itemWeight;
                et.setLayoutParams(params);
            }
            // A null input type keeps whatever the inflated layout defines.
            if (customInputType != null) {
                et.setInputType(customInputType);
            }
            ll.addView(et);
            if (isSelected) {
                handleItemSelected(et, false);
            }
        }
    }

    public void focusOnSelectedItem() {
        if (selectedView != null) {
            selectedView.requestFocus();
        }
    }

    /**
     * Uses the first child as representative and returns 0 when the panel is empty or has not been
     * laid out yet.
     */
    public int getItemWidth() {
        LinearLayout ll = this.findViewById(R.id.inputPanel);
        return ll.getChildCount() > 0 ? ll.getChildAt(0).getWidth() : 0;
    }

    /**
     * Gives every child the same fixed width, replacing any weighted layout params. Without
     * weights, scrollPosition = (i - 1) * width leaves one item visible before the selection. For
     * example, width 100 and selected index 3 scroll to 200. Index 0 or 1 gives a value of 0 or
     * less, so no scroll happens.
     */
    public void resizeItems(int width, boolean scrollToSelectedItem) {
        LinearLayout ll = this.findViewById(R.id.inputPanel);
        int scrollPosition = -1;

        if (ll.getChildCount() > 0) {
            for (int i = 0; i < ll.getChildCount(); i++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
                ll.getChildAt(i).setLayoutParams(params);

                //If this control is not using item weight, then it will need manual scrolling
                if (!isSetItemWeight) {
                    if (selectedView != null && selectedView == ll.getChildAt(i)) {
                        scrollPosition = (i - 1) * width;
                    }
                }
            }

            if (scrollPosition > 0) {
                final int position = scrollPosition;
                final HorizontalScrollView scrollView = this.findViewById(R.id.numberSelectionScroll);
                // Posted so the scroll runs after the new widths have been laid out.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(position, 0);
                    }
                });
            }
        }
    }

    /**
     * Returns null when nothing is selected.
     */
    public NumberSelectionItem getSelectedItem() {
        if (selectedView != null && viewItemMapping.containsKey(selectedView)) {
            return viewItemMapping.get(selectedView);
        }
        return null;
    }

    /**
     * Finds the view for the item by reference; an unknown item leaves the selection unchanged.
     * Passing false makes a custom field show the item's value instead of copying its text into
     * the item.
     */
    public void setSelectedItem(NumberSelectionItem item) {
        for (Enumeration<View> e = viewItemMapping.keys(); e.hasMoreElements(); ) {
            View control = e.nextElement();
            if (viewItemMapping.get(control) == item) {
                handleItemSelected(control, false);
                break;
            }
        }
    }

    /**
     * Handlers are kept in order and duplicates are not checked, so a handler added twice is
     * called twice.
     */
    public void addSelectionChangedHandler(NumberSelectionChangedHandler handler) {
        selectionChangedHandlers.add(handler);
    }

    public void removeSelectionChangedHandler(NumberSelectionChangedHandler handler) {
        selectionChangedHandlers.remove(handler);
    }

    private EditText addCustomItem(LayoutInflater inflater, final NumberSelectionItem item, boolean isSelected)
    {
        // Inflated without a parent; setItems applies weight params afterward when requested.
        final EditText et = (EditText) inflater.inflate(R.layout.content_numberselectioncust, null);
        viewItemMapping.put(et, item);

        // A custom item with an icon gets no initial text.
        if (item.getIcon() == null) {
            et.setText(item.getValue());
        }

        // Every change to the field's text runs through both filters before it is accepted.
        et.setFilters(new InputFilter[]{ new InputFilterMinMax(0.0f,10.0f), new InputFilterDecimalDigits(2, 1) });
        et.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                handleItemSelected(view, true);
            }
        });

        et.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                // On losing focus the keyboard is hidden and a trailing decimal separator is
                // completed with a 0, so "2." becomes "2.0". The separator comes from the default
                // locale, so the field may use a comma. The result is then stored and reported.
                if (!hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager)
                            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    CharSequence value = et.getText();
                    if (value != null && value.length() > 0 && value.charAt(value.length()-1) ==
                            new DecimalFormatSymbols().getDecimalSeparator()) {
                        value = value + "0";
                        et.setText(value);
                    }

                    updateCustomItemValue(et.getText().toString());
                } else {
                    // Gaining focus selects the field and copies its current text into the item.
                    handleItemSelected(view, true);
                }
            }
        });

        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Next and Previous commit the value in the same way as losing focus.
                // Returning false leaves the editor action unconsumed, so the default keyboard
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                    CharSequence value = et.getText();
                    if (value != null && value.length() > 0 && value.charAt(value.length()-1) ==
                            new DecimalFormatSymbols().getDecimalSeparator()) {
                        value = value + "0";
                        et.setText(value);
                    }

                    updateCustomItemValue(et.getText().toString());
                }
                return false;
            }
        });

        return et;
    }

    /**
     * Writes the value into the currently selected item and notifies handlers with that item as
     * both old and new, marking a value change rather than a selection change. Nothing happens
     * when there is no selection.
     */
    private void updateCustomItemValue(String newValue)
    {
        if (selectedView != null && viewItemMapping.containsKey(selectedView))
        {
            NumberSelectionItem item = viewItemMapping.get(selectedView);
            item.setValue(newValue);
            for (int i = 0; i < selectionChangedHandlers.size(); i++)
            {
                selectionChangedHandlers.get(i).handleSelectionChanged(item, item);
            }
        }
    }

    /**
     * Items with an icon get an ImageButton showing the system icon; others get a Button with
     * their caption. The inflated layouts must have those widget types as their root views for the
     * casts to succeed.
     */
    protected View getStandardControl(LayoutInflater inflater, NumberSelectionItem item)
    {
        View control;
        if (item.getIcon() == null) {
            control = inflater.inflate(R.layout.content_numberselectionstd, null);
            ((Button) control).setText(item.getCaption());
        } else {
            control = inflater.inflate(R.layout.content_iconselection, null);
            ((ImageButton) control).setImageResource(ProfileIconManager.getSystemIcon(item.getIcon()));
        }
        return control;
    }

    private View addStandardItem(LayoutInflater inflater, final NumberSelectionItem item, boolean isSelected)
    {
        final View control = getStandardControl(inflater, item);
        // The mapping is registered before any focus event can call handleItemSelected, which
        // ignores unmapped views.
        viewItemMapping.put(control, item);

        control.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                // Only gaining focus selects the item; an item is deselected when another view
                // becomes selected.
                if (hasFocus) {
                    //Hide the keyboard when a standard item gets focus
                    InputMethodManager imm = (InputMethodManager)
                            getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                    handleItemSelected(view, false);
                }
            }
        });

        return control;
    }

    /**
     * When updateCustomItem is true, the custom field's text is copied into its item; when false,
     * the item's value is written into the field.
     */
    private void handleItemSelected(View view, boolean updateCustomItem)
    {
        synchronized (syncLock)
        {
            // If this focus request fires a focus listener that calls back here, the reentrant
            // lock lets that nested call complete the selection, and this call then stops at the
            // check below.
            view.requestFocus();

            // Reselecting the current view or a view not made by setItems produces no change and
            // no notification.
            if (selectedView == view || !viewItemMapping.containsKey(view)) {
                return;
            }

            NumberSelectionItem newItem = viewItemMapping.get(view);
            NumberSelectionItem oldItem = null;

            view.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.bg_nsbuttondown));
            if (selectedView != null) {
                oldItem = viewItemMapping.get(selectedView);
                selectedView.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.bg_nsbuttonup));
                selectedView.clearFocus();

                // A previously selected custom field becomes non-focusable again, so it cannot
                // take focus while it is unselected.
                if (selectedView instanceof EditText) {
                    selectedView.setFocusable(false);
                }
            }

            selectedView = view;
            if (view instanceof EditText) {
                EditText et = (EditText) view;

                //Set the level of focus to using the keyboard and showing the cursor
                et.setFocusable(true);
                et.setFocusableInTouchMode(true);
                et.requestFocus();


                InputMethodManager imm = (InputMethodManager)
                        getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);

                if (updateCustomItem) {
                    newItem.setValue(et.getText().toString());
                } else {
                    et.setText(newItem.getValue());
                }
            }

            // oldItem is null for the first selection after setItems.
            for(int i = 0; i < selectionChangedHandlers.size(); i++) {
                selectionChangedHandlers.get(i).handleSelectionChanged(oldItem, newItem);
            }
        }
    }

}
