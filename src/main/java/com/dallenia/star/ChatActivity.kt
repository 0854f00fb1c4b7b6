/*
 * Hosts the chat screen as a plain Activity that keeps its own ViewModelStore, so ChatViewModel
 * lives exactly as long as this activity instance. onCreate passes the launch extras and then
 * loads city and family data in that order. onDestroy clears the store, which ends the view model.
 */
package com.dallenia.star

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import com.dallenia.star.state.ChatViewModel

class ChatActivity : Activity(), ViewModelStoreOwner {
    override val viewModelStore = ViewModelStore()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ViewModelProvider(this)[ChatViewModel::class.java].apply {
            initBundle(intent.extras)
            initCityData()
            initFamilyData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModelStore.clear()
    }
}
