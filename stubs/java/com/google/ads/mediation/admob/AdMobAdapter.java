// Stand-in for Play services ads' AdMobAdapter (not served here): only its class names the extras it is sent.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {}
