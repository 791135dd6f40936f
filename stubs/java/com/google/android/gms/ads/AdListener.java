// Stand-in for Google Mobile Ads' AdListener: ads are not served here, so no callback is ever made.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }
}
