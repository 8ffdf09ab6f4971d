package com.calvodex.sdpod.v3api.bean;

/**
 * An asset (a loanable resource) of the API.
 */
public class AssetBean extends EntityBeanObject {
}
