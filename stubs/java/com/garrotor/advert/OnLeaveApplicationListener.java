// Stand-in for the garrotor ad SDK's OnLeaveApplicationListener (not served here).
package com.garrotor.advert;

public interface OnLeaveApplicationListener {
    void onLeaveApplication();
}
