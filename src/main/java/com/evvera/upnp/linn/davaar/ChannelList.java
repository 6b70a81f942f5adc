/*
 * Parses a channel list document whose root element is ChannelList, using the track list parser.
 */
package com.evvera.upnp.linn.davaar;

public class ChannelList extends TrackList
{
	public ChannelList(final String xmlString) throws Exception
	{
		super("ChannelList", xmlString);
	}
}
