/*
 * Registers the database service under the name "xcsDatabase" and builds a new DatabaseService on
 * each getService call.
 */
package com.cyvizo.xcs

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class DatabaseServiceType : MBServiceType {
    override val name = "xcsDatabase"

    override fun getService(delegate: MBResponseDelegate): MBService = DatabaseService(delegate)
}
