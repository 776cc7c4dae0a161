package com.garnorel.wlake.iCare.view;

/**
 * One choice of a NumberSelectionView. An item with an icon shows the icon instead of its caption.
 * The value of the custom item changes as it is edited.
 */
public class NumberSelectionItem {
    private String caption;
    private String icon;
    private String value;

    public NumberSelectionItem(String caption, String icon, String value) {
        this.caption = caption;
        this.icon = icon;
        this.value = value;
    }

    public String getCaption() {
        return caption;
    }

    public String getIcon() {
        return icon;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
