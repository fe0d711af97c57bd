package com.evnedor.readercomponent.channel.options

/**
 * Options which can be passed to the inner Reader.
 */
interface IReaderOptions {}
