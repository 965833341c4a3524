/*
 * Returns data when code is "SUCCESS"; otherwise throws an Exception whose text is message, or
 * code if message is empty.
 */
package com.base.api

import android.text.TextUtils

fun <T> BaseModel<T>.dataConvert():T{
    return if(code=="SUCCESS")
        this.data
    else{
        val message: String
        if(TextUtils.isEmpty(this.message))
            message = this.code
        else
            message=this.message
        throw Exception(message)
    }
}
