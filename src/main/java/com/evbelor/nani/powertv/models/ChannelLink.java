/*
 * Holds a channel's name and stream link as read from JSON.
 */
package com.evbelor.nani.powertv.models;

public class ChannelLink {
    public String channelname;
    public String channellink;
}
