package com.dorlenia.flomofloat

object NoteProtocol {
    /**
     * Splits on whitespace and gives each word exactly one leading "#": "灵感" and "#灵感" both
     * give "#灵感", "a b" gives "#a #b", blank gives "".
     */
    fun tags(raw: String): String = raw.split(Regex("\\s+"))
        .filter { it.isNotBlank() }
        .joinToString(" ") { "#" + it.trimStart('#') }
}
