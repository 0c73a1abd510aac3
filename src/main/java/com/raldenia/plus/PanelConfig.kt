package com.raldenia.plus

/** The panel's "config" object of the activation answer; the app reads none of its fields. */
class PanelConfig
