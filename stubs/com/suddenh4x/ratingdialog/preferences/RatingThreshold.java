// Stand-in for the AppRating dialog library (com.suddenh4x.ratingdialog): no registry serves it.
package com.suddenh4x.ratingdialog.preferences;

/** The star rating below which feedback is asked instead; NONE: no stars, straight to rating. */
public enum RatingThreshold {
	NONE
}
