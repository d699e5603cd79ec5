/*
 * Gives empty left and right callbacks for a list position, so subclasses override only the ones
 * they need.
 */
package com.example.kostas.iqtaxi;

public abstract class SwipeControllerActions {
    public void onRightClicked(int position) { }

    public void onLeftClicked(int position) { }
}
