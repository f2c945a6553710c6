/*
 * Redirect outcome that holds either a redirect URI or an error with its description.
 */
package com.zenmetor.managed.api.payload;

public class RedirectResponse implements AuthenticationPayload {
    public String redirectUri;
    public String error;
    public String errorDescription;

    /**
     * Leaves error and errorDescription null, while the error factory leaves redirectUri null, so
     * each factory fills only its own side.
     */
    public static RedirectResponse redirect(String redirectUri) {
        var response = new RedirectResponse();
        response.redirectUri = redirectUri;
        return response;
    }

    public static RedirectResponse error(String error, String errorDescription) {
        var response = new RedirectResponse();
        response.error = error;
        response.errorDescription = errorDescription;
        return response;
    }
}
