/*
 * Groups the environment choices, live or QA, under one configuration namespace.
 */
package com.evnedor.playercomponent.common

object Configuration {
    enum class Environment {
        LIVE, QA
    }
}
