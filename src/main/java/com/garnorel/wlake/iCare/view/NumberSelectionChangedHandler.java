/*
 * Callback that NumberSelectionView invokes when its selection or custom value changes.
 */
package com.garnorel.wlake.iCare.view;

public interface NumberSelectionChangedHandler {
    void handleSelectionChanged(NumberSelectionItem oldItem, NumberSelectionItem newItem);
}
