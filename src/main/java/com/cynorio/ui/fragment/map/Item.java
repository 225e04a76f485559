/*
 * Holds one map marker as a title, a Point and a Drawable icon; both map implementations read it,
 * and YandexMap builds new ones from balloons when they are clicked. equals and hashCode cover all
 * three fields. The drawable is the only field allowed to be null: two null drawables count as
 * equal and add 0 to the hash.
 */
package com.cynorio.ui.fragment.map;

import android.graphics.drawable.Drawable;

public class Item {

    private String mTitle;
    private Point mPoint;
    private Drawable mDrawable;

    public Item(String title, Point point, Drawable drawable) {
        this.mTitle = title;
        this.mPoint = point;
        this.mDrawable = drawable;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Item)) return false;

        Item item = (Item) o;

        if (mDrawable != null ? !mDrawable.equals(item.mDrawable) : item.mDrawable != null)
            return false;
        // mPoint and mTitle are dereferenced directly here and in hashCode, so they must be
        // non-null.
        if (!mPoint.equals(item.mPoint)) return false;
        if (!mTitle.equals(item.mTitle)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier mix over title, point and drawable, keeping the hash
        // consistent with equals.
        int result = mTitle.hashCode();
        result = 31 * result + mPoint.hashCode();
        result = 31 * result + (mDrawable != null ? mDrawable.hashCode() : 0);
        return result;
    }

    public Point getPoint() {
        return mPoint;
    }

    public void setPoint(Point point) {
        this.mPoint = point;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public void setDrawable(Drawable drawable) {
        this.mDrawable = drawable;
    }
}
