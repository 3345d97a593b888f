package com.fennolor.logic.sbxapplogic;

import com.fennolor.logging.Logger;

/**
 * The Class SbxLog.
 */
public final class SbxLog {
	
	/**
	 * Log error.
	 *
	 * @param _tag the _tag
	 * @param _message the _message
	 */
	public static void logError(String _tag, String _message){
		Logger.error(_tag, _message);
	}
	
	/**
	 * Log debug.
	 *
	 * @param _tag the _tag
	 * @param _message the _message
	 */
	public static void logDebug(String _tag, String _message){
		// logDebug writes at the logger's verbose level.
		Logger.verbose(_tag, _message);
	}
	
	/**
	 * Log info.
	 *
	 * @param _tag the _tag
	 * @param _message the _message
	 */
	public static void logVerbose(String _tag, String _message){
		Logger.verbose(_tag, _message);
	}

	public static void logInfo(String _tag, String _message){
		// logInfo writes at the logger's debug level, one step below its name.
		Logger.debug(_tag, _message);
	}
	
}
