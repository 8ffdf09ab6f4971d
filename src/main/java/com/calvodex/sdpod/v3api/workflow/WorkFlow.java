package com.calvodex.sdpod.v3api.workflow;

/**
 * A workflow part a module's configuration names by class, such as its criteria validator.
 */
public interface WorkFlow {
}
