/*
 * Declares Retrofit form-encoded POST endpoints for activity records, each emitting the raw
 * response as a Gson JsonObject through an RxJava Observable.
 */
package com.fensalor.net.api;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ActivitesApi {

    /**
     * FieldMap sends each map entry as a form field, so callers choose the field set.
     */
    @FormUrlEncoded
    @POST("activity/add")
    Observable<JsonObject> postActivityWithLocationUpdate(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("activity/edit")
    Observable<JsonObject> editActivity(@FieldMap Map<String, String> params);

    @FormUrlEncoded
    @POST("search/activity")
    Observable<JsonObject> searchActivity(@Field("user_id") String user_id, @Field("search") String search);
}
