// Stand-in for Google AdMob (types only): an ad.
package com.google.ads;

public interface Ad {
}
