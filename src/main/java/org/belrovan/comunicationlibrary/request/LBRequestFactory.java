/*
 * Builds every request type in the same three steps: construct it, call init with the token and
 * device UID, and return it. init sets both values before it runs onCreate, so each request's
 * onCreate sees them. The factory holds no state: every method is static and returns a new object,
 * so two calls never share a request.
 */
package org.belrovan.comunicationlibrary.request;

import org.belrovan.comunicationlibrary.LBBase64Encoder;
import org.belrovan.comunicationlibrary.LBTrackableFactory;

/**
 * Each method builds a request and runs its package-private init, so callers outside this package
 * get the token and device UID set and onCreate run through here.
 */
public class LBRequestFactory implements LBTrackableFactory {

    public static AlertManagementRequest getNewAlertManagerRequest(String token, String deviceUID) {
        AlertManagementRequest buffer = new AlertManagementRequest();
        // The token and device UID may be null; LBRequest.toJSON then writes no T or D key.
        buffer.init(token, deviceUID);
        return buffer;
    }

    public static AvatarRequest getNewAvatarRequest(String token, String deviceUID) {
        AvatarRequest buffer = new AvatarRequest();
        buffer.init(token, deviceUID);
        return buffer;
    }

    public static CheckRequest getNewCheckRequest(String token, String deviceUID) {
        CheckRequest buffer = new CheckRequest();
        buffer.init(token, deviceUID);
        return buffer;
    }

    public static GetUserDataRequest getNewGetUserDataRequest(String token, String deviceUID) {
        GetUserDataRequest buffer = new GetUserDataRequest();
        buffer.init(token, deviceUID);
        return buffer;
    }

    public static LoginRequest getNewLoginRequest(String token, String deviceUID) {
        LoginRequest buffer = new LoginRequest();
        buffer.init(token, deviceUID);
        return buffer;
    }

    public static RegisterRequest getNewRegisterRequest(String token, String deviceUID) {
        RegisterRequest buffer = new RegisterRequest();
        buffer.init(token, deviceUID);
        return buffer;
    }

    public static RouteManageRequest getNewRouteManageRequest(String token, String deviceUID) {
        RouteManageRequest buffer = new RouteManageRequest();
        buffer.init(token, deviceUID);
        return buffer;
    }

    public static SaveUserDataRequest getNewSaveUserDataRequest(String token, String deviceUID) {
        SaveUserDataRequest buffer = new SaveUserDataRequest();
        buffer.init(token, deviceUID);
        return buffer;
    }

    /**
     * The only request that takes an extra argument: the Base64 encoder goes to the constructor,
     * so it is already in place when init runs onCreate.
     */
    public static SensorsPostRequest getNewSensorsPostRequest(String token, String deviceUID, LBBase64Encoder b64) {
        SensorsPostRequest buffer = new SensorsPostRequest(b64);
        buffer.init(token, deviceUID);
        return buffer;
    }

    public static UpdateCodeRequest getNewUpdateCodeRequest(String token, String deviceUID) {
        UpdateCodeRequest buffer = new UpdateCodeRequest();
        buffer.init(token, deviceUID);
        return buffer;
    }
}
