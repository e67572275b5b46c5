/*
 * Addresses of the terms and the privacy policy; either may be absent.
 */
package cn.velvivan.driver

data class LegalLinks(
    val termsUrl: String?,
    val privacyUrl: String?
)
