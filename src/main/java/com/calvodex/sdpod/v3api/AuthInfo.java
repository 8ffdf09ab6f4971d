/*
 * Lets authorization compare the stored record with the input; oldBean stays null until a handler
 * sets it.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * What authorization of a call knows: the stored bean before an update or delete.
 */
public class AuthInfo {

    public EntityBeanObject oldBean;
}
