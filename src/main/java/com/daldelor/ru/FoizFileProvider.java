/*
 * Declares a FileProvider subclass with no added behaviour.
 */
package com.daldelor.ru;

import androidx.core.content.FileProvider;

public final class FoizFileProvider extends FileProvider {}
