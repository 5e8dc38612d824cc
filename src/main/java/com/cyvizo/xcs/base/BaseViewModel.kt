/*
 * Adds no state or methods of its own to the androidx ViewModel.
 */
package com.cyvizo.xcs.base

import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel()
