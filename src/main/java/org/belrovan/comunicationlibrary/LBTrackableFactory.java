package org.belrovan.comunicationlibrary;

/**
 * Marks the factories that build requests and responses with their token set.
 */
public interface LBTrackableFactory {

}
