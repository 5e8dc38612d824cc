/*
 * Registers the upload service under that name; each getService call constructs a new
 * MBServiceUpload for the given delegate.
 */
package com.cyvizo.mbservice.upload

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceUploadType : MBServiceType {

    override val name: String = "upload"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceUpload(delegate)
    }

}
