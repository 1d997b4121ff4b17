// Stand-in for androidx.core's LocaleListCompat (not served by the registries here): a wrapper of
// the framework's LocaleList.
package androidx.core.os

import android.os.LocaleList
import java.util.Locale

class LocaleListCompat private constructor(private val list: LocaleList) {
    val isEmpty: Boolean get() = list.isEmpty

    operator fun get(index: Int): Locale? = list.get(index)

    fun unwrap(): LocaleList = list

    fun toLanguageTags(): String = list.toLanguageTags()

    companion object {
        @JvmStatic
        fun getEmptyLocaleList(): LocaleListCompat = LocaleListCompat(LocaleList.getEmptyLocaleList())

        @JvmStatic
        fun forLanguageTags(list: String?): LocaleListCompat =
            if (list.isNullOrEmpty()) getEmptyLocaleList() else LocaleListCompat(LocaleList.forLanguageTags(list))
    }
}
