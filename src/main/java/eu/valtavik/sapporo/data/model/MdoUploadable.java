/*
 * A model supplies its own request body and builds its Retrofit upload call through MdoAPI.
 */
package eu.valtavik.sapporo.data.model;

import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.rest.MdoAPI;

import okhttp3.RequestBody;

import retrofit2.Call;

public interface MdoUploadable<T extends ResponseModel> {
    RequestBody typedOutput();

    Call<? extends T> upload(MdoAPI api);
}
