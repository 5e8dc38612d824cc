/*
 * Registers the bluetooth service under that name; each getService call constructs a new
 * MBServiceBle for the given delegate.
 */
package com.cyvizo.mbservice.ble

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceBleType : MBServiceType {

    override val name: String = "bluetooth"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceBle(delegate)
    }

}
