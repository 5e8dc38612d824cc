/*
 * Middleware exception types: two carry a caller's message, two name the unmatched service and
 * method in their message, and three report a request field that is missing.
 */
package com.cyvizo.mbmiddleware

class ParamsException(message: String) : Exception(message)

class ProcessException(message: String) : Exception(message)

class NoMatchMethodException(service: String, method: String) :
    Exception("No method named $method in service $service")

class NoMatchServiceException(service: String, method: String) :
    Exception("No service named $service for method $method")

class ParseModelException : Exception("Request has no id")

class ParseMethodException : Exception("Request has no method")

class ParseServiceException : Exception("Request has no service")
