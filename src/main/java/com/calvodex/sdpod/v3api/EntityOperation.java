/*
 * The four operations that requests and converters branch on, such as ADD versus UPDATE.
 */
package com.calvodex.sdpod.v3api;

/**
 * What an API call does to an entity.
 */
public enum EntityOperation {
    ADD, GET, UPDATE, DELETE
}
