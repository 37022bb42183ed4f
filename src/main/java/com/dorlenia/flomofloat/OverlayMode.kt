package com.dorlenia.flomofloat

enum class OverlayMode { EDGE, BALL }
