package com.evnedor.readercomponent.common

import com.evnedor.playercomponent.common.Configuration

/**
 * The backend a publication comes from: the player's environments (LIVE, QA), stored by ordinal
 * (EnumTypeConverters) and parcelled by name.
 */
typealias Environment = Configuration.Environment
