// Stand-in for the AppRating dialog library (com.suddenh4x.ratingdialog): no registry serves it.
package com.suddenh4x.ratingdialog.buttons;

public interface RateDialogClickListener {

	void onClick();
}
