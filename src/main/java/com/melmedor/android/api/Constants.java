/*
 * Holds two fixed service endpoint URLs as public constants.
 */
package com.melmedor.android.api;

public final class Constants {
	public static final String API_ADDRESS = "http://service.example/android/api_1.3.asmx";
	public static final String ALACARTE_ADDRESS = "http://service.example/android/stb_alacarte.asmx";
}
