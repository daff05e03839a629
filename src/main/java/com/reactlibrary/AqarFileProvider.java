/*
 * Empty subclass of AndroidX FileProvider that inherits all behaviour unchanged.
 */
package com.reactlibrary;

import androidx.core.content.FileProvider;

public class AqarFileProvider extends FileProvider {

}
