/*
 * Mutable chat row for the UI; family rows copy the same sender and text fields.
 */
package com.dallenia.star.data

import com.dallenia.star.db.ChatEntity

class ChatData {
    var sender: String? = null
    var text: String? = null

    fun copyFromEntity(entity: ChatEntity) {
        sender = entity.sender
        text = entity.text
    }

    fun copyFromFamilyEntity(entity: ChatEntity) = copyFromEntity(entity)
}
