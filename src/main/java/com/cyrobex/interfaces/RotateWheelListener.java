/*
 * Callback that reports a changed rotation as a float value.
 */
package com.cyrobex.interfaces;

public interface RotateWheelListener {
    public void onRotateChanged(float rotate);
}
