package org.belrovan.comunicationlibrary.request;

/**
 * Asks for the sleep counters of an AvatarResponse: adds nothing to LBRequest.
 */
public class AvatarRequest extends LBRequest {

}
