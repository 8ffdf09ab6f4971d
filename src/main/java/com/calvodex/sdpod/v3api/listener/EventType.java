/*
 * Listeners compare an event's type against these values to choose what to do.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * The write an entity event reports.
 */
public enum EventType {
    ADD, UPDATE, DELETE
}
