/*
 * Replacement of the outside library AndroidAutoSize (not served by any registry): only the interface the app's
 * activities implement, written from those callers.
 */
package me.jessyan.autosize.internal;

public interface CustomAdapt {

    /** true: the screen is adapted to getSizeInDp() across its width; false: across its height */
    boolean isBaseOnWidth();

    float getSizeInDp();
}
