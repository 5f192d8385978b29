package com.calvodex.common.util;

/**
 * A module that administrators made; there are none here.
 */
public class SDModuleDetail {
}
