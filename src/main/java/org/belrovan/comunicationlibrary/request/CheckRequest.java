package org.belrovan.comunicationlibrary.request;

/**
 * Session check: adds nothing to LBRequest.
 */
public class CheckRequest extends LBRequest {

}
