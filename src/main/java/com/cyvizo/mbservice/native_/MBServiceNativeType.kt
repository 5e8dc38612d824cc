/*
 * Registers the native service under that name; each getService call constructs a new
 * MBServiceNative for the given delegate.
 */
package com.cyvizo.mbservice.native_

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceNativeType : MBServiceType {

    override val name: String = "native"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceNative(delegate)
    }

}
