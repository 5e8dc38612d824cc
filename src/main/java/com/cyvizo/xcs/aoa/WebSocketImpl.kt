/*
 * Declares PORT as a public top-level compile-time Int constant.
 */
package com.cyvizo.xcs.aoa

const val PORT = 28900
