package com.mivavik.memovoice.utils

import java.io.File
import java.io.Serializable

/**
 * One recording file of the save folder, as a row of the recording list shows it.
 */
class Recording(val file: File) : IBasicItem, Serializable {
    override fun getName(): String = file.name

    override fun toString(): String = file.name
}
