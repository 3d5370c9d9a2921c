/*
 * Builds each response type and calls init with the token before returning it, so every response
 * from here has its token set and onCreate already run. It can call the package-private init
 * because it shares the package with those classes.
 */
package org.belrovan.comunicationlibrary.response;

import org.belrovan.comunicationlibrary.LBTrackableFactory;

public class LBResponseFactory implements LBTrackableFactory {
    
    public static GetUserDataResponse getNewGetUserDataResponse(String token) {
        GetUserDataResponse buffer = new GetUserDataResponse();
        buffer.init(token);
        return buffer;
    }

    public static LoginResponse getNewLoginResponse(String token) {
        LoginResponse buffer = new LoginResponse();
        buffer.init(token);
        return buffer;
    }

    public static AvatarResponse getNewAvatarResponse(String token) {
        AvatarResponse buffer = new AvatarResponse();
        buffer.init(token);
        return buffer;
    }

    public static SimpleResponse getNewSimpleResponse(String token) {
        SimpleResponse buffer = new SimpleResponse();
        buffer.init(token);
        return buffer;
    }
}
