/*
 * Empty holder for master-side proxy settings, with no fields or methods.
 */
package com.torrelin.griplink.impl.common;

public class ProxyConfigMaster {

}
