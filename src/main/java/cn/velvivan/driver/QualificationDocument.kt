/*
 * Pairs a document kind with its original name, as listed in Qualification.documents.
 */
package cn.velvivan.driver

data class QualificationDocument(
    val kind: String,
    val originalName: String,
)
