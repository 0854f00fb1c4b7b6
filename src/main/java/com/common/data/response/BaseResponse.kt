/*
 * Reply envelope: the head carries a status code and a message, and data may be null.
 */
package com.common.data.response

class ResponseHead(val code: Int, val msg: String)

class BaseResponse<T>(val head: ResponseHead, val data: T?)
