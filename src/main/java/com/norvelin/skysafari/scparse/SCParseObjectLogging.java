package com.norvelin.skysafari.scparse;

/**
 * Implemented by the objects and managers that name themselves in the data-sync log.
 */
public interface SCParseObjectLogging {
    String toLogName();
}
