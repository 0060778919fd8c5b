/*
 * Implemented by content views that hold the splash until isReadyToShow returns true.
 */
package com.obvalio;

interface SplashDelayer {

	boolean isReadyToShow();

}
