package com.dravevo.core.model;

/**
 * The "data" of sdk/debug/upload, an acknowledgement without content of its own.
 */
public class SDKMessage {
}
