/*
 * Generic response envelope holding the code, message, data payload and success flag.
 */
package com.base.api

data class BaseModel<T>(var code: String,var message: String,var data: T,var success: String)
