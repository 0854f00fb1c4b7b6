// Stand-in for androidx.databinding.ObservableBoolean (databinding-runtime is not served here): holds the value.
package androidx.databinding

class ObservableBoolean(private var value: Boolean) {
    fun get() = value

    /**
     * This stub only stores the value, unlike databinding's ObservableBoolean, which notifies
     * observers when the value changes.
     */
    fun set(value: Boolean) {
        this.value = value
    }
}
