/*
 * Lists the only MIME types that uploadDocumentBody accepts.
 */
package cn.velvivan.driver

val supportedDocumentMimeTypes = arrayOf("image/jpeg", "image/png", "application/pdf")
