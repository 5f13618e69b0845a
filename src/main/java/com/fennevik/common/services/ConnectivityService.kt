/*
 * Retrofit endpoint that checks network reachability with a PUT to generate_204.
 */
package com.fennevik.common.services

import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.PUT

interface ConnectivityService {

  @PUT("generate_204")
  fun checkConnectivity(): Single<Response<Unit>>
}
