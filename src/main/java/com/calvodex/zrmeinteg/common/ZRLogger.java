/*
 * Sends log calls that use java.util.logging levels to one Log4j logger named "Analytics". If the
 * current thread carries a helpdesk id from MDHThreadLocal, each entry is tagged with a marker
 * named after that id. Those markers come from a shared per-id cache.
 */
package com.calvodex.zrmeinteg.common;

import com.calvodex.mdh.MDHThreadLocal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.jul.LevelTranslator;
import org.apache.logging.log4j.message.MessageFormatMessage;

public class ZRLogger {
	private static Logger staticLogger = LogManager.getLogger("Analytics");
	/**
	 * Markers keyed by helpdesk id and shared across threads, hence the concurrent map; entries
	 * are never removed.
	 */
	private static Map<Long, Marker> markers = new ConcurrentHashMap<Long, Marker>();

	/**
	 * The level is converted with LevelTranslator, and the text is logged as-is, with no pattern
	 * formatting.
	 */
	public static void log(java.util.logging.Level level, String loggingContent) {
		if(MDHThreadLocal.getHelpdesk() != null) {
			staticLogger.log(LevelTranslator.toLevel(level), getMarker(MDHThreadLocal.getHelpdesk()), loggingContent);
		} else {
			staticLogger.log(LevelTranslator.toLevel(level), loggingContent);
		}
	}

	/**
	 * The exception is handed to MessageFormatMessage as the pattern's argument rather than logged
	 * on its own.
	 */
	public static void log(java.util.logging.Level level, String loggingContent, java.lang.Exception exp) {
		if(MDHThreadLocal.getHelpdesk() != null) {
			staticLogger.log(LevelTranslator.toLevel(level), getMarker(MDHThreadLocal.getHelpdesk()), new MessageFormatMessage(loggingContent, exp));
		} else {
			staticLogger.log(LevelTranslator.toLevel(level), new MessageFormatMessage(loggingContent, exp));
		}
	}

	public static void log(java.util.logging.Level level, String loggingContent, Object loggingArgument) {
		if(MDHThreadLocal.getHelpdesk() != null) {
			// An Object[] is spread over the placeholders, so "{0} of {1}" with {3, 5} gives "3 of
			// 5"; any other value fills only {0}.
			if (loggingArgument instanceof Object[]) {
				staticLogger.log(LevelTranslator.toLevel(level), getMarker(MDHThreadLocal.getHelpdesk()), new MessageFormatMessage(loggingContent, (Object[]) loggingArgument));
			} else {
				staticLogger.log(LevelTranslator.toLevel(level), getMarker(MDHThreadLocal.getHelpdesk()), new MessageFormatMessage(loggingContent, loggingArgument));
			}
		} else {
			if (loggingArgument instanceof Object[]) {
				staticLogger.log(LevelTranslator.toLevel(level), new MessageFormatMessage(loggingContent, (Object[]) loggingArgument));
			} else {
				staticLogger.log(LevelTranslator.toLevel(level), new MessageFormatMessage(loggingContent, loggingArgument));
			}
		}
	}

	/**
	 * Builds a marker from the id's string form on first use, and later calls for that id return
	 * the cached one.
	 */
	private static Marker getMarker(Long helpDeskId) {
		Marker helpDeskMarker;
		if (!markers.containsKey(helpDeskId)) {
			helpDeskMarker = MarkerManager.getMarker(helpDeskId.toString());
			markers.put(helpDeskId, helpDeskMarker);
		}
		return markers.get(helpDeskId);
	}
}
