/*
 * Registers the permission service under that name; each getService call constructs a new
 * MBServicePermission for the given delegate.
 */
package com.cyvizo.mbservice.permission

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServicePermissionType : MBServiceType {

    override val name: String = "permission"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServicePermission(delegate)
    }

}
