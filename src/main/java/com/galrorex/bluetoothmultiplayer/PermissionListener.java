/*
 * Callback that receives the outcome of a permission request.
 */
package com.galrorex.bluetoothmultiplayer;

public interface PermissionListener {
    public void PermissionGranted();
    public void PermissionDenied();
}
