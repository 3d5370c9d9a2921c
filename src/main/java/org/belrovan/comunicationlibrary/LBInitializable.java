package org.belrovan.comunicationlibrary;

/**
 * Run by the factories once the token is set.
 */
public interface LBInitializable {

    public boolean onCreate();

}
