/*
 * Exception that carries only a message and adds nothing to Exception.
 */
package kr.co.zalderex.areacheck

class LinkException(msg: String) : Exception(msg)
