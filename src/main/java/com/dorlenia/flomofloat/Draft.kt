/*
 * A plain value pairing a note's text with its tags string.
 */
package com.dorlenia.flomofloat

data class Draft(val text: String, val tags: String)
