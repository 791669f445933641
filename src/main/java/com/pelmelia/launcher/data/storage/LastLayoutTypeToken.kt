package com.pelmelia.launcher.data.storage

import com.pelmelia.launcher.data.model.LayoutElement

import com.google.gson.reflect.TypeToken

// Helper for Gson generic type
internal class LastLayoutTypeToken : TypeToken<List<LayoutElement>>()
