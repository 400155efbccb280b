/*
 * Top-level response object wrapping the Android channel link entry.
 */
package com.evbelor.nani.powertv.models;

public class ChannelModel {
    public ChannelLink androidlink;
}
