/*
 * Exception whose only payload is the message given at construction.
 */
package cn.velvivan.driver

class DocumentFailure(message: String) : Exception(message)
