/*
 * Response model for a file upload that holds an array of files but exposes only the first one.
 */
package eu.valtavik.sapporo.data.model.mdo.Responses;

import eu.valtavik.sapporo.data.model.ResponseModels.ResponseModel;
import eu.valtavik.sapporo.data.model.mdo.MdoFile;

public class UploadFileResponse extends ResponseModel {
    MdoFile[] filedata;

    public MdoFile getFile() {
        // Returns null when the array is absent or empty.
        if (filedata != null && filedata.length > 0 ) {
            return filedata[0];
        }

        return null;
    }
}
