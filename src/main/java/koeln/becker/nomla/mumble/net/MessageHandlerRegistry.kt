package koeln.becker.nomla.mumble.net

/**
 * Registry for handlers of inbound traffic, for consumers to subscribe and unsubscribe.
 */
interface MessageHandlerRegistry {

    /**
     * Add the specified TCP message handler.
     *
     * @param handler the handler to add
     */
    fun addTcpHandler(handler: TcpMessageHandler)

    /**
     * Remove the specified TCP message handler.
     *
     * @param handler the handler to remove
     */
    fun removeTcpHandler(handler: TcpMessageHandler)


    /**
     * Add the specified voice packet handler.
     *
     * @param handler the handler to add
     */
    fun addVoiceHandler(handler: VoicePacketHandler)

    /**
     * Remove the specified voice packet handler.
     *
     * @param handler the handler to remove
     */
    fun removeVoiceHandler(handler: VoicePacketHandler)

}
