/*
 * Stand-in for the CWAC camera library's CameraHostProvider, which no registry serves here: the
 * activity that gives a CameraView its host.
 */
package com.commonsware.cwac.camera;

public interface CameraHostProvider {

    CameraHost getCameraHost();
}
