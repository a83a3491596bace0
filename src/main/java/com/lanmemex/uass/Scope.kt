package com.lanmemex.uass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Where the library launches its own background work, such as connecting to the server.
 */
internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
