package com.evnedor.readercomponent.common

/**
 * The backend a publication comes from. Stored by ordinal (EnumTypeConverters) and parcelled by
 * name, so the order and the names of the constants must both stay as they are.
 */
enum class Environment {
    LIVE,
    QA
}
