package org.belrovan.comunicationwrapper;

import org.belrovan.comunicationlibrary.response.LBResponseError;

/**
 * Wrapper calls makeHTTPRequestAndGetResponseBody synchronously. It must fill the selector before
 * returning, and anything it throws becomes RESPONSE_ERROR. errorHandler may be called more than
 * once for one failed request, and Wrapper never acts on its return value. A null getServerUrl
 * makes every request fail as REQUEST_JSON_CONVERSION.
 */
public interface WrapperInterface {
    /**
     * @return a <code>LoggerInterface</code> to be used by the <code>Wrapper</code>
     */
    LoggerInterface getLoggerInterface();

    /**
     * Makes the request to server and retrieves a response
     * @param targetPage the target url to which the request should be sent
     * @param contentType the type of the content body
     * @param body the content body
     * @param actionSelector the selector object to be filled with a response
     */
    void makeHTTPRequestAndGetResponseBody(String targetPage, String contentType, String body, Wrapper.ActionSelector actionSelector);

    /**
     * @return the session token string
     */
    String getSessionToken();

    /**
     * Stores session token data.
     * @param token the session token to store
     */
    void storeSessionToken(String token);

    /**
     * @return the unique identifier of the device
     */
    String getDeviceUID();

    /**
     * @return The URL to be used by the library to post data
     */
    String getServerUrl();

    /**
     * Base64 convert method
     * @param array Array to be encoded
     * @return The Base64 encoded String
     */
    String base64Encode(byte[] array);

    /**
     * Base64 convert method
     * @param array Base64 encoded String
     * @return The decoded  byte array
     */
    byte[] base64Decode(String array);

    /**
     * Generic method for error handling coding
     * @param error the error to handle
     * @return true if everything went fine, false if blocking errors occurred
     */
    boolean errorHandler(LBResponseError error);

    /**
     * Generic method to store a given key-value pair at application level
     * @param key key of the data to be stored
     * @param value the value to be stored to retrieve data with {@code getStoredValue(String key)}
     */
    void storeValue(String key, String value);

    /**
     * Gets the value stored linked to given key
     * @param key key of the stored data
     * @return the stored data, null if some error occurs
     */
    String getStoredValue(String key);
}
