/*
 * Signals a book identity mismatch; the user message is fixed.
 */
package com.zalratec.juanyu.source

class BookIdentityException(val expected: String, val observed: String) :
    IllegalStateException("内容提供方返回的作品信息不一致，已阻止展示，请换个来源。")
