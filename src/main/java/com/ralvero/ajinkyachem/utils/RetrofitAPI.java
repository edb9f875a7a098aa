/*
 * Declares the single form-encoded POST the app sends, which turns a field map into a
 * BaseRetroResponse call.
 */
package com.ralvero.ajinkyachem.utils;

import com.ralvero.ajinkyachem.model.BaseRetroResponse;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/** The leave API, as MyRetrofit serves it. */
public interface RetrofitAPI {

    /**
     * Each map entry becomes one name=value pair in the request body.
     */
    @FormUrlEncoded
    @POST("addLeaveDetails")
    Call<BaseRetroResponse> addLeaveDetails(@FieldMap HashMap<String, String> map);
}
