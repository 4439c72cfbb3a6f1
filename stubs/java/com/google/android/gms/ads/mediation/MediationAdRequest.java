// Stand-in for Play services ads' MediationAdRequest (not served here): what mediation hands an adapter with a request.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {}
