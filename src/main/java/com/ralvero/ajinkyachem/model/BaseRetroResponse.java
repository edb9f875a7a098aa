package com.ralvero.ajinkyachem.model;

/**
 * The leave API's JSON answer: {"status": boolean, "message": string}.
 */
public class BaseRetroResponse {

    private boolean status;
    private String message;

    public boolean getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
