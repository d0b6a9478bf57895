/*
 * Pairs an int code with a JSONObject body; the no-argument constructor leaves code at 0 and body
 * null until the setters run.
 */
package com.solvovo.tappsista.models.booking;

import org.json.JSONObject;

public class JsonResponse {

    public JsonResponse(){}

    public JsonResponse(int code, JSONObject body){
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public JSONObject getBody() {
        return body;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    private int code;
    private JSONObject body;

}
