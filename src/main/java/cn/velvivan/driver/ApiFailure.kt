/*
 * Exception holding the HTTP status, an optional code and a response message; its message shows
 * only the status.
 */
package cn.velvivan.driver

class ApiFailure(val status: Int, val code: String?, val responseMessage: String?) :
    Exception("Driver API request failed with HTTP $status")
