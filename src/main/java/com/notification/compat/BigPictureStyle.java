/*
 * Style carrying the bitmap for the expanded big-picture view.
 */
package com.notification.compat;

import android.graphics.Bitmap;

public class BigPictureStyle extends Style {
	Bitmap bigPicture;
}
