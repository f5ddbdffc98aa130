/*
 * Declares the Retrofit interface for the Valridex note upsert call and builds an instance of it
 * with a Gson converter, so a ValridexNoteUpsertRequest goes out as a JSON body.
 */
package com.valridex.share.data.api

import com.valridex.share.data.model.ValridexNoteUpsertRequest
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface ValridexApiService {
    /**
     * Response<Unit> lets the caller read the HTTP status without a parsed body, and apiKey is
     * sent unchanged as the whole Authorization value.
     */
    @POST("api/v1/note/upsert")
    suspend fun upsertNote(
        @Header("Authorization") apiKey: String,
        @Body request: ValridexNoteUpsertRequest
    ): Response<Unit>
}

object ValridexApiClient {
    /**
     * The server URL as the person typed it; Retrofit needs it to end with a slash.
     */
    fun create(baseUrl: String): ValridexApiService = Retrofit.Builder()
        .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ValridexApiService::class.java)
}
