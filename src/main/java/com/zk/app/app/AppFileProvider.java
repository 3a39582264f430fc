/*
 * Subclass of the AndroidX FileProvider with no added behavior, registered under its own class
 * name.
 */
package com.zk.app.app;

import androidx.core.content.FileProvider;

public class AppFileProvider extends FileProvider {
}
