package com.pelmelia.launcher.data.storage

import com.pelmelia.launcher.data.model.LayoutElement

import unnamed.vq0

// Helper for Gson generic type
internal class LastLayoutTypeToken : vq0<List<LayoutElement>>()
