/*
 * Registers the service name "ad" and creates a new AdService bound to the given delegate on every
 * getService call.
 */
package com.cyvizo.xcs

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class AdServiceType : MBServiceType {

    override val name: String = "ad"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return AdService(delegate)
    }

}
