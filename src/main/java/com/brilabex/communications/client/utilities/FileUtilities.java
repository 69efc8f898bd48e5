package com.brilabex.communications.client.utilities;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.common.utils.StringUtilities;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;

/**
 * Path and file helpers of the file transfer services.
 */
public final class FileUtilities {

	/**
	 * The system separator character as a string.
	 */
	public static final String SYSTEM_SEPARATOR_STRING = String.valueOf(File.separatorChar);

	/**
	 * Accepts directories only.
	 */
	public static final FileFilter DIR_FILTER = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isDirectory();
		}
	};

	private static final char UNIX_SEPARATOR = '/';
	private static final char WINDOWS_SEPARATOR = '\\';

	private FileUtilities() {
	}

	public static void checkFileExists(File file) throws FileNotFoundException {
		if (!file.exists()) {
			throw new FileNotFoundException("File Does Not Exist");
		}
	}

	/**
	 * Converts all separators of the path to the system separator; null stays null.
	 */
	public static String separatorsToSystem(String path) {
		if (path == null) {
			return null;
		}
		if (File.separatorChar == WINDOWS_SEPARATOR) {
			return path.replace(UNIX_SEPARATOR, WINDOWS_SEPARATOR);
		}
		// On systems other than Windows, a backslash becomes '/', even inside a file name.
		return path.replace(WINDOWS_SEPARATOR, UNIX_SEPARATOR);
	}

	/**
	 * Refuses an empty path and any path with "..", with STATUS_NOT_ACCEPTABLE.
	 */
	public static void validatePath(String path) throws InvalidRequestException {
		if (StringUtilities.isNullOrEmpty(path)) {
			throw new InvalidRequestException("No Path Was Specified", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
		// Any "..", even inside a name such as "a..b", is refused. Absolute paths are not refused.
		if (path.contains("..")) {
			throw new InvalidRequestException("No Relative Paths Are permitted", StatusCode.STATUS_NOT_ACCEPTABLE);
		}
	}

	/**
	 * The string under the name, or the default when the values (which may be null) have none.
	 */
	public static String getStringParam(ValueCollection params, String name, String defaultValue) {
		// The default applies only when the key is absent, not when its value is empty.
		if (params != null && params.containsKey(name)) {
			return params.getStringValue(name);
		}
		return defaultValue;
	}

	/**
	 * The path with '/' separators, "/" when empty.
	 */
	public static StringPrimitive pathStringPrimitive(String path) {
		String filePath = path.replace(WINDOWS_SEPARATOR, UNIX_SEPARATOR);
		// A path of dir\a.txt gives dir/a.txt, and an empty path gives the root "/".
		return new StringPrimitive(filePath.isEmpty() ? "/" : filePath);
	}
}
