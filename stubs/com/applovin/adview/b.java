/*
 * Stand-in for the ad banner view that the screens pause (b), resume (c) and destroy (d). Ads are
 * not part of this app's build, so the calls do nothing.
 */
package com.applovin.adview;

public class b {

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
