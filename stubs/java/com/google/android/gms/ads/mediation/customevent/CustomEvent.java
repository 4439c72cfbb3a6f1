// Stand-in for Play services ads' CustomEvent (not served here): the type a custom-event extras bundle is keyed by.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEvent {}
