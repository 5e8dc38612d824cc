/*
 * Registers the localService service under that name; each getService call constructs a new
 * MBServiceLocalService for the given delegate.
 */
package com.cyvizo.mbservice.localservice

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceLocalServiceType : MBServiceType {

    override val name: String = "localService"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceLocalService(delegate)
    }

}
