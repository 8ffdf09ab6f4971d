/*
 * EntityMessages writes SUCCESS as the type success and FAILED as failed.
 */
package com.calvodex.sdpod.v3api.message;

/**
 * The outcome a message of an API response reports.
 */
public enum MessageType {
    SUCCESS, FAILED
}
