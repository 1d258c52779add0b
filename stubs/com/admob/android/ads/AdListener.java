/*
 * Stand-in for the ad service's listener (an ad service is not rebuilt here): the four callbacks
 * the screens override. The stand-in AdView never calls them, as it never delivers an ad.
 */
package com.admob.android.ads;

public interface AdListener {
	void onReceiveAd(AdView adView);

	void onFailedToReceiveAd(AdView adView);

	void onReceiveRefreshedAd(AdView adView);

	void onFailedToReceiveRefreshedAd(AdView adView);
}
