package com.bridatro.starstrikers.Models;

import org.json.JSONObject;

/**
 * The server's reply: {code, msg, localised_msg, data}. getData gives data as JSON text, "{}" when
 * the reply has none.
 */
public class ResponseModel {

    private int code;
    private String msg;
    private String data;

    public ResponseModel(JSONObject response) {
        code = response.optInt("code", -1);
        msg = response.optString("msg", "");
        JSONObject dataObject = response.optJSONObject("data");
        data = dataObject != null ? dataObject.toString() : "{}";
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }
}
