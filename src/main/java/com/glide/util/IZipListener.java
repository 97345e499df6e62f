package com.glide.util;

import java.io.File;

/**
 * Asked before each zip action on a file; false vetoes it.
 */
public interface IZipListener {

	boolean zipAction(String action, File f);
}
