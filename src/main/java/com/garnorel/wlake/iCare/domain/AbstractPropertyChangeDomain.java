/*
 * Gives domain objects change tracking: each object registers itself as a listener on its own
 * PropertyChangeSupport, and subclass setters fire events that add the property name to a set.
 * Subclasses read that set, together with the isNew flag, to decide which columns to write.
 * Tracking records only while capture is on, between startCaptureChange and stopCaptureChange, and
 * the set keeps growing until it is cleared.
 */
package com.garnorel.wlake.iCare.domain;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashSet;

public abstract class AbstractPropertyChangeDomain implements PropertyChangeListener {

    protected final PropertyChangeSupport pcs;
    protected boolean isNew, isDeleted;

    protected HashSet<String> propertyChanged;

    public AbstractPropertyChangeDomain(){
        super();
        pcs = new PropertyChangeSupport(this);

        propertyChanged = new HashSet<>();
    }

    public void addPropertyChangeListener( PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * firePropertyChange still delivers null-to-null events, so only a real difference is
     * recorded; byte arrays compare by identity, so a new array with equal bytes still counts as
     * changed.
     */
    @Override
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
        Object o = propertyChangeEvent.getOldValue();
        Object n = propertyChangeEvent.getNewValue();

        boolean c = false;
        if(o == null) {
            if(n != null) {
                c = true;
            }
        } else if(!o.equals(n)) {
            c = true;
        }

        if(c) {
            propertyChanged.add(propertyChangeEvent.getPropertyName());
        }
    }

    public HashSet<String> getPropertyChanged() {
        return propertyChanged;
    }

    public void startCaptureChange() {
        // Removing first keeps at most one self-registration when capture is started twice.
        stopCaptureChange();
        addPropertyChangeListener(this);
    }

    public void stopCaptureChange() {
        pcs.removePropertyChangeListener(this);
    }

    public void clearTracking() {
        propertyChanged.clear();
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        this.isDeleted = deleted;
    }

    public boolean hasPropertyChanged(final String fieldName) {
        return propertyChanged.contains(fieldName);
    }

    public void clearTrackingStatusAndRemoveNew() {
        isNew = false;
        clearTracking();
    }

    public boolean hasChanges() {
        return !propertyChanged.isEmpty();
    }
}
