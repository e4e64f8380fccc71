package com.torlato.app.ui.screen

// Default content type for list items: every item has no content type.
val DefaultItemContentType: (Any?) -> Nothing? = { null }
