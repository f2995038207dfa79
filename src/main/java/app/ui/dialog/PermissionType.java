/*
 * Names the two permission kinds, camera and location.
 */
package app.ui.dialog;

public enum PermissionType {

    CAMERA,

    LOCATION
}
