package org.belrovan.comunicationwrapper;

import org.belrovan.comunicationlibrary.request.AlertManagementRequest;
import org.belrovan.comunicationlibrary.request.AvatarRequest;
import org.belrovan.comunicationlibrary.request.CheckRequest;
import org.belrovan.comunicationlibrary.request.GetUserDataRequest;
import org.belrovan.comunicationlibrary.request.LBRequest;
import org.belrovan.comunicationlibrary.request.LoginRequest;
import org.belrovan.comunicationlibrary.request.RegisterRequest;
import org.belrovan.comunicationlibrary.request.RouteManageRequest;
import org.belrovan.comunicationlibrary.request.SaveUserDataRequest;
import org.belrovan.comunicationlibrary.request.SensorsPostRequest;
import org.belrovan.comunicationlibrary.request.UpdateCodeRequest;
import org.belrovan.comunicationlibrary.response.AvatarResponse;
import org.belrovan.comunicationlibrary.response.GetUserDataResponse;
import org.belrovan.comunicationlibrary.response.LBResponseError;
import org.belrovan.comunicationlibrary.response.LBResponseFactory;
import org.belrovan.comunicationlibrary.response.LoginResponse;
import org.belrovan.comunicationlibrary.response.SimpleResponse;

/**
 * Class that provides methods calls for library purposes.
 */

public class Wrapper {
    /**
     * Every end-point below hangs off this root and is appended to getServerUrl() by
     * getTargetPage.
     */
    private static final String ROOT_PATH = "/MobileApp";
    /**
     * Sent as the content type of every request, whose body is always the request's JSON string.
     */
    private static final String HEADER_BODY = "application/json;charset=UTF-8";
    private static final String LOGIN_PATH = ROOT_PATH + "/login";
    private static final String REGISTER_PATH = ROOT_PATH + "/register";
    private static final String CHECK_PATH = ROOT_PATH + "/check";
    /**
     * Both availability checks sit under the register path and take a RegisterRequest, so one
     * request type reaches either end-point.
     */
    private static final String CHECK_CODE_PATH = ROOT_PATH + "/register/testcode";
    private static final String CHECK_USERNAME_PATH = ROOT_PATH + "/register/testusername";
    private static final String SENSOR_PATH = ROOT_PATH + "/sensor";
    private static final String ROUTE_PATH = ROOT_PATH + "/route";
    private static final String ALERT_PATH = ROOT_PATH + "/accident";
    private static final String USER_SAVE_PATH = ROOT_PATH + "/user/save";
    private static final String USER_LOAD_PATH = ROOT_PATH + "/user/load";
    private static final String AVATAR_PATH = ROOT_PATH + "/avatar";
    private static final String CODE_PATH = ROOT_PATH + "/code";

    private final WrapperInterface wi;
    private final LoggerInterface logger;

    public Wrapper(WrapperInterface wi) {
        // wi must not be null: the logger is read from it here and every call goes through it.
        this.wi = wi;
        // The logger is fetched once and used by every method, so getLoggerInterface must not
        // return null.
        this.logger = wi.getLoggerInterface();
    }



    /**
     * @param path The specific path server HTTP request
     * @return The complete String to target server end-point or <code>null</code> if the server URL or the path didn't exists.
     */
    private String getTargetPage(String path) {
        logger.logDebug("invoked: getTargetPage()");
        final String targetPage;
        final String target = wi.getServerUrl();
        logger.logInfo("target: " + target + "; path: " + path);
        // The URL and path are joined as they are, with no separator. A server URL "X" with
        // LOGIN_PATH gives "X/MobileApp/login", so a trailing slash on the URL gives a double
        // slash.
        if (target != null && path != null)
            targetPage = target + path;
        else
            targetPage = null;
        return targetPage;
    }

    /**
     * Creates an <code>ActionSelector</code> that will contain the response data or info about an error occurred
     * @param request the specific Request object for the current call
     * @param path the path to target server end-point
     * @return <code>ActionSelector</code> containing the response or the error that occurred
     */
    private ActionSelector makeRequest(LBRequest request, String path) {
        logger.logDebug("invoked: makeRequest()");
        final String targetPage = path;
        final String body = request.toJSONString();
        // The selector keeps the request token, which getSimpleResponse copies into the response.
        // makeRequest never returns null: every failure is recorded in the selector's error field.
        final ActionSelector actionSelector = new ActionSelector(request.getToken());
        // A request that already holds an error is never sent.
        if (targetPage != null && body != null && !request.isError()) {
            try {
                // The implementation must fill the selector before it returns, through setResponse
                // or one of cancel, ignore or serverError, because the selector is handed back and
                // read at once. Errors it sets this way are not reported here; the caller passes
                // them to errorHandler.
                wi.makeHTTPRequestAndGetResponseBody(targetPage, HEADER_BODY, body, actionSelector);
                return actionSelector;
            } catch (RuntimeException e) {
                logger.logError(e.getMessage());
            } catch (Exception | Error e) {
                logger.logError(e.getMessage());
            }
            wi.errorHandler(LBResponseError.RESPONSE_ERROR);
            actionSelector.error = LBResponseError.RESPONSE_ERROR;
        } else {
            // This branch runs when the server URL or path is null, when the JSON conversion gave
            // null, or when the request already holds an error. All three are reported as
            // REQUEST_JSON_CONVERSION.
            logger.logWarning("target: " + targetPage + "; body: " + body + "; request error: " + request.isError());
            // String conversion error
            wi.errorHandler(LBResponseError.REQUEST_JSON_CONVERSION);
            actionSelector.error = LBResponseError.REQUEST_JSON_CONVERSION;
        }
        return actionSelector;
    }

    /**
     * Makes the request to server asking for authentication
     * @param request The request to execute
     * @return <code>LoginResponse</code> object that is built base on the response, carrying the error if something went wrong
     */
    public LoginResponse doLoginRequest(LoginRequest request) {
        logger.logDebug("invoked: doLoginRequest()");
        final ActionSelector actionSelector = makeRequest(request, getTargetPage(LOGIN_PATH));
        final LoginResponse loginResponse;

        if (actionSelector != null) {
            logger.logDebug("Calling Factory constructor");
            // The response carries the request's token. Only the fallback branch below builds one
            // with a null token.
            loginResponse = LBResponseFactory.getNewLoginResponse(request.getToken());

            // An error on the selector replaces parsing, so a body stored before cancel, ignore or
            // serverError is dropped.
            if (actionSelector.error == LBResponseError.NO_ERROR) {
                loginResponse.fromJSONString(actionSelector.response);
            } else {
                loginResponse.setError(actionSelector.error);
            }
            // Whatever error the response ends with, copied from the selector or left by
            // fromJSONString, is passed to errorHandler before returning.
            if (loginResponse.isError()) {
                wi.errorHandler(loginResponse.getError());
            }
        } else {
            logger.logWarning("Response is null");
            loginResponse = LBResponseFactory.getNewLoginResponse(null);
            loginResponse.setError(LBResponseError.RESPONSE_ERROR);
        }
        return loginResponse;
    }

    /**
     * Makes the request to server asking for an immediate alert, or an immediate alert cancel
     * @param request the request to execute
     * @return a simple response (no data, error status only)
     */
    public SimpleResponse doAlertManagementRequest(AlertManagementRequest request) {
        logger.logDebug("invoked: doAlertManagementRequest()");
        SimpleResponse simpleResponse = getSimpleResponse(makeRequest(request, getTargetPage(ALERT_PATH)));
        // Any error response, from the selector or from parsing, is passed to errorHandler. The
        // response itself is returned either way.
        if (simpleResponse == null || simpleResponse.isError()) {
            simpleResponse = postResponseJSONError(simpleResponse);
        }
        return simpleResponse;
    }

    /**
     * Makes the request to server asking for emergency alerts control
     *
     * @param request the request to execute
     * @return a simple response (no data, error status only)
     */
    public SimpleResponse doCheckRequest(CheckRequest request) {
        logger.logDebug("invoked: doCheckRequest()");
        SimpleResponse simpleResponse = getSimpleResponse(makeRequest(request, getTargetPage(CHECK_PATH)));
        if (simpleResponse == null || simpleResponse.isError()) {
            simpleResponse = postResponseJSONError(simpleResponse);
        }
        return simpleResponse;
    }

    /**
     * Makes the request to server asking for avatar animation startup
     *
     * @param request the request to execute
     * @return a <code>AvatarResponse</code> object that is built base on the response, carrying the error if something went wrong
     */
    public AvatarResponse doAvatarRequest(AvatarRequest request) {
        logger.logDebug("invoked: doAvatarRequest()");
        final ActionSelector actionSelector = makeRequest(request, getTargetPage(AVATAR_PATH));
        final AvatarResponse avatarResponse;

        if (actionSelector != null) {
            logger.logDebug("Calling Factory constructor");
            avatarResponse = LBResponseFactory.getNewAvatarResponse(request.getToken());

            if (actionSelector.error == LBResponseError.NO_ERROR) {
                avatarResponse.fromJSONString(actionSelector.response);
            } else {
                avatarResponse.setError(actionSelector.error);
            }
            if (avatarResponse.isError()) {
                wi.errorHandler(avatarResponse.getError());
            }
        } else {
            logger.logWarning("Response is null");
            avatarResponse = LBResponseFactory.getNewAvatarResponse(null);
            avatarResponse.setError(LBResponseError.RESPONSE_ERROR);
        }
        return avatarResponse;
    }

    /**
     * Makes the request to server asking for a user registration
     *
     * @param request the request to execute
     * @return a {@link org.belrovan.comunicationlibrary.response.LoginResponse} object that is built base on the response, carrying the error if something went wrong
     */
    public LoginResponse doRegisterRequest(RegisterRequest request) {
        // Registration is answered with a LoginResponse and built exactly as in doLoginRequest.
        logger.logDebug("invoked: doRegisterRequest()");
        final ActionSelector actionSelector = makeRequest(request, getTargetPage(REGISTER_PATH));
        final LoginResponse loginResponse;

        if (actionSelector != null) {
            logger.logDebug("Calling Factory constructor");
            loginResponse = LBResponseFactory.getNewLoginResponse(request.getToken());

            if (actionSelector.error == LBResponseError.NO_ERROR) {
                loginResponse.fromJSONString(actionSelector.response);
            } else {
                loginResponse.setError(actionSelector.error);
            }
            if (loginResponse.isError()) {
                wi.errorHandler(loginResponse.getError());
            }
        } else {
            logger.logWarning("Response is null");
            loginResponse = LBResponseFactory.getNewLoginResponse(null);
            loginResponse.setError(LBResponseError.RESPONSE_ERROR);
        }
        return loginResponse;
    }

    /**
     * Makes the request to server asking if the username specified is available for registration
     *
     * @param request the request to execute
     * @return a simple response (no data, error status only)
     */
    public SimpleResponse checkUsernameAvailability(RegisterRequest request) {
        logger.logDebug("invoked: checkUsernameAvailability()");
        // This uses the same RegisterRequest body as registration, sent to the username test
        // end-point.
        SimpleResponse simpleResponse = getSimpleResponse(makeRequest(request, getTargetPage(CHECK_USERNAME_PATH)));
        if (simpleResponse == null || simpleResponse.isError()) {
            simpleResponse = postResponseJSONError(simpleResponse);
        }
        return simpleResponse;
    }

    /**
     * Makes the request to server asking if the unique code for device identification is available for registration
     *
     * @param request the request to execute
     * @return a simple response (no data, error status only)
     */
    public SimpleResponse checkCodeAvailability(RegisterRequest request) {
        logger.logDebug("invoked: checkCodeAvailability()");
        SimpleResponse simpleResponse = getSimpleResponse(makeRequest(request, getTargetPage(CHECK_CODE_PATH)));
        if (simpleResponse == null || simpleResponse.isError()) {
            simpleResponse = postResponseJSONError(simpleResponse);
        }
        return simpleResponse;
    }

    /**
     * Makes the request to server asking for posting a route
     *
     * @param request the request to execute
     * @return a simple response (no data, error status only)
     */
    public SimpleResponse doRouteManageRequest(RouteManageRequest request) {
        logger.logDebug("invoked: doRouteManageRequest()");
        SimpleResponse simpleResponse = getSimpleResponse(makeRequest(request, getTargetPage(ROUTE_PATH)));
        if (simpleResponse == null || simpleResponse.isError()) {
            simpleResponse = postResponseJSONError(simpleResponse);
        }
        return simpleResponse;
    }

    /**
     * Makes the request to server asking for saving user data
     * @param request the request to execute
     * @return a simple response (no data, error status only)
     */
    public SimpleResponse doSaveUserDataRequest(SaveUserDataRequest request) {
        logger.logDebug("invoked: doSaveUserDataRequest()");
        SimpleResponse simpleResponse = getSimpleResponse(makeRequest(request, getTargetPage(USER_SAVE_PATH)));
        if (simpleResponse == null || simpleResponse.isError()) {
            simpleResponse = postResponseJSONError(simpleResponse);
        }
        return simpleResponse;
    }

    /**
     * Makes the request to server asking for user data
     * @param request the request to execute
     * @return object that is built base on the response, carrying the error if something went wrong
     */
    public GetUserDataResponse doGetUserDataRequest(GetUserDataRequest request) {
        logger.logDebug("invoked: doGetUserDataRequest()");
        final ActionSelector actionSelector = makeRequest(request, getTargetPage(USER_LOAD_PATH));
        final GetUserDataResponse getUserDataResponse;

        if (actionSelector != null) {
            logger.logDebug("Calling Factory constructor");
            getUserDataResponse = LBResponseFactory.getNewGetUserDataResponse(request.getToken());

            if (actionSelector.error == LBResponseError.NO_ERROR) {
                getUserDataResponse.fromJSONString(actionSelector.response);
            } else {
                getUserDataResponse.setError(actionSelector.error);
            }
            if (getUserDataResponse.isError()) {
                wi.errorHandler(getUserDataResponse.getError());
            }
        } else {
            logger.logWarning("Response is null");
            getUserDataResponse = LBResponseFactory.getNewGetUserDataResponse(null);
            getUserDataResponse.setError(LBResponseError.RESPONSE_ERROR);
        }
        return getUserDataResponse;
    }

    /**
     * Sensor data is answered with an AvatarResponse, built as in doAvatarRequest. This is the
     * only public call with no "invoked" debug line.
     */
    public AvatarResponse doSensorPostRequest(SensorsPostRequest request) {
        final ActionSelector actionSelector = makeRequest(request, getTargetPage(SENSOR_PATH));
        final AvatarResponse poseResponse;

        if (actionSelector != null) {
            logger.logDebug("Calling Factory constructor");
            poseResponse = LBResponseFactory.getNewAvatarResponse(request.getToken());

            if (actionSelector.error == LBResponseError.NO_ERROR) {
                poseResponse.fromJSONString(actionSelector.response);
            } else {
                poseResponse.setError(actionSelector.error);
            }
            if (poseResponse.isError()) {
                wi.errorHandler(poseResponse.getError());
            }
        } else {
            logger.logWarning("Response is null");
            poseResponse = LBResponseFactory.getNewAvatarResponse(null);
            poseResponse.setError(LBResponseError.RESPONSE_ERROR);
        }
        return poseResponse;
    }

    /**
     * Makes the request to server asking for a code update
     * @param request the request to execute
     * @return a simple response (no data, error status only)
     */
    public SimpleResponse doUpdateCodeRequest(UpdateCodeRequest request) {
        logger.logDebug("invoked: doUpdateCodeRequest()");
        SimpleResponse simpleResponse = getSimpleResponse(makeRequest(request, getTargetPage(CODE_PATH)));
        if (simpleResponse == null || simpleResponse.isError()) {
            simpleResponse = postResponseJSONError(simpleResponse);
        }
        return simpleResponse;
    }

    /**
     * Builds a simple response from the data held by the selector
     * @param actionSelector Object containing the response body or the error of the request
     * @return the simple response, carrying the error if something went wrong
     */
    private SimpleResponse getSimpleResponse(ActionSelector actionSelector) {
        logger.logDebug("invoked: getSimpleResponse()");
        final SimpleResponse simpleResponse;

        // A selector holding neither a body nor an error means the HTTP implementation filled
        // nothing. That case is reported as RESPONSE_ERROR, so fromJSONString is never called with
        // a null body here.
        if (actionSelector != null && (actionSelector.response != null || actionSelector.error != LBResponseError.NO_ERROR)) {
            logger.logDebug("Calling Factory constructor");
            simpleResponse = LBResponseFactory.getNewSimpleResponse(actionSelector.token);
            // An error set on the selector wins over any body that was also stored.
            if (actionSelector.error == LBResponseError.NO_ERROR) {
                simpleResponse.fromJSONString(actionSelector.response);
            } else {
                simpleResponse.setError(actionSelector.error);
            }
        } else {
            // General error, report it
            wi.errorHandler(LBResponseError.RESPONSE_ERROR);
            simpleResponse = LBResponseFactory.getNewSimpleResponse(null);
            simpleResponse.setError(LBResponseError.RESPONSE_ERROR);
        }
        return simpleResponse;
    }

    /**
     * Used for reporting JSON conversion errors
     * @param simpleResponse is the response decoded
     * @return the simple response to return
     */
    private SimpleResponse postResponseJSONError(SimpleResponse simpleResponse) {
        logger.logDebug("invoked: postResponseJSONError()");
        // This reports the response's own error, or RESPONSE_JSON_CONVERSION when there is no
        // response. The argument is returned unchanged, including null.
        final LBResponseError err;
        if (simpleResponse != null) {
            err = simpleResponse.getError();
        } else {
            err = LBResponseError.RESPONSE_JSON_CONVERSION;
        }
        wi.errorHandler(err);
        return simpleResponse;
    }

    /**
     * Simple inner class used to carry the response body or the error of a request
     */
    public class ActionSelector {
        private String response;
        private LBResponseError error = LBResponseError.NO_ERROR;
        private final String token;

        private ActionSelector(String token) {
            this.token = token;
        }

        /**
         * This does not clear error. A body stored after cancel, ignore or serverError is not
         * parsed.
         */
        public void setResponse(String response) {
            this.response = response;
        }

        /**
         * To be called by the error handler if the UI will request a cancel operation
         */
        public void cancel() {
            // After this, the Wrapper methods return a response carrying ERROR_CANCEL instead of
            // parsing a body.
            error = LBResponseError.ERROR_CANCEL;
        }

        /**
         * To be called by the error handler if the UI will request an action ignore
         */
        public void ignore() {
            error = LBResponseError.ERROR_IGNORE;
        }

        /**
         * To be called by the error handler if the UI will request a server side error
         */
        public void serverError() {
            error = LBResponseError.SERVER_ERROR;
        }
    }
}
