/*
 * Adds no state or methods to BaseViewModel.
 */
package com.cyvizo.xcs.camera.vm

import com.cyvizo.xcs.base.BaseViewModel

class PicTransmitVM : BaseViewModel()
