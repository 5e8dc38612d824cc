/*
 * Registers the download service under that name; each getService call constructs a new
 * MBServiceDownload for the given delegate.
 */
package com.cyvizo.mbservice.download

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceDownloadType : MBServiceType {

    override val name: String = "download"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceDownload(delegate)
    }

}
