/*
 * Defines a single-method callback that consumes an input stream.
 */
package com.ralvalor.utils;

import java.io.IOException;
import java.io.InputStream;

public interface FileInputHandler
{
	/**
	 * Read failures reach the caller as IOException.
	 */
	void read(InputStream input) throws IOException;
}
