/*
 * Retrofit service: requestUserDetail sends GET user/detail with a userId query and emits a
 * CallUserBean.
 */
package com.ralritor.smartschool.common.constants;

import com.ralritor.smartschool.bean.CallUserBean;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface Api {

    @GET("user/detail")
    Observable<CallUserBean> requestUserDetail(@Query("userId") String userId);
}
