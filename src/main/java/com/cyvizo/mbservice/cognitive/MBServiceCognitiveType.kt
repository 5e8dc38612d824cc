/*
 * Registers the cognitive service under that name; each getService call constructs a new
 * MBServiceCognitive for the given delegate.
 */
package com.cyvizo.mbservice.cognitive

import com.cyvizo.mbmiddleware.MBResponseDelegate
import com.cyvizo.mbmiddleware.MBService
import com.cyvizo.mbmiddleware.MBServiceType

class MBServiceCognitiveType : MBServiceType {

    override val name: String = "cognitive"

    override fun getService(delegate: MBResponseDelegate): MBService {
        return MBServiceCognitive(delegate)
    }

}
