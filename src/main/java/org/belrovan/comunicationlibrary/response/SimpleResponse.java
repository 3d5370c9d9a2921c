/*
 * Declares no members, so it behaves exactly as LBResponse; LoginResponse builds on it.
 */
package org.belrovan.comunicationlibrary.response;

public class SimpleResponse extends LBResponse {
    
    
    
}
