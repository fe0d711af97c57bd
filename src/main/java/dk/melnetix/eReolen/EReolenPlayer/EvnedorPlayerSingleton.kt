/*
 * Holds one shared EvnedorPlayer in a companion-object holder; its lambda builds the player from
 * the holder's argument via EvnedorPlayerFactory.
 */
package dk.melnetix.eReolen.EReolenPlayer

import com.evnedor.playercomponent.EvnedorPlayer
import com.evnedor.playercomponent.EvnedorPlayerFactory
import com.evnedor.playercomponent.common.AppContextSingletonHolder

class EvnedorPlayerSingleton private constructor() {
	companion object : AppContextSingletonHolder<EvnedorPlayer>({ EvnedorPlayerFactory.newInstance(it, 15000L, 15000L) })
}
